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

import de.telnevia.gdpr.shared.datacleaner.model.fieldchanger.IDCFieldChanger;

import java.util.Calendar;

public abstract class DCConfluenceFieldChanger implements IDCFieldChanger {

    private final PageManager pageManager;

    protected DCConfluenceFieldChanger(PageManager pageManager) {
        this.pageManager = pageManager;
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
