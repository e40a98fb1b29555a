/*
 * Per-user inline-editing preferences built through Lombok. Jackson skips any unknown JSON fields
 * when it reads them.
 */
package de.telnevia.confluence.ctipe.shared.model;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;
import org.codehaus.jackson.annotate.JsonIgnoreProperties;

@Data
@JsonIgnoreProperties(ignoreUnknown = true)
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class UserSettings {
    /**
     * Together with byDoubleClicking, this flag is kept per user.
     */
    boolean onEachPage;
    boolean byDoubleClicking;
    String selectedSpaces;
}
