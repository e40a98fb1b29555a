/*
 * Fills the $pageTitle placeholder in an email template with the page title, inserted literally.
 */
package de.telnevia.confluence.gdpr.current.datacleaner.component.service.action.email;

import com.atlassian.confluence.pages.AbstractPage;

import java.util.regex.Matcher;

import org.springframework.stereotype.Component;

@Component
public class PageTitleEmailTemplatesReplacement implements EmailTemplatesReplacement {
    @Override
    public boolean isValid(String message) {
        return message.contains("$pageTitle");
    }

    @Override
    public String doAction(String message, AbstractPage abstractPage) {
        // quoteReplacement escapes $ and backslash, so a title such as "Cost $1" appears as
        // written instead of being read as a group reference.
        return message.replaceAll("\\$pageTitle", Matcher.quoteReplacement(abstractPage.getTitle()));
    }
}
