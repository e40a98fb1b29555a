/*
 * Active Objects entity for the adhistory table. announcingId is a plain int column, not a
 * declared relation, and questionnaire text has no length cap.
 */
package de.telnevia.gdpr.announcement.ao;

import java.util.Date;

import net.java.ao.Entity;
import net.java.ao.schema.StringLength;
import net.java.ao.schema.Table;

@Table("adhistory")
public interface AnnouncementHistoryEntity extends Entity {
    int getAnnouncingId();

    void setAnnouncingId(int value);

    String getUser();

    void setUser(String value);

    String getName();

    void setName(String value);

    Date getTimeStamp();

    void setTimeStamp(Date value);

    String getAnswer();

    void setAnswer(String value);

    /**
     * Only questionnaire is unlimited; the other string columns keep the default length.
     */
    @StringLength(StringLength.UNLIMITED)
    String getQuestionnaire();

    @StringLength(StringLength.UNLIMITED)
    void setQuestionnaire(String value);

    String getIp();

    void setIp(String value);

    Integer getVersion();

    void setVersion(Integer value);
}
