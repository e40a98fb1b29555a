/*
 * Base for the Confluence field changers. It holds the page manager and gives subclasses lookups
 * of content by id, of a page by space key and title, and of a blog post by space key, title and
 * posting date, plus a save call. Subclasses supply the type, the extraction and the apply logic.
 */
package de.telnevia.gdpr.datacleaner.service.changer;

import com.atlassian.confluence.core.ContentEntityObject;
import com.atlassian.confluence.core.SaveContext;
import com.atlassian.confluence.pages.BlogPost;
import com.atlassian.confluence.pages.PageManager;

import de.telnevia.gdpr.datacleaner.model.DCConfluenceContentObject;
import de.telnevia.gdpr.shared.datacleaner.model.fieldchanger.IDCFieldChanger;
import de.telnevia.gdpr.shared.newDC.model.changer.IChangerDC;
import de.telnevia.gdpr.shared.newDC.model.changer.IChangerValueDC;

import java.util.Calendar;
import java.util.List;
import java.util.stream.Collectors;

public abstract class DCConfluenceFieldChanger implements IDCFieldChanger, IChangerDC {

    private final PageManager pageManager;
    /** The field key the changer serves (the keys of DCChangerFieldManager.getFieldChangers). */
    private final String changerType;

    protected DCConfluenceFieldChanger(PageManager pageManager, String changerType) {
        this.pageManager = pageManager;
        this.changerType = changerType;
    }

    @Override
    public String getChangerType() {
        return changerType;
    }

    /** The values of a data-cleaner content object, for the data cleaner's newest generation. */
    @Override
    public List<IChangerValueDC> extractValues(Object content) {
        return extractValues(((DCConfluenceContentObject) content).getCeo().getId()).stream()
                .map(IChangerValueDC.class::cast).collect(Collectors.toList());
    }

    /**
     * Accepts the selection and ignores it.
     */
    @Override
    public void setSelectedObject(final String selectedObject) {

    }

    public ContentEntityObject getPageById(Long id) {
        return this.pageManager.getById(id);
    }

    public ContentEntityObject getPage(String spaceKey, String fixedTitle) {
        return this.pageManager.getPage(spaceKey, fixedTitle);
    }

    public BlogPost getBlogPost(String spaceKey, String fixedTitle, Calendar calendar) {
        return this.pageManager.getBlogPost(spaceKey, fixedTitle, calendar);
    }

    public void saveContentEntity(ContentEntityObject ceo, SaveContext saveContext) {
        this.pageManager.saveContentEntity(ceo, saveContext);
    }

    /**
     * Type strings returned by getType: USER changers carry user keys as values, TEXT changers
     * carry free text.
     */
    public static class ChangerType {
        public static final String USER = "user";
        public static final String TEXT = "text";
    }
}
