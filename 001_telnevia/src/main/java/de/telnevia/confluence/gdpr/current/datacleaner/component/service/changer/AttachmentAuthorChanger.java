/*
 * Reads and rewrites the user keys attached to a content object's attachments, across every
 * attachment version. extractValues gathers the distinct creator and last modifier keys. A caller
 * can then pass a map from old keys to new keys to applyNewValues, which reassigns attachment
 * creators. Both methods load the content by id inside a SAL transaction, and both expect the id
 * to name an existing content entity object.
 */
package de.telnevia.confluence.gdpr.current.datacleaner.component.service.changer;

import com.atlassian.confluence.core.ContentEntityObject;
import com.atlassian.confluence.core.DefaultSaveContext;
import com.atlassian.confluence.core.SaveContext;
import com.atlassian.confluence.pages.Attachment;
import com.atlassian.confluence.pages.AttachmentManager;
import com.atlassian.confluence.pages.PageManager;
import com.atlassian.confluence.user.ConfluenceUser;
import com.atlassian.confluence.user.UserAccessor;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.sal.api.transaction.TransactionTemplate;
import com.atlassian.sal.api.user.UserKey;

import com.google.common.collect.Lists;

import java.util.HashSet;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class AttachmentAuthorChanger implements Changer {

    private static final Logger log = LoggerFactory.getLogger(AttachmentAuthorChanger.class);

    @ComponentImport
    private final PageManager pageManager;
    @ComponentImport
    private final AttachmentManager attachmentManager;
    @ComponentImport
    private final UserAccessor userAccessor;
    @ComponentImport
    private final TransactionTemplate transactionTemplate;


    /**
     * Save options that turn off autowatch, notifications and events and leave the last modifier
     * unchanged.
     */
    private final SaveContext SAVE_CONTEXT = DefaultSaveContext.builder()
            .suppressAutowatch(true)
            .suppressNotifications(true)
            .suppressEvents(true)
            .updateLastModifier(false)
            .build();


    @Autowired
    public AttachmentAuthorChanger(
            PageManager pageManager,
            AttachmentManager attachmentManager,
            UserAccessor userAccessor,
            TransactionTemplate transactionTemplate
    ) {
        this.pageManager = pageManager;
        this.attachmentManager = attachmentManager;
        this.userAccessor = userAccessor;
        this.transactionTemplate = transactionTemplate;
    }

    @Override
    public String getType() {
        // Tells callers that the values this changer handles are user keys, not free text.
        return "user";
    }

    @Override
    public List<String> extractValues(Long ceoId) {
        // The page and its attachment versions are read inside one transaction callback, and the
        // callback's list is returned to the caller.
        return transactionTemplate.execute(() -> {
            final ContentEntityObject ceo = (ContentEntityObject) pageManager.getById(ceoId);
            // A set removes duplicates, so a user who created or modified several attachment
            // versions appears only once.
            HashSet<String> resultList = new HashSet<>();
            // Every version is read, not just the latest, so authors of older attachment versions
            // are also found.
            List<Attachment> attachments = attachmentManager.getAllVersionsOfAttachments(ceo);

            for (Attachment attachment : attachments) {
                // A missing creator or modifier becomes an empty string, and the blank checks
                // below drop it from the result.
                String creatorKey = attachment.getCreator() != null ? attachment.getCreator().getKey().toString() : "";
                String lastModifierKey = attachment.getLastModifier() != null ? attachment.getLastModifier().getKey().toString() : "";

                if (StringUtils.isNotBlank(creatorKey)) {
                    resultList.add(creatorKey);
                }
                if (StringUtils.isNotBlank(lastModifierKey)) {
                    resultList.add(lastModifierKey);
                }
            }

            // The set is copied into a list, so the order follows hashing and is not stable
            // between calls.
            return Lists.newArrayList(resultList);
        });
    }

    @Override
    public void applyNewValues(Long ceoId, Map<String, String> oldNewValuesMap) {
        // Keys of the map are old user keys and values are the new keys; only attachment creators
        // are rewritten here, and last modifiers are left as they are.
        transactionTemplate.execute(() -> {
            final ContentEntityObject ceo = (ContentEntityObject) pageManager.getById(ceoId);
            List<Attachment> attachments = attachmentManager.getAllVersionsOfAttachments(ceo);


            for (Attachment attachment : attachments) {
                // Each version is loaded again by its id, and the change is made on that loaded
                // object.
                final Attachment changedAttach = attachmentManager.getAttachment(attachment.getId());

                for (Map.Entry<String, String> entry : oldNewValuesMap.entrySet()) {
                    // Looks up the replacement user; if no user has the new key, source is null
                    // and this pair changes nothing.
                    ConfluenceUser source = userAccessor.getUserByKey(new UserKey(entry.getValue()));

                    // Keys are compared without regard to case, so an old key "ABC" matches a
                    // creator whose key is "abc".
                    if (source != null && changedAttach.getCreator() != null && StringUtils.equalsIgnoreCase(changedAttach.getCreator()
                            .getKey()
                            .toString(), entry.getKey())) {
                        changedAttach.setCreator(source);
                    }
                }
            }
            // The transaction callback must return a value; the result is not used.
            return true;
        });



    }


}
