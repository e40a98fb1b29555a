/*
 * Records progress reports from third-party add-ons through DataCleaner3dPartyAddonsManager.
 * doOnEventAnswer reads a parameter map, creates a history row when an anonymization or search
 * answer reports STARTED, and updates by eventId for later states. validateEntitiesForTimeout
 * marks every row the manager still reports as active as TIMEOUT, and deleteHistoryByTaskId drops
 * all rows of one task. Updates and timeouts both go through update by eventId, so a later answer
 * for the same event replaces a TIMEOUT status.
 */
package de.telnevia.confluence.gdpr.current.datacleaner.component.service;

import de.telnevia.confluence.gdpr.common.datacleaner.model.DataCleaner3dPartyAddonModel;
import de.telnevia.confluence.gdpr.common.datacleaner.model.DataCleaner3dPartyAddonsStatusType;
import de.telnevia.confluence.gdpr.current.datacleaner.component.manager.DataCleaner3dPartyAddonsManager;

import java.util.HashMap;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class DataCleaner3dPartyAddonService {
    private static final Logger log = LoggerFactory.getLogger(DataCleaner3dPartyAddonService.class);

    private final DataCleaner3dPartyAddonsManager dataCleaner3dPartyAddonsManager;

    @Autowired
    public DataCleaner3dPartyAddonService(DataCleaner3dPartyAddonsManager dataCleaner3dPartyAddonsManager) {
        this.dataCleaner3dPartyAddonsManager = dataCleaner3dPartyAddonsManager;
    }

    /**
     * Expects params to be a HashMap with String keys. Emitters not ending in either answer
     * suffix, compared ignoring case, are ignored.
     */
    public void doOnEventAnswer(Object params) {
        log.error("HAAALLELUUUUYAAAA");

        HashMap<String, Object> castedParams = (HashMap<String, Object>) params;

        String emitter = (String) castedParams.get("emitter");

        log.error(castedParams.keySet().toString());
        log.error(castedParams.values().toString());

        if (StringUtils.endsWithIgnoreCase(emitter, "AnonymizationEventAnswer") ||
                StringUtils.endsWithIgnoreCase(emitter, "SearchEventAnswer")) {
            String anonymizerName = (String) castedParams.get("anonymizerName");
            String eventId = (String) castedParams.get("eventId");
            String statusMessage = (String) castedParams.get("statusMessage");
            Integer taskId = (Integer) castedParams.get("taskId");
            // Dropping the suffix gives the event type, e.g. emitter "SearchEventAnswer" gives
            // "SearchEvent".
            String eventType = emitter.substring(0, emitter.length() - "Answer".length());

            String statusString = (String) castedParams.get("status");
            // The raw status text is what gets stored, while its parsed enum only chooses between
            // create, update or a log line.
            DataCleaner3dPartyAddonsStatusType statusType = DataCleaner3dPartyAddonsStatusType.getValue(statusString);

            switch (statusType) {
                case STARTED:
                    dataCleaner3dPartyAddonsManager.create(taskId, eventId, eventType, statusString, anonymizerName, statusMessage);
                    break;
                // update
                case PROCESSING:
                case FINISHED:
                case FAILED:
                    // Only the STARTED case calls create. These states pass just eventId, status
                    // and message, so task id, event type and anonymizer name are not sent again.
                    dataCleaner3dPartyAddonsManager.update(eventId, statusString, statusMessage);
                    break;
                case UNDEFINED:
                    log.error(String.format("Event '%s' from anonymizer '%s' has wrong status parameter, it will not be updated", eventId, anonymizerName));
                    break;
                default:
                    break;
            }

        }
    }

    public void deleteHistoryByTaskId(Integer taskId) {
        dataCleaner3dPartyAddonsManager.deleteAllForTask(taskId);
    }

    public void validateEntitiesForTimeout() {
        List<DataCleaner3dPartyAddonModel> lostModels = dataCleaner3dPartyAddonsManager.getStillActiveAddonsAfter1H();

        // The new message keeps the previous statusMessage in quotes after a <br> break, so the
        // last reported text stays visible.
        for (DataCleaner3dPartyAddonModel model: lostModels) {
            dataCleaner3dPartyAddonsManager.update(
                    model.getEventId(),
                    DataCleaner3dPartyAddonsStatusType.TIMEOUT.getType(),
                    "This task has been marked 'TIMEOUT' because there is no update due 1 hour. It may be changed, if addon will update status later.<br>" +
                                    "Previous statusMessage is '" + model.getStatusMessage() + "'.");
        }
    }
}
