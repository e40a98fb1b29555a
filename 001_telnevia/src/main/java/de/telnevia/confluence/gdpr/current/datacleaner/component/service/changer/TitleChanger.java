/*
 * Reads and replaces the title of one page or blog post. extractValues returns the current title
 * as a single-element list, or an empty list when the id resolves to nothing. applyNewValues sets
 * a new title, made unique within the space by fixPageTitle, and copies it to the content's draft
 * if one exists. Saves use a save context that suppresses autowatch, notifications and events and
 * keeps the last modifier, so a rename is not recorded as an edit by the user running it.
 */
package de.telnevia.confluence.gdpr.current.datacleaner.component.service.changer;

import com.atlassian.confluence.core.ContentEntityObject;
import com.atlassian.confluence.core.DefaultSaveContext;
import com.atlassian.confluence.core.SaveContext;
import com.atlassian.confluence.core.persistence.ContentEntityObjectDao;
import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.confluence.pages.BlogPost;
import com.atlassian.confluence.pages.DraftsTransitionHelper;
import com.atlassian.confluence.pages.Page;
import com.atlassian.confluence.pages.PageManager;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.sal.api.transaction.TransactionTemplate;

import com.google.common.collect.Lists;
import de.telnevia.gdpr.shared.general.util.GDPRNamingUtils;

import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class TitleChanger implements Changer {

    private static final Logger log = LoggerFactory.getLogger(TitleChanger.class);

    @ComponentImport
    private final PageManager pageManager;

    @ComponentImport
    private final ContentEntityObjectDao contentEntityObjectDao;

    @ComponentImport
    private final TransactionTemplate transactionTemplate;

    @ComponentImport
    private final DraftsTransitionHelper draftsTransitionHelper;

    private final SaveContext SAVE_CONTEXT;

    {
        DefaultSaveContext.Builder saveContextBuilder = DefaultSaveContext.builder();
        saveContextBuilder.suppressAutowatch(true);
        saveContextBuilder.suppressNotifications(true);
        saveContextBuilder.suppressEvents(true);
        saveContextBuilder.updateLastModifier(false);
        SAVE_CONTEXT = saveContextBuilder.build();
    }

    @Autowired
    public TitleChanger(final PageManager pageManager,
                        final ContentEntityObjectDao contentEntityObjectDao,
                        final TransactionTemplate transactionTemplate,
                        final DraftsTransitionHelper draftsTransitionHelper) {
        this.pageManager = pageManager;
        this.contentEntityObjectDao = contentEntityObjectDao;
        this.transactionTemplate = transactionTemplate;
        this.draftsTransitionHelper = draftsTransitionHelper;
    }

    @Override
    public String getType() {
        // Marks the extracted value as free text rather than a user key.
        return "text";
    }

    @Override
    public List<String> extractValues(Long ceoId) {
        return transactionTemplate.execute(() -> {
            final ContentEntityObject ceo = pageManager.getById(ceoId);
            return ceo != null ? Lists.newArrayList(ceo.getTitle()) : Lists.newArrayList();
        });
    }

    @Override
    public void applyNewValues(Long ceoId, Map<String, String> oldNewValuesMap) {
        transactionTemplate.execute(() -> {
            final ContentEntityObject tCeo = pageManager.getById(ceoId);
            String title = tCeo.getTitle();
            // Only the values are used, and each one overwrites the previous one, so the title
            // ends as the value of the last entry the map iterates. An empty map keeps the current
            // title, which still passes through fixPageTitle.
            for (Map.Entry<String, String> entry : oldNewValuesMap.entrySet()) {
                title = entry.getValue();
            }
            title = fixPageTitle(title, tCeo);
            tCeo.setTitle(title);
            pageManager.saveContentEntity(tCeo, SAVE_CONTEXT);
            // The content is cast to AbstractPage to look up its draft. The draft gets the same
            // de-duplicated title, so the draft and the saved content match.
            final ContentEntityObject draft = draftsTransitionHelper.getDraftForPage((AbstractPage) tCeo);
            if (draft != null) {
                draft.setTitle(title);
                pageManager.saveContentEntity(draft, SAVE_CONTEXT);
            }

            return true;
        });
    }

    /**
     * Collects the given content followed by each earlier version, stopping when
     * getPreviousVersion returns null.
     */
    protected List<ContentEntityObject> getVersionList(ContentEntityObject versionPage) {
        List<ContentEntityObject> versions = Lists.newArrayList();
        versions.add(versionPage);
        while ((versionPage = pageManager.getPreviousVersion(versionPage)) != null) {
            versions.add(versionPage);
        }
        return versions;
    }

    // Adds or increments a numeric suffix until no other page or blog post in the space has the title
    private String fixPageTitle(String currentTitle, final ContentEntityObject currentCeo) {
        if (currentTitle != null && currentTitle.equals(currentCeo.getTitle())) {
            return currentTitle;
        }
        String fixedTitle = currentTitle;
        // Pages are checked by space key and title. Blog posts are also checked by their posting
        // calendar date. Other content types keep the title unchanged.
        if (currentCeo instanceof Page) {
            while (pageManager.getPage(((Page) currentCeo).getSpaceKey(), fixedTitle) != null) {
                // While another page holds the candidate title, the code tests whether the naming
                // helper recognises an identifier in it. If so, the helper increments that
                // identifier; otherwise " (1)" is appended to the original title. Example: if
                // "Report" is taken, the candidate becomes "Report (1)". If that is taken too and
                // the helper recognises its suffix, the helper increments it, and the loop repeats
                // until the lookup returns null.
                if (GDPRNamingUtils.isContainsUniqueIdentifier(fixedTitle)) {
                    fixedTitle = GDPRNamingUtils.incrementIdentifier(fixedTitle);
                } else {
                    fixedTitle = currentTitle + " (" + 1 + ")";
                }
            }
        } else if (currentCeo instanceof BlogPost) {
            while (pageManager.getBlogPost(((BlogPost) currentCeo).getSpaceKey(), fixedTitle, ((BlogPost) currentCeo).getPostingCalendarDate()) != null) {
                if (GDPRNamingUtils.isContainsUniqueIdentifier(fixedTitle)) {
                    fixedTitle = GDPRNamingUtils.incrementIdentifier(fixedTitle);
                } else {
                    fixedTitle = currentTitle + " (" + 1 + ")";
                }
            }
        }
        return fixedTitle;
    }
}
