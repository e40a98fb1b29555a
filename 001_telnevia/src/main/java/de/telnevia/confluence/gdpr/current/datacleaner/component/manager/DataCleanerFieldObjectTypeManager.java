/*
 * Classifies a field name as "text" for title, body and comment, as "user" for the author,
 * comment-author, attach-author, like and watcher fields, and as null for anything else.
 */
package de.telnevia.confluence.gdpr.current.datacleaner.component.manager;

import com.google.common.collect.Lists;

import java.util.List;

import org.springframework.stereotype.Component;

@Component
public class DataCleanerFieldObjectTypeManager {

  List<String> textObjectsList = Lists.newArrayList("title", "body", "comment");
  List<String> userObjectsList = Lists.newArrayList("author", "comment-author", "attach-author", "like", "watcher");

  /**
   * The match is exact and case-sensitive: "comment" gives "text", "comment-author" gives "user",
   * and "Comment" gives null.
   */
  public String getTypeByField(final String field) {
    if (textObjectsList.contains(field))
      return "text";
    if (userObjectsList.contains(field))
      return "user";
    return null;
  }
}
