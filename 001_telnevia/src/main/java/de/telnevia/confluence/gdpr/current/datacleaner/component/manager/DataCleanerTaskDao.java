/*
 * Stores data-cleaner task rows and moves them through their status lifecycle using Active
 * Objects, running most reads and writes inside ao.executeInTransaction. create queues a task as
 * NOT_STARTED, and the start queries return queued tasks in id order. start then switches a task
 * to IN_PROGRESS, and the two update methods record its progress. cancel, cancelTask, failed and
 * finish close it as ABORTED, FAILED or FINISHED, each stamping an end date and a message. Methods
 * keyed by template id act on whichever row getLastByField returns for that template, so they
 * reach the intended task only if it is that row when they run.
 */
package de.telnevia.confluence.gdpr.current.datacleaner.component.manager;

import com.atlassian.activeobjects.external.ActiveObjects;

import de.telnevia.confluence.gdpr.common.datacleaner.model.TaskRequestStatusEnum;
import de.telnevia.confluence.gdpr.component.manager.AbstractEntityDao;
import de.telnevia.confluence.gdpr.current.datacleaner.ao.DataCleanerTaskEntity;
import com.google.common.collect.Lists;

import java.util.Date;
import java.util.List;

import net.java.ao.Query;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class DataCleanerTaskDao extends AbstractEntityDao {

    private static final Logger log = LoggerFactory.getLogger(DataCleanerTaskDao.class);

    @Autowired
    public DataCleanerTaskDao(final ActiveObjects ao) {
        super(ao);
    }

    /**
     * Only a row in IN_PROGRESS qualifies; queued or closed tasks of the template are not matched.
     */
    public DataCleanerTaskEntity getActiveTaskForTemplate(final int templateId) {
        return getFirstByQuery(DataCleanerTaskEntity.class, Query.select()
                .where("TEMPLATE_ID = ? AND STATUS = ?", templateId, TaskRequestStatusEnum.IN_PROGRESS.getCode()));
    }

    /**
     * Returns every closed task of the template (aborted, finished or failed), oldest id first,
     * leaving out queued and running ones. The array from ao.find is copied into an ArrayList
     * inside the transaction.
     */
    public List<DataCleanerTaskEntity> getHistoricalTasksForTemplate(final int templateId) {
        return ao.executeInTransaction(() ->
                Lists.newArrayList(ao.find(DataCleanerTaskEntity.class, Query.select()
                        .where("TEMPLATE_ID = ? AND (STATUS = ? OR STATUS = ? OR STATUS = ?)",
                                templateId,
                                TaskRequestStatusEnum.ABORTED.getCode(),
                                TaskRequestStatusEnum.FINISHED.getCode(),
                                TaskRequestStatusEnum.FAILED.getCode())
                        .order("ID ASC"))));

    }

    /**
     * The template-keyed state changes below use this to find their row; when several tasks share
     * the template id, getLastByField chooses among them.
     */
    public DataCleanerTaskEntity getByTemplateId(final int templateId) {
        return getLastByField(DataCleanerTaskEntity.class, "TEMPLATE_ID", templateId);
    }

    /**
     * Skips aborted and failed rows, so the result can be a queued, running or finished task.
     */
    public DataCleanerTaskEntity getLastTask(final Integer templateId) {
        return getLastByQuery(DataCleanerTaskEntity.class, Query.select()
                .where("TEMPLATE_ID = ? AND (STATUS != ? AND STATUS != ?)",
                        templateId,
                        TaskRequestStatusEnum.ABORTED.getCode(),
                        TaskRequestStatusEnum.FAILED.getCode()));
    }

    public DataCleanerTaskEntity getById(final int id) {
        return getFirstByField(DataCleanerTaskEntity.class, "ID", id);
    }

    /**
     * Creates a queued task with status NOT_STARTED, creation date now and the message Task
     * queued, which start or an update later replaces. Start and end dates stay unset. meta is
     * stored as given; DataCleanerTaskManager later parses it as a JSON object.
     */
    public DataCleanerTaskEntity create(
            final int templateId,
            final int taskType,
            final String creator,
            final String meta) {

        return ao.executeInTransaction(() -> {

            final DataCleanerTaskEntity entity = ao.create(DataCleanerTaskEntity.class);

            entity.setTemplateId(templateId);
            entity.setCreator(creator);
            entity.setCreateDate(new Date());

            entity.setStatus(TaskRequestStatusEnum.NOT_STARTED.getCode());
            entity.setTaskType(taskType);
            entity.setMeta(meta);
            entity.setTaskMessage("Task queued");

            entity.save();

            return entity;
        });
    }

    /**
     * Sets IN_PROGRESS and stamps the start date without checking the status the row had before.
     */
    public DataCleanerTaskEntity start(final int templateId) {
        return ao.executeInTransaction(() -> {
            final DataCleanerTaskEntity entity = getByTemplateId(templateId);

            entity.setStatus(TaskRequestStatusEnum.IN_PROGRESS.getCode());
            entity.setStartDate(new Date());

            entity.save();

            return entity;
        });
    }

    public DataCleanerTaskEntity updateTaskByTemplateId(final int templateId, final int currentNum, final int totalNum, final String taskMessage) {
        return ao.executeInTransaction(() -> {
            final DataCleanerTaskEntity entity = getByTemplateId(templateId);
            // Progress is written only while the task is IN_PROGRESS. For a queued or closed task
            // the row is returned unchanged and unsaved, so a late progress call cannot overwrite
            // the message of an aborted or finished task. lastUpdateTime is stored as epoch
            // milliseconds.
            if (entity.getStatus() == TaskRequestStatusEnum.IN_PROGRESS.getCode()) {
                entity.setTaskCurrentNum(currentNum);
                entity.setTaskTotalNum(totalNum);
                entity.setTaskMessage(taskMessage);
                entity.setLastUpdateTime(System.currentTimeMillis());

                entity.save();
            }

            return entity;
        });
    }

    /**
     * Same progress rule as updateTaskByTemplateId, but ao.get loads the row by primary key, so it
     * reaches a specific task even when the template has newer ones.
     */
    public DataCleanerTaskEntity updateTaskById(final int taskId, final int currentNum, final int totalNum, final String taskMessage) {
        return ao.executeInTransaction(() -> {
            final DataCleanerTaskEntity entity = ao.get(DataCleanerTaskEntity.class, taskId);
            if (entity.getStatus() == TaskRequestStatusEnum.IN_PROGRESS.getCode()) {
                entity.setTaskCurrentNum(currentNum);
                entity.setTaskTotalNum(totalNum);
                entity.setTaskMessage(taskMessage);
                entity.setLastUpdateTime(System.currentTimeMillis());

                entity.save();
            }

            return entity;
        });
    }

    /**
     * Aborts the task with this primary key whatever its status, recording the end date and the
     * given message.
     */
    public DataCleanerTaskEntity cancelTask(final int taskId, final String cancelMessage) {
        return ao.executeInTransaction(() -> {
            final DataCleanerTaskEntity entity = getById(taskId);

            entity.setStatus(TaskRequestStatusEnum.ABORTED.getCode());
            entity.setEndDate(new Date());
            entity.setTaskMessage(cancelMessage);

            entity.save();

            return entity;
        });
    }

    /**
     * Same as cancelTask, but targets the row that getByTemplateId picks for the template.
     */
    public DataCleanerTaskEntity cancel(final int templateId, final String cancelMessage) {
        return ao.executeInTransaction(() -> {
            final DataCleanerTaskEntity entity = getByTemplateId(templateId);

            entity.setStatus(TaskRequestStatusEnum.ABORTED.getCode());
            entity.setEndDate(new Date());
            entity.setTaskMessage(cancelMessage);

            entity.save();

            return entity;
        });
    }

    /**
     * Marks the template's task FAILED with the error text as its message; getLastTask no longer
     * returns it afterwards.
     */
    public DataCleanerTaskEntity failed(final int templateId, final String errorMessage) {
        return ao.executeInTransaction(() -> {
            final DataCleanerTaskEntity entity = getByTemplateId(templateId);

            entity.setStatus(TaskRequestStatusEnum.FAILED.getCode());
            entity.setEndDate(new Date());
            entity.setTaskMessage(errorMessage);

            entity.save();

            return entity;
        });
    }

    public DataCleanerTaskEntity finish(final int templateId, final String finishMessage) {
        return ao.executeInTransaction(() -> {
            final DataCleanerTaskEntity entity = getByTemplateId(templateId);

            entity.setStatus(TaskRequestStatusEnum.FINISHED.getCode());
            entity.setEndDate(new Date());
            // Progress is forced to complete: a task at 40 of 50 is saved as 50 of 50.
            entity.setTaskCurrentNum(entity.getTaskTotalNum());
            entity.setTaskMessage(finishMessage);

            entity.save();

            return entity;
        });
    }

    /**
     * Writes only lastUpdateTime, leaving status and progress untouched; the returned true merely
     * satisfies the transaction callback and is discarded.
     */
    public void setLastUpdateTime(final int taskId, final Long lastUpdateTime) {
        ao.executeInTransaction(() -> {
           final DataCleanerTaskEntity entity = getById(taskId);

            entity.setLastUpdateTime(lastUpdateTime);

            entity.save();

            return true;
        });
    }

    /**
     * Deletes just this task row, found by primary key.
     */
    public void delete(final int dcTaskId) {
        ao.executeInTransaction(() -> {
            DataCleanerTaskEntity entity = getById(dcTaskId);
            ao.delete(entity);

            return true;
        });
    }

    /**
     * Picks one queued task via getFirstByField; getTaskListForStart returns all queued tasks by
     * ascending id.
     */
    public DataCleanerTaskEntity getNextTaskForStart() {
        return getFirstByField(DataCleanerTaskEntity.class, "STATUS", TaskRequestStatusEnum.NOT_STARTED.getCode());
    }

    public List<DataCleanerTaskEntity> getTaskListForStart() {
        return this.getTaskListByQuery(TaskRequestStatusEnum.NOT_STARTED.getCode());
    }

    /**
     * Runs without executeInTransaction and returns rows of any template with the given status
     * code, oldest id first.
     */
    public List<DataCleanerTaskEntity> getTaskListByQuery(final int status) {
        return Lists.newArrayList(ao.find(DataCleanerTaskEntity.class, Query.select()
                .where("STATUS = ?", status).order("ID ASC")));
    }

    /**
     * Counts the template's rows whose status code is 0 or 1 and reports whether there is at least
     * one.
     */
    public boolean hasTaskForTemplate(final int templateId) {
        final int count = ao.executeInTransaction(() -> ao.count(DataCleanerTaskEntity.class, Query.select()
                .where("TEMPLATE_ID = ? AND (STATUS = 0 OR STATUS = 1)", templateId)));

        return count != 0;
    }

    /**
     * Searches across all templates for a row in IN_PROGRESS.
     */
    public DataCleanerTaskEntity getCurrentInProgressTask() {
        return getFirstByQuery(DataCleanerTaskEntity.class, Query.select()
                .where("STATUS = ?", TaskRequestStatusEnum.IN_PROGRESS.getCode()));
    }

    /**
     * Stores the given number as the found-objects count of the task loaded by primary key.
     */
    public void setFoundObjectsCount(final int taskId, final int historyEntitiesCountByJobId) {
        ao.executeInTransaction(() -> {
            DataCleanerTaskEntity entity = ao.get(DataCleanerTaskEntity.class, taskId);

            entity.setFoundObjectsCount(historyEntitiesCountByJobId);

            entity.save();

            return true;
        });
    }

    /**
     * Counts every task of the template regardless of status.
     */
    public int getTasksCountForTemplate(final int templateId) {
        return ao.executeInTransaction(() -> ao.count(DataCleanerTaskEntity.class, Query.select()
                .where("TEMPLATE_ID = ? ", templateId)));
    }

    /**
     * Returns all tasks of the template in any status, oldest id first, for the caller to remove.
     */
    public List<DataCleanerTaskEntity> getAllTasksForRemoving(final int templateId) {
        return ao.executeInTransaction(() -> Lists.newArrayList(ao.find(DataCleanerTaskEntity.class, Query.select()
                .where("TEMPLATE_ID = ?", templateId)
                .order("ID ASC"))));
    }
}
