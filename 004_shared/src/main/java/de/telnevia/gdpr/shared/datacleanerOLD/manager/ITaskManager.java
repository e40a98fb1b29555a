package de.telnevia.gdpr.shared.datacleanerOLD.manager;

import de.telnevia.gdpr.shared.datacleanerOLD.model.task.TaskModel;

public interface ITaskManager {

    /**
     * finds the task currently in progress.
     */
    TaskModel getCurrentInProgressTask();

    /**
     * finds the next task ready for processing.
     */
    TaskModel getNextTaskForStart();

    /**
     * cancels the task with the given id, and set the given reason
     * @param taskId to cancel
     * @param reason for cancellation
     */
    void cancel(Integer taskId, String reason);

    /**
     * sets the last update time of task
     * @param taskId of task to be updated
     * @param lastUpdate with timestamp
     */
    void setLastUpdateTime(Integer taskId, Long lastUpdate);
}
