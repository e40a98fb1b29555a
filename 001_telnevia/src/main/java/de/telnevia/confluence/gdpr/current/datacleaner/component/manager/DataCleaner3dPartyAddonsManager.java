/*
 * Service layer over DataCleaner3dPartyAddonsDao that returns DataCleaner3dPartyAddonModel objects
 * instead of entities. The event id is the key callers use for update, lookup and delete; the
 * manager resolves it to the row ID before delegating to the DAO. Lookup and write run as separate
 * DAO calls, so each runs in its own transaction.
 */
package de.telnevia.confluence.gdpr.current.datacleaner.component.manager;

import com.atlassian.confluence.api.service.exceptions.NotFoundException;

import de.telnevia.confluence.gdpr.common.datacleaner.model.DataCleaner3dPartyAddonModel;
import de.telnevia.confluence.gdpr.current.datacleaner.ao.DataCleaner3dPartyAddonEntity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class DataCleaner3dPartyAddonsManager {

    private static final Logger log = LoggerFactory.getLogger(DataCleaner3dPartyAddonsManager.class);
    private final DataCleaner3dPartyAddonsDao dataCleaner3dPartyAddonsDao;

    @Autowired
    public DataCleaner3dPartyAddonsManager(final DataCleaner3dPartyAddonsDao dataCleaner3dPartyAddonsDao) {
        this.dataCleaner3dPartyAddonsDao = dataCleaner3dPartyAddonsDao;
    }

    /**
     * A null array becomes an empty mutable list, so callers never receive null from the list
     * methods.
     */
    private List<DataCleaner3dPartyAddonModel> entitiesToModels(DataCleaner3dPartyAddonEntity[] entities) {
        if (entities != null) {
            return Arrays.stream(entities)
                    .map(DataCleaner3dPartyAddonModel::fromEntity)
                    .collect(Collectors.toList());
        }
        return new ArrayList<>();
    }

    public DataCleaner3dPartyAddonModel create(Integer taskId, String eventId, String eventyType, String status,
            String anonymizerName, String statusMessage) {
        DataCleaner3dPartyAddonEntity entity = dataCleaner3dPartyAddonsDao.create(taskId, eventId, eventyType, status,
                anonymizerName, statusMessage);
        return DataCleaner3dPartyAddonModel.fromEntity(entity);
    }

    /**
     * First resolves the event id to a row, then updates that row by its ID. A missing event is
     * only logged, and null is returned.
     */
    public DataCleaner3dPartyAddonModel update(String eventId, String status, String statusMessage) {
        DataCleaner3dPartyAddonEntity entity = dataCleaner3dPartyAddonsDao.getByEventId(eventId);
        if (entity != null) {
            entity = dataCleaner3dPartyAddonsDao.update(entity.getID(), status, statusMessage);
            return DataCleaner3dPartyAddonModel.fromEntity(entity);
        }
        log.warn(String.format("Entity for eventId = '%s' not found, update is not possible", eventId));
        return null;
    }

    public List<DataCleaner3dPartyAddonModel> getForTask(Integer taskId) {
        DataCleaner3dPartyAddonEntity[] entities = dataCleaner3dPartyAddonsDao.getByTaskId(taskId);
        return entitiesToModels(entities);
    }

    public DataCleaner3dPartyAddonModel getForEventId(String eventId) {
        DataCleaner3dPartyAddonEntity entity = dataCleaner3dPartyAddonsDao.getByEventId(eventId);
        return DataCleaner3dPartyAddonModel.fromEntity(entity);
    }

    /**
     * Subtracts 60*60*1000 = 3,600,000 ms, which is one hour, from now; at 12:00 the cutoff is
     * 11:00. The product fits in an int.
     */
    public List<DataCleaner3dPartyAddonModel> getStillActiveAddonsAfter1H() {
        Date currentDate = new Date(new Date().getTime() - 60 * 60 * 1000);
        List<DataCleaner3dPartyAddonModel> models = entitiesToModels(
                dataCleaner3dPartyAddonsDao.getStillActiveAddonsAfter1H(currentDate));
        return models;
    }

    public void deleteByEventId(String eventId) {
        // The existence check makes an unknown event id raise NotFoundException; the DAO delete
        // alone would silently remove nothing.
        if (dataCleaner3dPartyAddonsDao.getByEventId(eventId) == null) {
            throw new NotFoundException(
                    String.format("Entity for eventId = '%s' not found, deleting is not possible", eventId));
        }
        dataCleaner3dPartyAddonsDao.deleteByEventId(eventId);
    }

    /**
     * No existence check here: a task with no rows is simply a no-op.
     */
    public void deleteAllForTask(Integer taskId) {
        dataCleaner3dPartyAddonsDao.deleteByTaskId(taskId);
    }
}
