/*
 * Carries one task event's record (task and event ids, event type, status, anonymizer name, status
 * message and last-update time) as a Lombok data class with a builder. fromEntity turns a stored
 * entity into this model and returns null for a null entity.
 */
package de.telnevia.confluence.gdpr.common.datacleaner.model;

import de.telnevia.confluence.gdpr.current.datacleaner.ao.DataCleaner3dPartyAddonEntity;

import java.util.Date;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class DataCleaner3dPartyAddonModel {
    private Integer id;
    private Integer taskId;
    private String eventId;
    private String eventType;
    private String status;
    private String anonymizerName;
    private String statusMessage;
    private Date lastUpdated;

    public static DataCleaner3dPartyAddonModel fromEntity(DataCleaner3dPartyAddonEntity entity) {
        if (entity == null) {
            return null;
        }
        // The arguments follow the field declaration order, so reordering fields of the same type
        // would silently swap values.
        return new DataCleaner3dPartyAddonModel(entity.getID(), entity.getTaskId(), entity.getEventId(),
                entity.getEventType(), entity.getStatus(), entity.getAnonymizerName(), entity.getStatusMessage(),
                entity.getLastUpdated());
    }
}
