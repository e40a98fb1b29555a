/*
 * Walks the results of a CQL query one content object at a time and fetches them from CqlManager
 * in batches of at most 100. init stores the query and asks for the total count. hasNext loads a
 * new batch when none is loaded or the current one is used up, and next hands out pages from that
 * batch wrapped in DCConfluenceContentObject. A blank or "cql" query type uses the plain
 * CqlManager methods, and any other type uses the V2 methods. Callers must call init first, then
 * hasNext before each next.
 */
package de.telnevia.gdpr.datacleaner.service;

import com.atlassian.confluence.pages.AbstractPage;

import de.telnevia.confluence.gdpr.component.manager.CqlManager;
import de.telnevia.gdpr.datacleaner.model.DCConfluenceContentObject;
import de.telnevia.gdpr.shared.datacleaner.model.IDCContentObject;
import de.telnevia.gdpr.shared.datacleaner.model.template.IDCQueryParam;
import de.telnevia.gdpr.shared.datacleaner.service.IDCCustomSearchIterator;
import de.telnevia.gdpr.shared.general.model.GDPRUserModel;

import java.util.List;
import java.util.ListIterator;

import org.apache.commons.lang3.StringUtils;

public class DCCqlCustomSearchIterator implements IDCCustomSearchIterator {

    private static final int MAX_SEARCH_RESULTS = 100;

    private IDCQueryParam queryParam;
    /**
     * Count of items handed out since init. It is also the start offset for the next batch and is
     * compared with total to end the walk.
     */
    private Integer current;
    private Integer total;
    /**
     * Items taken from the current batch; it is reset to 0 whenever a batch is loaded.
     */
    private Integer pageCount;
    private List<AbstractPage> pages = null;
    private ListIterator<AbstractPage> pageIterator;

    private final CqlManager cqlManager;

    public DCCqlCustomSearchIterator(CqlManager cqlManager) {
        this.cqlManager = cqlManager;
    }

    @Override
    public void init(IDCQueryParam queryParam, GDPRUserModel user) throws Exception {
        this.queryParam = queryParam;
        this.current = 0;
        this.total = StringUtils.isBlank(queryParam.getType()) || StringUtils.equalsIgnoreCase(queryParam.getType(), "cql")
                ? cqlManager.getIssuesCount(queryParam.getQuery())
                : cqlManager.getIssueCountV2(queryParam.getQuery());
    }

    @Override
    public Boolean hasNext() {
        // Example: with total 250, batches load at offsets 0, 100 and 200. After the 250th next,
        // current equals total and this returns false.
        if (current < total && (pages == null || pageCount >= pages.size())) {
            updatePages();
        }
        return current < total && pageCount < pages.size();
    }

    @Override
    public Boolean hasNextInCurrentScope() {
        // Reads pages and pageCount, which are only set once hasNext has loaded a batch.
        return pageCount < pages.size();
    }

    @Override
    public IDCContentObject next() {
        AbstractPage abstractPage = pageIterator.next();

        pageCount++;
        current++;

        return DCConfluenceContentObject.builder()
                .ceo(abstractPage)
                .build();
    }

    @Override
    public Integer total() {
        return total;
    }

    private void updatePages() {
        pageCount = 0;
        pages = StringUtils.isBlank(queryParam.getType()) || StringUtils.equalsIgnoreCase(queryParam.getType(), "cql")
                ? cqlManager.getContentFromCql(queryParam.getQuery(), current, MAX_SEARCH_RESULTS, true)
                : cqlManager.getContentFromCqlV2(queryParam.getQuery(), current, MAX_SEARCH_RESULTS, true);
        pageIterator = pages.listIterator();
    }
}
