/*
 * Maps stored announcement entities to AnnouncementModel objects and back, delegating all
 * persistence to AnnouncementDao and resolving stored contributor keys into user models through
 * IGDPRUserManager. Reads and writes go straight to the DAO, and every returned entity passes
 * through entityToModel. The exception is getFilteredAnnouncements, which first lets the DAO
 * filter by name, type, status, style, modifier and dates, then narrows the result in memory by
 * space keys and then by group names before removing duplicates. Space lookups use the Confluence
 * SpaceManager and group lookups use GroupManager. The announcement cache is emptied when the
 * component is constructed, and its "window" entry is dropped when a template announcement is
 * created.
 */
package de.telnevia.gdpr.announcement.manager;

import com.atlassian.confluence.spaces.Space;
import com.atlassian.confluence.spaces.SpaceManager;
import com.atlassian.user.EntityException;
import com.atlassian.user.Group;
import com.atlassian.user.GroupManager;

import com.google.common.collect.Lists;
import de.telnevia.gdpr.announcement.ao.AnnouncementEntity;
import de.telnevia.gdpr.announcement.dao.AnnouncementDao;
import de.telnevia.gdpr.shared.announcement.manager.IAnnouncementCacheManager;
import de.telnevia.gdpr.shared.announcement.manager.IAnnouncementManager;
import de.telnevia.gdpr.shared.announcement.model.AnnouncementCheckPermissionModel;
import de.telnevia.gdpr.shared.announcement.model.AnnouncementModel;
import de.telnevia.gdpr.shared.general.manager.IGDPRUserManager;
import de.telnevia.gdpr.shared.general.model.GDPRUserModel;
import de.telnevia.gdpr.shared.general.model.GDPRVersionType;
import de.telnevia.gdpr.shared.general.util.GDPRJsonUtils;
import de.telnevia.gdpr.shared.general.util.GDPRNamingUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class ConfluenceIAnnouncementManager implements IAnnouncementManager {
    private static final Logger log = LoggerFactory.getLogger(ConfluenceIAnnouncementManager.class);
    /**
     * Passed to the DAO in the argument position just after the title, both by the two template
     * creations and by createEntity.
     */
    private static final String ANNOUNCING_EDITOR = "announcing-editor";
    private final AnnouncementDao announcementDao;
    private final IAnnouncementCacheManager announcementCacheManager;
    private final GroupManager groupManager;
    private final SpaceManager spaceManager;
    private final IGDPRUserManager userManager;

    @Autowired
    public ConfluenceIAnnouncementManager(AnnouncementDao announcementDao,
                                          IAnnouncementCacheManager announcementCacheManager,
                                          GroupManager groupManager,
                                          SpaceManager spaceManager,
                                          IGDPRUserManager userManager) {
        this.announcementDao = announcementDao;
        this.announcementCacheManager = announcementCacheManager;
        this.groupManager = groupManager;
        this.spaceManager = spaceManager;
        this.userManager = userManager;
        // Runs once per construction, so no announcement cache entry that existed before this
        // manager was built survives it.
        announcementCacheManager.removeAll();
    }

    /**
     * Copies each entity column into the builder one to one, with the entity's spaces column
     * becoming parentContent. Only the contributors column needs extra work, being a JSON set of
     * user keys.
     */
    public AnnouncementModel entityToModel(AnnouncementEntity announcementEntity) {
        // If GDPRJsonUtils.fromJson yields null, an empty set is used instead, so the stream below
        // never runs on null and the model gets no contributors.
        Set<String> contributorsKeys = Optional.<Set<String>>ofNullable(GDPRJsonUtils.fromJson(announcementEntity.getContributors(), GDPRJsonUtils.HASH_SET_STRING_TYPE)).orElse(new HashSet<>());
        // Each key becomes a user model, or the anonymous user when the key cannot be resolved.
        // Collecting into a Set collapses models that compare equal.
        Set<GDPRUserModel> contributors = contributorsKeys.stream().map(userManager::getUserByKeyOrReturnAnonymousUser).collect(Collectors.toSet());
        return AnnouncementModel.builder()
                .id(announcementEntity.getID())
                .enabled(announcementEntity.getIsActive())
                .startDate(announcementEntity.getStartDate())
                .endDate(announcementEntity.getEndDate())
                .name(announcementEntity.getName())
                .type(announcementEntity.getType())
                .style(announcementEntity.getStyle())
                .group(announcementEntity.getGroup())
                .questionnaire(announcementEntity.getIsQuestionnaire())
                .anonymous(announcementEntity.getIsAnonymous())
                .windowSize(announcementEntity.getWindowSize())
                .accept(announcementEntity.getAccept())
                .decline(announcementEntity.getDecline())
                .pinned(announcementEntity.getIsPinned())
                .creator(announcementEntity.getCreator())
                .lastModifier(announcementEntity.getLastModifier())
                .title(announcementEntity.getTitle())
                .body(announcementEntity.getBody())
                .creationDate(announcementEntity.getCreationDate())
                .modificationDate(announcementEntity.getModificationDate())
                .parentContent(announcementEntity.getSpaces())
                .showInPeriod(announcementEntity.getIsShowInPeriod())
                .version(announcementEntity.getVersion())
                .announcementType(announcementEntity.getAnnouncementType())
                .parentId(announcementEntity.getParentId())
                .comment(announcementEntity.getComment())
                .contributors(contributors)
                .build();
    }

    /**
     * Array overload, used by the DAO queries that return arrays. The List overload further down
     * does the same for list results.
     */
    private List<AnnouncementModel> entitiesToModels(AnnouncementEntity[] entities) {
        return Arrays.stream(entities).map(this::entityToModel).collect(Collectors.toList());
    }


    public List<AnnouncementModel> getLoginFormEntities() {
        AnnouncementEntity[] entities = announcementDao.getLoginFormEntities();
        return Arrays.stream(entities).map(this::entityToModel).collect(Collectors.toList());
    }


    @Override
    public List<AnnouncementModel> getAllEntities() {
        List<AnnouncementEntity> entities = announcementDao.getAllEntities();
        return entities.stream().map(this::entityToModel).collect(Collectors.toList());
    }


    @Override
    public List<AnnouncementModel> getActiveEntities() {
        List<AnnouncementEntity> entities = announcementDao.getActiveEntities();
        return entities.stream().map(this::entityToModel).collect(Collectors.toList());
    }


    @Override
    public AnnouncementModel createTemplateAnnouncing(int id, String result, String creator) {
        // Every template starts at version 1 with the CURRENT version type, and the creator is its
        // only contributor.
        int version = 1;
        String announcementType = GDPRVersionType.CURRENT.getType();
        Set<String> contributors = new HashSet<>();

        contributors.add(creator);

        // The id picks the template: 2 builds a privacy policy and 1 a cookie policy. The two
        // differ only in name, style and title.
        if (id == 2) {
            String name = "Privacy policy";

            // The names of current announcements are collected so that generateUniqueName can
            // return a name that does not clash with any of them.
            List<String> entityNames = Arrays.stream(announcementDao.getCurrentAnnouncements()).map(AnnouncementEntity::getName).collect(Collectors.toList());
            String uniqueName = GDPRNamingUtils.generateUniqueName(name, entityNames);
            // The "window" cache entry is removed before the new announcement is stored, so a
            // later read cannot get a cached value from before it existed.
            announcementCacheManager.removeBulk(new String[]{"window"});

            // Creates the announcement disabled, with no start or end date, null in the
            // last-modifier position, no group and no spaces. It is pinned and uses the
            // "aui-dialog2-medium" window size. The caller's result text fills the position that
            // createEntity fills with the body.
            return entityToModel(announcementDao.createEntity(Boolean.FALSE, null, null,
                    uniqueName, "optional", "center", creator, new Date(), new Date(),
                    null, "", Boolean.FALSE, Boolean.FALSE, "aui-dialog2-medium", "Accept",
                    "Decline", Boolean.TRUE, "Privacy policy", ANNOUNCING_EDITOR, null, result, "", false, version, announcementType, contributors));
        }

        if (id == 1) {
            String name = "Cookie policy";

            List<String> entityNames = Arrays.stream(announcementDao.getCurrentAnnouncements()).map(AnnouncementEntity::getName).collect(Collectors.toList());
            String uniqueName = GDPRNamingUtils.generateUniqueName(name, entityNames);
            announcementCacheManager.removeBulk(new String[]{"window"});

            // Same arguments as the privacy template, except the style is "bottom" and the name
            // and title are "Cookie policy".
            return entityToModel(announcementDao.createEntity(Boolean.FALSE, null, null,
                    uniqueName, "optional", "bottom", creator, new Date(), new Date(),
                    null, "", Boolean.FALSE, Boolean.FALSE, "aui-dialog2-medium", "Accept",
                    "Decline", Boolean.TRUE, "Cookie policy", ANNOUNCING_EDITOR, null, result, "", false, version, announcementType, contributors));
        }

        // Any id other than 1 or 2 creates nothing and returns null, so callers must handle a null
        // result.
        return null;
    }


    public AnnouncementModel[] getEntitiesByGroup(String groupName) {
        AnnouncementEntity[] announcingEntities = announcementDao.getEntitiesByGroup(groupName);
        return Arrays.stream(announcingEntities).map(this::entityToModel).toArray(AnnouncementModel[]::new);
    }

    /**
     * Which entities count as current and not anonymous is decided entirely by the DAO query. This
     * method only converts what comes back.
     */
    public List<AnnouncementModel> getCurrentNotAnonymousEntitiesByGroups(List<String> groupNames) {
        AnnouncementEntity[] announcingEntities = announcementDao.getCurrentNotAnonymousEntitiesByGroups(groupNames);
        return Arrays.stream(announcingEntities).map(this::entityToModel).collect(Collectors.toList());
    }

    @Override
    public AnnouncementModel[] getEntitiesWithoutGroup() {
        AnnouncementEntity[] announcingEntities = announcementDao.getEntitiesWithoutGroup();
        return Arrays.stream(announcingEntities).map(this::entityToModel).toArray(AnnouncementModel[]::new);
    }


    @Override
    public List<AnnouncementModel> getCurrentNotAnonymousEntitiesWithoutGroup() {
        AnnouncementEntity[] announcingEntities = announcementDao.getCurrentNotAnonymousEntitiesWithoutGroup();
        return Arrays.stream(announcingEntities).map(this::entityToModel).collect(Collectors.toList());
    }


    @Override
    public void checkPermission(List<String> spaceKeys, AnnouncementCheckPermissionModel result) {
        // An empty key list means no space restriction. It reports visibility everywhere and
        // returns before any space lookup.
        if (spaceKeys.isEmpty()) {
            result.getOk().add("User will see announcements in all spaces and other places.");
            return;
        }

        // Keys that resolve to no space are silently dropped. The error is reported only when none
        // resolve: for keys ["A","X"] with only A existing, the warning lists A alone.
        List<Space> spaces = getSpacesByKeys(spaceKeys);
        if (spaces.isEmpty()) {
            result.getError().add("User will not see announcement because specified space(s) is not found.");
        } else {
            // Each space is shown as "Name (KEY)", and the entries are joined with ", " in the
            // order of the requested keys.
            List<String> spaceName = spaces.stream().map(space -> space.getName() + " (" + space.getKey() + ")").collect(Collectors.toList());
            result.getWarning().add(String.format("User will see announcements only in the next spaces: %s.", StringUtils.join(spaceName, ", ")));
        }
    }

    @Override
    public AnnouncementModel createSimpleEntity(AnnouncementModel announcementModel) {
        // Contributors are converted from user models back to user keys. Unlike updateEntity,
        // there is no null check, so getContributors must not return null here.
        AnnouncementEntity entity = announcementDao.createSimpleEntity(
                announcementModel.getAnnouncementType(),
                announcementModel.getCreator(),
                announcementModel.getContributors().stream().map(GDPRUserModel::getUserKey).collect(Collectors.toSet()),
                announcementModel.getVersion(),
                announcementModel.getEnabled(),
                announcementModel.getType(),
                announcementModel.getStyle(),
                announcementModel.getWindowSize(),
                announcementModel.getQuestionnaire(),
                announcementModel.getAnonymous(),
                announcementModel.getShowInPeriod(),
                announcementModel.getGroup(),
                announcementModel.getParentContent());

        return entityToModel(entity);
    }

    @Override
    public AnnouncementModel createDraftAnnouncement(AnnouncementModel announcementModel) {
        // The contributor conversion also runs without a null check here, so the draft model needs
        // a non-null contributor set.
        AnnouncementEntity entity = announcementDao.createAnnouncementDraft(
                announcementModel.getEnabled(),
                announcementModel.getStartDate(),
                announcementModel.getEndDate(),
                announcementModel.getName(),
                announcementModel.getType(),
                announcementModel.getStyle(),
                announcementModel.getGroup(),
                announcementModel.getQuestionnaire(),
                announcementModel.getAnonymous(),
                announcementModel.getWindowSize(),
                announcementModel.getAccept(),
                announcementModel.getDecline(),
                announcementModel.getPinned(),
                announcementModel.getCreator(),
                announcementModel.getTitle(),
                announcementModel.getBody(),
                announcementModel.getParentContent(),
                announcementModel.getShowInPeriod(),
                announcementModel.getVersion(),
                announcementModel.getAnnouncementType(),
                announcementModel.getParentId(),
                announcementModel.getContributors().stream().map(GDPRUserModel::getUserKey).collect(Collectors.toSet()));

        return entityToModel(entity);
    }

    @Override
    public AnnouncementModel getDraftAnnouncement(int id) {
        // The DAO answers with an array; only its first element is converted. Both a null array
        // and an empty array yield null.
        AnnouncementEntity[] entities = announcementDao.getDraftAnnouncement(id);
        if (entities != null && entities.length != 0) {
            return entityToModel(entities[0]);
        }

        return null;
    }

    @Override
    public List<AnnouncementModel> getChildrenAnnouncement(int id) {
        return entitiesToModels(announcementDao.getChildrenAnnouncement(id));
    }

    @Override
    public List<AnnouncementModel> getAnnouncementsByTypes(String... types) {
        // The varargs are copied into a list because the DAO query takes a List.
        return entitiesToModels(announcementDao.getAnnouncementsByTypes(Lists.newArrayList(types)));
    }

    @Override
    public AnnouncementModel getById(int id) {
        AnnouncementEntity announcingEntity = announcementDao.getById(id);

        // A missing entity yields null rather than an exception, and entityToModel is never called
        // with null.
        if (announcingEntity == null) {
            return null;
        }

        return entityToModel(announcingEntity);
    }

    @Override
    public void deleteAllByParentId(int parentId) {
        announcementDao.deleteAllByParentId(parentId);
    }

    @Override
    public AnnouncementModel updateEntity(AnnouncementModel announcementModel, boolean isFullUpdate) {
        // isFullUpdate is passed through untouched, so the DAO decides which fields to write.
        // Contributors stay null when the model has none, instead of being converted to an empty
        // set.
        AnnouncementEntity entity = announcementDao.updateEntity(isFullUpdate,
                announcementModel.getId(),
                announcementModel.getEnabled(),
                announcementModel.getStartDate(),
                announcementModel.getEndDate(),
                announcementModel.getName(),
                announcementModel.getType(),
                announcementModel.getStyle(),
                announcementModel.getGroup(),
                announcementModel.getQuestionnaire(),
                announcementModel.getAnonymous(),
                announcementModel.getWindowSize(),
                announcementModel.getAccept(),
                announcementModel.getDecline(),
                announcementModel.getPinned(),
                announcementModel.getCreator(),
                announcementModel.getCreationDate(),
                announcementModel.getLastModifier(),
                announcementModel.getTitle(),
                announcementModel.getBody(),
                announcementModel.getParentContent(),
                announcementModel.getShowInPeriod(),
                announcementModel.getVersion(),
                announcementModel.getAnnouncementType(),
                announcementModel.getParentId(),
                announcementModel.getContributors() != null ? announcementModel.getContributors().stream().map(GDPRUserModel::getUserKey).collect(Collectors.toSet()) : null,
                announcementModel.getComment());

        return entityToModel(entity);
    }

    @Override
    public AnnouncementModel updateContributors(int id, Set<String> contributors) {
        return entityToModel(announcementDao.updateContributors(id, contributors));
    }

    public List<AnnouncementModel> getPinnedEntities() {
        List<AnnouncementEntity> announcingEntities = announcementDao.getPinnedEntities();
        return announcingEntities.stream().map(this::entityToModel).collect(Collectors.toList());
    }


    @Override
    public void deleteEntity(int id) {
        announcementDao.deleteEntity(id);
    }

    @Override
    public List<AnnouncementModel> getNotAnonymousCurrentPinnedEntities() {
        return entitiesToModels(announcementDao.getNotAnonymousCurrentPinnedEntities());
    }

    @Override
    public List<AnnouncementModel> getAnonymousCurrentPinnedEntities() {
        AnnouncementEntity[] anonymousCurrentPinnedEntities = announcementDao.getAnonymousCurrentPinnedEntities();
        return entitiesToModels(anonymousCurrentPinnedEntities);
    }

    @Override
    public List<AnnouncementModel> getCurrentLoginFormEntities() {
        return entitiesToModels(announcementDao.getCurrentLoginFormEntities());
    }

    @Override
    public AnnouncementModel updateStatus(int id, boolean isActive) {
        AnnouncementEntity entity = announcementDao.updateStatus(id, isActive);
        return entityToModel(entity);
    }

    @Override
    public AnnouncementModel restoreAnnouncement(AnnouncementModel announcement) {
        // Uses the four-argument DAO updateEntity overload. Only the id, announcement type, last
        // modifier and name are taken from the model; no other field of the model is passed.
        return entityToModel(announcementDao.updateEntity(announcement.getId(),
                announcement.getAnnouncementType(),
                announcement.getLastModifier(),
                announcement.getName()));
    }

    @Override
    public List<AnnouncementModel> getFilteredAnnouncements(String name, boolean isFullMatchByName, List<String> types, Boolean isEnable, List<String> spaceKeys, List<String> groupNames, String style, String lastModifier, Date fromDate, Date toDate, String orderBy, String... announcementTypes) {

        // Only the non-space and non-group criteria reach the DAO. The announcementTypes varargs
        // are passed as a list.
        List<AnnouncementModel> announcements = entitiesToModels(announcementDao.getFilteredAnnouncements(
                name,
                isFullMatchByName,
                types,
                isEnable,
                style,
                lastModifier,
                Lists.newArrayList(announcementTypes),
                fromDate,
                toDate));

        // Spaces are filtered first, then groups, each working on the previous list. An empty key
        // list or an empty name list leaves its step a no-op.
        announcements = filteredBySpaces(spaceKeys, announcements);
        announcements = filteredByGroups(groupNames, announcements);

        // Both filters can add the same announcement several times, once per matching space or
        // group. distinct() removes these copies using AnnouncementModel equality.
        return announcements.stream().distinct().collect(Collectors.toList());
    }

    /**
     * For each resolved space, keeps announcements with no spaces or with a comma-separated space
     * key equal to that space's key, ignoring case. An announcement without spaces is therefore
     * added once per resolved space.
     */
    private List<AnnouncementModel> filteredBySpaces(List<String> projectKeys, List<AnnouncementModel> announcements) {
        List<Space> spaces = getSpacesByKeys(projectKeys);
        List<AnnouncementModel> result = new ArrayList<>();

        for (Space space : spaces) {
            // проверяем если пустое значение
            result.addAll(announcements.stream().filter(announcement -> {
                // A blank parentContent becomes an empty list. split(",") does not trim, so the
                // keys must be stored without spaces around the commas to match.
                List<String> c = StringUtils.isNotBlank(announcement.getParentContent()) ? Lists.newArrayList(announcement.getParentContent().split(",")) : Lists.newArrayList(new String[0]);
                return c.isEmpty() || c.stream().anyMatch(name -> StringUtils.equalsIgnoreCase(name, space.getKey()));
            }).collect(Collectors.toList()));
        }

        // With an empty key list the input is returned as is. Otherwise the matches are sorted by
        // parentContent in reverse natural order with nulls last: ["A,B","B",""] becomes
        // "B","A,B","". If keys were given but none resolve, the result is empty.
        return (projectKeys.isEmpty()) ? announcements
                : result.stream().sorted(Comparator.comparing(
                        AnnouncementModel::getParentContent,
                        Comparator.nullsLast(Comparator.reverseOrder())))
                .collect(Collectors.toList());
    }

    /**
     * Loops over every group name and every announcement, so a single announcement can be added
     * once per entry in groupNames. The flag checks below test the whole groupNames list, not the
     * current groupName.
     */
    private List<AnnouncementModel> filteredByGroups(List<String> groupNames, List<AnnouncementModel> announcements) {
        List<AnnouncementModel> result = new ArrayList<>();
        for (String groupName : groupNames) {

            for (AnnouncementModel announcement : announcements) {
                boolean isAnonymous = false;
                boolean isLogged = false;

                // Anonymous announcements are skipped unless "#anyAnonymous" was requested. The
                // non-short-circuit & unboxes getAnonymous, so the value must be non-null.
                if (announcement.getAnonymous() & !groupNames.contains("#anyAnonymous")) {
                    continue;
                }

                // With "#anyAnonymous" in the list, every anonymous announcement is accepted on
                // every pass of the outer loop.
                if (groupNames.contains("#anyAnonymous")) {
                    isAnonymous = announcement.getAnonymous();
                }

                // With "#anyLogged" in the list, every non-anonymous announcement is accepted.
                // Combined with "#anyAnonymous", every announcement qualifies.
                if (groupNames.contains("#anyLogged")) {
                    isLogged = !announcement.getAnonymous();
                }

                if (isLogged || isAnonymous) {
                    result.add(announcement);
                } else {
                    // Otherwise the current name is looked up as a real group. A lookup failure is
                    // only logged and leaves group null, so the announcement is not added for this
                    // name.
                    Group group = null;
                    try {
                        group = groupManager.getGroup(groupName);
                    } catch (EntityException e) {
                        log.info("Group " + groupName + " not found");
                    }

                    if (group != null) {
                        // The announcement's group column is read as a comma-separated list. A
                        // blank value means it targets no group and matches any existing group.
                        List<String> groups = StringUtils.isNotBlank(announcement.getGroup()) ? Lists.newArrayList(announcement.getGroup().split(",")) : Lists.newArrayList(new String[0]);

                        if (groups.isEmpty()) {
                            result.add(announcement);
                        } else {
                            // Membership is an exact, case-sensitive comparison with the name
                            // returned by the group manager, and entries are not trimmed.
                            if (groups.contains(group.getName())) {
                                result.add(announcement);
                            }
                        }
                    }
                }

            }

        }

        // An empty name list returns the input unchanged. Otherwise the matches are sorted by
        // group in reverse natural order, with null groups last.
        return (groupNames.isEmpty()) ? announcements
                : result.stream().sorted(Comparator.comparing(
                        AnnouncementModel::getGroup,
                        Comparator.nullsLast(Comparator.reverseOrder())))
                .collect(Collectors.toList());
    }


    /**
     * Keeps the order of the requested keys. Any key for which getSpace returns null is dropped
     * instead of failing.
     */
    private List<Space> getSpacesByKeys(List<String> spaceKeys) {
        return spaceKeys.stream().map(spaceManager::getSpace).filter(Objects::nonNull).collect(Collectors.toList());
    }

    private List<AnnouncementModel> entitiesToModels(List<AnnouncementEntity> entities) {
        return entities.stream().map(this::entityToModel).collect(Collectors.toList());
    }

    @Override
    public List<AnnouncementModel> getByIds(List<Integer> ids) {
        return entitiesToModels(announcementDao.getByIds(ids));
    }

    @Override
    public List<AnnouncementModel> getAnnouncementsByName(String name) {
        return entitiesToModels(announcementDao.getAnnouncementsByName(name));
    }

    @Override
    public List<AnnouncementModel> getNotAnonymousCurrentWindowAnnouncements() {
        return entitiesToModels(announcementDao.getNotAnonymousCurrentWindowAnnouncements());
    }

    @Override
    public List<AnnouncementModel> getAnonymousCurrentWindowAnnouncements() {
        return entitiesToModels(announcementDao.getAnonymousCurrentWindowAnnouncements());
    }

    @Override
    public List<AnnouncementModel> getCurrentAnnouncements() {
        return entitiesToModels(announcementDao.getCurrentAnnouncements());
    }

    @Override
    public AnnouncementModel getCurrentAnnouncementById(int id) {
        // Loads every current announcement and scans them for the id. It returns null when the id
        // exists but is not among the current ones.
        Optional<AnnouncementEntity> announcingEntity = Arrays.stream(announcementDao.getCurrentAnnouncements()).filter(ann -> id == ann.getID()).findFirst();
        return announcingEntity.map(this::entityToModel).orElse(null);
    }

    @Override
    public List<AnnouncementModel> getTrashAnnouncements() {
        return entitiesToModels(announcementDao.getTrashAnnouncements());
    }


    @Override
    public Integer getActiveLoginFormAnnouncementsSize() {
        // Only the number of current login-form announcements is returned; the entities themselves
        // are not converted.
        return announcementDao.getCurrentLoginFormAnnouncements().length;
    }

    @Override
    public AnnouncementModel createEntity(AnnouncementModel announcementModel, Set<String> contributors) {
        // Null model fields are replaced by defaults: disabled, type "optional", style "bottom",
        // window size "medium", pinned, title "Title" and body "Body". The creator also fills the
        // last-modifier position. The version is always 1 with the CURRENT type, and contributors
        // come from the parameter, not from the model.
        return entityToModel(announcementDao.createEntity(
                (announcementModel.getEnabled() == null) ? false : announcementModel.getEnabled(),
                announcementModel.getStartDate(),
                announcementModel.getEndDate(),
                announcementModel.getName(),
                (announcementModel.getType() == null) ? "optional" : announcementModel.getType(),
                (announcementModel.getStyle() == null) ? "bottom" : announcementModel.getStyle(),
                announcementModel.getCreator(),
                new Date(),
                new Date(),
                announcementModel.getCreator(),
                (announcementModel.getGroup() == null) ? "" : announcementModel.getGroup(),
                (announcementModel.getQuestionnaire() == null) ? false : announcementModel.getQuestionnaire(),
                (announcementModel.getAnonymous() == null) ? false : announcementModel.getAnonymous(),
                (announcementModel.getWindowSize() == null) ? "medium" : announcementModel.getWindowSize(),
                (announcementModel.getAccept() == null) ? "Accept" : announcementModel.getAccept(),
                (announcementModel.getDecline() == null) ? "Decline" : announcementModel.getDecline(),
                (announcementModel.getPinned() == null) ? Boolean.TRUE : announcementModel.getPinned(),
                (announcementModel.getTitle() == null) ? "Title" : announcementModel.getTitle(),
                ANNOUNCING_EDITOR,
                null,
                (announcementModel.getBody() == null) ? "Body" : announcementModel.getBody(),
                (announcementModel.getParentContent() == null) ? "" : announcementModel.getParentContent(),
                (announcementModel.getShowInPeriod() == null) ? false : announcementModel.getShowInPeriod(),
                1,
                GDPRVersionType.CURRENT.getType(),
                contributors
        ));
    }
}
