/*
 * Holds an id, text, description and key, set only through the all-args constructor.
 */
package de.telnevia.confluence.gdpr.model.json;

import lombok.AllArgsConstructor;

@AllArgsConstructor
public class IdTextModel {
    private String id;
    private String text;
    private String description;
    private String key;
}
