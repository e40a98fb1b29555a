/*
 * Reassigns attachments on a page from one user to another, replacing the user as creator or last
 * modifier. isAffected checks, in one transaction, whether any attachment of the page was created
 * or last modified by the user. changeIssues walks the page's attachments and skips those the user
 * never touched. It updates each remaining attachment in its own transaction, so one failure does
 * not stop the rest. Progress goes through setJobMessage, and the ids that matched, succeeded and
 * failed are collected as comma-separated strings in a ContentChangerResult.
 */
package de.telnevia.confluence.gdpr.component.service.anonymizer.content;

import com.atlassian.confluence.core.ContentEntityObject;
import com.atlassian.confluence.core.DefaultSaveContext;
import com.atlassian.confluence.pages.Attachment;
import com.atlassian.confluence.pages.AttachmentManager;
import com.atlassian.confluence.pages.PageManager;
import com.atlassian.confluence.user.ConfluenceUser;
import com.atlassian.core.bean.EntityObject;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.sal.api.pluginsettings.PluginSettingsFactory;
import com.atlassian.sal.api.transaction.TransactionTemplate;

import de.telnevia.confluence.gdpr.model.ContentChangerResult;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class AttachmentCreatorChanger extends BasicContentChanger {
    /**
     * Reported as the changer name in every ContentChangerResult this class builds.
     */
    public final static String NAME = "changeAttachCreator";
    public static final String GROUP = "page";

    @ComponentImport
    private AttachmentManager attachmentManager;

    @ComponentImport
    private PageManager pageManager;

    /**
     * Kept here as well, because the base class holds its own copy of the template in a private
     * field.
     */
    @ComponentImport
    private TransactionTemplate transactionTemplate;

    @Autowired
    public AttachmentCreatorChanger(@ComponentImport PluginSettingsFactory pluginSettingsFactory,
                                    @ComponentImport AttachmentManager attachmentManager,
                                    @ComponentImport PageManager pageManager,
                                    @ComponentImport TransactionTemplate transactionTemplate
                                    ) {
        super(pluginSettingsFactory, transactionTemplate);
        this.attachmentManager = attachmentManager;
        this.pageManager = pageManager;
        this.transactionTemplate = transactionTemplate;
    }

    @Override
    public boolean isAffected(EntityObject content, ConfluenceUser user) {
        // The page is reloaded by id inside the transaction. Any exception, including a missing
        // page that leaves issue null, is printed and the page counts as not affected.
        return transactionTemplate.execute(() -> {
            try {
                final ContentEntityObject issue = pageManager.getById(content.getId());
                List<Attachment> attachments = getVersionList(issue);

                for (Attachment attachment : attachments) {
                    if (isAffectedAttach(attachment, user)) {
                        return true;
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return false;
        });
    }

    private boolean isAffectedAttach(Attachment attachment, ConfluenceUser user) {
        // Both creator and last modifier must be set. An attachment with either one null is
        // treated as unaffected, even if the other matches the user.
        if (attachment == null || attachment.getCreator() == null || attachment.getLastModifier() == null) {
            return false;
        }
        return attachment.getCreator().equals(user) || attachment.getLastModifier().equals(user);
    }

    @Override
    public ContentChangerResult changeIssues(String currentJobId, EntityObject issue, ConfluenceUser sourceUser, ConfluenceUser targetUser) {
        setJobMessage(currentJobId, "Updating attachments creator...");
        String changesTotal = "";
        String changesSuccess = "";
        String changesFail = "";

        // The list is read from the passed entity outside any transaction, while each update below
        // reloads the attachment by id.
        List<Attachment> versionAttachments = getVersionList((ContentEntityObject) issue);
        int versionIssuesSize = versionAttachments.size();
        for (Attachment version : versionAttachments) {
            if (!isAffectedAttach(version, sourceUser)) {
                continue;
            }
            // Ids are appended with a trailing separator, so attachments 5 and 7 give "5, 7, ". An
            // empty string means nothing matched.
            changesTotal += version.getId() + ", ";

            final String tmpJobId = currentJobId;
            // indexOf yields a zero-based position, so the first of three attachments reports "(0
            // of 3)".
            setJobMessage(tmpJobId, "Updating creator for version attachment " + version.getId() + "(" + versionAttachments.indexOf(version) + " of " + versionIssuesSize + ")");

            final Attachment finalVersion = version;
            boolean transactionResult = transactionTemplate.execute(() ->
            {
                try {
                    ContentEntityObject page = pageManager.getById(issue.getId());
                    Attachment entity = attachmentManager.getAttachment(finalVersion.getId());
                    // Creator and last modifier are checked separately, so the target user
                    // replaces only the roles the source user actually holds.
                    if (entity.getCreator().equals(sourceUser)) {
                        entity.setCreator(targetUser);
                    }
                    if (entity.getLastModifier().equals(sourceUser)) {
                        entity.setLastModifier(targetUser);
                    }
                    // The save leaves the last modifier as set above and suppresses autowatch and
                    // notifications.
                    pageManager.saveContentEntity(page, DefaultSaveContext.builder()
                            .updateLastModifier(false)
                            .suppressAutowatch(true)
                            .suppressNotifications(true)
                            .build());
                    return true;
                } catch (Exception e) {
                    // Any failure, such as a null creator on the reloaded attachment, is printed
                    // and returns false, which files the id under failures.
                    e.printStackTrace();
                }
                return false;
            });

            if (transactionResult) {
                changesSuccess += version.getId() + ", ";
            } else {
                changesFail += version.getId() + ", ";
            }
        }
        return new ContentChangerResult(getChangerName(), changesTotal, changesSuccess, changesFail);
    }

    @Override
    public String getChangerName() {
        return NAME;
    }

    @Override
    public String getChangerGroup() {
        return GROUP;
    }

    /**
     * Returns the page's attachment list as getAttachments gives it, without reading older page
     * versions.
     */
    private List<Attachment> getVersionList(ContentEntityObject page) {
        List<Attachment> lastVersionedAttachments = page.getAttachments();
        return lastVersionedAttachments;
    }
}
