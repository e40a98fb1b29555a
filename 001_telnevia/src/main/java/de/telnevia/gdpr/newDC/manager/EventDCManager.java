/*
 * Publishes lists of history tasks as SaveResultDataDCEvent on the Atlassian event bus, where
 * SaveResultDataDCListener receives them.
 */
package de.telnevia.gdpr.newDC.manager;

import com.atlassian.event.api.EventPublisher;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;

import de.telnevia.gdpr.newDC.event.SaveResultDataDCEvent;
import de.telnevia.gdpr.shared.newDC.manager.IEventDCManager;
import de.telnevia.gdpr.shared.newDC.model.task.HistoryTaskDCModel;

import java.util.List;

import org.springframework.stereotype.Component;

@Component
public class EventDCManager implements IEventDCManager {

    @ComponentImport
    private final EventPublisher eventPublisher;

    public EventDCManager(EventPublisher eventPublisher) {
        this.eventPublisher = eventPublisher;
    }

    @Override
    public void publishEvent(List<HistoryTaskDCModel> histories) {
        // The list goes into the event as it is, and because the event prefers async delivery,
        // listeners may run after this returns.
        eventPublisher.publish(new SaveResultDataDCEvent(histories));
    }
}
