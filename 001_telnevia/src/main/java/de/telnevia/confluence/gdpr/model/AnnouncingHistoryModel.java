/*
 * Holds one recorded answer to an announcement: its id and name, the user, the answer given, when
 * it was given, the IP address, and a response text. It is filled either from a stored history
 * entity or from explicit values. It offers getters only.
 */
package de.telnevia.confluence.gdpr.model;

import de.telnevia.confluence.gdpr.ao.AnnouncingHistoryEntity;

import java.util.Date;

public class AnnouncingHistoryModel {

    private int announcingId;
    private String name;
    private String user;
    private String answer;
    private Date timeStamp;
    private String ip;
    private String response;

    public AnnouncingHistoryModel(AnnouncingHistoryEntity announcingHistoryEntity) {
        this.announcingId = announcingHistoryEntity.getAnnouncingId();
        this.user = announcingHistoryEntity.getUser();
        this.answer = announcingHistoryEntity.getAnswer();
        this.timeStamp = announcingHistoryEntity.getTimeStamp();
        this.name = announcingHistoryEntity.getName();
        // The response field takes the entity's questionnaire value, so getResponse returns what
        // the entity stores as questionnaire.
        this.response = announcingHistoryEntity.getQuestionnaire();
        this.ip = announcingHistoryEntity.getIp();
    }

    /**
     * The arguments are stored without checks. Here the response text is supplied directly instead
     * of coming from a questionnaire field.
     */
    public AnnouncingHistoryModel(int announcingId, String name, String user, String answer, Date timeStamp, String ip, String response) {
        this.announcingId = announcingId;
        this.name = name;
        this.user = user;
        this.answer = answer;
        this.timeStamp = timeStamp;
        this.ip = ip;
        this.response = response;
    }

    public int getAnnouncingId() {
        return announcingId;
    }

    public String getName() {
        return name;
    }

    public String getUser() {
        return user;
    }

    public String getAnswer() {
        return answer;
    }

    public Date getTimeStamp() {
        return timeStamp;
    }

    public String getIp() {
        return ip;
    }

    public String getResponse() {
        return response;
    }
}
