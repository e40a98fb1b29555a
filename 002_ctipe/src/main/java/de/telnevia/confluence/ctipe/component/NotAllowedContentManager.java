/*
 * Scans a macro body's storage markup for elements the macro cannot handle and builds one
 * user-facing message that lists each of them. isContentAllowed checks the body against the fixed
 * BLACK_LIST table and returns empty when nothing matches.
 */
package de.telnevia.confluence.ctipe.component;

import com.google.common.base.Strings;
import com.google.common.collect.ImmutableMap;

import java.util.Map;
import java.util.Optional;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class NotAllowedContentManager {

    /**
     * Keys are raw substrings of storage format, and some are only prefixes, so
     * '<ac:structured-macro' matches macro tags that carry attributes. ImmutableMap keeps
     * insertion order, which fixes the order of the messages.
     */
    final static Map<String, String> BLACK_LIST = ImmutableMap.<String, String>builder()
            .put("<ac:link>", "'Link' is not supported at the moment; ")
            .put("<em>", "'italic' text style is not supported at the moment; ")
            .put("<strong>", "'bold' style is not supported at the moment; ")
            .put("<h1>", "'Header 1' is not supported at the moment; ")
            .put("<h2>", "'Header 2' is not supported at the moment; ")
            .put("<h3>", "'Header 3' is not supported at the moment; ")
            .put("<h4>", "'Header 4' is not supported at the moment; ")
            .put("<h5>", "'Header 5' is not supported at the moment; ")
            .put("<ac:task-list>", "'task-list' is not supported at the moment; ")
            .put("<ac:structured-macro", "'macro' is not supported at the moment; ")
            .put("<td class=\"highlight-#", "'cell background' is not supported at the moment; ")
            .build();

    @Autowired
    public NotAllowedContentManager() {
    }

    public Optional<String> isContentAllowed(final String macroBody) {
        StringBuilder message = new StringBuilder();
        for (Map.Entry<String, String> blackListItem : BLACK_LIST.entrySet()) {
            // This is a case-sensitive substring test, and each matching entry adds its message
            // once however often it occurs. A body containing <em> and <h1> yields "'italic' text
            // style ...; 'Header 1' ...; ".
            if (macroBody.contains(blackListItem.getKey())) {
                message.append(blackListItem.getValue());
            }
        }
        // Every message is non-empty, so the builder is empty exactly when nothing matched.
        if (Strings.isNullOrEmpty(message.toString())) {
            return Optional.empty();
        }
        return Optional.of(message.toString());
    }
}
