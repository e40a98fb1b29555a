package de.telnevia.gdpr.shared.datacleaner.model.fieldchanger;

/**
 * <p>Within current application-solution we need a possibility of replacing certain field value for
 * each issue/project/comment without exploring records directly</p>
 * <p>In the terms of a record object, field can be
 * <ul>
 * <li>A JSON field or its element</li>
 * <li>A string with pre-known structure or format</li>
 * <li>A tag list or other arrays</li>
 * </ul></p>
 * <p>Once we support a possibility of showing changing entities to users, we should have the similar structure
 * for different values, this interface is a roof for them.</p>
 * <p>Entities that implement this interface contain actual field values (objects from its list), that can be 
 * checked to contain needles and then replaced with passed substitution (examples above)</p>
 *
 */
public interface DCIFieldChangerValue {

	Long getId();

    String getValue();

}
