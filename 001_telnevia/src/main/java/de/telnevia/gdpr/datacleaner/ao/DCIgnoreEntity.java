/*
 * Active Objects entity for rows of the "ignore" table, each holding a template id, type, value
 * and description; the ID comes from Entity.
 */
package de.telnevia.gdpr.datacleaner.ao;

import net.java.ao.Entity;
import net.java.ao.schema.Table;

@SuppressWarnings("unused")
@Table("ignore")
public interface DCIgnoreEntity extends Entity {

    Long getTemplateId();
    void setTemplateId(Long templateId);

    String getType();
    void setType(String type);

    String getValue();
    void setValue(String value);

    String getDescription();
    void setDescription(String description);

}
