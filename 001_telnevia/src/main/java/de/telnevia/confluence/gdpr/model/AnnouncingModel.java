/*
 * Read-only snapshot of an announcement, copied field by field from a stored announcing entity,
 * together with a separate map of extra fields. It covers scheduling: the active flag and the
 * start and end dates. It covers presentation: type, style, window size, pinned flag, title,
 * content, body and page id. It also holds creator and modifier data with their dates, the
 * audience group, and the questionnaire, anonymous, accept and decline settings. It has only
 * getters and no setters.
 */
package de.telnevia.confluence.gdpr.model;

import de.telnevia.confluence.gdpr.ao.AnnouncingEntity;

import java.util.Date;
import java.util.Map;

public class AnnouncingModel {

    private int id;
    private boolean isActive;
    private Date startDate;
    private Date endDate;
    private String name;
    private String type;
    private String style;
    private String creator;
    private Date creationDate;
    private Date modificationDate;
    private String lastModifier;
    private String group;
    private boolean questionnaire;
    private boolean anonymous;
    private String windowSize;
    private String accept;
    private String decline;
    private boolean pinned;
    private String title;
    private String content;
    /**
     * The field is a boxed Long, so unlike the int id it can hold null.
     */
    private Long pageId;
    private String body;
    /**
     * This is a raw Map. The caller's reference is kept as passed, not copied, and its keys and
     * value types are not checked here.
     */
    private Map extraFields;

    /**
     * This is the only constructor. Every field except extraFields is read from the entity once,
     * at this point. Setting new values on the entity afterwards does not change this model.
     */
    public AnnouncingModel(AnnouncingEntity announcingEntity, Map extraFields) {
        this.id = announcingEntity.getID();
        this.isActive = announcingEntity.getIsActive();
        this.startDate = announcingEntity.getStartDate();
        this.endDate = announcingEntity.getEndDate();
        this.name = announcingEntity.getName();
        this.type = announcingEntity.getType();
        this.style = announcingEntity.getStyle();
        this.creator = announcingEntity.getCreator();
        this.creationDate = announcingEntity.getCreationDate();
        this.modificationDate = announcingEntity.getModificationDate();
        this.lastModifier = announcingEntity.getLastModifier();
        this.group = announcingEntity.getGroup();
        // The entity's getIsQuestionnaire, getIsAnonymous and getIsPinned feed fields without the
        // Is prefix. They are exposed as isQuestionnaire, isAnonymous and isPinned.
        this.questionnaire = announcingEntity.getIsQuestionnaire();
        this.anonymous = announcingEntity.getIsAnonymous();
        this.windowSize = announcingEntity.getWindowSize();
        this.accept = announcingEntity.getAccept();
        this.decline = announcingEntity.getDecline();
        this.pinned = announcingEntity.getIsPinned();
        this.title = announcingEntity.getTitle();
        this.content = announcingEntity.getContent();
        this.pageId = announcingEntity.getPageId();
        this.body = announcingEntity.getBody();
        this.extraFields = extraFields;
    }

    public int getId() {
        return id;
    }

    /**
     * Returns the isActive field. Boolean getter naming makes this isActive() rather than
     * getIsActive().
     */
    public boolean isActive() {
        return isActive;
    }

    public Date getStartDate() {
        return startDate;
    }

    public Date getEndDate() {
        return endDate;
    }

    public String getName() {
        return name;
    }

    public String getType() {
        return type;
    }

    public String getStyle() {
        return style;
    }

    public String getCreator() {
        return creator;
    }

    public Date getCreationDate() {
        return creationDate;
    }

    public Date getModificationDate() {
        return modificationDate;
    }

    public String getLastModifier() {
        return lastModifier;
    }

    public String getGroup() {
        return group;
    }

    public boolean isQuestionnaire() {
        return questionnaire;
    }

    public boolean isAnonymous() {
        return anonymous;
    }

    public String getWindowSize() {
        return windowSize;
    }

    public String getAccept() {
        return accept;
    }

    public String getDecline() {
        return decline;
    }

    public boolean isPinned() {
        return pinned;
    }

    public String getTitle() {
        return title;
    }

    public String getContent() {
        return content;
    }

    public Long getPageId() {
        return pageId;
    }

    public String getBody() {
        return body;
    }

    public Map getExtraFields() {
        return extraFields;
    }
}
