/* Stand-in of the Confluence host API (stubs/): only the members the plug-ins call. */
package com.atlassian.mail.queue;

import com.atlassian.mail.Email;

import standin.Host;

/** A message for the host's mail server, which records what it sends (HostStore.mails) and uses no network. */
public class SingleMailQueueItem {
    private final Email email;

    public SingleMailQueueItem(Email email) {
        this.email = email;
    }

    public void send() {
        Host.current().getStore().mails.add(email);
    }
}
