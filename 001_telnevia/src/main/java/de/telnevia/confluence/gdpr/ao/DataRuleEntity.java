/*
 * Persists a data rule definition: activation flag, type, cron expression and CQL query, audit
 * fields and notification settings. Parameters and notification parameters are stored as plain
 * strings with no length limit; the setter argument names mark them as JSON.
 */
package de.telnevia.confluence.gdpr.ao;

import java.util.Date;

import net.java.ao.Entity;
import net.java.ao.schema.StringLength;
import net.java.ao.schema.Table;

@Table("dlarule")
public interface DataRuleEntity extends Entity {

    boolean getIsActive();
    void setIsActive(boolean isActive);

    String getName();
    void setName(String name);

    String getType();
    void setType(String type);

    /**
     * Cron and CQL keep the default string column length, so long expressions must fit within it.
     */
    String getCron();
    void setCron(String cron);

    String getCql();
    void setCql(String cql);

    String getCreator();
    void setCreator(String creator);

    Date getCreationDate();
    void setCreationDate(Date creationDate);

    Date getModificationDate();
    void setModificationDate(Date modifyDate);

    String getLastModifier();
    void setLastModifier(String modifier);

    String getNotificationType();
    void setNotificationType(String type);

    @StringLength(StringLength.UNLIMITED)
    String getParameters();
    @StringLength(StringLength.UNLIMITED)
    void setParameters(String parametersJson);

    @StringLength(StringLength.UNLIMITED)
    String getNotificationParameters();
    @StringLength(StringLength.UNLIMITED)
    void setNotificationParameters(String notificationParametersJson);
}
