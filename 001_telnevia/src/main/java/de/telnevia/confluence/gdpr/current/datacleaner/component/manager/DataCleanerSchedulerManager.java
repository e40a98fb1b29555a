/*
 * Wraps the schedule store with cron checks and readable descriptions for callers. Create, update,
 * read and list calls go to DataCleanerSchedulerDao, and entityToModel turns the results into
 * DataCleanerScheduleModel objects, asking CronManager for a readable form of each cron.
 * createCron and updateCron store whatever the model holds, since validation lives only in
 * isCronValid.
 */
package de.telnevia.confluence.gdpr.current.datacleaner.component.manager;

import de.telnevia.confluence.gdpr.common.datacleaner.model.DataCleanerScheduleModel;
import de.telnevia.confluence.gdpr.component.manager.CronManager;
import de.telnevia.confluence.gdpr.current.datacleaner.ao.DataCleanerScheduleEntity;
import com.google.common.collect.Lists;

import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class DataCleanerSchedulerManager {

    private final DataCleanerSchedulerDao dataCleanerSchedulerDao;
    /**
     * Supplies both cron checks and the text for the humanReadable field of every model built
     * here.
     */
    private final CronManager cronExpressionsManager;

    @Autowired
    public DataCleanerSchedulerManager(DataCleanerSchedulerDao dataCleanerSchedulerDao, CronManager cronExpressionsManager) {
        this.dataCleanerSchedulerDao = dataCleanerSchedulerDao;
        this.cronExpressionsManager = cronExpressionsManager;
    }

    /**
     * A null entity gives a null model. A blank or null cron gets an empty humanReadable string
     * without calling CronManager, while a non-blank cron is formatted without first going through
     * isCronValid.
     */
    public DataCleanerScheduleModel entityToModel(DataCleanerScheduleEntity entity) {
        if (entity == null) {
            return null;
        }
        return DataCleanerScheduleModel.builder()
                .id(entity.getID())
                .templateId(entity.getTemplateId())
                .cron(entity.getCron())
                .enabled(entity.isEnabled())
                .taskType(entity.getTaskType())
                .humanReadable(StringUtils.isNotBlank(entity.getCron()) ? cronExpressionsManager.getHumanReadableFormat(entity.getCron()) : "")
                .build();
    }

    /**
     * A null list becomes an empty list. Null elements map to null models, so the result keeps the
     * input's size and order.
     */
    public List<DataCleanerScheduleModel> entitiesToModels(List<DataCleanerScheduleEntity> entities) {
        if (entities == null) {
            return Lists.newArrayList();
        }

        return entities.stream().map((e) -> entityToModel(e)).collect(Collectors.toList());
    }

    public DataCleanerScheduleModel createCron(DataCleanerScheduleModel model) {
        DataCleanerScheduleEntity entity = dataCleanerSchedulerDao.create(model.getTemplateId(), model.getCron(),
            model.getEnabled(), model.getTaskType());
        return entityToModel(entity);
    }

    /**
     * The id comes from the cronId argument; the model's own id is not read here.
     */
    public DataCleanerScheduleModel updateCron(Integer cronId, DataCleanerScheduleModel model) {
        return entityToModel(dataCleanerSchedulerDao.update(cronId, model.getTemplateId(), model.getCron(), model.getEnabled(), model.getTaskType()));
    }

    public void deleteCron(Integer cronId) {
        dataCleanerSchedulerDao.delete(cronId);
    }

    public List<DataCleanerScheduleModel> getCronsForTemplate(Integer templateId) {
        return entitiesToModels(dataCleanerSchedulerDao.getScheduledTasksForTemplate(templateId));
    }

    public DataCleanerScheduleModel getCron(Integer cronId) {
        return entityToModel(dataCleanerSchedulerDao.getById(cronId));
    }

    public List<DataCleanerScheduleModel> getActiveScheduledTasks() {
        return entitiesToModels(dataCleanerSchedulerDao.getAllActiveScheduledTasks());
    }

    /**
     * Both checks must pass. Because && stops at the first false, the duration check only runs on
     * a cron that passed the first check.
     */
    public boolean isCronValid(String cron) {
        return cronExpressionsManager.isCronValid(cron) && cronExpressionsManager.isCronDurationValid(cron);
    }

    /**
     * An invalid cron gives an empty string, the same value entityToModel uses for a blank cron.
     */
    public String getHumanReadableFormat(String cron) {
        if (isCronValid(cron)) {
            return cronExpressionsManager.getHumanReadableFormat(cron);
        } else {
            return "";
        }
    }
}
