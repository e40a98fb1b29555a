/*
 * Creates, reads, updates and deletes announcement rows through ActiveObjects. Lookups by id go
 * through getFirstByField, so an unknown id gives a null entity. The list queries filter on the
 * active flag, the pinned flag, a style substring, or the start and end dates compared against the
 * current time.
 */
package de.telnevia.confluence.gdpr.component.manager;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;

import de.telnevia.confluence.gdpr.ao.AnnouncingEntity;
import com.google.common.collect.Lists;

import java.util.Date;
import java.util.List;

import net.java.ao.Query;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class AnnouncingDao extends AbstractEntityDao {

    @Autowired
    public AnnouncingDao(@ComponentImport ActiveObjects ao) {
        super(ao);
    }

    /**
     * Returns null when no row has this ID.
     */
    public AnnouncingEntity getById(int id) {
        AnnouncingEntity entity = getFirstByField(AnnouncingEntity.class, "ID", id);
        return entity;
    }

    /**
     * Every column is set from the arguments and saved at once. No field gets a default here, so
     * callers must supply the creation and modification dates.
     */
    public AnnouncingEntity createEntity(boolean isActive, Date startDate, Date endDate, String name, String type,
            String style, String creator, Date creationDate, Date modificationDate, String lastModifier, String group,
            boolean isQuestionnaire, boolean isAnonymous, String windowSize, String accept, String decline, boolean isPinned,
            String title, String content, Long pageId, String body) {
        AnnouncingEntity entity = ao.create(AnnouncingEntity.class);

        entity.setIsActive(isActive);
        entity.setStartDate(startDate);
        entity.setEndDate(endDate);
        entity.setName(name);
        entity.setType(type);
        entity.setStyle(style);
        entity.setCreator(creator);
        entity.setCreationDate(creationDate);
        entity.setModificationDate(modificationDate);
        entity.setLastModifier(lastModifier);
        entity.setGroup(group);
        entity.setIsQuestionnaire(isQuestionnaire);
        entity.setIsAnonymous(isAnonymous);
        entity.setWindowSize(windowSize);
        entity.setAccept(accept);
        entity.setDecline(decline);
        entity.setIsPinned(isPinned);
        entity.setTitle(title);
        entity.setContent(content);
        entity.setPageId(pageId);
        entity.setBody(body);
        
        entity.save();
        return entity;
    }
    
    /**
     * Overwrites all editable columns of an existing row but leaves the creator and the creation
     * date untouched. The row must exist, because the setters are called directly on the lookup
     * result.
     */
    public AnnouncingEntity updateEntity(int id, boolean isActive, Date startDate, Date endDate, String name, String type, String style, 
            Date modificationDate, String lastModifier, String group, boolean isQuestionnaire, boolean isAnonymous, 
                String windowSize, String accept, String decline, boolean isPinned, String title, String content, Long pageId, String body) {
        AnnouncingEntity entity = getFirstByField(AnnouncingEntity.class, "ID", id);

        entity.setIsActive(isActive);
        entity.setStartDate(startDate);
        entity.setEndDate(endDate);
        entity.setName(name);
        entity.setType(type);
        entity.setStyle(style);
        entity.setModificationDate(modificationDate);
        entity.setLastModifier(lastModifier);
        entity.setGroup(group);
        entity.setIsQuestionnaire(isQuestionnaire);
        entity.setIsAnonymous(isAnonymous);
        entity.setWindowSize(windowSize);
        entity.setAccept(accept);
        entity.setDecline(decline);
        entity.setIsPinned(isPinned);
        entity.setTitle(title);
        entity.setContent(content);
        entity.setPageId(pageId);
        entity.setBody(body);
        
        entity.save();
        return entity;
    }

    /**
     * Changes only the active flag and keeps the dates and content.
     */
    public AnnouncingEntity updateStatus(int id, boolean isActive) {
        AnnouncingEntity entity = getFirstByField(AnnouncingEntity.class, "ID", id);

        entity.setIsActive(isActive);
        entity.save();
        return entity;
    }

    public void deleteEntity(int id) {
        AnnouncingEntity entity = getFirstByField(AnnouncingEntity.class, "ID", id);
        ao.delete(entity);
    }

    public List<AnnouncingEntity> getAllEntities() {
        AnnouncingEntity[] entities = ao.find(AnnouncingEntity.class, Query.select().order("ID ASC"));
        return Lists.newArrayList(entities);
    }

    /**
     * A null start or end date means the window is open on that side. An active row with a null
     * start and an end of tomorrow is returned, while one whose end was yesterday is not. No
     * ordering is set.
     */
    public List<AnnouncingEntity> getActiveEntities() {
        Date now = new Date();

        AnnouncingEntity[] entities = ao.find(AnnouncingEntity.class,
                Query.select()
                        .where("IS_ACTIVE = ? AND (START_DATE IS NULL OR START_DATE <= ?) AND (END_DATE IS NULL OR END_DATE >= ?)",
                                true, now, now));
        return Lists.newArrayList(entities);
    }

    /**
     * Uses the same date window as getActiveEntities, limited further to pinned rows and ordered
     * by ID ascending.
     */
    public List<AnnouncingEntity> getPinnedEntities() {
        Date now = new Date();
        AnnouncingEntity[] entities = ao.find(AnnouncingEntity.class,
                Query.select()
                .where("IS_ACTIVE = ? AND IS_PINNED = ? AND (START_DATE IS NULL OR START_DATE <= ?)AND (END_DATE IS NULL OR END_DATE >= ?)",
                true, true, now, now).order("ID ASC"));
        return Lists.newArrayList(entities);
    }

    /**
     * Counts on the active flag alone, so expired or not-yet-started announcements are included,
     * unlike in getActiveEntities.
     */
    public Integer getActiveAnnouncementSize() {
        return ao.count(AnnouncingEntity.class, Query.select().where("IS_ACTIVE = ?", true));
    }

    /**
     * The LIKE pattern matches block-login-form anywhere in the style string, so a style that
     * combines several classes still matches.
     */
    public AnnouncingEntity[] getLoginFormEntities() {
    	return ao.find(AnnouncingEntity.class,
                Query.select()
                .where("IS_ACTIVE = ? AND STYLE LIKE ?",
                true, "%block-login-form%"));
    }

}
