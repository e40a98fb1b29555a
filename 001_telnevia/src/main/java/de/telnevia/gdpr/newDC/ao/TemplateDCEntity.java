/*
 * Active Objects entity for the dctemplatev3 table that describes a template. It holds a name and
 * flags, audit fields, versioning through a version number and parent id, and free-text trigger,
 * scope, action, condition and field definitions. Each task row refers to one template, and
 * getTasks returns those rows through the reverse of that link.
 */
package de.telnevia.gdpr.newDC.ao;

import java.util.Date;

import net.java.ao.Entity;
import net.java.ao.OneToMany;
import net.java.ao.schema.StringLength;
import net.java.ao.schema.Table;

@Table("dctemplatev3")
public interface TemplateDCEntity extends Entity {

    String getName();
    void setName(String name);

    Boolean getSkipScanned();
    void setSkipScanned(Boolean skipScanned);

    Boolean getEnabled();
    void setEnabled(Boolean enabled);

    /**
     * Stored as unlimited-length text, as are the trigger, actions and conditions below.
     */
    @StringLength(value = StringLength.UNLIMITED)
    String getFields();
    @StringLength(value = StringLength.UNLIMITED)
    void setFields(String fields);

    String getCreator();
    void setCreator(String creator);

    Date getCreationDate();
    void setCreationDate(Date date);

    Date getModificationDate();
    void setModificationDate(Date date);

    String getLastModifier();
    void setLastModifier(String modifier);

    String getTriggerType();
    void setTriggerType(String property);

    String getScopeType();
    void setScopeType(String property);

    @StringLength(value = StringLength.UNLIMITED)
    String getTrigger();
    @StringLength(value = StringLength.UNLIMITED)
    void setTrigger(String property);

    @StringLength(value = StringLength.UNLIMITED)
    String getActions();
    @StringLength(value = StringLength.UNLIMITED)
    void setActions(String property);

    @StringLength(value = StringLength.UNLIMITED)
    String getConditions();
    @StringLength(value = StringLength.UNLIMITED)
    void setConditions(String property);

    /**
     * Read by TaskDCDao.createTask and copied into each new task.
     */
    Integer getVersion();
    void setVersion(Integer version);

    String getTemplateType();
    void setTemplateType(String type);

    Integer getParentId();
    void setParentId(Integer parentId);

    /**
     * The schema limits contributors and comment to 450 characters.
     */
    @StringLength(value = 450)
    String getContributors();
    @StringLength(value = 450)
    void setContributors(String contributors);

    @StringLength(value = 450)
    String getComment();
    @StringLength(value = 450)
    void setComment(String comment);

    /**
     * Every TaskDCEntity whose template field points to this row.
     */
    @OneToMany
    TaskDCEntity[] getTasks();
}
