/*
 * Fills the $spaceName placeholder in an email template with the name of the page's space,
 * inserted literally.
 */
package de.telnevia.confluence.gdpr.current.datacleaner.component.service.action.email;

import com.atlassian.confluence.pages.AbstractPage;

import java.util.regex.Matcher;

import org.springframework.stereotype.Component;

@Component
public class SpaceNameEmailTemplatesReplacement implements EmailTemplatesReplacement {
    @Override
    public boolean isValid(String message) {
        return message.contains("$spaceName");
    }

    @Override
    public String doAction(String message, AbstractPage abstractPage) {
        // quoteReplacement keeps $ and backslash in a space name literal; a page without a space
        // would fail when getName is called on it.
        return message.replaceAll("\\$spaceName", Matcher.quoteReplacement(abstractPage.getSpace().getName()));
    }
}
