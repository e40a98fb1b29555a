/*
 * Event that carries a list of data-cleaner history records under one fixed key in a private map.
 * The list can be given at construction or replaced later with set. get returns the stored list,
 * or a new empty list when none was stored.
 */
package de.telnevia.confluence.gdpr.current.datacleaner.event;

import com.atlassian.confluence.event.events.ConfluenceEvent;

import de.telnevia.confluence.gdpr.common.datacleaner.model.DataCleanerHistoryModel;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DataCleanerSaveResultDataEvent extends ConfluenceEvent {
    private static final String DATA_MAP_KEY = "history_results_key";

    private Map<String, Object> params = new HashMap<>();

    public DataCleanerSaveResultDataEvent(final Object src) {
        super(src);
    }

    public DataCleanerSaveResultDataEvent(final Object src, final List<DataCleanerHistoryModel> data) {
        super(src);
        this.params.put(DATA_MAP_KEY, data);
    }

    /**
     * The cast is unchecked: whatever sits under the key is returned as is. Only the two-argument
     * constructor and set fill that key, and both are typed to the list.
     */
    @SuppressWarnings("unchecked")
    public List<DataCleanerHistoryModel> get () {
        if (this.params.containsKey(DATA_MAP_KEY)) {
            return (List<DataCleanerHistoryModel>) this.params.get(DATA_MAP_KEY);
        }
        return new ArrayList<>();
    }

    /**
     * A null list is stored as is. The key is then present, so get returns null rather than an
     * empty list.
     */
    public void set (final List<DataCleanerHistoryModel> data) {
        if (this.params.containsKey(DATA_MAP_KEY)) {
            this.params.remove(DATA_MAP_KEY);
        }
        this.params.put(DATA_MAP_KEY, data);
    }
}
