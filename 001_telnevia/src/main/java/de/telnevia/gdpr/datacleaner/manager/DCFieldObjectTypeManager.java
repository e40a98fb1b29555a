/*
 * Classifies a data-cleaner field key as "text" or "user" by checking two fixed lists that match
 * those in DCChangerFieldManager; any other key, including null, yields null.
 */
package de.telnevia.gdpr.datacleaner.manager;

import com.google.common.collect.Lists;
import de.telnevia.gdpr.shared.datacleaner.manager.IDCFieldObjectTypeManager;

import java.util.List;

public class DCFieldObjectTypeManager implements IDCFieldObjectTypeManager {

    private final List<String> textObjectsList = Lists.newArrayList("title", "body", "comment");
    private final List<String> userObjectsList = Lists.newArrayList("author", "comment-author", "attach-author", "like", "watcher");

    public String getTypeByField(String field) {
        if (textObjectsList.contains(field)) {
            return "text";
        }

        if (userObjectsList.contains(field)) {
            return "user";
        }

        return null;
    }

}
