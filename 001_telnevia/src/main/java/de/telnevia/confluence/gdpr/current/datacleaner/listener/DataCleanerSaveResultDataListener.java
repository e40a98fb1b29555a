/*
 * Spring component that saves data-cleaner history records whenever a save-result event is
 * published. It registers itself with the event publisher in its constructor and unregisters when
 * the bean is destroyed. For each record it turns the two nested objects into JSON with Gson. It
 * then passes those strings, with the record's other fields, to the history DAO's create method.
 */
package de.telnevia.confluence.gdpr.current.datacleaner.listener;

import com.atlassian.event.api.EventListener;
import com.atlassian.event.api.EventPublisher;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.google.gson.Gson;

import de.telnevia.confluence.gdpr.common.datacleaner.model.DataCleanerHistoryModel;
import de.telnevia.confluence.gdpr.current.datacleaner.component.manager.DataCleanerHistoryDao;
import de.telnevia.confluence.gdpr.current.datacleaner.event.DataCleanerSaveResultDataEvent;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.DisposableBean;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class DataCleanerSaveResultDataListener implements DisposableBean {
    private static final Logger log = LoggerFactory.getLogger(DataCleanerSaveResultDataListener.class);

    @ComponentImport
    private final EventPublisher eventPublisher;

    private DataCleanerHistoryDao dataCleanerHistoryDao;
    /**
     * One Gson instance is shared by all events. It serializes each record's two nested objects
     * into JSON strings before they are stored.
     */
    private Gson gson = new Gson();

    @Autowired
    public DataCleanerSaveResultDataListener(EventPublisher eventPublisher, DataCleanerHistoryDao dataCleanerHistoryDao) {
        this.eventPublisher = eventPublisher;
        this.dataCleanerHistoryDao = dataCleanerHistoryDao;
        eventPublisher.register(this);
    }

    public void destroy() throws Exception {
        eventPublisher.unregister(this);
    }

    @EventListener
    public void onSaveDataEvent(final DataCleanerSaveResultDataEvent event) {
        // The list is read from the event's source object, not from the event's get(). Publishers
        // must therefore pass the record list as the source. A source that is not a List throws
        // ClassCastException here.
        List<DataCleanerHistoryModel> data = (List<DataCleanerHistoryModel>)event.getSource();
        // Records are written one at a time in list order, and an empty list writes nothing. An
        // exception from create leaves the handler and skips the records after it.
        for ( DataCleanerHistoryModel el : data ) {
            dataCleanerHistoryDao.create(el.getJobId(), gson.toJson(el.getCeo()), gson.toJson(el.getSpace()),
                    el.getObject(), el.getRuleId(), el.getData(), el.getStatus(), el.getCeoCreationDate());
        }
    }
}
