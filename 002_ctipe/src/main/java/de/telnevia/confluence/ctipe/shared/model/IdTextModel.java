/*
 * Plain id-and-text pair, with Lombok accessors, equality and both constructors.
 */
package de.telnevia.confluence.ctipe.shared.model;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
@AllArgsConstructor
public class IdTextModel {
    private String id;
    private String text;
}
