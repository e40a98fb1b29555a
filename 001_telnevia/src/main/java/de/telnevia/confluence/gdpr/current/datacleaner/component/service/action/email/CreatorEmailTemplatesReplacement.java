/*
 * Fills the $creator placeholder in an email template with the page creator, shown as the full
 * name followed by the username in parentheses.
 */
package de.telnevia.confluence.gdpr.current.datacleaner.component.service.action.email;

import com.atlassian.confluence.pages.AbstractPage;

import org.springframework.stereotype.Component;

@Component
public class CreatorEmailTemplatesReplacement implements EmailTemplatesReplacement {
    @Override
    public boolean isValid(String message) {
        return message.contains("$creator");
    }

    @Override
    public String doAction(String message, AbstractPage abstractPage) {
        // Every occurrence is replaced, so a creator with full name A B and username ab turns "by
        // $creator" into "by A B (ab)".
        if (abstractPage.getCreator() == null) {
            return message;
        }
        return message.replace("$creator", abstractPage.getCreator()
                .getFullName() + " (" + abstractPage.getCreator().getName() + ")");
    }
}
