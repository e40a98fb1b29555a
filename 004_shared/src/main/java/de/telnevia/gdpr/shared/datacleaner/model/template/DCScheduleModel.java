/*
 * Schedule entry for a template, built with Lombok accessors, builder and constructors; both
 * Jackson annotation sets skip unknown JSON keys, and every field is boxed, so any may be null.
 */
package de.telnevia.gdpr.shared.datacleaner.model.template;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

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
@ToString
public class DCScheduleModel {

    private Integer id;
    private Integer templateId;
    private Boolean enabled;
    private String cron;
    private Integer taskType;

    private String humanReadable;
}
