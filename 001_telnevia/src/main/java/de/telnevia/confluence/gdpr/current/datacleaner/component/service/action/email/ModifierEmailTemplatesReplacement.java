/*
 * Fills the $modifier placeholder in an email template with the page's last modifier, shown as the
 * full name followed by the username in parentheses.
 */
package de.telnevia.confluence.gdpr.current.datacleaner.component.service.action.email;

import com.atlassian.confluence.pages.AbstractPage;

import java.util.regex.Matcher;

import org.springframework.stereotype.Component;

@Component
public class ModifierEmailTemplatesReplacement implements EmailTemplatesReplacement {
    @Override
    public boolean isValid(String message) {
        return message.contains("$modifier");
    }

    @Override
    public String doAction(String message, AbstractPage abstractPage) {
        // Uses the last modifier, not the creator, and replaces every occurrence; for example,
        // full name A B and username ab give "A B (ab)".
        if (abstractPage.getLastModifier() == null) {
            return message;
        }
        return message.replaceAll("\\$modifier", Matcher.quoteReplacement(abstractPage.getLastModifier()
                .getFullName() + " (" + abstractPage.getLastModifier().getName() + ")"));
    }
}
