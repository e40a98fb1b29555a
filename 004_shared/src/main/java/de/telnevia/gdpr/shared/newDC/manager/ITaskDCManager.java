/*
 * Declares the operations on TaskDCModel records, keyed by Integer task id and grouped by template
 * id or TaskDCType: creating tasks, picking the next one to start or the current in-progress one,
 * moving a task through start, finish, failure or cancellation, recording found counts and update
 * time, and listing old tasks for removal by a retention period in days before deleting them.
 */
package de.telnevia.gdpr.shared.newDC.manager;

import de.telnevia.gdpr.shared.newDC.model.task.TaskDCModel;
import de.telnevia.gdpr.shared.newDC.model.task.TaskDCType;

import java.util.List;

public interface ITaskDCManager {

    TaskDCModel getCurrentInProgressTask(TaskDCType taskDCType);

    void setLastUpdateTime(Integer taskId);

    void cancelTask(Integer taskId, String message);

    TaskDCModel getNextTaskForStart(TaskDCType type);

    void runTask(TaskDCModel task);

    List<TaskDCModel> getHistoricalTasksForTemplate(Integer templateId);

    boolean hasTaskForTemplate(Integer templateId);

    TaskDCModel createTask(Integer templateId, String name, Integer version);

    List<TaskDCModel> getTaskListForStart();

    TaskDCModel cancelTaskByTemplated(Integer templateId, String message);

    TaskDCModel start(Integer taskId);

    TaskDCModel finish(Integer taskId, int count, int errorsCount, String message);

    TaskDCModel failed(Integer taskId, String message);

    void setFoundObjectsCount(Integer taskId, Integer count);

    Integer getTasksCountForTemplate(int templateId);

    List<TaskDCModel> getAllTasksForRemoving(int storeTimeDays);

    void delete(Integer taskId);

}
