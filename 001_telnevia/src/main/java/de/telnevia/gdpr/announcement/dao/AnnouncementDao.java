/*
 * Reads and writes announcement rows through the ActiveObjects instance `ao` inherited from
 * GDPRAbstractEntityDao, offering creation, partial and full updates, deletion and many filtered
 * finders. Writes set fields on an entity obtained from ao.create, ao.get or getFirstByField and
 * then call save, so the changes are only persisted once save runs. The ANNOUNCEMENT_TYPE column
 * holds a GDPRVersionType value such as CURRENT, DRAFT or TRASH, and PARENT_ID links drafts and
 * other child rows to a parent row. Finders either pass a fixed where string with positional
 * arguments or assemble a clause and a parallel parameter list whose order must match the
 * placeholders.
 */
package de.telnevia.gdpr.announcement.dao;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;

import com.google.common.collect.Lists;
import de.telnevia.gdpr.announcement.ao.AnnouncementEntity;
import de.telnevia.gdpr.general.manager.GDPRAbstractEntityDao;
import de.telnevia.gdpr.shared.general.model.GDPRVersionType;
import de.telnevia.gdpr.shared.general.util.GDPRAssertUtils;
import de.telnevia.gdpr.shared.general.util.GDPRJsonUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import net.java.ao.Query;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class AnnouncementDao extends GDPRAbstractEntityDao {
    private static final Logger log = LoggerFactory.getLogger(AnnouncementDao.class);

    @Autowired
    public AnnouncementDao(@ComponentImport ActiveObjects ao) {
        super(ao);
    }

    /**
     * Looks the row up by the ID column through the inherited getFirstByField helper rather than
     * ao.get, as updateStatus and deleteEntity also do.
     */
    public AnnouncementEntity getById(int id) {
        AnnouncementEntity entity = getFirstByField(AnnouncementEntity.class, "ID", id);
        return entity;
    }

    public AnnouncementEntity createEntity(boolean isActive, Date startDate,
                                           Date endDate, String name, String type, String style, String creator, Date creationDate, Date modificationDate, String lastModifier, String group,
                                           boolean isQuestionnaire, boolean isAnonymous, String windowSize, String accept, String decline, boolean isPinned, String title, String content, Long pageId, String body,
                                           String spaces, boolean isShowInPeriod, Integer version, String announcementType, Set<String> contributors) {

        // Every argument is written as given, nulls included; parentId and comment are never set
        // here, and only the contributors set goes through a JSON helper before the single save.
        AnnouncementEntity entity = ao.create(AnnouncementEntity.class);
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
        entity.setSpaces(spaces);
        entity.setIsShowInPeriod(isShowInPeriod);
        entity.setVersion(version);
        entity.setAnnouncementType(announcementType);
        GDPRJsonUtils.setJsonIfNotNull(contributors, entity::setContributors);
        entity.save();
        return entity;
    }

    public AnnouncementEntity updateEntity(boolean isFullUpdate, int id, Boolean isActive, Date startDate, Date endDate, String name, String type, String style, String group,
                                           Boolean isQuestionnaire, Boolean isAnonymous, String windowSize, String accept, String decline, Boolean isPinned, String creator,
                                           Date creationDate, String lastModifier, String title, String body, String spaces, Boolean showInPeriod, Integer version,
                                           String announcementType, Integer parentId, Set<String> contributors, String comment) {
        // Fields passed through setIfNotNull are the user-editable ones; content and pageId are
        // not touched by either branch of this method.
        AnnouncementEntity entity = getFirstByField(AnnouncementEntity.class, "ID", id);
        setIfNotNull(isActive, entity::setIsActive);
        setIfNotNull(startDate, entity::setStartDate);
        setIfNotNull(endDate, entity::setEndDate);
        setIfNotNull(name, entity::setName);
        setIfNotNull(type, entity::setType);
        setIfNotNull(style, entity::setStyle);
        setIfNotNull(group, entity::setGroup);
        setIfNotNull(isQuestionnaire, entity::setIsQuestionnaire);
        setIfNotNull(isAnonymous, entity::setIsAnonymous);
        setIfNotNull(windowSize, entity::setWindowSize);
        setIfNotNull(accept, entity::setAccept);
        setIfNotNull(decline, entity::setDecline);
        setIfNotNull(isPinned, entity::setIsPinned);
        setIfNotNull(title, entity::setTitle);
        setIfNotNull(body, entity::setBody);
        setIfNotNull(spaces, entity::setSpaces);
        setIfNotNull(showInPeriod, entity::setIsShowInPeriod);
        // Only a full update assigns these bookkeeping fields, and it assigns them directly, so a
        // null creator, version or parentId overwrites the stored value; a partial update leaves
        // the modification date and last modifier unchanged.
        if (isFullUpdate) {
            entity.setCreator(creator);
            entity.setCreationDate(creationDate);
            entity.setModificationDate(new Date());
            entity.setLastModifier(lastModifier);
            entity.setVersion(version);
            entity.setAnnouncementType(announcementType);
            entity.setParentId(parentId);
            GDPRJsonUtils.setJsonIfNotNull(contributors, entity::setContributors);
            entity.setComment(comment);
        }
        entity.save();
        return entity;
    }

    public AnnouncementEntity updateEntity(int id, String announcementType, String lastModifier, String name) {
        // Loads by primary key and always overwrites type, modifier and name, stamping the
        // modification date with the current time even when the values are unchanged.
        AnnouncementEntity entity = ao.get(AnnouncementEntity.class, id);
        entity.setAnnouncementType(announcementType);
        entity.setLastModifier(lastModifier);
        entity.setModificationDate(new Date());
        entity.setName(name);
        entity.save();
        return entity;
    }

    /**
     * Changes IS_ACTIVE only; the modification date and last modifier stay as they were.
     */
    public AnnouncementEntity updateStatus(int id, boolean isActive) {
        AnnouncementEntity entity = getFirstByField(AnnouncementEntity.class, "ID", id);
        entity.setIsActive(isActive);
        entity.save();
        return entity;
    }

    public void deleteEntity(int id) {
        AnnouncementEntity entity = getFirstByField(AnnouncementEntity.class, "ID", id);
        ao.delete(entity);
    }

    /**
     * Returns every row of every announcement type, ordered by ascending ID.
     */
    public List<AnnouncementEntity> getAllEntities() {
        AnnouncementEntity[] entities = ao.find(AnnouncementEntity.class, Query.select().order("ID ASC"));
        return Lists.newArrayList(entities);
    }

    /**
     * Keeps rows that are active, of CURRENT type, and inside their display window at this moment;
     * both date checks compare against the same `now`.
     */
    public List<AnnouncementEntity> getActiveEntities() {
        Query query = Query.select().order("ID ASC");
        Date now = new Date();
        StringBuilder sb = new StringBuilder();
        List<Object> values = new ArrayList<>();
        
        // Each clause fragment is appended together with its value so the parameter list stays
        // aligned with the placeholders; reordering one without the other binds values to the
        // wrong columns.
        sb.append("IS_ACTIVE = ?");
        values.add(Boolean.TRUE);
        
        sb.append(" AND ANNOUNCEMENT_TYPE = ?");
        values.add(GDPRVersionType.CURRENT.getType());
        
        // A null START_DATE or END_DATE leaves that side of the window open; for example a row
        // with no start and an end date of yesterday is excluded, while one with no dates at all
        // always passes.
        sb.append(" AND (START_DATE IS NULL OR START_DATE <= ?)");
        values.add(now);
        
        sb.append(" AND (END_DATE IS NULL OR END_DATE >= ?)");
        values.add(now);
        
        // The clause and its parameters are set separately on the query, so the array from
        // `values` must have exactly one entry per `?`, here four.
        query.setWhereClause(sb.toString());
        query.setWhereParams(values.toArray());
        AnnouncementEntity[] entities = ao.find(AnnouncementEntity.class, query);
        return Lists.newArrayList(entities);
    }

    /**
     * Same active and date-window filter as getActiveEntities, restricted to pinned rows but
     * without an ANNOUNCEMENT_TYPE condition, so draft or trash rows that match are returned too.
     */
    public List<AnnouncementEntity> getPinnedEntities() {
        Date now = new Date();
        AnnouncementEntity[] entities = ao.find(AnnouncementEntity.class, Query
                .select()
                .where("IS_ACTIVE = ? AND IS_PINNED = ? AND (START_DATE IS NULL OR START_DATE <= ?)" +
                        "AND (END_DATE IS NULL OR END_DATE >= ?)", true, true, now, now)
                .order("ID ASC"));
        return Lists.newArrayList(entities);
    }

    public Integer getActiveAnnouncementSize() {
        // Counts active rows of any announcement type, ignoring start and end dates.
        return ao.count(AnnouncementEntity.class, Query.select().where("IS_ACTIVE = ?", true));
    }

    /**
     * Matches the style exactly and does not filter by announcement type, unlike
     * getCurrentLoginFormEntities, which uses a LIKE pattern and CURRENT type.
     */
    public AnnouncementEntity[] getLoginFormEntities() {
        return ao.find(AnnouncementEntity.class, Query
                .select()
                .where("IS_ACTIVE = ?" + " AND STYLE = ?", true, "block-login-form"));
    }

    /**
     * Active rows whose GROUP equals the given name, of any announcement type.
     */
    public AnnouncementEntity[] getEntitiesByGroup(String groupName) {
        return ao.find(AnnouncementEntity.class, Query
                .select()
                .where("IS_ACTIVE = ? AND GROUP = ?", true, groupName));
    }

    /**
     * Both a null GROUP and an empty string count as having no group.
     */
    public AnnouncementEntity[] getEntitiesWithoutGroup() {
        return ao.find(AnnouncementEntity.class, Query
                .select()
                .where("IS_ACTIVE = ? AND (GROUP IS NULL OR GROUP = ?)", true, ""));
    }

    /**
     * The creator is also recorded as last modifier, both timestamps are set to the current time,
     * and parentContent is stored in the SPACES column.
     */
    public AnnouncementEntity createSimpleEntity(String announcementType, String creator, Set<String> contributors, Integer version, Boolean isActive, String type, String style, String size,
                                           boolean isQuestionnaire, boolean isAnonymous, boolean isShowInPeriod, String group, String parentContent) {

        AnnouncementEntity entity = ao.create(AnnouncementEntity.class);
        entity.setAnnouncementType(announcementType);
        GDPRJsonUtils.setJsonIfNotNull(contributors, entity::setContributors);
        entity.setVersion(version);
        entity.setCreator(creator);
        entity.setCreationDate(new Date());
        entity.setIsActive(isActive);
        entity.setLastModifier(creator);
        entity.setModificationDate(new Date());
        entity.setType(type);
        entity.setStyle(style);
        entity.setWindowSize(size);
        entity.setIsQuestionnaire(isQuestionnaire);
        entity.setIsAnonymous(isAnonymous);
        entity.setIsShowInPeriod(isShowInPeriod);
        entity.setGroup(group);
        entity.setSpaces(parentContent);
        entity.save();
        return entity;
    }

    /**
     * Every field except the two timestamps goes through a null check, so omitted arguments keep
     * the entity's initial values; the projects argument lands in the SPACES column.
     */
    public AnnouncementEntity createAnnouncementDraft(Boolean isActive, Date startDate, Date endDate, String name, String type, String style, String group,
                                           Boolean isQuestionnaire, Boolean isAnonymous, String windowSize, String accept, String decline, Boolean isPinned, String creator,
                                           String title, String body, String projects, Boolean showInPeriod, Integer version, String announcementType, Integer parentId, Set<String> contributors) {

        AnnouncementEntity entity = ao.create(AnnouncementEntity.class);
        setIfNotNull(isActive, entity::setIsActive);
        setIfNotNull(startDate, entity::setStartDate);
        setIfNotNull(endDate, entity::setEndDate);
        setIfNotNull(name, entity::setName);
        setIfNotNull(type, entity::setType);
        setIfNotNull(style, entity::setStyle);
        setIfNotNull(group, entity::setGroup);
        setIfNotNull(isQuestionnaire, entity::setIsQuestionnaire);
        setIfNotNull(isAnonymous, entity::setIsAnonymous);
        setIfNotNull(windowSize, entity::setWindowSize);
        setIfNotNull(accept, entity::setAccept);
        setIfNotNull(decline, entity::setDecline);
        setIfNotNull(isPinned, entity::setIsPinned);
        setIfNotNull(title, entity::setTitle);
        setIfNotNull(body, entity::setBody);
        setIfNotNull(projects, entity::setSpaces);
        setIfNotNull(creator, entity::setCreator);
        entity.setCreationDate(new Date());
        entity.setModificationDate(new Date());
        setIfNotNull(showInPeriod, entity::setIsShowInPeriod);
        setIfNotNull(version, entity::setVersion);
        setIfNotNull(announcementType, entity::setAnnouncementType);
        setIfNotNull(parentId, entity::setParentId);
        GDPRJsonUtils.setJsonIfNotNull(contributors, entity::setContributors);
        entity.save();
        return entity;
    }

    /**
     * Returns the DRAFT-type rows whose PARENT_ID is the given id, ordered by ID.
     */
    public AnnouncementEntity[] getDraftAnnouncement(int parentId) {
        return ao.find(AnnouncementEntity.class, Query
                .select()
                .where("PARENT_ID = ? AND ANNOUNCEMENT_TYPE = ?", parentId, GDPRVersionType.DRAFT.getType())
                .order("ID ASC"));
    }

    /**
     * Unlike getDraftAnnouncement, returns children of every announcement type.
     */
    public AnnouncementEntity[] getChildrenAnnouncement(int id) {
        return ao.find(AnnouncementEntity.class, Query.select()
                .where("PARENT_ID = ?", id)
                .order("ID ASC"));
    }

    /**
     * The same list supplies both the IN clause and its parameters, so the values bind to the
     * placeholders in list order.
     */
    public AnnouncementEntity[] getAnnouncementsByTypes(List<String> types) {
        Query query = Query.select().order("ID ASC");
        
        query.setWhereClause(createWhereClause(types, ",", "ANNOUNCEMENT_TYPE IN (", ") "));
        query.setWhereParams(types.toArray());
        
        return ao.find(AnnouncementEntity.class, query);
    }

    /**
     * Removes every child row of the parent regardless of type, but not the parent itself; the
     * guard skips ao.delete when there are no children.
     */
    public void deleteAllByParentId(int parentId) {
        AnnouncementEntity[] entities = getChildrenAnnouncement(parentId);
        if (entities != null && entities.length > 0) {
            ao.delete(entities);
        }
    }

    /**
     * Unlike the create and full-update paths, the set is passed straight to GDPRJsonUtils.toJson
     * instead of through setJsonIfNotNull.
     */
    public AnnouncementEntity updateContributors(int id, Set<String> contributors) {
        AnnouncementEntity entity = ao.get(AnnouncementEntity.class, id);
        entity.setContributors(GDPRJsonUtils.toJson(contributors));
        entity.save();
        return entity;
    }

    public AnnouncementEntity[] getFilteredAnnouncements(String name, boolean isFullMatchByName, List<String> types, Boolean isEnable, String style, String lastModifier, List<String> announcementTypes,
                                                   Date fromDate, Date toDate) {
        
        Query query = Query.select();
        StringBuilder sb = new StringBuilder();
        // The announcement-type IN clause always leads, so its values must be first in `values`;
        // each optional filter below then appends " AND ..." together with its single value in the
        // same order.
        sb.append(createWhereClause(announcementTypes, ",", "ANNOUNCEMENT_TYPE IN (", ") "));
        List<Object> values = new ArrayList<>(announcementTypes);
        
        if (name != null) {
            // A partial match wraps the term in wildcards, so "info" becomes "%info%"; a full
            // match passes it unchanged, but it still goes through LIKE, so any % or _ it contains
            // still acts as a wildcard.
            if (!isFullMatchByName) {
               name =  "%" + name + "%";
            }
            // Applying LOWER to both the column and the parameter makes the match
            // case-insensitive.
            sb.append(" AND LOWER(\"NAME\") LIKE LOWER(?)");
            values.add(name);
        }
        
        // `types` must not be null; its values are matched against the STYLE column, and if
        // `style` is also given both STYLE conditions must hold.
        if (!types.isEmpty()) {
            sb.append(createWhereClause(types, ",", " AND STYLE IN (", ") "));
            values.addAll(types);
        }
        
        if (isEnable != null) {
            sb.append(" AND IS_ACTIVE = ?");
            values.add(isEnable);
        }
        
        if (lastModifier != null) {
            sb.append(" AND LAST_MODIFIER = ?");
            values.add(lastModifier);
        }
        
        // Both date bounds are inclusive and apply to MODIFICATION_DATE, not to the display
        // window.
        if (fromDate != null) {
            sb.append(" AND MODIFICATION_DATE >= ?");
            values.add(fromDate);
        }

        if (toDate != null) {
            sb.append(" AND MODIFICATION_DATE <= ?");
            values.add(toDate);
        }
        
        if (style != null) {
            sb.append(" AND STYLE = ?");
            values.add(style);
        }
        
        query.setWhereClause(sb.toString());
        query.setWhereParams(values.toArray());
        
        AnnouncementEntity[] result = ao.find(AnnouncementEntity.class, query);
        return result;
    }
        
    public List<AnnouncementEntity> getByIds(List<Integer> ids) {
        // An empty id list returns an empty list without running a query.
        if (ids.isEmpty()) {
            return Lists.newArrayList(new AnnouncementEntity[0]);
        }
        // Query in chunks to keep the IN list within database limits
        return GDPRAssertUtils.partition(ids, 1000).stream()
            .map(announcementIds -> {
                // Each chunk gets its own ID-ordered query, and the per-chunk lists are flattened
                // into one result in the order the chunks are processed.
                Query query = Query.select().order("ID ASC");
                query.setWhereClause(createWhereClause(announcementIds, ",", "ID IN (", ") "));
                query.setWhereParams(announcementIds.toArray());
                AnnouncementEntity[] entities = ao.find(AnnouncementEntity.class, query);
                return Lists.newArrayList(entities);
            }).flatMap(Collection::stream).collect(Collectors.toList());
    }

    /**
     * The caller supplies any wildcards; the comparison is case-insensitive because LOWER is
     * applied to both sides.
     */
    public AnnouncementEntity[] getAnnouncementsByName(String name) {
        return ao.find(AnnouncementEntity.class, Query.select()
                .where("LOWER(\"NAME\") LIKE LOWER(?)", name)
                .order("ID ASC"));
    }

    /**
     * The "%pin%" pattern matches any style containing "pin", such as "pin-center" or
     * "pin-bottom"; only active, non-anonymous CURRENT rows are returned.
     */
    public AnnouncementEntity[] getNotAnonymousCurrentPinnedEntities() {
        String param = "%pin%";
        return ao.find(AnnouncementEntity.class, Query
                .select()
                .where("IS_ACTIVE = ? AND IS_ANONYMOUS = ? AND ANNOUNCEMENT_TYPE = ? AND STYLE LIKE ? ",
                        true, false, GDPRVersionType.CURRENT.getType(), param));
    }

    /**
     * Same as getNotAnonymousCurrentPinnedEntities but selects rows whose IS_ANONYMOUS is true.
     */
    public AnnouncementEntity[] getAnonymousCurrentPinnedEntities() {
        String param = "%pin%";
        return ao.find(AnnouncementEntity.class, Query
                .select()
                .where("IS_ACTIVE = ? AND IS_ANONYMOUS = ? AND ANNOUNCEMENT_TYPE = ? AND STYLE LIKE ?",
                        true, true, GDPRVersionType.CURRENT.getType(), param));
    }

    /**
     * The wildcards accept any style that contains "block-login-form", not only an exact match.
     */
    public AnnouncementEntity[] getCurrentLoginFormEntities() {
        return ao.find(AnnouncementEntity.class, Query
                .select()
                .where("IS_ACTIVE = ? AND STYLE LIKE ? AND ANNOUNCEMENT_TYPE = ?",
                        true, "%block-login-form%", GDPRVersionType.CURRENT.getType()));
    }

    /**
     * The four styles cover the plain and pinned variants of the center and bottom windows; this
     * returns active, non-anonymous CURRENT rows.
     */
    public AnnouncementEntity[] getNotAnonymousCurrentWindowAnnouncements() {
        return ao.find(AnnouncementEntity.class, Query
                .select()
                .where("IS_ACTIVE = ? AND IS_ANONYMOUS = ? AND ANNOUNCEMENT_TYPE = ? AND (STYLE = ? OR STYLE = ? OR "
                                + "STYLE = ? OR STYLE = ?)",
                        true, false, GDPRVersionType.CURRENT.getType(), "center", "bottom", "pin-center", "pin-bottom"));
    }

    /**
     * Mirror of getNotAnonymousCurrentWindowAnnouncements for rows whose IS_ANONYMOUS is true.
     */
    public AnnouncementEntity[] getAnonymousCurrentWindowAnnouncements() {
        return ao.find(AnnouncementEntity.class, Query
                .select()
                .where("IS_ACTIVE = ? AND IS_ANONYMOUS = ? AND ANNOUNCEMENT_TYPE = ? AND (STYLE = ? OR STYLE = ? OR "
                                + "STYLE = ? OR STYLE = ?)",
                        true, true, GDPRVersionType.CURRENT.getType(), "center", "bottom", "pin-center", "pin-bottom"));
    }

    /**
     * Returns all CURRENT rows, active or not.
     */
    public AnnouncementEntity[] getCurrentAnnouncements() {
        return ao.find(AnnouncementEntity.class, Query
                .select()
                .where("ANNOUNCEMENT_TYPE = ? ", GDPRVersionType.CURRENT.getType()));
    }

    /**
     * Returns all TRASH rows, active or not.
     */
    public AnnouncementEntity[] getTrashAnnouncements() {
        return ao.find(AnnouncementEntity.class, Query
                .select()
                .where("ANNOUNCEMENT_TYPE = ? ", GDPRVersionType.TRASH.getType()));
    }

    /**
     * Applies the same conditions as getCurrentLoginFormEntities, written in a different order.
     */
    public AnnouncementEntity[] getCurrentLoginFormAnnouncements() {
        return ao.find(AnnouncementEntity.class, Query
                .select()
                .where("ANNOUNCEMENT_TYPE = ? AND IS_ACTIVE = ? AND STYLE LIKE ?",
                GDPRVersionType.CURRENT.getType(), true, "%block-login-form%"));
    }

    public AnnouncementEntity[] getCurrentNotAnonymousEntitiesByGroups(List<String> groupNames) {
        Query query = Query.select();
        StringBuilder sb = new StringBuilder();
        // The ") " suffix ends in a space, which keeps the following "AND" from running into the
        // closing parenthesis; the group names are the first parameters, followed by the anonymity
        // flag and the type.
        sb.append(createWhereClause(groupNames, ",", "GROUP IN (", ") "));
        List<Object> values = new ArrayList<>(groupNames);
        // There is no IS_ACTIVE condition here, so inactive CURRENT rows in these groups are
        // returned as well.
        sb.append("AND IS_ANONYMOUS = ? AND ANNOUNCEMENT_TYPE = ?");
        values.add(Boolean.FALSE);
        values.add(GDPRVersionType.CURRENT.getType());
        query.setWhereClause(sb.toString());
        query.setWhereParams(values.toArray());
        return ao.find(AnnouncementEntity.class, query);
    }

    public AnnouncementEntity[] getCurrentNotAnonymousEntitiesWithoutGroup() {
        // Counts both a null and an empty GROUP as ungrouped and, like the grouped variant, does
        // not filter on IS_ACTIVE.
        return ao.find(AnnouncementEntity.class, Query
                .select()
                .where("IS_ANONYMOUS = ? AND ANNOUNCEMENT_TYPE = ? AND (GROUP IS NULL OR GROUP = ?)", false, GDPRVersionType.CURRENT.getType(), ""));
    }

}
