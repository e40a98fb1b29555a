/*
 * Describes one data-cleaner task run: its template and template version, creator, dates, status
 * and type codes, progress counters, a free-form meta map, a message and a parent content id. It
 * is a Lombok bean with a builder, and JSON reading skips unknown properties.
 */
package de.telnevia.gdpr.shared.newDC.model.task;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import de.telnevia.gdpr.shared.newDC.model.template.TemplateDCModel;

import java.util.Date;
import java.util.Map;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@JsonIgnoreProperties(ignoreUnknown = true)
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class TaskDCModel {

    private Integer id;
    private TemplateDCModel template;
    private Integer templateVersion;
    private String creator;
    private Date createDate;
    private Date startDate;
    private Date endDate;
    /**
     * The primitive int counters default to 0 when absent.
     */
    private int duration;
    /**
     * Stored as Integer codes, not as enum values.
     */
    private Integer status;
    private Integer taskType;
    /**
     * A raw Map, so callers must cast the keys and values they read.
     */
    private Map meta;
    private int taskCurrentNum;
    private int taskTotalNum;
    private int taskAffectedNum;
    private int foundObjectsCount;
    private int skippedIssueCount;
    private String taskMessage;
    private Long lastUpdateTime;
    private Long parentContentId;

}
