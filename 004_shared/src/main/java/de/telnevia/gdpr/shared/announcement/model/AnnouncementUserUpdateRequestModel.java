/*
 * Holds an answer string and a questionnaire string, the two values that updateAnnouncementForUser
 * stores in a history entry; Lombok supplies the accessors and constructors, and unknown JSON
 * properties are ignored.
 */
package de.telnevia.gdpr.shared.announcement.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
@JsonIgnoreProperties(ignoreUnknown = true)
@org.codehaus.jackson.annotate.JsonIgnoreProperties(ignoreUnknown = true)
public class AnnouncementUserUpdateRequestModel {

    private String answer;
    private String questionnaire;
}
