/*
 * Active Objects entity for table dc3dpartyanonymizers. Each row tracks one event reported for a
 * task: its event id and type, its status, the anonymizer name and message, and a last-updated
 * time that the DAO sets on every create and update.
 */
package de.telnevia.confluence.gdpr.current.datacleaner.ao;

import java.util.Date;

import net.java.ao.Entity;
import net.java.ao.schema.StringLength;
import net.java.ao.schema.Table;

@Table("dc3dpartyanonymizers")
public interface DataCleaner3dPartyAddonEntity extends Entity {

    public Integer getTaskId();

    public void setTaskId(Integer taskId);

    public String getEventId();

    public void setEventId(String eventId);

    public String getEventType();

    public void setEventType(String eventType);

    public String getStatus();

    public void setStatus(String status);

    public String getAnonymizerName();

    public void setAnonymizerName(String anonymizerName);

    public String getStatusMessage();

    /**
     * UNLIMITED lets a status message exceed the default string column length.
     */
    @StringLength(StringLength.UNLIMITED)
    public void setStatusMessage(String statusMessage);

    public Date getLastUpdated();

    public void setLastUpdated(Date lastUpdated);
}
