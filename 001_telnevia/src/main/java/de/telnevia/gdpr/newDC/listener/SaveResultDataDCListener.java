/*
 * Spring bean that subscribes itself to the Atlassian event publisher for as long as it lives,
 * receiving each SaveResultDataDCEvent and reading its history list.
 */
package de.telnevia.gdpr.newDC.listener;

import com.atlassian.event.api.EventListener;
import com.atlassian.event.api.EventPublisher;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;

import de.telnevia.gdpr.newDC.dao.HistoryDCDao;
import de.telnevia.gdpr.newDC.event.SaveResultDataDCEvent;
import de.telnevia.gdpr.shared.newDC.model.task.HistoryTaskDCModel;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.DisposableBean;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.stereotype.Component;

@Component
public class SaveResultDataDCListener implements InitializingBean, DisposableBean {

    private static final Logger log = LoggerFactory.getLogger(SaveResultDataDCListener.class);

    private final HistoryDCDao historyDao;
    @ComponentImport
    private final EventPublisher eventPublisher;

    public SaveResultDataDCListener(HistoryDCDao historyDao,
                                    EventPublisher eventPublisher) {
        this.historyDao = historyDao;
        this.eventPublisher = eventPublisher;
    }

    @Override
    public void destroy() throws Exception {
        // Unregisters on shutdown, so the publisher stops delivering events to a destroyed bean
        // and drops its reference to it.
        eventPublisher.unregister(this);
    }

    @Override
    public void afterPropertiesSet() throws Exception {
        // Registration waits until Spring has injected the publisher, and the @EventListener
        // method is only invoked after this call.
        eventPublisher.register(this);
    }

    @EventListener
    public void onSaveDataEvent(SaveResultDataDCEvent event) {
        List<HistoryTaskDCModel> data = event.get();
        for (HistoryTaskDCModel model : data) {
        }
    }
}
