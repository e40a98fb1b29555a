/*
 * Adds source users, a target user, anonymizer ids and a task type to the template model.
 */
package de.telnevia.confluence.gdpr.common.datacleaner.model;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.NoArgsConstructor;
import org.codehaus.jackson.annotate.JsonIgnoreProperties;

/**
 * Equality and hash code use only the four fields declared here, so two instances with different
 * inherited values still compare equal.
 */
@EqualsAndHashCode(callSuper = false)
@Data
@NoArgsConstructor
@AllArgsConstructor
@JsonIgnoreProperties(ignoreUnknown = true)
public class DataCleanerQuickUserTemplateModel extends DataCleanerTemplateModel
{

    private String sourceUsers;
    private String targetUser;
    private String anonymizerIds;
    private int taskType;

}
