/*
 * Replaces text in the body of a content object and in its draft, if it has one. extractValues
 * returns the whole body as one value so the caller can look for personal data in it.
 * applyNewValues takes a map from old text to new text and writes it into the current body and the
 * draft. Both steps run inside a SAL transaction. Saves use a context that keeps the cleanup from
 * triggering watches, notifications, events or a change of last modifier.
 */
package de.telnevia.confluence.gdpr.current.datacleaner.component.service.changer;

import com.atlassian.confluence.core.ContentEntityObject;
import com.atlassian.confluence.core.DefaultSaveContext;
import com.atlassian.confluence.core.SaveContext;
import com.atlassian.confluence.core.persistence.ContentEntityObjectDao;
import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.confluence.pages.DraftsTransitionHelper;
import com.atlassian.confluence.pages.PageManager;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.sal.api.transaction.TransactionTemplate;

import com.google.common.collect.Lists;

import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class BodyContentChanger implements Changer {

    private static final Logger log = LoggerFactory.getLogger(BodyContentChanger.class);
    private final PageManager pageManager;
    private final ContentEntityObjectDao contentEntityObjectDao;
    private final TransactionTemplate transactionTemplate;
    private final DraftsTransitionHelper draftsTransitionHelper;

    /**
     * Saves made with this context skip autowatch, notifications and events and keep the existing
     * last modifier, so the rewrite does not look like a user edit.
     */
    private final SaveContext SAVE_CONTEXT = DefaultSaveContext.builder()
            .suppressAutowatch(true)
            .suppressNotifications(true)
            .suppressEvents(true)
            .updateLastModifier(false)
            .build();


    @Autowired
    public BodyContentChanger(
            @ComponentImport PageManager pageManager,
            @ComponentImport ContentEntityObjectDao contentEntityObjectDao,
            @ComponentImport TransactionTemplate transactionTemplate,
            @ComponentImport DraftsTransitionHelper draftsTransitionHelper
    ) {
        this.pageManager = pageManager;
        this.contentEntityObjectDao = contentEntityObjectDao;
        this.transactionTemplate = transactionTemplate;
        this.draftsTransitionHelper = draftsTransitionHelper;
    }


    @Override
    public String getType() {
        // Marks the values as free text, which applyNewValues handles by literal substring
        // replacement.
        return "text";
    }

    @Override
    public List<String> extractValues(Long ceoId) {
        return transactionTemplate.execute(() -> {
            final ContentEntityObject contentEntityObject = (ContentEntityObject) pageManager.getById(ceoId);
            // If no content has this id, the result is an empty list; otherwise it holds one
            // element, the full body string.
            return contentEntityObject == null ? Lists.newArrayList() : Lists.newArrayList(contentEntityObject.getBodyAsString());
        });
    }


    @Override
    public void applyNewValues(Long ceoId, Map<String, String> oldNewValuesMap) {
        // The id must name an existing AbstractPage: the content is used without a null check, and
        // it is cast to AbstractPage for the draft lookup.
        transactionTemplate.execute(() -> {
            // process current version
            final ContentEntityObject tCeo = (ContentEntityObject) pageManager.getById(ceoId);

            for (Map.Entry<String, String> entry : oldNewValuesMap.entrySet()) {
                // The body is read again for each pair, so replacements build on each other: with
                // a to b and then b to c, a ends up as c if the map iterates in that order.
                String bodyContent = tCeo.getBodyAsString();
                if (bodyContent.contains(entry.getKey())) {
                    // String.replace is literal, not regex, and replaces every occurrence of the
                    // old text.
                    tCeo.setBodyAsString(bodyContent.replace(entry.getKey(), entry.getValue()));
                }
            }
            // The current version is saved once, after all pairs are applied, even if nothing
            // matched.
            pageManager.saveContentEntity(tCeo, SAVE_CONTEXT);

            // process drafts
            final ContentEntityObject draft = draftsTransitionHelper.getDraftForPage((AbstractPage) tCeo);



            // Pages without a draft skip this step; the draft receives the same chained
            // replacements as the body.
            if (draft != null) {
                for (Map.Entry<String, String> entry : oldNewValuesMap.entrySet()) {
                    String bodyContent = draft.getBodyAsString();
                    if (bodyContent.contains(entry.getKey())) {
                        draft.setBodyAsString(bodyContent.replace(entry.getKey(), entry.getValue()));
                    }
                }
                pageManager.saveContentEntity(draft, SAVE_CONTEXT);
            }

            // The transaction callback must return a value; the result is not used.
            return true;
        });

    }

    /**
     * Starts with the given version and follows getPreviousVersion until it returns null, so the
     * list runs from the given version back to the oldest.
     */
    protected List<ContentEntityObject> getVersionList(ContentEntityObject versionPage) {
        List<ContentEntityObject> versions = Lists.newArrayList();
        versions.add(versionPage);
        while (null != (versionPage = pageManager.getPreviousVersion(versionPage))) {
            versions.add(versionPage);
        }

        return versions;
    }
}
