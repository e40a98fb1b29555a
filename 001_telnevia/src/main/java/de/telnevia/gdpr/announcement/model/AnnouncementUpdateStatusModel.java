/*
 * Request body that carries one active flag. Lombok generates accessors, a builder and both
 * constructors, and Jackson skips unknown JSON fields.
 */
package de.telnevia.gdpr.announcement.model;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;

@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
@JsonIgnoreProperties(ignoreUnknown = true)
public class AnnouncementUpdateStatusModel {

	private boolean active;
}
