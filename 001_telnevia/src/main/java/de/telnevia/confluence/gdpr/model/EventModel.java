/*
 * Holds one event for display: its date, type, author, user name, summary and details. Lombok's
 * @Builder produces a builder that calls the constructor shown, and there is no no-args
 * constructor and no setter.
 */
package de.telnevia.confluence.gdpr.model;

import lombok.Builder;

import java.util.Date;

@Builder
public class EventModel {

    private Date date;
    private String type;
    private String author;
    private String userName;
    private String summary;
    private String details;

    /**
     * The builder passes its values to this constructor by position. The parameter order must
     * therefore stay the same as the field order.
     */
    public EventModel(final Date date, final String type, final String author, final String userName, final String summary, final String details) {
        this.date = date;
        this.type = type;
        this.author = author;
        this.userName = userName;
        this.summary = summary;
        this.details = details;
    }

    public Date getDate() {
        return date;
    }

    public String getType() {
        return type;
    }

    public String getAuthor() {
        return author;
    }

    public String getUserName() {
        return userName;
    }

    public String getSummary() {
        return summary;
    }

    public String getDetails() {
        return details;
    }
}
