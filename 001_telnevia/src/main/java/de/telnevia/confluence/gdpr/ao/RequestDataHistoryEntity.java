/*
 * Holds rows tied to a task by a nullable Integer task ID. Each row describes a current object and
 * its parent, with their titles, a space key, an Integer relation type code and an extra string.
 */
package de.telnevia.confluence.gdpr.ao;

import net.java.ao.Entity;
import net.java.ao.schema.Table;

@Table("requestdatahistory")
public interface RequestDataHistoryEntity extends Entity {
    Integer getTaskId();

    void setTaskId(Integer taskId);

    Integer getRelationType();

    void setRelationType(Integer relationType);

    String getParentObject();

    void setParentObject(String parentObject);

    String getParentTitle();

    void setParentTitle(String parentTitle);

    String getSpaceKey();

    void setSpaceKey(String spaceKey);

    String getCurrentObject();

    void setCurrentObject(String currentObject);

    String getCurrentTitle();

    void setCurrentTitle(String currentTitle);

    String getExtra();

    void setExtra(String extra);
}
