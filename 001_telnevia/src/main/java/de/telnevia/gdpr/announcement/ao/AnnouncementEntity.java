/*
 * Active Objects entity mapped to the announcing table, where each getter and setter pair defines
 * one column and the ID comes from Entity. Flags are primitive booleans, while version, parent id
 * and page id use wrapper types that can hold null.
 */
package de.telnevia.gdpr.announcement.ao;

import java.util.Date;

import net.java.ao.Entity;
import net.java.ao.schema.StringLength;
import net.java.ao.schema.Table;

@Table("announcing")
public interface AnnouncementEntity extends Entity {
    boolean getIsActive();

    void setIsActive(boolean value);

    Date getStartDate();

    void setStartDate(Date value);

    Date getEndDate();

    void setEndDate(Date value);

    String getName();

    void setName(String value);

    String getType();

    void setType(String value);

    String getStyle();

    void setStyle(String value);

    String getCreator();

    void setCreator(String value);

    Date getCreationDate();

    void setCreationDate(Date value);

    Date getModificationDate();

    void setModificationDate(Date value);

    String getLastModifier();

    void setLastModifier(String value);

    String getGroup();

    void setGroup(String value);

    boolean getIsQuestionnaire();

    void setIsQuestionnaire(boolean value);

    boolean getIsAnonymous();

    void setIsAnonymous(boolean value);

    String getWindowSize();

    void setWindowSize(String value);

    String getAccept();

    void setAccept(String value);

    String getDecline();

    void setDecline(String value);

    boolean getIsPinned();

    void setIsPinned(boolean value);

    String getTitle();

    void setTitle(String value);

    String getContent();

    void setContent(String value);

    Long getPageId();

    void setPageId(Long value);

    /**
     * UNLIMITED makes body a large text column with no length cap. The annotation appears on both
     * the getter and the setter.
     */
    @StringLength(StringLength.UNLIMITED)
    String getBody();

    @StringLength(StringLength.UNLIMITED)
    void setBody(String value);

    /**
     * Spaces uses the same unlimited length, so it is not bound by the default string column size.
     */
    @StringLength(StringLength.UNLIMITED)
    String getSpaces();

    @StringLength(StringLength.UNLIMITED)
    void setSpaces(String value);

    boolean getIsShowInPeriod();

    void setIsShowInPeriod(boolean value);

    Integer getVersion();

    void setVersion(Integer value);

    String getAnnouncementType();

    void setAnnouncementType(String value);

    /**
     * parentId is a plain Integer column rather than an Active Objects relation, so no foreign key
     * is declared for it.
     */
    Integer getParentId();

    void setParentId(Integer value);

    String getContributors();

    void setContributors(String value);

    /**
     * Comment is capped at 450 characters, which is above the default string length but below
     * unlimited.
     */
    @StringLength(450)
    String getComment();

    @StringLength(450)
    void setComment(String value);
}
