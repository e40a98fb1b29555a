/*
 * Holds one task's state as a plain data record for JSON mappers. Lombok generates accessors,
 * equals, hashCode, toString, a builder and no-arg and all-args constructors, and each field's
 * getter and setter carry its JSON value unchanged.
 */
package de.telnevia.gdpr.shared.datacleanerOLD.model.task;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import de.telnevia.gdpr.shared.datacleanerOLD.model.KeyValueModel;
import de.telnevia.gdpr.shared.general.model.GDPRUserModel;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;
import lombok.ToString;

import java.util.List;
import java.util.Map;

/**
 * Each Jackson generation reads only its own package's annotation, so both are needed for both
 * mappers to skip unknown JSON properties instead of failing.
 */
@org.codehaus.jackson.annotate.JsonIgnoreProperties(ignoreUnknown = true)
@JsonIgnoreProperties(ignoreUnknown = true)
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
@ToString
public class TaskModel {
    private Integer                    id;
    private Integer                    templateId;
    /**
     * Users appear twice, as strings and as GDPRUserModel objects; nothing here keeps the two
     * forms in step.
     */
    private String                     creator;
    private List<String>               sourceUsers;
    private String                     targetUser;
    private GDPRUserModel              creatorObject;
    private List<GDPRUserModel>        sourceUsersObject;
    private GDPRUserModel              targetUserObject;
    private Long                       createDate;
    private Long                       startDate;
    private Long                       endDate;
    /**
     * Duration is a stored field, not computed from startDate and endDate.
     */
    private Long                       duration;
    private Integer                    status;
    private String                     statusString;
    private Integer                    taskType;
    private String                     taskTypeString;
    private Map<String, String>        meta;
    /**
     * Counters are boxed, so an unset one is null and throws if unboxed.
     */
    private Integer                    taskCurrentNum;
    private Integer                    taskTotalNum;
    private Integer                    taskAffectedIssuesNum;
    private Integer                    taskFoundObjectsNum;
    private Integer                    taskSharedObjectNum;
    private Integer                    taskFailedNum;
    private Integer                    taskSkippedNum;
    private Map<String, List<KeyValueModel>> fieldsDesc;
    private String                     taskMessage;
    private Long                       lastUpdateTime;
}
