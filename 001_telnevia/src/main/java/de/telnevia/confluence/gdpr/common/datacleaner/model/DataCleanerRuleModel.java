/*
 * Plain data object for one rule in a template. It holds the enabled flag and a name, plus the
 * search and replace types and strings. Unknown JSON fields are ignored on read.
 */
package de.telnevia.confluence.gdpr.common.datacleaner.model;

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
public class DataCleanerRuleModel
{

    private int id;
    private int templateId;
    private boolean enabled;
    private String name;
    /**
     * Both types are kept as raw text, not enum constants, so values no constant matches still
     * load without error.
     */
    private String searchType;
    private String searchString;
    private String replaceType;
    private String replaceString;

}
