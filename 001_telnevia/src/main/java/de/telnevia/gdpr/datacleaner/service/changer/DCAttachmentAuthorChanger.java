/*
 * Finds and reassigns the users recorded on a page's attachments, across all attachment versions,
 * as a "user" field changer. extractValues collects the non-blank creator and last-modifier keys.
 * applyNewValues takes a map from old user key to new user key and sets the new user as creator
 * or last modifier wherever the current one's key matches. Both methods run inside a SAL TransactionTemplate
 * and find the page through the inherited getPageById.
 */
package de.telnevia.gdpr.datacleaner.service.changer;

import com.atlassian.confluence.core.ContentEntityObject;
import com.atlassian.confluence.pages.Attachment;
import com.atlassian.confluence.pages.AttachmentManager;
import com.atlassian.confluence.pages.PageManager;
import com.atlassian.confluence.user.ConfluenceUser;
import com.atlassian.confluence.user.UserAccessor;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.sal.api.transaction.TransactionTemplate;
import com.atlassian.sal.api.user.UserKey;

import com.google.common.collect.Lists;
import de.telnevia.gdpr.shared.datacleaner.model.fieldchanger.DCFieldChangerValue;
import de.telnevia.gdpr.shared.datacleaner.model.fieldchanger.DCIFieldChangerValue;

import java.util.HashSet;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.springframework.stereotype.Component;

@Component
public class DCAttachmentAuthorChanger extends DCConfluenceFieldChanger {

    @ComponentImport
    private final TransactionTemplate transactionTemplate;
    @ComponentImport
    private final AttachmentManager attachmentManager;
    @ComponentImport
    private final UserAccessor userAccessor;

    public DCAttachmentAuthorChanger(@ComponentImport PageManager pageManager,
                                     AttachmentManager attachmentManager,
                                     UserAccessor userAccessor,
                                     TransactionTemplate transactionTemplate
    ) {
        super(pageManager, "attach-author");
        this.attachmentManager = attachmentManager;
        this.userAccessor = userAccessor;
        this.transactionTemplate = transactionTemplate;
    }

    @Override
    public String getType() {
        return "user";
    }

    @Override
    public List<DCIFieldChangerValue> extractValues(Long contentObjectId) {
        return transactionTemplate.execute(() -> {
            ContentEntityObject ceo = getPageById(contentObjectId);

            // A HashSet keeps each value only once, as judged by DCFieldChangerValue equality. The
            // order of the returned list is therefore not defined.
            HashSet<DCIFieldChangerValue> resultList = new HashSet<>();

            List<Attachment> attachments = attachmentManager.getAllVersionsOfAttachments(ceo);

            for (Attachment attachment : attachments) {
                // A missing creator or modifier becomes the empty string, which the isNotBlank
                // checks below then skip.
                String creatorKey = attachment.getCreator() != null ? attachment.getCreator().getKey().toString() : "";
                String lastModifierKey = attachment.getLastModifier() != null ? attachment.getLastModifier().getKey().toString() : "";

                if (StringUtils.isNotBlank(creatorKey)) {
                    resultList.add(new DCFieldChangerValue(creatorKey));
                }

                if (StringUtils.isNotBlank(lastModifierKey)) {
                    resultList.add(new DCFieldChangerValue(lastModifierKey));
                }
            }

            return Lists.newArrayList(resultList);
        });
    }

    @Override
    public void applyNewValues(Long contentObjectId, Map<DCIFieldChangerValue, String> oldNewValueMap) {
        transactionTemplate.execute(() -> {
            ContentEntityObject ceo = getPageById(contentObjectId);

            List<Attachment> attachments = attachmentManager.getAllVersionsOfAttachments(ceo);
            for (Attachment attachment : attachments) {
                // Each attachment version is reloaded by id through AttachmentManager, and that
                // reloaded object is the one whose creator and last modifier are changed.
                Attachment changedAttach = attachmentManager.getAttachment(attachment.getId());

                for (Map.Entry<DCIFieldChangerValue, String> entry : oldNewValueMap.entrySet()) {
                    //update attachment creator
                    ConfluenceUser source = userAccessor.getUserByKey(new UserKey(entry.getValue()));

                    if (source != null && changedAttach.getCreator() != null &&
                            StringUtils.equalsIgnoreCase(changedAttach.getCreator().getKey().toString(), entry.getKey().getValue())) {

                        changedAttach.setCreator(source);
                    }

                    //update attachment last modifier
                    if (source != null && changedAttach.getLastModifier() != null &&
                            StringUtils.equalsIgnoreCase(changedAttach.getLastModifier().getKey().toString(), entry.getKey().getValue())) {

                        changedAttach.setLastModifier(source);
                    }
                }
            }
            // The template needs a return value, but the result is discarded because
            // applyNewValues returns void.
            return true;
        });
    }
}
