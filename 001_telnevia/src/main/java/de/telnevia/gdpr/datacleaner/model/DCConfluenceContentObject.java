/*
 * Wraps a Confluence content entity so that shared data-cleaner code can handle it as an
 * IDCContentObject; Lombok generates the accessors, builder, toString and equality.
 */
package de.telnevia.gdpr.datacleaner.model;

import com.atlassian.confluence.core.ContentEntityObject;

import de.telnevia.gdpr.shared.datacleaner.model.IDCContentObject;

import lombok.Builder;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

@Getter
@Setter
@Builder
@ToString
@EqualsAndHashCode
public class DCConfluenceContentObject implements IDCContentObject {

    private ContentEntityObject ceo;

}
