/*
 * Describes a data-cleaner template: its settings, creator and modifier data, scope, trigger,
 * action and condition lists, version, parent id, contributors and a comment. It is a Lombok bean
 * with a builder, and JSON reading skips unknown properties.
 */
package de.telnevia.gdpr.shared.newDC.model.template;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Set;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@JsonIgnoreProperties(ignoreUnknown = true)
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class TemplateDCModel {

    private Integer id;
    private String name;
    private Boolean skipScanned;
    private Boolean enabled;
    private List<String> fields;
    private String creator;
    private Date creationDate;
    private String lastModifier;
    private Date lastModificationDate;
    private String triggerType;
    private TemplateScopeDCModel scopeType;
    private TriggerDCModel trigger;
    /**
     * Builder.Default makes the builder start actions and conditions as empty mutable lists,
     * unless they are set, so callers can add to them without a null check.
     */
    @Builder.Default
    private List<ActionDCModel> actions = new ArrayList<>();
    @Builder.Default
    private List<ConditionDCModel> conditions = new ArrayList<>();
    private Integer version;
    private String templateType;
    private Integer parentId;
    /**
     * Contributors are plain strings here, where the announcement models use GDPRUserModel.
     */
    private Set<String> contributors;
    private String comment;

}
