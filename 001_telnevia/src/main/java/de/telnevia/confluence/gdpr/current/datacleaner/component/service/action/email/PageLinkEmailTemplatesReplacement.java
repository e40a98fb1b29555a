/*
 * Fills the page link placeholder in an email template with an absolute URL, built from the
 * canonical base URL and the page's own path.
 */
package de.telnevia.confluence.gdpr.current.datacleaner.component.service.action.email;

import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.sal.api.ApplicationProperties;
import com.atlassian.sal.api.UrlMode;

import org.springframework.stereotype.Component;

@Component
public class PageLinkEmailTemplatesReplacement implements EmailTemplatesReplacement {
    /**
     * Supplies the base URL that the page's relative path is appended to.
     */
    private final ApplicationProperties applicationProperties;

    @Override
    public boolean isValid(String message) {
        // Accepts both $pageLink and $pagelink, so either spelling in a template is replaced.
        return message.contains("$pageLink") || message.contains("$pagelink");
    }

    @Override
    public String doAction(String message, AbstractPage abstractPage) {
        // The alternation matches both spellings that isValid accepts; the base URL and path are
        // joined directly, so the path must start where the base URL ends.
        return message.replaceAll("(\\$pageLink|\\$pagelink)", applicationProperties.getBaseUrl(UrlMode.CANONICAL) + abstractPage
                .getUrlPath());
    }

    public PageLinkEmailTemplatesReplacement(ApplicationProperties applicationProperties) {
        this.applicationProperties = applicationProperties;
    }
}
