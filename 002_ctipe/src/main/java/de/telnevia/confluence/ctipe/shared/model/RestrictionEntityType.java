/*
 * Restriction targets, each with an integer code: PAGE is 1, SPACE is 2.
 */
package de.telnevia.confluence.ctipe.shared.model;

import lombok.AllArgsConstructor;
import lombok.Getter;

@Getter
@AllArgsConstructor
public enum RestrictionEntityType {
    PAGE(1),
    SPACE(2);

    private final Integer type;
}
