/*
 * Queues an HTML email for asynchronous delivery through the multi-queue task manager and reports
 * problems as a string instead of throwing.
 */
package de.telnevia.confluence.gdpr.component.manager;

import com.atlassian.core.task.MultiQueueTaskManager;
import com.atlassian.core.task.Task;
import com.atlassian.mail.Email;
import com.atlassian.mail.queue.SingleMailQueueItem;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;

import java.io.Serializable;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

@Component
public class EmailManager {
    @ComponentImport
    private final MultiQueueTaskManager taskManager;

    @Autowired
    public EmailManager(@Qualifier("multiQueueTaskManager") MultiQueueTaskManager taskManager) {
        this.taskManager = taskManager;
    }

    /**
     * Returns an empty string once the mail is queued and the exception message otherwise, which
     * can be null. Delivery runs later on the "mail" queue, so failures during sending are not
     * seen here.
     */
    public String sendMessage(String subject, String body, String recipient) {
        try {
            Email email = new Email(recipient);
            email.setSubject(subject);
            email.setBody(body);
            email.setMimeType("text/html");

            SingleMailQueueItem emailItem = new SingleMailQueueItem(email);
            // The intersection cast makes the method reference both a Task and Serializable, so
            // the queue can accept it.
            taskManager.addTask("mail", (Task & Serializable) emailItem::send);
            return "";
        } catch (Exception e) {
            e.printStackTrace();
            return e.getMessage();
        }
    }
}
