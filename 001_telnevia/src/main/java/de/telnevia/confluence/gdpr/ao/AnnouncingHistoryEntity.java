/*
 * Each row holds a user, name, answer, questionnaire text, IP and timestamp, tied to an announcing
 * record only by the plain int in AnnouncingId rather than an Active Objects relation, so nothing
 * enforces that the referenced row exists.
 */
package de.telnevia.confluence.gdpr.ao;

import java.util.Date;

import net.java.ao.Entity;
import net.java.ao.schema.StringLength;
import net.java.ao.schema.Table;

@Table("adhistory")
public interface AnnouncingHistoryEntity extends Entity {

    int getAnnouncingId();
    void setAnnouncingId(int id);

    String getUser();
    void setUser(String user);

    String getName();
    void setName(String name);

    Date getTimeStamp();
    void setTimeStamp(Date ts);

    String getAnswer();
    void setAnswer(String answer);

    @StringLength(StringLength.UNLIMITED)
    String getQuestionnaire();
    @StringLength(StringLength.UNLIMITED)
    void setQuestionnaire(String questionnaire);

    String getIp();
    void setIp(String ip);
}
