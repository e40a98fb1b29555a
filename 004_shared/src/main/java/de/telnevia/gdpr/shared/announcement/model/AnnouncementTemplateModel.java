/*
 * A named announcement template with a type and its template text, keyed by a Long id, unlike the
 * Integer ids of the announcement models.
 */
package de.telnevia.gdpr.shared.announcement.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@AllArgsConstructor
@NoArgsConstructor
@Builder
@JsonIgnoreProperties(ignoreUnknown = true)
@org.codehaus.jackson.annotate.JsonIgnoreProperties(ignoreUnknown = true)
public class AnnouncementTemplateModel {

    private Long id;
    private String name;
    private String type;
    private String template;

}
