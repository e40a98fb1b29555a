/*
 * Mutable result of one content change: the changer's name, the affected content, and text for
 * what changed well and what changed badly. The two-argument constructor starts both outcome texts
 * as empty strings, and callers fill them in later through the setters.
 */
package de.telnevia.confluence.gdpr.model;

public class ContentChangerResult {
    private String changerName;
    private String affectedContent;
    private String successfullyChanged;
    private String badlyChanged;

    /**
     * The outcome texts start as empty strings rather than null, so both getters return non-null
     * text until a setter stores null.
     */
    public ContentChangerResult(String changerName, String affectedContent) {
        this.changerName = changerName;
        this.affectedContent = affectedContent;
        this.successfullyChanged = "";
        this.badlyChanged = "";
    }

    /**
     * All four values are stored as given, nulls included.
     */
    public ContentChangerResult(String changerName, String affectedContent, String successfullyChanged, String badlyChanged) {
        this.changerName = changerName;
        this.affectedContent = affectedContent;
        this.successfullyChanged = successfullyChanged;
        this.badlyChanged = badlyChanged;
    }

    public String getChangerName() {
        return changerName;
    }

    public String getAffectedContent() {
        return affectedContent;
    }

    public String getSuccessfullyChanged() {
        return successfullyChanged;
    }

    public String getBadlyChanged() {
        return badlyChanged;
    }

    public void setChangerName(String changerName) {
        this.changerName = changerName;
    }

    public void setAffectedContent(String affectedContent) {
        this.affectedContent = affectedContent;
    }

    public void setSuccessfullyChanged(String successfullyChanged) {
        this.successfullyChanged = successfullyChanged;
    }

    public void setBadlyChanged(String badlyChanged) {
        this.badlyChanged = badlyChanged;
    }
}
