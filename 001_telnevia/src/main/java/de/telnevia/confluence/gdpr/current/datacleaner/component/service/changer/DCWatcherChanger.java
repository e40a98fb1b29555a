/*
 * Reads and reassigns the users who receive notifications for one piece of content. extractValues
 * lists each notification receiver's user key. applyNewValues takes a map from old user key to new
 * user key and points each matching notification at the new user. Both look the content up by id
 * inside a TransactionTemplate callback before reading its notifications from the
 * NotificationManager.
 */
package de.telnevia.confluence.gdpr.current.datacleaner.component.service.changer;

import com.atlassian.confluence.core.ContentEntityObject;
import com.atlassian.confluence.mail.notification.Notification;
import com.atlassian.confluence.mail.notification.NotificationManager;
import com.atlassian.confluence.pages.PageManager;
import com.atlassian.confluence.user.ConfluenceUser;
import com.atlassian.confluence.user.UserAccessor;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.sal.api.transaction.TransactionTemplate;
import com.atlassian.sal.api.user.UserKey;

import com.google.common.collect.Lists;

import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class DCWatcherChanger implements Changer {

    private static final Logger log = LoggerFactory.getLogger(DCWatcherChanger.class);

    @ComponentImport
    private final NotificationManager notificationManager;

    @ComponentImport
    private final PageManager pageManager;

    @ComponentImport
    private final UserAccessor userAccessor;

    @ComponentImport
    private final TransactionTemplate transactionTemplate;

    @Autowired
    public DCWatcherChanger(final NotificationManager notificationManager,
                            final PageManager pageManager,
                            final UserAccessor userAccessor,
                            final TransactionTemplate transactionTemplate) {
        this.notificationManager = notificationManager;
        this.pageManager = pageManager;
        this.userAccessor = userAccessor;
        this.transactionTemplate = transactionTemplate;
    }

    @Override
    public String getType() {
        return "user";
    }

    @Override
    public List<String> extractValues(final Long ceoId) {
        return transactionTemplate.execute(() -> {
            final ContentEntityObject ceo = pageManager.getById(ceoId);
            // A plain list, so a user who receives several notifications for this content appears
            // once per notification.
            final List<String> resultList = Lists.newArrayList();
            final List<Notification> notifications = notificationManager.getNotificationsByContent(ceo);
            for (Notification notification : notifications) {
                // Notifications without a receiver contribute nothing.
                if (notification.getReceiver() != null) {
                    resultList.add(notification.getReceiver().getKey().toString());
                }
            }
            return resultList;
        });
    }

    @Override
    public void applyNewValues(final Long ceoId, final Map<String, String> oldNewValuesMap) {
        transactionTemplate.execute(() -> {
            final ContentEntityObject ceo = pageManager.getById(ceoId);

            final List<Notification> notifications = notificationManager.getNotificationsByContent(ceo);
            for (Notification notification : notifications) {
                // Receivers are compared by user key. A notification with no receiver becomes the
                // empty string and is skipped by the blank check.
                String recieverName = notification.getReceiver() != null ? notification.getReceiver().getKey().toString() : "";
                if (StringUtils.isNotBlank(recieverName)) {
                    for (Map.Entry<String, String> entry : oldNewValuesMap.entrySet()) {
                        if (recieverName.equals(entry.getKey())) {
                            // The map value is resolved as a user key. If no such user exists, the
                            // notification keeps its old receiver. Example: with {"k1" -> "k9"}
                            // and no user k9, nothing changes.
                            final ConfluenceUser source = userAccessor.getUserByKey(new UserKey(entry.getValue()));
                            if (source != null) {
                                notification.setReceiver(source);
                            }
                        }
                    }
                }
            }

            return true;
        });
    }

    /**
     * Walks back from the given version through getPreviousVersion until it returns null. The list
     * starts with the given content and ends with its oldest version.
     */
    protected List<ContentEntityObject> getVersionList(ContentEntityObject versionPage) {
        List<ContentEntityObject> versions = Lists.newArrayList();
        versions.add(versionPage);
        while ((versionPage = pageManager.getPreviousVersion(versionPage)) != null) {
            versions.add(versionPage);
        }
        return versions;
    }
}
