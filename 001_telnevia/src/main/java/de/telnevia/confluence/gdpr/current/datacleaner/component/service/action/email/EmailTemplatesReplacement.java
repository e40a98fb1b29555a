/*
 * Contract for one email placeholder: isValid checks whether a message contains it, and doAction
 * substitutes data from the page.
 */
package de.telnevia.confluence.gdpr.current.datacleaner.component.service.action.email;

import com.atlassian.confluence.pages.AbstractPage;

public interface EmailTemplatesReplacement {
    boolean isValid(String message);

    String doAction(String message, AbstractPage abstractPage);
}
