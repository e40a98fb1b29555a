/*
 * Active Objects maps this interface to a table of access records; each getter and setter pair is
 * one column, and the row ID comes from Entity.
 */
package de.telnevia.confluence.gdpr.ao;

import java.util.Date;

import net.java.ao.Entity;
import net.java.ao.schema.Table;

@Table("access")
public interface AccessStatisticsEntity extends Entity {

    Date getTimeStamp();
    void setTimeStamp(Date ts);

    String getUserName();
    void setUserName(String username);

    Long getPageId();
    void setPageId(Long pageId);

    String getSpaceKey();
    void setSpaceKey(String key);

    String getIpAddress();
    void setIpAddress(String ipAddress);

    String getType();
    void setType(String type);
}
