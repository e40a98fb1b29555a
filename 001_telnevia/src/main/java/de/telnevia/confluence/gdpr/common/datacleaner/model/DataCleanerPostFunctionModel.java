/*
 * Plain data object for one post-function: its identity, its template, an enabled flag, rule text
 * and the notification type with its parameters. Lombok generates the accessors, builder and
 * constructors, and JSON fields it does not know are dropped instead of failing the read.
 */
package de.telnevia.confluence.gdpr.common.datacleaner.model;

import java.util.HashMap;
import java.util.Map;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;
import org.codehaus.jackson.annotate.JsonIgnoreProperties;

@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
@JsonIgnoreProperties(ignoreUnknown = true)
public class DataCleanerPostFunctionModel
{

    private int id;
    private int templateId;
    private String name;
    /**
     * Lombok names the accessors isEnabled() and setEnabled(), so bean-based JSON binding exposes
     * this field as "enabled".
     */
    private boolean isEnabled;
    private String rules;
    private String notificationType;
    private boolean anyRuleEnabled;
    /**
     * Only the no-args constructor starts this as an empty map; the builder and all-args
     * constructor keep whatever map is passed, which may be null.
     */
    private Map<String, String> notificationParameters = new HashMap<>();

}
