/*
 * Holds a single comment string; Jackson 2 reading skips unknown properties, and the class has no
 * builder.
 */
package de.telnevia.gdpr.shared.general.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@AllArgsConstructor
@Data
@NoArgsConstructor
@JsonIgnoreProperties(ignoreUnknown = true)
public class GDPRPublishModel {

    private String comment;

}
