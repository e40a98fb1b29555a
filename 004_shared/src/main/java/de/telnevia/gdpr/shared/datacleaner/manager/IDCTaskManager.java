package de.telnevia.gdpr.shared.datacleaner.manager;

import de.telnevia.gdpr.shared.datacleaner.model.task.DCTaskModel;

/**
 * <p>To be able to manage processing steps of the ISRC core-process, we need a possibility to check status, update status, 
 * or at least cancel running process easily. This interface can be considered as a realization of that possibility</p>
 *
 */
public interface IDCTaskManager {

	DCTaskModel getCurrentInProgressTask();

    DCTaskModel getNextTaskForStart();

    void setLastUpdateTime(Integer taskId, Long timestamp);

    void cancel(Integer taskId, String reason);
}
