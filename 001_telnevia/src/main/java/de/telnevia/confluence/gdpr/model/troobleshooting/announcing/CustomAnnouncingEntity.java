/*
 * Holds a detached copy of a stored announcing entity's fields, from dates, texts and style
 * settings to page id and body, in a Lombok bean with getters, setters and a no-args constructor.
 */
package de.telnevia.confluence.gdpr.model.troobleshooting.announcing;

import de.telnevia.confluence.gdpr.ao.AnnouncingEntity;

import java.util.Date;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * Copy of an announcing entity for export and import
 */
@Getter
@Setter
@NoArgsConstructor
public class CustomAnnouncingEntity {

    private Boolean isActive;
    private Date startDate;
    private Date endDate;
    private String name;
    private String type;
    private String style;
    private String creator;
    private String lastModifier;
    private String group;
    private Boolean questionnaire;
    private Boolean anonymous;
    private String windowSize;
    private String accept;
    private String decline;
    private Boolean pinned;
    private String title;
    private String content;
    private Long pageId;
    private String body;

    /**
     * Copies each field from the entity's getters. A null entity throws NullPointerException at
     * the first call, and the entity's id is not taken over.
     */
    public CustomAnnouncingEntity(AnnouncingEntity entity) {
        this.isActive = entity.getIsActive();
        this.startDate = entity.getStartDate();
        this.endDate = entity.getEndDate();
        this.name = entity.getName();
        this.type = entity.getType();
        this.style = entity.getStyle();
        this.creator = entity.getCreator();
        this.lastModifier = entity.getLastModifier();
        this.group = entity.getGroup();
        // The entity's Is-prefixed questionnaire, anonymous and pinned getters fill fields that
        // drop the prefix.
        this.questionnaire = entity.getIsQuestionnaire();
        this.anonymous = entity.getIsAnonymous();
        this.windowSize = entity.getWindowSize();
        this.accept = entity.getAccept();
        this.decline = entity.getDecline();
        this.pinned = entity.getIsPinned();
        this.title = entity.getTitle();
        this.content = entity.getContent();
        this.pageId = entity.getPageId();
        this.body = entity.getBody();
    }
}
