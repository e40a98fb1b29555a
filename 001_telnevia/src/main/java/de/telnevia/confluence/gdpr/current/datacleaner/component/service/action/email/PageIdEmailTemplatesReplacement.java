/*
 * Fills the $pageId placeholder in an email template with the numeric id of the page.
 */
package de.telnevia.confluence.gdpr.current.datacleaner.component.service.action.email;

import com.atlassian.confluence.pages.AbstractPage;

import org.springframework.stereotype.Component;

@Component
public class PageIdEmailTemplatesReplacement implements EmailTemplatesReplacement {
    @Override
    public boolean isValid(String message) {
        return message.contains("$pageId");
    }

    @Override
    public String doAction(String message, AbstractPage abstractPage) {
        // The id is turned into decimal text, which has no $ or backslash, so it needs no quoting
        // as a regex replacement.
        return message.replaceAll("\\$pageId", String.valueOf(abstractPage.getId()));
    }
}
