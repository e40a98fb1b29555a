/*
 * Replaces text in the stored body of a page and of its draft, as a "text" field changer.
 * extractValues returns the whole body as a single value, or an empty list when the page is not
 * found. applyNewValues applies each old-to-new replacement in turn and saves the page. It then
 * repeats the same replacements on the page's draft, if one exists, and saves that too. Both saves
 * use a context that suppresses autowatch, notifications and events and keeps the last modifier
 * unchanged.
 */
package de.telnevia.gdpr.datacleaner.service.changer;

import com.atlassian.confluence.core.ContentEntityObject;
import com.atlassian.confluence.core.DefaultSaveContext;
import com.atlassian.confluence.core.SaveContext;
import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.confluence.pages.DraftsTransitionHelper;
import com.atlassian.confluence.pages.PageManager;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.sal.api.transaction.TransactionTemplate;

import com.google.common.collect.Lists;
import de.telnevia.gdpr.shared.datacleaner.model.fieldchanger.DCFieldChangerValue;
import de.telnevia.gdpr.shared.datacleaner.model.fieldchanger.DCIFieldChangerValue;

import java.util.List;
import java.util.Map;

import org.springframework.stereotype.Component;

@Component
public class DCBodyContentChanger extends DCConfluenceFieldChanger {

    @ComponentImport
    private final TransactionTemplate transactionTemplate;
    @ComponentImport
    private final DraftsTransitionHelper draftsTransitionHelper;

    /**
     * Shared by both saves, so the edit neither notifies watchers nor records the current user as
     * last modifier.
     */
    private final SaveContext SAVE_CONTEXT = DefaultSaveContext.builder()
            .suppressAutowatch(true)
            .suppressNotifications(true)
            .suppressEvents(true)
            .updateLastModifier(false)
            .build();

    public DCBodyContentChanger(TransactionTemplate transactionTemplate,
                                @ComponentImport PageManager pageManager,
                                DraftsTransitionHelper draftsTransitionHelper) {
        super(pageManager, "body");
        this.transactionTemplate = transactionTemplate;
        this.draftsTransitionHelper = draftsTransitionHelper;
    }

    @Override
    public String getType() {
        return "text";
    }

    @Override
    public List<DCIFieldChangerValue> extractValues(Long contentObjectId) {
        return transactionTemplate.execute(() -> {
            ContentEntityObject contentEntityObject = getPageById(contentObjectId);

            return contentEntityObject == null ? Lists.newArrayList() : Lists.newArrayList(new DCFieldChangerValue(contentEntityObject.getBodyAsString()));
        });
    }

    @Override
    public void applyNewValues(Long contentObjectId, Map<DCIFieldChangerValue, String> oldNewValueMap) {
        transactionTemplate.execute(() -> {
            ContentEntityObject tCeo = getPageById(contentObjectId);

            for (Map.Entry<DCIFieldChangerValue, String> entry : oldNewValueMap.entrySet()) {
                // The body is read again on each pass, so replacements build on one another in the
                // map's iteration order. For example, with the body "x a" and the entries a→b then
                // b→c, the result is "x c".
                String bodyContent = tCeo.getBodyAsString();

                if (bodyContent.contains(entry.getKey().getValue())) {
                    // String.replace swaps every occurrence of the old value, not only the first
                    // one.
                    tCeo.setBodyAsString(bodyContent.replace(entry.getKey().getValue(), entry.getValue()));
                }
            }
            saveContentEntity(tCeo, SAVE_CONTEXT);

            // The cast requires the content to be an AbstractPage. The draft is looked up only
            // after the page itself has been saved.
            ContentEntityObject draft = draftsTransitionHelper.getDraftForPage((AbstractPage) tCeo);
            if (draft != null) {
                for (Map.Entry<DCIFieldChangerValue, String> entry : oldNewValueMap.entrySet()) {
                    String bodyContent = draft.getBodyAsString();

                if (bodyContent.contains(entry.getKey().getValue())) {
                    draft.setBodyAsString(bodyContent.replace(entry.getKey().getValue(), entry.getValue()));
                }
                }

                saveContentEntity(draft, SAVE_CONTEXT);
            }

            return true;
        });
    }
}
