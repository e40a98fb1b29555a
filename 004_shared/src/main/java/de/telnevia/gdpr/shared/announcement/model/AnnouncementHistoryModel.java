/*
 * Records one user's answer to an announcement version, together with user name, ip and time
 * stamp, as a Lombok bean whose JSON reading skips unknown properties.
 */
package de.telnevia.gdpr.shared.announcement.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.Date;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@AllArgsConstructor
@NoArgsConstructor
@Builder
@JsonIgnoreProperties(ignoreUnknown = true)
@org.codehaus.jackson.annotate.JsonIgnoreProperties(ignoreUnknown = true)
public class AnnouncementHistoryModel {

    /**
     * A primitive int, so a value missing from JSON reads as 0, not null.
     */
    private int announcingId;
    private String name;
    private String user;
    private String userName;
    private String answer;
    private String response;
    private String ip;
    private Date timeStamp;
    private Integer version;

    /**
     * Only the exact, case-sensitive string "accepted" counts; null, "Accepted" or any other
     * answer gives false.
     */
    public boolean isAccepted() {
        return "accepted".equals(answer);
    }

}
