/*
 * Reads and reassigns the receivers of the notifications on one piece of content. extractValues
 * returns the receiver's user key for every notification that has a receiver. applyNewValues
 * receives a map from old user key to new user key and points each matching notification at the
 * new user. Content is loaded through this class's own pageManager reference, the same object
 * passed to the base constructor.
 */
package de.telnevia.gdpr.datacleaner.service.changer;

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
import de.telnevia.gdpr.shared.datacleaner.model.fieldchanger.DCFieldChangerValue;
import de.telnevia.gdpr.shared.datacleaner.model.fieldchanger.DCIFieldChangerValue;

import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.springframework.stereotype.Component;

@Component
public class DCWatcherChangerNew extends DCConfluenceFieldChanger {

    @ComponentImport
    private final NotificationManager notificationManager;

    /**
     * The same manager handed to the base constructor, used here for direct getById calls.
     */
    @ComponentImport
    private final PageManager pageManager;

    @ComponentImport
    private final UserAccessor userAccessor;

    @ComponentImport
    private final TransactionTemplate transactionTemplate;

    public DCWatcherChangerNew(NotificationManager notificationManager, PageManager pageManager, UserAccessor userAccessor, TransactionTemplate transactionTemplate) {
        super(pageManager, "watcher");
        this.notificationManager = notificationManager;
        this.pageManager = pageManager;
        this.userAccessor = userAccessor;
        this.transactionTemplate = transactionTemplate;
    }

    @Override
    public String getType() {
        return ChangerType.USER;
    }

    @Override
    public List<DCIFieldChangerValue> extractValues(Long contentObjectId) {
        return transactionTemplate.execute(() -> {
            ContentEntityObject ceo = pageManager.getById(contentObjectId);
            List<DCIFieldChangerValue> resultList = Lists.newArrayList();

            List<Notification> notifications = notificationManager.getNotificationsByContent(ceo);
            // No duplicate check, so a user with several notifications on the content appears once
            // per notification.
            for (Notification notification : notifications) {
                if(notification.getReceiver() != null){
                    resultList.add(new DCFieldChangerValue(notification.getReceiver().getKey().toString()));
                }
            }
            return resultList;
        });
    }

    @Override
    public void applyNewValues(Long contentObjectId, Map<DCIFieldChangerValue, String> oldNewValueMap) {
        transactionTemplate.execute(() -> {
            ContentEntityObject ceo = pageManager.getById(contentObjectId);
            List<Notification> notifications = notificationManager.getNotificationsByContent(ceo);

            for (Notification notification : notifications) {
                // Notifications without a receiver, or whose key string is blank, are skipped.
                String recieverName = notification.getReceiver() != null ? notification.getReceiver().getKey().toString() : null;
                if (StringUtils.isNotBlank(recieverName)) {
                    for (Map.Entry<DCIFieldChangerValue, String> entry : oldNewValueMap.entrySet()) {
                        if (recieverName.equals(entry.getKey().getValue())) {
                            // The map value is resolved as a user key. If no user has that key,
                            // the notification keeps its receiver. When several entries match, the
                            // last one iterated decides the receiver.
                            ConfluenceUser source = userAccessor.getUserByKey(new UserKey(entry.getValue()));
                            if (source != null)
                                notification.setReceiver(source);
                        }
                    }
                }
            }

            return true;
        });
    }
}
