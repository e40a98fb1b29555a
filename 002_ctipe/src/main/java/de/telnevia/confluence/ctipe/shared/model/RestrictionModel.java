/*
 * Lombok supplies public getters, setters, a builder and no-arg and all-args constructors for
 * these package-private restriction fields.
 */
package de.telnevia.confluence.ctipe.shared.model;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@Setter
@Getter
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class RestrictionModel {
    Integer id;
    Integer entityType;
    String groups;
    String users;
    String spaceKey;
    Long pageId;
}
