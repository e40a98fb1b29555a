/*
 * Record of one access: when it happened, who made it, which space and page, from which IP
 * address, and of what type. It is built either from a stored access statistics entity or from
 * explicit values. Only getters are offered, so its fields stay fixed after construction.
 */
package de.telnevia.confluence.gdpr.model;

import de.telnevia.confluence.gdpr.ao.AccessStatisticsEntity;

import java.util.Date;

public class AccessStatisticsModel {

    private Date timeStamp;
    private String userName;
    private String space;
    private String page;
    private String ipAddress;
    private String type;

    public AccessStatisticsModel(AccessStatisticsEntity accessStatisticsEntity) {
        this.timeStamp = accessStatisticsEntity.getTimeStamp();
        this.userName = accessStatisticsEntity.getUserName();
        // The entity holds the page as an id, while this model keeps it as text. String.valueOf
        // converts it, so an id of 12345 becomes "12345".
        this.page = String.valueOf(accessStatisticsEntity.getPageId());
        this.space = accessStatisticsEntity.getSpaceKey();
        this.ipAddress = accessStatisticsEntity.getIpAddress();
        this.type = accessStatisticsEntity.getType();
    }

    /**
     * The values are stored as given, with no checks. Here the page is already a string.
     */
    public AccessStatisticsModel(Date timeStamp, String userName, String space, String page, String ipAddress, String type) {
        this.timeStamp = timeStamp;
        this.userName = userName;
        this.space = space;
        this.page = page;
        this.ipAddress = ipAddress;
        this.type = type;
    }

    public Date getTimeStamp() {
        return timeStamp;
    }

    public String getUserName() {
        return userName;
    }

    public String getSpace() {
        return space;
    }

    public String getPage() {
        return page;
    }

    public String getIpAddress() {
        return ipAddress;
    }

    public String getType() {
        return type;
    }
}
