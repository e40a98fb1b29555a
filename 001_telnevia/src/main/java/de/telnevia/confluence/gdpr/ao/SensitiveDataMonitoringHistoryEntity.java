/*
 * Each row records when sensitive content was found, the space key, the entity and original IDs,
 * the affected object and a reference to it, the content type and content, a disabled flag and the
 * int job ID of the run.
 */
package de.telnevia.confluence.gdpr.ao;

import java.util.Date;

import net.java.ao.Entity;
import net.java.ao.schema.Table;

@Table("sdmhistory")
public interface SensitiveDataMonitoringHistoryEntity extends Entity {


    Date getTimeStamp();
    void setTimeStamp(Date ts);


    String getSpaceKey();
    void setSpaceKey(String spaceKey);

    /**
     * Entity and original IDs use primitive long, so unlike the Long columns elsewhere they can
     * never come back as null.
     */
    long getEntityId();
    void setEntityId(long entityId);

    long getOriginalId();
    void setOriginalId(long originalId);

    String getAffectedObject();
    void setAffectedObject(String affectedObject);

    String getReferenceToAffectedObject();
    void setReferenceToAffectedObject(String referenceToAffectedObject);

    String getSensitiveContentType();
    void setSensitiveContentType(String sensitiveContentType);

    String getSensitiveContent();
    void setSensitiveContent(String sensitiveContent);

    boolean getDisabled();
    void setDisabled(boolean disabled);

    int getJobId();
    void setJobId(int jobId);
}
