/*
 * Active Objects entity for the dctaskv3 table, with one row per run of a template. Each row holds
 * its template link, lifecycle dates, status and type codes, progress counters and latest message,
 * and TaskDCDao creates and updates these rows.
 */
package de.telnevia.gdpr.newDC.ao;

import java.util.Date;

import net.java.ao.Entity;
import net.java.ao.schema.Table;

@Table("dctaskv3")
public interface TaskDCEntity extends Entity {

    TemplateDCEntity getTemplate();
    void setTemplate(TemplateDCEntity templateVersionID);

    /**
     * A copy of the template's version taken when the task is created, so the row records which
     * version ran.
     */
    Integer getTemplateVersion();
    void setTemplateVersion(Integer version);

    String getCreator();
    void setCreator(String creator);

    Date getCreateDate();
    void setCreateDate(Date createDate);

    Date getStartDate();
    void setStartDate(Date startDate);

    Date getEndDate();
    void setEndDate(Date endDate);

    public int getDuration();
    public void setDuration(int duration);

    String getStartDateLabel();
    void setStartDateLabel(String startDateLabel);

    Integer getStatus();
    void setStatus(Integer status);

    Integer getTaskType();
    void setTaskType(Integer taskType);

    String getMeta();
    void setMeta(String meta);

    /**
     * Progress counters; finishing a task sets the current count equal to the total.
     */
    int getTaskCurrentNum();
    void setTaskCurrentNum(int currentNum);

    int getTaskTotalNum();
    void setTaskTotalNum(int totalNum);

    int getTaskAffectedNum();
    void setTaskAffectedNum(int affectedNum);

    int getFoundObjectsCount();
    void setFoundObjectsCount(int objectsCount);

    int getSkippedIssueCount();
    void setSkippedIssueCount(int skippedIssueCount);

    String getTaskMessage();
    void setTaskMessage(String message);

    /**
     * Epoch milliseconds of the last progress stamp.
     */
    Long getLastUpdateTime();
    void setLastUpdateTime(Long updateTime);

    Long getParentContentId();
    void setParentContentId(Long pageId);
}
