/*
 * Template record bundling a query parameter, target object names, notification settings, a task
 * and its schedule entries. Lombok generates accessors, builder and constructors, and both Jackson
 * annotation sets skip unknown JSON keys. The generated toString leaves out the status, date,
 * count, author and deletion fields.
 */
package de.telnevia.gdpr.shared.datacleaner.model.template;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.google.common.collect.Maps;

import de.telnevia.gdpr.shared.datacleaner.model.task.DCTaskModel;

import java.util.List;
import java.util.Map;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;
import lombok.ToString;

@JsonIgnoreProperties(ignoreUnknown = true)
@org.codehaus.jackson.annotate.JsonIgnoreProperties(ignoreUnknown = true)
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
@ToString(exclude = {"enabled", "isDraft", "creationDate", "dataRulesCount", "lastModificationDate", "creator", "lastModifier", "issueCount", "isDeleting"})
public class DCTemplateModel {

    private int id;
    private boolean enabled;
    private boolean isDraft;
    private Long creationDate;
    private Long lastModificationDate;
    private String name;
    private String creator;
    private String lastModifier;
    private IDCQueryParam queryParam;
    private List<String> objects;
    private int dataRulesCount;
    private String notificationType;
    // The no-args constructor starts this as an empty map, but a builder-made instance holds null
    // here unless it is set, because the initializer has no @Builder.Default.
    private Map<String, String> notificationParameters = Maps.newHashMap();
    private String templateType;
    private boolean disableUsers;
    private DCTaskModel task;
    private int issueCount;
    private boolean isDeleting;

    private List<DCScheduleModel> scheduler;
    private Boolean skipScanned;
}
