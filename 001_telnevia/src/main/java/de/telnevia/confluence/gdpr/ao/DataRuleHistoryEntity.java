/*
 * Logs one result per row for a data rule, identified only by the plain int rule ID, with a
 * numeric result code, a timestamp, unlimited details text and the page IDs packed into a single
 * string.
 */
package de.telnevia.confluence.gdpr.ao;

import java.util.Date;

import net.java.ao.Entity;
import net.java.ao.schema.StringLength;
import net.java.ao.schema.Table;

@Table("dlahistory")
public interface DataRuleHistoryEntity extends Entity {

    int getRuleId();
    void setRuleId(int ruleId);

    int getResultCode();
    void setResultCode(int resultCode);

    Date getTimeStamp();
    void setTimeStamp(Date ts);

    @StringLength(StringLength.UNLIMITED)
    String getDetails();
    @StringLength(StringLength.UNLIMITED)
    void setDetails(String details);

    @StringLength(StringLength.UNLIMITED)
    String getPageIds();
    @StringLength(StringLength.UNLIMITED)
    void setPageIds(String pageIds);
}
