/*
 * Holds two flags for a user's own profile settings. Lombok generates getters, setters, a builder,
 * equals, hashCode, toString, and both empty and all-args constructors.
 */
package de.telnevia.confluence.gdpr.model;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

@Builder
@Getter
@Setter
@ToString
@EqualsAndHashCode
@NoArgsConstructor
@AllArgsConstructor
public class ConfigOwnProfile {
    protected boolean allowConfigOwnProfile;
    protected boolean hideFromEveryone;
}
