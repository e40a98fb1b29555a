/*
 * Holds plugin configuration flags and settings as a Lombok bean that can be built or created
 * empty. Jackson skips unknown JSON properties when reading it, and all fields are boxed types, so
 * absent values stay null.
 */
package de.telnevia.confluence.ctipe.shared.model;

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
public class Configuration {
    Boolean alwaysShowIcons;

    Boolean enableDraftChecking;

    Boolean enableErrorTracking;

    Boolean onEachPage;

    Boolean byDoubleClicking;

    String btnLayout;

    String enabledFor;

    String selectedSpaces;

    Integer pageVersion;

    Boolean macroIconVisibility;

    Boolean amplitudeStatistics;
}
