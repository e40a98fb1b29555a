/*
 * Reads and writes task rows for template runs through Active Objects, reusing lookup helpers from
 * GDPRAbstractEntityDao. A task is created as NOT_STARTED with the template's current version and
 * moved to IN_PROGRESS by start. It is closed by finish, failed or one of the cancel methods, each
 * of which stamps an end date and message. Every status change is saved immediately, and list
 * queries return tasks ordered by ID ascending.
 */
package de.telnevia.gdpr.newDC.dao;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;

import com.google.common.collect.Lists;
import de.telnevia.gdpr.general.manager.GDPRAbstractEntityDao;
import de.telnevia.gdpr.newDC.ao.TaskDCEntity;
import de.telnevia.gdpr.newDC.ao.TemplateDCEntity;
import de.telnevia.gdpr.shared.newDC.model.task.TaskDCStatus;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import net.java.ao.DBParam;
import net.java.ao.EntityStreamCallback;
import net.java.ao.Query;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class TaskDCDao extends GDPRAbstractEntityDao {

    @Autowired
    public TaskDCDao(@ComponentImport final ActiveObjects ao) {
        super(ao);
    }

    /**
     * Stamps the task with the current time in epoch milliseconds and saves it.
     */
    public void setLastUpdateTime(Integer taskId) {
        TaskDCEntity entity = getById(taskId);
        entity.setLastUpdateTime(System.currentTimeMillis());
        entity.save();
    }

    /**
     * Streams every task row and prints its type code to stdout; nothing is returned.
     */
    public void findAllStream() {
        ao.stream(TaskDCEntity.class, new EntityStreamCallback<TaskDCEntity, Integer>() {
            @Override
            public void onRowRead(TaskDCEntity taskDCEntity) {
                System.out.println(taskDCEntity.getTaskType());
            }
        });
    }

    /**
     * Marks the task ABORTED with the current time as its end date, stores the message and returns
     * the saved entity.
     */
    public TaskDCEntity cancelTask(final Integer taskId, final String message) {
        final TaskDCEntity entity = getById(taskId);
        entity.setStatus(TaskDCStatus.ABORTED.getCode());
        entity.setEndDate(new Date());
        entity.setTaskMessage(message);
        entity.save();

        return entity;
    }

    /**
     * Cancels the single task that getLastByField yields for the template id, not every task of
     * that template.
     */
    public TaskDCEntity cancelTaskByTemplated(final Integer templateId, final String message) {
        final TaskDCEntity entity = getByTemplateId(templateId);
        entity.setStatus(TaskDCStatus.ABORTED.getCode());
        entity.setEndDate(new Date());
        entity.setTaskMessage(message);
        entity.save();

        return entity;
    }

    /**
     * Returns the first task of the ID-ascending filtered query, via getFirstByQuery.
     */
    public TaskDCEntity getFirstFilteredTask(final Integer status, final Integer type) {
        return getFirstByQuery(TaskDCEntity.class, createQueryForFilteredTasks(status, type));
    }

    public List<TaskDCEntity> getFilteredTasks(final Integer status, final Integer type) {
        return Lists.newArrayList(ao.find(TaskDCEntity.class, createQueryForFilteredTasks(status, type)));
    }

    /**
     * Builds an ID-ascending select in which each non-null argument adds a parameterised condition
     * through appendDelimiter. With both arguments null no where clause is set and every task
     * matches. Example: status 2 and type null give the clause STATUS = ? with parameters [2].
     */
    private Query createQueryForFilteredTasks(final Integer status, final Integer type) {
        final Query query = Query.select().order("ID ASC");
        final StringBuilder sb = new StringBuilder();
        final List<Object> values = new ArrayList<>();

        if (status != null) {
            appendDelimiter(sb, "STATUS = ?");
            values.add(status);
        }

        if (type != null) {
            appendDelimiter(sb, "TASK_TYPE = ?");
            values.add(type);
        }
        if ((sb.length() > 0) && (!values.isEmpty())) {
            query.setWhereClause(sb.toString());
            query.setWhereParams(values.toArray());
        }

        return query;
    }

    /**
     * The task keeps the template's version at this moment, so later template edits do not change
     * it.
     */
    public TaskDCEntity createTask(final Integer templateId, final String username, final Integer type) {
        final TemplateDCEntity template = (TemplateDCEntity) ao.get(TemplateDCEntity.class, templateId);
        final TaskDCEntity entity = (TaskDCEntity) ao.create(TaskDCEntity.class, new DBParam[0]);
        entity.setTemplate(template);
        entity.setTemplateVersion(template.getVersion());
        entity.setCreator(username);
        entity.setCreateDate(new Date());
        entity.setStatus(TaskDCStatus.NOT_STARTED.getCode());
        entity.setTaskType(type);
        entity.setTaskMessage("Task queued");
        entity.save();

        return entity;
    }

    /**
     * True when the template has any task whose status is 0 or 1, compared as literal codes rather
     * than TaskDCStatus constants.
     */
    public boolean hasTaskForTemplate(final Integer templateId) {
        final int count = ao.count(TaskDCEntity.class, Query
                .select()
                .where("TEMPLATE_ID = ? AND (STATUS = 0 OR STATUS = 1)", new Object[]{templateId}));
        return count > 0;
    }

    /**
     * Returns the template's ended tasks, meaning those aborted, finished or failed, oldest id
     * first.
     */
    public List<TaskDCEntity> getHistoricalTasksForTemplate(final Integer templateId) {
        return Lists.newArrayList(ao.find(TaskDCEntity.class, Query
                .select()
                .where("TEMPLATE_ID = ? AND (STATUS = ? OR STATUS = ? OR STATUS = ?)", new Object[]{templateId, TaskDCStatus.ABORTED.getCode(), TaskDCStatus.FINISHED.getCode(), TaskDCStatus.FAILED.getCode()})
                .order("ID ASC")));
    }

    public List<TaskDCEntity> getTaskListByStatus(final Integer status) {
        return Lists.newArrayList(ao.find(TaskDCEntity.class, Query
                .select()
                .where("STATUS = ?", new Object[]{status})
                .order("ID ASC")));
    }

    public TaskDCEntity getById(final int id) {
        return getFirstByField(TaskDCEntity.class, "ID", id);
    }

    public TaskDCEntity getByTemplateId(final int templateId) {
        return getLastByField(TaskDCEntity.class, "TEMPLATE_ID", templateId);
    }


    /**
     * Only the status and start date change; the end date and message are left as they were.
     */
    public TaskDCEntity start(final Integer taskId) {
        final TaskDCEntity entity = getById(taskId);
        entity.setStatus(TaskDCStatus.IN_PROGRESS.getCode());
        entity.setStartDate(new Date());
        entity.save();

        return entity;
    }

    /**
     * Records a failure: status FAILED, end date now, and the error text as the message.
     */
    public TaskDCEntity failed(final Integer taskId, final String errorMessage) {
        final TaskDCEntity entity = getById(taskId);
        entity.setStatus(TaskDCStatus.FAILED.getCode());
        entity.setEndDate(new Date());
        entity.setTaskMessage(errorMessage);
        entity.save();

        return entity;
    }

    /**
     * Forces the current counter to the total so progress reads as complete. With total 40 and
     * current 37, the saved current becomes 40.
     */
    public TaskDCEntity finish(final Integer taskId, final int affectedNum, final int skipNum, final String finishMessage) {
        final TaskDCEntity entity = getById(taskId);
        entity.setStatus(TaskDCStatus.FINISHED.getCode());
        entity.setEndDate(new Date());
        entity.setTaskCurrentNum(entity.getTaskTotalNum());
        entity.setTaskAffectedNum(affectedNum);
        entity.setTaskMessage(finishMessage);
        entity.setSkippedIssueCount(skipNum);
        entity.save();

        return entity;
    }

    /**
     * Loads the row through ao.get directly. The Integer count is unboxed for the int setter, so a
     * null count throws NullPointerException.
     */
    public void setFoundObjectsCount(final Integer taskId, final Integer historyEntitiesCountByJobId) {
        final TaskDCEntity entity = (TaskDCEntity) ao.get(TaskDCEntity.class, taskId);
        entity.setFoundObjectsCount(historyEntitiesCountByJobId);
        entity.save();
    }

    /**
     * Counts all tasks of the template, whatever their status.
     */
    public Integer getTaskCountForTemplate(final int templateId) {
        return ao.count(TaskDCEntity.class, Query.select().where("TEMPLATE_ID = ? ", new Object[]{templateId}));
    }

    public List<TaskDCEntity> getAllTasksForRemovingByTemplateId(int templateId) {
        return Lists.newArrayList(ao.find(TaskDCEntity.class, Query
                .select()
                .where("TEMPLATE_ID = ?", new Object[]{templateId})
                .order("ID ASC")));
    }

    /**
     * Loads the row by id and deletes it through Active Objects.
     */
    public void delete(final Integer taskId) {
        final TaskDCEntity entity = getById(taskId);
        ao.delete(entity);
    }
}
