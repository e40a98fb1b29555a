/*
 * Event carrying a list of history task models; @AsynchronousPreferred lets the Atlassian event
 * bus deliver it off the publishing thread.
 */
package de.telnevia.gdpr.newDC.event;

import com.atlassian.event.api.AsynchronousPreferred;

import de.telnevia.gdpr.shared.newDC.model.task.HistoryTaskDCModel;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@AsynchronousPreferred
public class SaveResultDataDCEvent {

    private static final String DATA_MAP_KEY = "history_results_key_dc";

    private final Map<String, List<HistoryTaskDCModel>> params = new HashMap<>();

    public SaveResultDataDCEvent(List<HistoryTaskDCModel> data) {
        set(data);
    }

    public List<HistoryTaskDCModel> get() {
        // The constructor always stores the key, so the default is not reached, and a null list
        // passed in comes back as null.
        return params.getOrDefault(DATA_MAP_KEY, new ArrayList<>());
    }

    public void set(List<HistoryTaskDCModel> data) {
        params.put(DATA_MAP_KEY, data);
    }
}
