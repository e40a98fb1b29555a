package de.telnevia.gdpr.newDC.event;

import com.atlassian.event.api.AsynchronousPreferred;

import de.telnevia.gdpr.shared.newDC.model.task.HistoryTaskDCModel;

import java.util.List;

@AsynchronousPreferred
public class SaveResultDataDCEvent {

    private static final String DATA_MAP_KEY = "history_results_key_dc";

    public SaveResultDataDCEvent(List<HistoryTaskDCModel> data) {
    }

    public List<HistoryTaskDCModel> get() {
        return null;
    }

    public void set(List<HistoryTaskDCModel> data) {

    }
}
