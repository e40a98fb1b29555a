/*
 * Fills the $spaceKey placeholder in an email template with the key of the space that holds the
 * page.
 */
package de.telnevia.confluence.gdpr.current.datacleaner.component.service.action.email;

import com.atlassian.confluence.pages.AbstractPage;

import org.springframework.stereotype.Component;

@Component
public class SpaceKeyEmailTemplatesReplacement implements EmailTemplatesReplacement {
    @Override
    public boolean isValid(String message) {
        return message.contains("$spaceKey");
    }

    @Override
    public String doAction(String message, AbstractPage abstractPage) {
        // Every occurrence of $spaceKey is replaced with the key that the page reports for its
        // space.
        return message.replaceAll("\\$spaceKey", abstractPage.getSpaceKey());
    }
}
