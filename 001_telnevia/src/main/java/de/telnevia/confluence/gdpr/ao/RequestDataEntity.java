/*
 * Stores request records keyed by a user key. The create, start and end dates are Long numbers
 * rather than Date, so their unit is set by whoever writes them, and three primitive booleans flag
 * the ends, cancel and error states beside a free status string.
 */
package de.telnevia.confluence.gdpr.ao;

import net.java.ao.Entity;
import net.java.ao.schema.Table;

@Table("requestdata")
public interface RequestDataEntity  extends Entity {
    String getUserKey();
    void setUserKey(String userKey);

    Long getCreateDate();
    void setCreateDate(Long cd);

    Long getStartDate();
    void setStartDate(Long sd);

    Long getEndDate();
    void setEndDate(Long ed);

    String getStatus();
    void setStatus(String status);

    boolean isEnds();
    void setEnds(boolean ends);

    boolean isCancel();
    void setCancel(boolean cancel);

    boolean isError();
    void setError(boolean error);

    String getExtraFields();
    void setExtraFields(String extraFields);
}
