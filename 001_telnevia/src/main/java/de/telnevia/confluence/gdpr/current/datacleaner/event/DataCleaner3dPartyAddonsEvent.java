/*
 * Confluence event that carries a map of data supplied by the caller. It is marked as preferring
 * asynchronous dispatch, so listeners may run apart from the publishing thread.
 */
package de.telnevia.confluence.gdpr.current.datacleaner.event;

import com.atlassian.confluence.event.events.ConfluenceEvent;
import com.atlassian.event.api.AsynchronousPreferred;

import java.util.Map;

@AsynchronousPreferred
public class DataCleaner3dPartyAddonsEvent extends ConfluenceEvent {

    public DataCleaner3dPartyAddonsEvent(Map<String, Object> data) {
        super(data);
    }
}
