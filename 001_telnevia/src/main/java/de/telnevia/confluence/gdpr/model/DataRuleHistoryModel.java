/*
 * One history entry of a data rule run: the entry id, the rule id and name, the details, the page
 * ids as text, a timestamp and a result code. It is built either from a stored entity or from
 * explicit values, and it offers getters only.
 */
package de.telnevia.confluence.gdpr.model;

import de.telnevia.confluence.gdpr.ao.DataRuleHistoryEntity;

import java.util.Date;

public class DataRuleHistoryModel {

    private int id;
    private int ruleId;
    private String ruleName;
    private String details;
    private String pageIds;
    private Date timeStamp;
    private int resultCode;

    /**
     * This constructor leaves ruleName unset, so getRuleName returns null for models built from an
     * entity. A name comes only through the seven-argument constructor.
     */
    public DataRuleHistoryModel(DataRuleHistoryEntity entity) {
        this.id = entity.getID();
        this.ruleId = entity.getRuleId();
        this.details = entity.getDetails();
        this.pageIds = entity.getPageIds();
        this.timeStamp = entity.getTimeStamp();
        this.resultCode = entity.getResultCode();
    }

    public DataRuleHistoryModel(int id, int ruleId, String ruleName, String details, String pageIds, Date timeStamp, int resultCode) {
        this.id = id;
        this.ruleId = ruleId;
        this.ruleName = ruleName;
        this.details = details;
        this.pageIds = pageIds;
        this.timeStamp = timeStamp;
        this.resultCode = resultCode;
    }


    public int getId() {
        return id;
    }

    public int getRuleId() {
        return ruleId;
    }

    public String getRuleName() {
        return ruleName;
    }

    public String getDetails() {
        return details;
    }

    public String getPageIds() {
        return pageIds;
    }

    public Date getTimeStamp() {
        return timeStamp;
    }

    public int getResultCode() {
        return resultCode;
    }
}
