/*
 * Holds one data cleaner template as a plain data object. Lombok generates accessors, equals,
 * hashCode, toString, a builder and both constructors. Jackson skips unknown JSON properties
 * instead of failing when reading it.
 */
package de.telnevia.confluence.gdpr.common.datacleaner.model;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@AllArgsConstructor
@Builder
@NoArgsConstructor
@JsonIgnoreProperties(ignoreUnknown = true)
public class DataCleanerTemplateModel {

    private int id;

    private boolean enabled;

    /**
     * Lombok names the accessors isDraft() and setDraft() for this field, so its bean property is
     * "draft".
     */
    private boolean isDraft;

	private Date creationDate;

    private Date lastModificationDate;

    private String name;

    private String creator;

    private String lastModifier;

    private String cql;

    private String cqlType;

    private List<String> objects;

    private int dataRulesCount;

    private String notificationType;

    /**
     * Only the no-argument constructor starts this as an empty map. The builder and all-arguments
     * constructor store whatever is passed, which may be null.
     */
    private Map<String, String> notificationParameters = new HashMap<>();

    private String templateType;

    private boolean disableUsers;

    private DataCleanerTaskModel task;

    /** indicates how many issues had been found by the cleaner */
    private int issueCount;

    /** schedules of the cleaner */
    private List<DataCleanerScheduleModel> scheduler;
}
