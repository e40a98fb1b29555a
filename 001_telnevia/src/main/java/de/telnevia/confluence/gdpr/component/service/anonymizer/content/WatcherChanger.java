package de.telnevia.confluence.gdpr.component.service.anonymizer.content;

import com.atlassian.confluence.mail.notification.Notification;
import com.atlassian.confluence.mail.notification.NotificationManager;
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
public class WatcherChanger extends BasicContentChanger {

    public static final String NAME = "removeFromWatchers";

    public static final String GROUP = "common";

    @ComponentImport
    private NotificationManager notificationManager;

    @ComponentImport
    private TransactionTemplate transactionTemplate;

    @Autowired
    public WatcherChanger(@ComponentImport PluginSettingsFactory pluginSettingsFactory,
                          NotificationManager notificationManager,
                          TransactionTemplate transactionTemplate) {
        super(pluginSettingsFactory, transactionTemplate);
        this.notificationManager = notificationManager;
    }

    /**
     * overwrites ContentChanger.getAffectedContent
     *
     * @param issue Confluence Entity (Page, BlogPost etc.)
     * @param user  corresponding user to which has an edge relation to entity
     * @return content id's or space keys of the user's watcher notifications
     */
    @Override
    public String getAffectedContent(EntityObject issue, ConfluenceUser user) {
        String affectedContent = "";
        List<Notification> notifications = notificationManager.getNotificationsByUser(user);
        for (Notification notification : notifications) {
            if (notification.getContent() != null) {
                affectedContent += notification.getContent().getId() + ", ";
            } else if (notification.getSpace() != null) {
                affectedContent += notification.getSpace().getKey() + ", ";
            }
        }
        return affectedContent;
    }

    @Override
    public boolean isAffected(EntityObject issue, ConfluenceUser user) {
        return notificationManager.getNotificationsByUser(user).size() > 0;
    }

    /**
     * removes all Watcher-Connections
     *
     * @param currentJobId the currently executed job
     * @param issue        Confluence Entity (Page, BlogPost etc.)
     * @param sourceUser   corresponding user to which has an edge relation to entity
     * @param targetUser   updated user relation
     * @return result with total, successful and failed changes
     */
    @Override
    public ContentChangerResult changeIssues(String currentJobId, EntityObject issue, ConfluenceUser sourceUser, ConfluenceUser targetUser) {
        setJobMessage(currentJobId, "Removing user from all notifications...");
        String changesTotal = "";
        String changesSuccess = "";
        String changesFail = "";
        List<Notification> notifications = notificationManager.getNotificationsByUser(sourceUser);
        if (isAffected(issue, sourceUser)) {
            changesTotal += notifications.size();
            try {
                int size = notifications.size();
                notificationManager.removeAllNotificationsForUser(sourceUser);
                changesSuccess += "removed " + size + " watch pages, ";
            } catch (Exception e) {
                changesFail += "failed:" + notifications.size() + " steel alive";
            }
        }
        return new ContentChangerResult(getChangerName(), changesTotal, changesSuccess, changesFail);
    }

    @Override
    public String getChangerName() {
        return WatcherChanger.NAME;
    }

    @Override
    public String getChangerGroup() {
        return GROUP;
    }
}
