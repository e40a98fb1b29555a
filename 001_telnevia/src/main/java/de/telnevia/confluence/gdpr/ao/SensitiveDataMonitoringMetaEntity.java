/*
 * Describes one monitoring run: start and end dates, actor, parameters, CQL, an int status code
 * with its message, and a job ID stored as a String. That type differs from the int job ID in the
 * history table, so matching rows across the two needs a conversion.
 */
package de.telnevia.confluence.gdpr.ao;

import java.util.Date;

import net.java.ao.Entity;
import net.java.ao.schema.Table;

@Table("sdmmeta")
public interface SensitiveDataMonitoringMetaEntity extends Entity {

    Date getStartDate();
    void setStartDate(Date startDate);

    Date getEndDate();
    void setEndDate(Date endDate);

    String getActor();
    void setActor(String actor);

    String getParameters();
    void setParameters(String parameters);

    String getJobId();
    void setJobId(String jsbId);

    int getStatus();
    void setStatus(int status);

    String getStatusMessage();
    void setStatusMessage(String statusMessage);

    String getCql();
    void setCql(String cql);
}
