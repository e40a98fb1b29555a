/*
 * Stores one announcing record per row: schedule dates, display settings, questionnaire and
 * anonymity flags, button texts, audit fields and an optional page ID. Active Objects derives each
 * column name from its getter, so renaming a getter points it at a different column and leaves
 * existing data behind.
 */
package de.telnevia.confluence.gdpr.ao;

import java.util.Date;

import net.java.ao.Entity;
import net.java.ao.schema.StringLength;
import net.java.ao.schema.Table;

@Table("announcing")
public interface AnnouncingEntity extends Entity {

    boolean getIsActive();
    void setIsActive(boolean isActive);

    Date getStartDate();
    void setStartDate(Date startDate);

    Date getEndDate();
    void setEndDate(Date endDate);

    String getName();
    void setName(String name);

    String getType();
    void setType(String type);

    String getStyle();
    void setStyle(String style);

    String getCreator();
    void setCreator(String creator);

    Date getCreationDate();
    void setCreationDate(Date creationDate);

    Date getModificationDate();
    void setModificationDate(Date modifyDate);

    String getLastModifier();
    void setLastModifier(String modifier);

    String getGroup();
    void setGroup(String group);

    boolean getIsQuestionnaire();
    void setIsQuestionnaire(boolean isQuestionnaire);

    boolean getIsAnonymous();
    void setIsAnonymous(boolean isAnonymous);

    String getWindowSize();
    void setWindowSize(String size);

    String getAccept();
    void setAccept(String accept);

    String getDecline();
    void setDecline(String decline);

    boolean getIsPinned();
    void setIsPinned(boolean isPinned);

    String getTitle();
    void setTitle(String title);

    String getContent();
    void setContent(String content);

    Long getPageId();
    void setPageId(Long pageId);

    /**
     * Body is marked unlimited so it becomes a text column without the default length cap that the
     * other String columns, such as title and content, still have.
     */
    @StringLength(StringLength.UNLIMITED)
    String getBody();
    @StringLength(StringLength.UNLIMITED)
    void setBody(String body);
}
