/*
 * Active Objects entity for table dcschedule, holding an enabled flag, a cron string, and a
 * template id and task type, both nullable Integers.
 */
package de.telnevia.confluence.gdpr.current.datacleaner.ao;

import net.java.ao.Entity;
import net.java.ao.schema.Table;

@Table("dcschedule")
public interface DataCleanerScheduleEntity extends Entity {

    boolean isEnabled();

    void setEnabled(boolean enabled);

    String getCron();

    void setCron(String cron);

    Integer getTemplateId();

    void setTemplateId(Integer templateId);

    Integer getTaskType();

    void setTaskType(Integer taskType);
}
