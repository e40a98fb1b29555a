/*
 * Walks the trashed content of several spaces as one sequence of content objects. init sorts the
 * space ids, loads the first space's trashed entities, and adds up the list sizes of every space
 * into total. hasNext moves keyIndex forward and reloads pages through updatePages whenever the
 * current list runs out. next wraps each page in a DCConfluenceContentObject, so init must run
 * before any other call.
 */
package de.telnevia.gdpr.datacleaner.service;

import com.atlassian.confluence.core.SpaceContentEntityObject;
import com.atlassian.confluence.internal.pages.TrashManagerInternal;
import com.atlassian.confluence.pages.AbstractPage;
import com.google.common.collect.Lists;

import de.telnevia.gdpr.datacleaner.model.DCConfluenceContentObject;
import de.telnevia.gdpr.shared.datacleaner.model.IDCContentObject;
import de.telnevia.gdpr.shared.datacleaner.model.template.IDCQueryParam;
import de.telnevia.gdpr.shared.datacleaner.service.IDCCustomSearchIterator;
import de.telnevia.gdpr.shared.general.model.GDPRUserModel;

import java.util.Collections;
import java.util.List;
import java.util.ListIterator;
import java.util.stream.Collectors;

public class DCTrashedCustomSearchIterator implements IDCCustomSearchIterator {

    /**
     * Passed as the second argument of every getTrashedEntities call; next also compares pageIndex
     * against it.
     */
    private final Integer NUMBER_OF_PAGES = 5000;

    private final TrashManagerInternal trashManager;

    /**
     * Holds only the entities of the space at keyIndex and is replaced on each reload.
     */
    private List<AbstractPage> pages = null;

    /**
     * Counts items returned from the current list and is reset on reload, so hasNextInCurrentScope
     * speaks only for the current space.
     */
    private Integer pageCount;

    private List<String> spaceKeys;

    private Integer keyIndex;

    private Integer total;

    private Integer pageIndex;

    private ListIterator<AbstractPage> pageIterator;

    public DCTrashedCustomSearchIterator(final TrashManagerInternal trashManager) {
        this.trashManager = trashManager;
    }

    @Override
    public void init(IDCQueryParam queryParam, GDPRUserModel user) throws Exception {
        this.keyIndex = 0;
        this.pageIndex = 0;
        this.pageCount = 0;
        // The query holds a comma-separated list of numeric space ids
        this.spaceKeys = Lists.newArrayList(queryParam.getQuery().split(","));
        // The sort compares strings, so "10" comes before "9".
        Collections.sort(spaceKeys);
        // Long.parseLong throws NumberFormatException for a blank or non-numeric id, and init
        // passes it on.
        final List<SpaceContentEntityObject> trashedEntities = trashManager.getTrashedEntities(Long.parseLong(spaceKeys.get(keyIndex)), NUMBER_OF_PAGES);
        // Each entity is cast to AbstractPage; any other subtype fails here with
        // ClassCastException.
        this.pages = trashedEntities.stream().map(ceo -> (AbstractPage) ceo).collect(Collectors.toList());
        this.total = pages.size();
        // Starts at 1 because the first space is already counted; the other spaces are fetched
        // here only for their size and fetched again when iteration reaches them.
        for (int i = 1; i < spaceKeys.size(); i++) {
            this.total = this.total + trashManager.getTrashedEntities(Long.parseLong(spaceKeys.get(i)), NUMBER_OF_PAGES).size();
        }
        this.pageIterator = this.pages.listIterator();
    }

    @Override
    public Boolean hasNext() {
        // A loop rather than an if, so empty spaces are skipped: with ids A, B, C and B empty,
        // exhausting A loads B, finds nothing, and goes on to C.
        while (!this.pageIterator.hasNext() && this.keyIndex + 1 < this.spaceKeys.size()) {
            this.keyIndex = this.keyIndex + 1;
            updatePages();
        }

        return this.pageIterator.hasNext();
    }

    @Override
    public Boolean hasNextInCurrentScope() {
        return this.pageCount < this.pages.size();
    }

    @Override
    public IDCContentObject next() {
        // Throws NoSuchElementException if the current list is exhausted, so callers must get true
        // from hasNext first.
        final AbstractPage abstractPage = this.pageIterator.next();
        this.pageIndex = this.pageIndex + 1;
        this.pageCount = this.pageCount + 1;
        if (this.pageIndex > NUMBER_OF_PAGES) {
            updatePages();
        }
        return DCConfluenceContentObject.builder().ceo(abstractPage).build();
    }

    @Override
    public Integer total() {
        return this.total;
    }

    /**
     * Clears both counters and reloads from the id at keyIndex, so the caller must set keyIndex
     * beforehand.
     */
    private void updatePages() {
        this.pageIndex = 0;
        this.pageCount = 0;
        final String spaceKey = this.spaceKeys.get(this.keyIndex);
        final List<SpaceContentEntityObject> trashedEntities = trashManager.getTrashedEntities(Long.parseLong(spaceKey), NUMBER_OF_PAGES);
        this.pages = trashedEntities.stream().map(ceo -> (AbstractPage) ceo).collect(Collectors.toList());
        this.pageIterator = this.pages.listIterator();
    }
}
