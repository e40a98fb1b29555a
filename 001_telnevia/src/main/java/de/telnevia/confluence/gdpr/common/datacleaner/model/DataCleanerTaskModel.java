/*
 * Lombok data holder for a data-cleaner task: template, creator, dates, numeric status and type, a
 * free-form meta map, progress as current and total counts, a message and the found-object count.
 * Jackson skips unknown JSON properties instead of failing.
 */
package de.telnevia.confluence.gdpr.common.datacleaner.model;

import java.util.Date;
import java.util.Map;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
@JsonIgnoreProperties(ignoreUnknown = true)
public class DataCleanerTaskModel {
    private Integer id;
    private Integer templateId;
    private String creator;
    private Date createDate;
    private Date startDate;
    private Date endDate;
    private Integer status;
    private Integer taskType;
    private Map<String, Object> meta;
    private Integer taskCurrentNum;
    private Integer taskTotalNum;
    private String taskMessage;
    private Integer foundObjectsCount;
}
