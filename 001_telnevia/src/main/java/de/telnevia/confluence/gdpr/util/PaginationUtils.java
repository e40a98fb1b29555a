/*
 * Turns a 1-based page number into one page of results, taken either from an in-memory list or
 * from an Active Objects query, and wraps it in a ListPaginationModel with the page number and
 * page count. List paging clamps start = (page - 1) * size to the list bounds. Query paging
 * applies the same start as offset and limit, and takes the total from a count the caller passes
 * in.
 */
package de.telnevia.confluence.gdpr.util;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.google.common.collect.Lists;

import de.telnevia.confluence.gdpr.component.manager.AbstractEntityDao;
import de.telnevia.confluence.gdpr.model.ListPaginationModel;
import de.telnevia.gdpr.general.manager.GDPRSettingsManager;

import java.util.List;

import net.java.ao.Query;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class PaginationUtils extends AbstractEntityDao {
    private final GDPRSettingsManager GDPRSettingsManager;

    @Autowired
    public PaginationUtils(@ComponentImport ActiveObjects ao,
                           GDPRSettingsManager GDPRSettingsManager) {
        super(ao);
        this.GDPRSettingsManager = GDPRSettingsManager;
    }

    /**
     * With limit 10 on 25 items, page 2 gives 10..20 and page 3 gives 20..25. Page 0 or below
     * clamps to the first page, and a page past the end yields an empty view.
     */
    public static synchronized List getSublist(List items, int startFrom, int limit) {
        int start = (startFrom - 1) * limit;
        if (start < 0) start = 0;
        if (start > items.size()) start = items.size();

        int end = start + limit;
        if (end > items.size()) end = items.size();

        return items.subList(start, end);
    }

    public ListPaginationModel getPaginationObject(Integer currentPageNum, int rowsPerPage, List objList) {
        if (currentPageNum == null)
            currentPageNum = 0;

        int start = (currentPageNum - 1) * rowsPerPage;
        if (start < 0) start = 0;
        if (start > objList.size()) start = objList.size();

        int end = start + rowsPerPage;
        if (end > objList.size()) end = objList.size();

        // Uses ceiling division, so 25 items at 10 rows gives 3 pages. The model keeps the page
        // number as passed, so a null page is stored as 0.
        int totalPages = (int) Math.ceil((double) objList.size() / (double) rowsPerPage);
        return new ListPaginationModel(currentPageNum, totalPages, objList.subList(start, end));
    }

    public int getEntitiesSize(Class clazz, Query query) {
        return query != null ? ao.count(clazz, query) : ao.count(clazz);
    }

    /**
     * A null or zero value skips the setting instead of applying offset 0 or limit 0. The passed
     * query is changed in place and then returned.
     */
    private Query withLimit(Query query, Integer offset, Integer limit) {
        if (offset != null && offset != 0) {
            query.offset(offset);
        }

        if (limit != null && limit != 0) {
            query.limit(limit);
        }
        return query;
    }

    public ListPaginationModel getPaginationObjectByQuery(Class clazz,  Query filterQuery, Integer page, Integer maxPageResults,
                                                          int entitiesSize) {
        if (maxPageResults == null || maxPageResults == 0) {
            maxPageResults = GDPRSettingsManager.getRowsPerPage();
        }
        if (page == null) page = 0;

        int start = (page - 1) * maxPageResults;
        if (start < 0) start = 0;

        filterQuery = withLimit(filterQuery, start, maxPageResults);
        final Object[] objects = ao.find(clazz, filterQuery);

        // totalPages comes from entitiesSize, not from the fetched rows. The caller must therefore
        // count with the same filter, for example via getEntitiesSize.
        int totalPages = (int) Math.ceil((double) entitiesSize / (double) maxPageResults);
        return new ListPaginationModel(page, totalPages, Lists.newArrayList(objects));
    }

}
