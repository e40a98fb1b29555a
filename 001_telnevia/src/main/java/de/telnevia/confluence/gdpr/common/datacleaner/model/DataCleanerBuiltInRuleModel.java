/*
 * Lombok data holder for one built-in search rule: its id, name, description, regular expression
 * and replacement text.
 */
package de.telnevia.confluence.gdpr.common.datacleaner.model;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class DataCleanerBuiltInRuleModel {
    private String id;
    private String name;
    private String description;
    private String regex;
    private String replaceTo;
}
