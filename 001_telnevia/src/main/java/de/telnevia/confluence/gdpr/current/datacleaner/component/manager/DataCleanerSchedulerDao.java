/*
 * Stores schedule records for data-cleaner templates, each with a cron string, an enabled flag and
 * a task type. Every method runs its database work through ao.executeInTransaction. Reads filter
 * by template, by enabled state or by both, with no ordering clause. Update and delete both start
 * from getById and then change or remove that one record.
 */
package de.telnevia.confluence.gdpr.current.datacleaner.component.manager;

import com.atlassian.activeobjects.external.ActiveObjects;

import de.telnevia.confluence.gdpr.component.manager.AbstractEntityDao;
import de.telnevia.confluence.gdpr.current.datacleaner.ao.DataCleanerScheduleEntity;
import com.google.common.collect.Lists;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class DataCleanerSchedulerDao extends AbstractEntityDao {
    @Autowired
    public DataCleanerSchedulerDao(ActiveObjects ao) {
        super(ao);
    }

    public DataCleanerScheduleEntity getById(Integer id) {
        return getFirstByField(DataCleanerScheduleEntity.class, "ID", id);
    }

    public List<DataCleanerScheduleEntity> getScheduledTasksForTemplate(Integer templateId) {
        return ao.executeInTransaction(() -> Lists.newArrayList(ao.find(DataCleanerScheduleEntity.class, "TEMPLATE_ID = ?", templateId)));
    }

    public List<DataCleanerScheduleEntity> getActiveScheduledTasksForTemplate(Integer templateId) {
        return ao.executeInTransaction(() -> Lists.newArrayList(ao.find(DataCleanerScheduleEntity.class, "TEMPLATE_ID = ? AND ENABLED = ?", templateId, true)));
    }

    /**
     * Both public state queries go through one helper that filters only on ENABLED. In SQL a row
     * whose ENABLED is null matches neither true nor false, so it appears in neither list.
     */
    public List<DataCleanerScheduleEntity> getAllActiveScheduledTasks() {
        return getScheduledTasksByEnabledState(Boolean.TRUE);
    }

    public List<DataCleanerScheduleEntity> getAllInActiveScheduledTasks() {
        return getScheduledTasksByEnabledState(Boolean.FALSE);
    }

    private List<DataCleanerScheduleEntity> getScheduledTasksByEnabledState(Boolean enabledState) {
        return ao.executeInTransaction(() -> Lists.newArrayList(ao.find(DataCleanerScheduleEntity.class, "ENABLED = ?", enabledState)));
    }

    /**
     * Values are stored as given, with no check of the cron text.
     */
    public DataCleanerScheduleEntity create(Integer templateId, String cron, Boolean enabled, Integer taskType) {
        return ao.executeInTransaction(() -> {
            DataCleanerScheduleEntity entity = ao.create(DataCleanerScheduleEntity.class);
            entity.setTemplateId(templateId);
            entity.setCron(cron);
            entity.setEnabled(enabled);
            entity.setTaskType(taskType);
            entity.save();
            return entity;
        });
    }

    /**
     * All four fields are replaced, the template id included, so this call can move a schedule to
     * another template.
     */
    public DataCleanerScheduleEntity update(Integer id, Integer templateId, String cron, Boolean enabled, Integer taskType) {
        return ao.executeInTransaction(() -> {
            DataCleanerScheduleEntity entity = getById(id);
            entity.setTemplateId(templateId);
            entity.setCron(cron);
            entity.setEnabled(enabled);
            entity.setTaskType(taskType);
            entity.save();
            return entity;
        });
    }

    /**
     * The callback returns true only because executeInTransaction needs a value; the result is
     * discarded.
     */
    public void delete(Integer id) {
        ao.executeInTransaction(() -> {
            DataCleanerScheduleEntity entity = getById(id);
            ao.delete(entity);
            return true;
        });
    }
}
