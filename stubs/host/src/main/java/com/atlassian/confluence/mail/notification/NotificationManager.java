/* Stand-in of the Confluence host API (stubs/): only the members the plug-ins call. */
package com.atlassian.confluence.mail.notification;

import com.atlassian.confluence.core.ContentEntityObject;
import com.atlassian.user.User;

import java.util.List;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import standin.HostStore;

/** Who watches what (HostStore.notifications). */
public class NotificationManager {
    private final HostStore store;

    public NotificationManager(HostStore store) {
        this.store = store;
    }

    public List<Notification> getNotificationsByUser(User user) {
        return find(n -> n.getReceiver() != null && n.getReceiver().equals(user));
    }

    public List<Notification> getNotificationsByContent(ContentEntityObject content) {
        return find(n -> content.equals(n.getContent()));
    }

    public void removeAllNotificationsForUser(User user) {
        store.notifications.removeAll(getNotificationsByUser(user));
    }

    private List<Notification> find(Predicate<Notification> condition) {
        synchronized (store.notifications) {
            return store.notifications.stream().map(Notification.class::cast).filter(condition).collect(Collectors.toList());
        }
    }
}
