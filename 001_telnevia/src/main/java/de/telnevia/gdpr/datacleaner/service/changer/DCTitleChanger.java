/*
 * Reads and replaces the title of a page or blog post. extractValues returns the current title as
 * a single value, or an empty list when no content has the id. applyNewValues takes the new title
 * from the map, makes it unique within the space, saves the content, and then gives any draft of
 * it the same title. Both saves share one save context that suppresses autowatch, notifications
 * and events and keeps the last modifier.
 */
package de.telnevia.gdpr.datacleaner.service.changer;

import com.atlassian.confluence.core.ContentEntityObject;
import com.atlassian.confluence.core.DefaultSaveContext;
import com.atlassian.confluence.core.SaveContext;
import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.confluence.pages.BlogPost;
import com.atlassian.confluence.pages.DraftsTransitionHelper;
import com.atlassian.confluence.pages.Page;
import com.atlassian.confluence.pages.PageManager;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.sal.api.transaction.TransactionTemplate;

import com.google.common.collect.Lists;
import de.telnevia.gdpr.shared.datacleaner.model.fieldchanger.DCFieldChangerValue;
import de.telnevia.gdpr.shared.datacleaner.model.fieldchanger.DCIFieldChangerValue;

import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.springframework.stereotype.Component;

@Component
public class DCTitleChanger extends DCConfluenceFieldChanger {

    @ComponentImport
    private final TransactionTemplate transactionTemplate;
    @ComponentImport
    private final DraftsTransitionHelper draftsTransitionHelper;

    /**
     * Save options for the content and its draft: no autowatch, notifications or events, and the
     * last modifier is not updated.
     */
    private final SaveContext SAVE_CONTEXT = DefaultSaveContext.builder()
            .suppressAutowatch(true)
            .suppressNotifications(true)
            .suppressEvents(true)
            .updateLastModifier(false)
            .build();

    public DCTitleChanger(@ComponentImport PageManager pageManager, TransactionTemplate transactionTemplate, DraftsTransitionHelper draftsTransitionHelper) {
        super(pageManager, "title");
        this.transactionTemplate = transactionTemplate;
        this.draftsTransitionHelper = draftsTransitionHelper;
    }

    @Override
    public String getType() {
        return ChangerType.TEXT;
    }

    @Override
    public List<DCIFieldChangerValue> extractValues(Long contentObjectId) {
        return transactionTemplate.execute(() -> {
            ContentEntityObject ceo = getPageById(contentObjectId);
            return ceo != null ? Lists.newArrayList(new DCIFieldChangerValue[]{new DCFieldChangerValue(ceo.getTitle())}) : Lists.newArrayList(new DCIFieldChangerValue[0]);
        });
    }

    @Override
    public void applyNewValues(Long contentObjectId, Map<DCIFieldChangerValue, String> oldNewValueMap) {
        transactionTemplate.execute(() -> {
            ContentEntityObject tCeo = getPageById(contentObjectId);
            String title = tCeo.getTitle();

            // Keys are not compared with the current title. The title becomes the value of the
            // last entry the map iterates, and an empty map keeps the current title.
            for (Map.Entry<DCIFieldChangerValue, String> entry : oldNewValueMap.entrySet()) {
                title = entry.getValue();
            }

            // Uniqueness is checked before setTitle, and only when the title changes, so the
            // lookup never matches this content's own current title.
            if (!Objects.equals(title, tCeo.getTitle())) {
                title = fixPageTitle(title, tCeo);
            }
            tCeo.setTitle(title);
            saveContentEntity(tCeo, SAVE_CONTEXT);

            // Draft found?
            ContentEntityObject draft = draftsTransitionHelper.getDraftForPage((AbstractPage) tCeo);
            if(draft != null) {
                draft.setTitle(title);
                saveContentEntity(draft, SAVE_CONTEXT);
            }
            return true;
        });
    }

    /**
     * Appends ' (n)', counting n up from 1, until no page in the same space, or no blog post in
     * the same space and posting date, has the title. Example: with 'Notes' and 'Notes (1)' taken,
     * 'Notes' becomes 'Notes (2)'. The suffix is always added to the original title and never
     * stacked. Other content types keep the title unchanged.
     */
    private String fixPageTitle(String currentTitle, ContentEntityObject currentCeo) {
        String fixedTitle = currentTitle;
        Integer counter = 1;
        if (currentCeo instanceof Page) {
            while (getPage(((Page) currentCeo).getSpaceKey(), fixedTitle) != null) {
                fixedTitle = currentTitle + " (" + counter++ + ")";
            }
        } else if (currentCeo instanceof BlogPost) {
            while (getBlogPost(((BlogPost) currentCeo).getSpaceKey(), fixedTitle, ((BlogPost) currentCeo).getPostingCalendarDate()) != null) {
                fixedTitle = currentTitle + " (" + counter++ + ")";
            }
        }
        return fixedTitle;
    }
}
