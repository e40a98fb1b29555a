/*
 * Declares one operation that publishes a batch of HistoryTaskDCModel entries.
 */
package de.telnevia.gdpr.shared.newDC.manager;

import de.telnevia.gdpr.shared.newDC.model.task.HistoryTaskDCModel;

import java.util.List;

public interface IEventDCManager {

    void publishEvent(List<HistoryTaskDCModel> historyTasks);

}
