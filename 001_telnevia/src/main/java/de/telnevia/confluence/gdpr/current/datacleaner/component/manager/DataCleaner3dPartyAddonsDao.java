/*
 * Persistence layer for the 3rd-party addon event rows, built on the shared ao handle from
 * AbstractEntityDao. Writes and list queries run inside ao.executeInTransaction; create and update
 * both stamp LAST_UPDATED with the current time, which the stale-row query later compares against
 * a cutoff. Rows are looked up by primary key, by event id, or by task id, and can be deleted
 * either singly or in bulk by event or task.
 */
package de.telnevia.confluence.gdpr.current.datacleaner.component.manager;

import com.atlassian.activeobjects.external.ActiveObjects;

import de.telnevia.confluence.gdpr.common.datacleaner.model.DataCleaner3dPartyAddonsStatusType;
import de.telnevia.confluence.gdpr.component.manager.AbstractEntityDao;
import de.telnevia.confluence.gdpr.current.datacleaner.ao.DataCleaner3dPartyAddonEntity;

import java.util.Date;

import net.java.ao.Query;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class DataCleaner3dPartyAddonsDao extends AbstractEntityDao {

    @Autowired
    public DataCleaner3dPartyAddonsDao(final ActiveObjects ao) {
        super(ao);
    }

    /**
     * Plain key lookup with no transaction of its own; update and delete below call it inside
     * theirs and test the result for null.
     */
    public DataCleaner3dPartyAddonEntity get(final Integer id) {
        DataCleaner3dPartyAddonEntity entity = (DataCleaner3dPartyAddonEntity) ao
                .get(DataCleaner3dPartyAddonEntity.class, id);
        return entity;
    }

    /**
     * Sets every column and stamps lastUpdated with the current time, then saves in one
     * transaction, so the returned entity is already persisted.
     */
    public DataCleaner3dPartyAddonEntity create(Integer taskId, String eventId, String eventyType, String status,
            String anonymizerName, String statusMessage) {
        return ao.executeInTransaction(() -> {
            DataCleaner3dPartyAddonEntity entity = ao.create(DataCleaner3dPartyAddonEntity.class);
            entity.setTaskId(taskId);
            entity.setEventId(eventId);
            entity.setEventType(eventyType);
            entity.setStatus(status);
            entity.setAnonymizerName(anonymizerName);
            entity.setStatusMessage(statusMessage);
            entity.setLastUpdated(new Date());
            entity.save();
            return entity;
        });
    }

    /**
     * Only status, message and lastUpdated change; when get returns null nothing is saved and null
     * is returned.
     */
    public DataCleaner3dPartyAddonEntity update(Integer id, String status, String statusMessage) {
        return ao.executeInTransaction(() -> {
            DataCleaner3dPartyAddonEntity entity = get(id);
            if (entity != null) {
                entity.setStatus(status);
                entity.setStatusMessage(statusMessage);
                entity.setLastUpdated(new Date());
                entity.save();
            }
            return entity;
        });
    }

    /**
     * Returns every row for the task in ascending ID order, that is, in creation order.
     */
    public DataCleaner3dPartyAddonEntity[] getByTaskId(final Integer taskId) {
        return ao.executeInTransaction(() -> {
            DataCleaner3dPartyAddonEntity[] entities = ao.find(DataCleaner3dPartyAddonEntity.class,
                    Query.select()
                    .where("TASK_ID = ?", taskId)
                    .order("ID ASC"));
            return entities;
        });
    }

    /**
     * Delegates to getFirstByField, so if several rows share an event id only one of them is
     * returned.
     */
    public DataCleaner3dPartyAddonEntity getByEventId(final String eventId) {
        final DataCleaner3dPartyAddonEntity entity = getFirstByField(DataCleaner3dPartyAddonEntity.class, "EVENT_ID",
                eventId);
        return entity;
    }

    /**
     * The caller picks the cutoff: rows still STARTED or PROCESSING whose LAST_UPDATED is strictly
     * before date are returned. With a cutoff of 11:00, a STARTED row last updated at 10:59
     * matches, but one updated at 11:00 does not.
     */
    public DataCleaner3dPartyAddonEntity[] getStillActiveAddonsAfter1H(Date date) {
        return ao.executeInTransaction(() -> {
            DataCleaner3dPartyAddonEntity[] entities = ao.find(DataCleaner3dPartyAddonEntity.class,
                    Query.select()
                    .where("(STATUS = ? OR STATUS = ?) AND LAST_UPDATED < ?",
                            DataCleaner3dPartyAddonsStatusType.STARTED.getType(),
                            DataCleaner3dPartyAddonsStatusType.PROCESSING.getType(), date)
                    .order("ID ASC"));
            return entities;
        });
    }

    /**
     * An unknown id is ignored; the transaction still returns true.
     */
    public void delete(Integer id) {
        ao.executeInTransaction(() -> {
            DataCleaner3dPartyAddonEntity entity = get(id);
            if (entity != null) {
                ao.delete(entity);
            }
            return true;
        });
    }

    public void deleteByEventId(String eventId) {
        ao.executeInTransaction(() -> {
            // A single SQL delete removes every row with this event id, not just the first one.
            ao.deleteWithSQL(DataCleaner3dPartyAddonEntity.class, "EVENT_ID = ?", eventId);
            return true;
        });
    }

    public void deleteByTaskId(Integer taskId) {
        ao.executeInTransaction(() -> {
            // Removes all rows of the task in one statement; zero matches is not an error.
            ao.deleteWithSQL(DataCleaner3dPartyAddonEntity.class, "TASK_ID = ?", taskId);
            return true;
        });
    }

}
