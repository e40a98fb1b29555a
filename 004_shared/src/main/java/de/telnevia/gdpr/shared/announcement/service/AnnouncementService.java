/*
 * Runs the announcement feature: admin operations to list, sort, page, create, edit, publish,
 * revert, trash, restore and import announcements, and visitor-facing queries that pick what a
 * logged-in or anonymous visitor should see. Edits follow a version lifecycle held in the
 * announcement type. A NEW or CURRENT record gets a DRAFT child with parentId set to the record id
 * and version plus one. Publishing swaps ids, so the draft's content takes over the record id and
 * the old content is kept as a HISTORICAL child. Visitor lists are cached under keys built from
 * user key, parent content and a suffix, and changes to published content remove cache entries by
 * style. Templates are JSON resources read from the plugin bundle.
 */
package de.telnevia.gdpr.shared.announcement.service;

import com.atlassian.plugin.Plugin;
import com.atlassian.plugin.osgi.factory.OsgiPlugin;

import de.telnevia.gdpr.shared.announcement.manager.IAnnouncementCacheManager;
import de.telnevia.gdpr.shared.announcement.manager.IAnnouncementHistoryManager;
import de.telnevia.gdpr.shared.announcement.manager.IAnnouncementManager;
import de.telnevia.gdpr.shared.announcement.model.AnnouncementCheckPermissionModel;
import de.telnevia.gdpr.shared.announcement.model.AnnouncementCheckPermissionRequestModel;
import de.telnevia.gdpr.shared.announcement.model.AnnouncementDraftModel;
import de.telnevia.gdpr.shared.announcement.model.AnnouncementHistoryModel;
import de.telnevia.gdpr.shared.announcement.model.AnnouncementImportModel;
import de.telnevia.gdpr.shared.announcement.model.AnnouncementModel;
import de.telnevia.gdpr.shared.announcement.model.AnnouncementSimpleModel;
import de.telnevia.gdpr.shared.announcement.model.AnnouncementTemplateModel;
import de.telnevia.gdpr.shared.general.exception.GDPRBadRequestException;
import de.telnevia.gdpr.shared.general.exception.GDPRNotFoundException;
import de.telnevia.gdpr.shared.general.manager.IGDPRGroupManager;
import de.telnevia.gdpr.shared.general.manager.IGDPRParentContentManager;
import de.telnevia.gdpr.shared.general.manager.IGDPRPluginManager;
import de.telnevia.gdpr.shared.general.manager.IGDPRUserManager;
import de.telnevia.gdpr.shared.general.model.GDPRPaginationPageModel;
import de.telnevia.gdpr.shared.general.model.GDPRPublishModel;
import de.telnevia.gdpr.shared.general.model.GDPRSearchResultModel;
import de.telnevia.gdpr.shared.general.model.GDPRUserModel;
import de.telnevia.gdpr.shared.general.model.GDPRVersionType;
import de.telnevia.gdpr.shared.general.util.GDPRAssertUtils;
import de.telnevia.gdpr.shared.general.util.GDPRDateTimeUtils;
import de.telnevia.gdpr.shared.general.util.GDPRJsonUtils;
import de.telnevia.gdpr.shared.general.util.GDPRNamingUtils;
import de.telnevia.gdpr.shared.general.util.GDPRPaginationUtils;
import de.telnevia.gdpr.shared.general.util.GDPRXssUtils;
import de.telnevia.gdpr.shared.util.Maps;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import org.apache.commons.io.IOUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

import static com.google.common.collect.Lists.newArrayList;
import static de.telnevia.gdpr.shared.util.Maps.getMapData;
import static java.util.Arrays.asList;
import static java.util.stream.Collectors.toList;
import static java.util.stream.Collectors.toMap;
import static org.apache.commons.lang3.StringUtils.containsIgnoreCase;
import static org.apache.commons.lang3.StringUtils.equalsIgnoreCase;
import static org.apache.commons.lang3.StringUtils.isBlank;
import static org.apache.commons.lang3.StringUtils.join;

/**
 * Spring component built by constructor injection. It keeps no mutable state of its own, so all
 * shared state lives in the managers and the announcement cache it is given.
 */
@Component
public class AnnouncementService {

  private static final Logger log = LoggerFactory.getLogger(AnnouncementService.class);
  /**
   * Bundle directory that getTemplateCollection lists for template files. It is also the prefix
   * for the two built-in template files read by getTemplateBodyById.
   */
  public static final String TEMPLATE_ANNOUNCEMENTS_PATH = "/assets/new/";
  /**
   * Prefix joined with a user key to name that user's stored list of recently used template ids.
   * For example, user key "u1" gives "recent-template-announcements-u1".
   */
  private static final String RECENT_TEMPLATE_ANNOUNCEMENTS = "recent-template-announcements-";

  /**
   * Upper bound on the name/key pairs returned by getAnnouncementParentContent and
   * getParentContent.
   */
  public static final Integer PARENT_CONTENT_LIMIT = 20;
  /**
   * Upper bound on the group names returned by getAnnouncementGroups and getGroups through
   * processContent.
   */
  public static final Integer GROUP_LIMIT = 20;

  private final IAnnouncementManager announcementManager;
  private final IAnnouncementCacheManager announcementCacheManager;
  private final IGDPRGroupManager groupManager;
  private final IAnnouncementHistoryManager announcementHistoryManager;
  private final IGDPRUserManager userManager;
  private final IGDPRPluginManager pluginManager;
  private final GDPRPaginationUtils paginationUtils;
  private final IGDPRParentContentManager parentContentManager;
  /**
   * Stores and returns the per-user ordered lists of template ids used by
   * getRecentTemplateAnnouncements, createTemplateAnnouncing and getTemplateAnnouncement.
   */
  private final RecentTemplateAnnouncementService recentTemplateAnnouncementService;

  /**
   * Receives every collaborator by injection and only assigns it to a final field, so the service
   * is ready as soon as construction ends.
   */
  @Autowired
  public AnnouncementService(
      IAnnouncementManager announcementManager,
      IGDPRGroupManager groupManager,
      IAnnouncementHistoryManager announcementHistoryManager,
      IGDPRUserManager userManager,
      IAnnouncementCacheManager announcementCacheManager,
      IGDPRPluginManager pluginManager,
      GDPRPaginationUtils paginationUtils,
      IGDPRParentContentManager parentContentManager,
      RecentTemplateAnnouncementService recentTemplateAnnouncementService) {
    this.announcementManager = announcementManager;
    this.announcementCacheManager = announcementCacheManager;
    this.groupManager = groupManager;
    this.announcementHistoryManager = announcementHistoryManager;
    this.userManager = userManager;
    this.pluginManager = pluginManager;
    this.paginationUtils = paginationUtils;
    this.parentContentManager = parentContentManager;
    this.recentTemplateAnnouncementService = recentTemplateAnnouncementService;
  }

  /**
   * Resolves the logged-in user's stored recent template ids into template models, keeping the
   * stored order. Each id is looked up in a freshly read template collection. An id with no
   * matching template produces a null entry rather than being dropped. The method expects a
   * logged-in user, because the user key is read without a null check.
   */
  public List<AnnouncementTemplateModel> getRecentTemplateAnnouncements() {
    GDPRUserModel user = userManager.getLoggedUser();
    List<Long> values =
        recentTemplateAnnouncementService.getRecentTemplateAnnouncementsIds(
            RECENT_TEMPLATE_ANNOUNCEMENTS + user.getUserKey());
    return values.stream()
        .map(
            val ->
                getTemplateCollection().stream()
                    .filter(template -> template.getId().equals(val))
                    .findFirst()
                    .orElse(null))
        .collect(toList());
  }

  /**
   * Admin listing. It splits the comma-style filters and parses the date bounds, then loads the
   * matching records from the manager. It fills accepted and declined counts, sanitizes the
   * records and applies the requested ordering. Finally it cuts out one page and converts only
   * that page to simple models. The raw content and groups strings are passed to the sort as well,
   * because relevance ordering compares against the unsplit filter text.
   */
  public GDPRSearchResultModel<AnnouncementSimpleModel> getAnnouncements(
      String announcementType,
      Integer page,
      Integer limit,
      String name,
      boolean isFullMatchByName,
      String type,
      Boolean isEnable,
      String content,
      String groups,
      String style,
      String lastModifier,
      String fromDate,
      String toDate,
      String orderBy,
      String sortByStatus,
      String sortByTemplateName,
      String sortByParentContent,
      String sortByCanView,
      String sortByResponseStatus) {
    // The permission check runs before any filter is parsed or data is read, so an unauthorized
    // caller triggers no manager queries.
    userManager.ifNotAdminAndNotInAllowedGroupThrowException(
        "Only administrators can get announcements");
    // content, groups and type arrive as single strings and are split here into lists for the
    // manager query. The original strings are still used later for relevance sorting.
    List<String> contentKeys = GDPRAssertUtils.split(content);
    List<String> groupKeys = GDPRAssertUtils.split(groups);
    List<String> types = GDPRAssertUtils.split(type);
    Date from = GDPRDateTimeUtils.parseStringToDate(fromDate);
    Date to = GDPRDateTimeUtils.parseStringToDate(toDate);
    List<AnnouncementModel> result;
    // A given announcementType limits the query to that one version type, resolved through
    // GDPRVersionType.fromString.
    if (announcementType != null) {
      result =
          announcementManager.getFilteredAnnouncements(
              name,
              isFullMatchByName,
              types,
              isEnable,
              contentKeys,
              groupKeys,
              style,
              lastModifier,
              from,
              to,
              orderBy,
              GDPRVersionType.fromString(announcementType).getType());
    } else {
      // With no announcementType, both CURRENT and NEW records are listed. Drafts, historical
      // versions and trashed records stay out of the default view.
      result =
          announcementManager.getFilteredAnnouncements(
              name,
              isFullMatchByName,
              types,
              isEnable,
              contentKeys,
              groupKeys,
              style,
              lastModifier,
              from,
              to,
              orderBy,
              GDPRVersionType.CURRENT.getType(),
              GDPRVersionType.NEW.getType());
    }
    // The counts must be filled before sorting, because the response-status comparator reads the
    // "accepted" value from each record's extra fields.
    fillAnnouncements(result);
    GDPRXssUtils.sanitizeModelStringFields(result);
    sortAnnouncements(
        result,
        sortByStatus,
        sortByTemplateName,
        sortByParentContent,
        sortByCanView,
        sortByResponseStatus,
        content,
        groups);
    // The page window is computed from the full filtered size. startAt and lastAt bound the
    // subList, so total reflects every match while items hold only one page.
    GDPRPaginationPageModel paginationPageModel =
        paginationUtils.getPagePaginationObject(page, limit, result.size());
    // Only the page slice is converted. Each conversion may run a draft lookup through
    // isUnpublishedChanges, so the lookups are limited to the items actually returned.
    List<AnnouncementSimpleModel> simpleAnnouncements =
        convertToSimpleModels(
            result.subList(paginationPageModel.getStartAt(), paginationPageModel.getLastAt()));
    return GDPRSearchResultModel.<AnnouncementSimpleModel>builder()
        .page(paginationPageModel.getPage())
        .total(paginationPageModel.getTotal())
        .count(paginationPageModel.getSize())
        .items(simpleAnnouncements)
        .build();
  }

  /**
   * Builds one comparator and sorts the list in place. The default is newest modification date
   * first. Each non-null sort parameter replaces the comparator rather than adding to it, so when
   * several are given the last one checked wins. The order of checks is status, template name,
   * parent content, view access, response status, then content relevance and group relevance.
   * Content relevance overrides every earlier choice except an explicit parent-content sort. Group
   * relevance likewise yields only to an explicit view-access sort.
   */
  public void sortAnnouncements(
      List<AnnouncementModel> announcements,
      String sortByStatus,
      String sortByTemplateName,
      String sortByParentContent,
      String sortByCanView,
      String sortByResponseStatus,
      String content,
      String groups) {
    // Default order, used when no sort parameter and no content or groups filter is given. It
    // expects non-null modification dates, since Comparator.comparing uses natural ordering on
    // them.
    Comparator<AnnouncementModel> comparator =
        Comparator.comparing(AnnouncementModel::getModificationDate).reversed();
    // Ranks by enabled flag. With "asc", in any case, enabled records get 0 and disabled ones 1;
    // any other value swaps the two. A null flag always ranks 2, so it sorts last in both
    // directions. For example, with "asc", [false, null, true] becomes [true, false, null].
    if (sortByStatus != null) {
      comparator =
          Comparator.comparing(
              a -> {
                boolean isEnabled = sortByStatus.equalsIgnoreCase("asc");
                Boolean annStatus = a.getEnabled();
                if (annStatus == null) {
                  return 2;
                }
                if (annStatus) {
                  return isEnabled ? 0 : 1;
                } else {
                  return isEnabled ? 1 : 0;
                }
              });
    }
    // Alphabetical by name. "asc" puts null names at the end; any other value sorts in reverse
    // with null names at the start. Null names therefore stay on the opposite side from the first
    // letters shown.
    if (sortByTemplateName != null) {
      boolean asc = sortByTemplateName.equalsIgnoreCase("asc");
      if (asc) {
        comparator =
            Comparator.comparing(
                AnnouncementModel::getName, Comparator.nullsLast(Comparator.naturalOrder()));
      } else {
        comparator =
            Comparator.comparing(
                AnnouncementModel::getName, Comparator.nullsFirst(Comparator.reverseOrder()));
      }
    }
    // Ranks parent content by shape, not by text. With "asc": null is -1, empty is 0, several keys
    // (contains a comma) is 1, one key is 2. Otherwise: one key is 0, several keys is 1, empty is
    // 2, null is 3. For example, with "asc", ["A", "", "A,B"] becomes ["", "A,B", "A"].
    if (sortByParentContent != null) {
      boolean asc = sortByParentContent.equalsIgnoreCase("asc");
      comparator =
          Comparator.comparing(
              a -> {
                String parentContent = a.getParentContent();
                if (parentContent == null) {
                  return asc ? -1 : 3;
                }
                if (parentContent.isEmpty()) {
                  return asc ? 0 : 2;
                }
                if (parentContent.contains(",")) {
                  return 1;
                }
                return asc ? 2 : 0;
              });
    }
    // Ranks who can view. With "asc": a null group or null anonymous flag is -1, and logged-in
    // with no groups is 0. Logged-in with several groups is 1, logged-in with one group is 2, and
    // anonymous is 3 whatever its groups. Any other value reverses the rank, from 4 down to 0. For
    // example, an anonymous record sorts last under "asc" and first otherwise.
    if (sortByCanView != null) {
      boolean asc = sortByCanView.equalsIgnoreCase("asc");
      comparator =
          Comparator.comparing(
              a -> {
                String announcementGroups = a.getGroup();
                Boolean anonymous = a.getAnonymous();
                if (announcementGroups == null || anonymous == null) {
                  return asc ? -1 : 4;
                }
                if (!anonymous && announcementGroups.isEmpty()) {
                  return asc ? 0 : 3;
                }
                if (!anonymous && announcementGroups.contains(",")) {
                  return asc ? 1 : 2;
                }
                if (!anonymous && !announcementGroups.contains(",")) {
                  return asc ? 2 : 1;
                }
                return asc ? 3 : 0;
              });
    }
    // Orders by the "accepted" count in each record's extra fields, ascending for "asc" and
    // descending otherwise. Every element must carry an Integer under that key, which
    // fillAnnouncement provides before this sort runs in getAnnouncements.
    if (sortByResponseStatus != null) {
      boolean asc = sortByResponseStatus.equalsIgnoreCase("asc");
      comparator =
          (o1, o2) -> {
            Integer value1 = (Integer) o1.getExtraFields().get("accepted");
            Integer value2 = (Integer) o2.getExtraFields().get("accepted");
            return asc ? Integer.compare(value1, value2) : Integer.compare(value2, value1);
          };
    }
    // Relevance ordering for a content filter, unless parent-content sorting was asked for. An
    // exact case-insensitive match of the whole parent-content string ranks 0, and a
    // case-insensitive substring match ranks 1. Anything else, including empty content, ranks 2,
    // and null ranks 3. For a filter "abc", a record with "ABC" comes before one with "ABC,XYZ".
    if (content != null && sortByParentContent == null) {
      comparator =
          Comparator.comparing(
              a -> {
                String parentContent = a.getParentContent();
                if (parentContent == null) {
                  return 3;
                }
                if (!parentContent.isEmpty() && parentContent.equalsIgnoreCase(content)) {
                  return 0;
                }
                if (!parentContent.isEmpty() && containsIgnoreCase(parentContent, content)) {
                  return 1;
                }
                return 2;
              });
    }
    // Relevance ordering for a groups filter, unless view-access sorting was asked for. It follows
    // the content pattern: an exact case-insensitive match of the whole group string is 0 and a
    // substring match is 1. Other values are 2, and a null group or null anonymous flag is 3.
    if (groups != null && sortByCanView == null) {
      comparator =
          Comparator.comparing(
              a -> {
                String group = a.getGroup();
                Boolean anonymous = a.getAnonymous();
                if (group == null || anonymous == null) {
                  return 3;
                }
                if (!group.isEmpty() && group.equalsIgnoreCase(groups)) {
                  return 0;
                }
                if (!group.isEmpty() && containsIgnoreCase(group, groups)) {
                  return 1;
                }
                return 2;
              });
    }
    // The comparator decides only the chosen key. Records that rank equal under it, such as all
    // enabled ones in a status sort, get no secondary ordering here.
    announcements.sort(comparator);
  }

  /**
   * Passes the requested version types straight to the manager after the permission check. It
   * fills no counts and does not sanitize, unlike most other admin reads.
   */
  public List<AnnouncementModel> getAnnouncementsByTypes(String... types) {
    userManager.ifNotAdminAndNotInAllowedGroupThrowException(
        "Only administrators can get announcements");
    return announcementManager.getAnnouncementsByTypes(types);
  }

  /**
   * Lists the historical versions of one announcement. It loads every child record, keeps only
   * HISTORICAL ones and so drops any pending DRAFT, then fills their counts and sanitizes them.
   */
  public List<AnnouncementModel> getAnnouncementVersions(int id) {
    userManager.ifNotAdminAndNotInAllowedGroupThrowException(
        "Only administrators can get announcement versions");
    List<AnnouncementModel> result =
        announcementManager
            .getChildrenAnnouncement(id)
            .stream()
            .filter(
                announcement ->
                    announcement.getAnnouncementType().equals(GDPRVersionType.HISTORICAL.getType()))
            .collect(toList());
    fillAnnouncements(result);
    return GDPRXssUtils.sanitizeModelStringFields(result);
  }

  /**
   * Applies the same children filter as getAnnouncementVersions but only counts the result, so no
   * counts are filled and nothing is sanitized.
   */
  public Long getAnnouncementVersionsCount(int id) {
    userManager.ifNotAdminAndNotInAllowedGroupThrowException(
        "Only administrators can get count announcement versions");
    return announcementManager
        .getChildrenAnnouncement(id)
        .stream()
        .filter(
            announcement ->
                announcement.getAnnouncementType().equals(GDPRVersionType.HISTORICAL.getType()))
        .count();
  }

  /**
   * Creates an empty announcement in two stored rows. First it saves a NEW, disabled, version 0
   * record with default display settings and the current user as creator and sole contributor.
   * Then it saves a DRAFT child derived from that record. The model returned carries zero accepted
   * and declined counts.
   */
  public AnnouncementModel createSimpleAnnouncement() {
    log.debug("Trying to create simple announcement");
    // A logged-in user is required before the admin check, because the user becomes the creator
    // and contributor.
    GDPRUserModel userModel =
        userManager.getUserOrThrowException(
            "Cannot find logged in user. You should be authorized on the server for doing this.");
    userManager.ifNotAdminAndNotInAllowedGroupThrowException(
        "Only administrators can create announcement");
    HashSet<GDPRUserModel> userModelSet = new HashSet<>();
    userModelSet.add(userModel);
    AnnouncementModel announcementModel =
        AnnouncementModel.builder()
            .announcementType(GDPRVersionType.NEW.getType())
            .enabled(false)
            .version(0)
            .contributors(userModelSet)
            .creator(userModel.getUserKey())
            .type("required")
            .style("center")
            .windowSize("aui-dialog2-small")
            .questionnaire(false)
            .anonymous(false)
            .showInPeriod(false)
            .group("")
            .parentContent("")
            .build();
    // The stored model is used from here on, since its id becomes the draft's parent id.
    AnnouncementModel sharedAnnouncementModel =
        announcementManager.createSimpleEntity(announcementModel);
    // Source and target of fillDraftInfo are the same object, so it is rewritten in place before
    // being stored as the draft. parentId becomes its own id, version goes from 0 to 1, and the
    // type becomes DRAFT.
    announcementManager.createDraftAnnouncement(
        fillDraftInfo(sharedAnnouncementModel, sharedAnnouncementModel, userModel));
    // Counts are set to zero directly instead of being queried, as no responses can exist yet for
    // a record that was just created.
    Map extraFields = Maps.getMapData("accepted", 0, "declined", 0);
    sharedAnnouncementModel.setExtraFields(extraFields);
    log.debug(
        String.format(
            "Announcement was created successfully, id = %s", sharedAnnouncementModel.getId()));
    return GDPRXssUtils.sanitizeModelStringFields(sharedAnnouncementModel);
  }

  /**
   * Publishes the pending draft of an announcement. A missing draft is a not-found error. A draft
   * without a name gets a unique default name, and the name is checked against other CURRENT
   * records. For a record that was already published, the old content is stored over the draft's
   * row as a HISTORICAL child. For a NEW record the draft row is deleted, since no earlier content
   * exists to keep. The draft's content is then written under the original id as CURRENT, and
   * cache entries for both the old and the new style are removed.
   */
  public AnnouncementModel publishAnnouncement(
      int id, GDPRPublishModel publishAnnouncementModel) {
    log.debug(String.format("Trying to publish announcement, id = %s", id));
    GDPRUserModel userModel =
        userManager.getUserOrThrowException(
            "Cannot find logged in user. You should be authorized on the server for doing this.");
    userManager.ifNotAdminAndNotInAllowedGroupThrowException(
        "Only administrators can publish announcement");
    AnnouncementModel currentAnnouncementModel = getAnnouncementByIdOrThrowException(id);
    AnnouncementModel draftAnnouncementModel =
        announcementManager.getDraftAnnouncement(currentAnnouncementModel.getId());
    if (draftAnnouncementModel == null) {
      throw new GDPRNotFoundException(
          String.format("Announcement by id: %s, does not have draft version", id));
    }
    // A draft may reach publishing without a name. The fallback is made unique against the names
    // of all current announcements.
    if (draftAnnouncementModel.getName() == null) {
      List<String> announcementsNames =
          announcementManager
              .getCurrentAnnouncements()
              .stream()
              .map(AnnouncementModel::getName)
              .collect(toList());
      draftAnnouncementModel.setName(
          GDPRNamingUtils.generateUniqueName("Default name", announcementsNames));
    }
    log.debug("Trying to check unique name");
    // The announcement's own id is passed so its existing CURRENT record does not count as a clash
    // with the draft's name.
    checkAnnouncementsUniqueNames(draftAnnouncementModel, id);
    // The original id and both styles are captured here, because the two models swap ids below.
    // The style may differ between the published content and the draft.
    int currentId = currentAnnouncementModel.getId();
    String tempCurrentStyle = currentAnnouncementModel.getStyle();
    String tempDraftStyle = draftAnnouncementModel.getStyle();
    // The old content is kept only when this record had been published before. It is moved into
    // the draft's row id as a HISTORICAL child of the original id, so the draft's row is reused
    // rather than a new one created.
    if (!currentAnnouncementModel.getAnnouncementType().equals(GDPRVersionType.NEW.getType())) {
      currentAnnouncementModel.setId(draftAnnouncementModel.getId());
      currentAnnouncementModel.setAnnouncementType(GDPRVersionType.HISTORICAL.getType());
      currentAnnouncementModel.setParentId(currentId);
      announcementManager.updateEntity(currentAnnouncementModel, true);
    } else {
      log.debug(String.format("Trying to delete draft, id = %s", draftAnnouncementModel.getId()));
      // A NEW record has no published content to archive, so the draft row is simply deleted. Its
      // content survives in the model that is written under the original id next.
      announcementManager.deleteEntity(draftAnnouncementModel.getId());
    }
    // The draft's content now takes the original id, becomes CURRENT and loses its parent link, so
    // clients holding the id keep addressing the same announcement.
    draftAnnouncementModel.setId(currentId);
    draftAnnouncementModel.setAnnouncementType(GDPRVersionType.CURRENT.getType());
    draftAnnouncementModel.setParentId(null);
    draftAnnouncementModel.setComment(publishAnnouncementModel.getComment());
    draftAnnouncementModel.setLastModifier(userModel.getUserKey());
    // The publisher joins the draft's contributors. fillDraftInfo set that list to the user who
    // opened the draft, so it now lists that user and the publisher.
    draftAnnouncementModel.getContributors().add(userModel);
    currentAnnouncementModel = announcementManager.updateEntity(draftAnnouncementModel, true);
    fillAnnouncement(currentAnnouncementModel);
    // Both styles are invalidated because a style change moves the announcement from one cached
    // visitor list to another. Removing only the new style would leave the old list still showing
    // the previous content.
    announcementCacheManager.removeBulk(
        AnnouncementCacheKeyMapper.getCacheKeyByAnnouncementStyle(tempCurrentStyle),
        AnnouncementCacheKeyMapper.getCacheKeyByAnnouncementStyle(tempDraftStyle));
    log.debug(
        String.format(
            "Announcement was published successfully, id = %s", currentAnnouncementModel.getId()));
    return GDPRXssUtils.sanitizeModelStringFields(currentAnnouncementModel);
  }

  /**
   * Discards the pending draft, if one exists, and returns the published record unchanged apart
   * from freshly filled counts. With no draft it only reads.
   */
  public AnnouncementModel revertAnnouncement(int id) {
    userManager.ifNotAdminAndNotInAllowedGroupThrowException(
        "Only administrators can revert announcement");
    AnnouncementModel currentAnnouncementModel = getAnnouncementByIdOrThrowException(id);
    AnnouncementModel draftAnnouncementModel =
        announcementManager.getDraftAnnouncement(currentAnnouncementModel.getId());
    if (draftAnnouncementModel != null) {
      announcementManager.deleteEntity(draftAnnouncementModel.getId());
    }
    fillAnnouncement(currentAnnouncementModel);
    return GDPRXssUtils.sanitizeModelStringFields(currentAnnouncementModel);
  }

  /**
   * Brings a trashed announcement back. A version above zero restores it as CURRENT, and version 0
   * restores it as NEW. Publishing is the only path shown that moves a version from 0 upward while
   * keeping the record current, so version 0 means it was never published. The name is made unique
   * against current announcements. A record of any other type is returned unchanged.
   */
  public AnnouncementModel restoreAnnouncement(int id) {
    GDPRUserModel userModel =
        userManager.getUserOrThrowException(
            "Cannot find logged in user. You should be authorized on the server for doing this.");
    userManager.ifNotAdminAndNotInAllowedGroupThrowException(
        "Only administrators can restore announcement");
    AnnouncementModel announcement = getAnnouncementByIdOrThrowException(id);
    List<String> announcementsNames =
        announcementManager.getCurrentAnnouncements().stream().map(AnnouncementModel::getName).collect(
            toList());
    if (GDPRVersionType.TRASH.getType().equals(announcement.getAnnouncementType())) {
      announcement.setLastModifier(userModel.getUserKey());
      announcement.setAnnouncementType(
          announcement.getVersion() > 0
              ? GDPRVersionType.CURRENT.getType()
              : GDPRVersionType.NEW.getType());
      announcement.setName(
          GDPRNamingUtils.generateUniqueName(announcement.getName(), announcementsNames));
      announcement = announcementManager.restoreAnnouncement(announcement);
    }
    return GDPRXssUtils.sanitizeModelStringFields(announcement);
  }

  /**
   * Restores every trashed announcement, applying the same type rule and renaming as
   * restoreAnnouncement. Each restored name is added to the name list before the next record is
   * handled. For example, two trashed records both named "Intro" cannot both take that name.
   */
  public List<AnnouncementModel> restoreAllAnnouncement() {
    GDPRUserModel userModel =
        userManager.getUserOrThrowException(
            "Cannot find logged in user. You should be authorized on the server for doing this.");
    userManager.ifNotAdminAndNotInAllowedGroupThrowException(
        "Only administrators can restore announcement");
    List<String> announcementsNames =
        announcementManager
            .getCurrentAnnouncements()
            .stream()
            .map(AnnouncementModel::getName)
            .collect(toList());
    return announcementManager
        .getAnnouncementsByTypes(GDPRVersionType.TRASH.getType())
        .stream()
        .map(
            announcement -> {
              announcement.setLastModifier(userModel.getUserKey());
              announcement.setAnnouncementType(
                  announcement.getVersion() > 0
                      ? GDPRVersionType.CURRENT.getType()
                      : GDPRVersionType.NEW.getType());
              announcement.setName(
                  GDPRNamingUtils.generateUniqueName(announcement.getName(), announcementsNames));
              // Without this step, later records in the same batch would be checked only against
              // names that existed before the batch started.
              announcementsNames.add(announcement.getName());
              return GDPRXssUtils.sanitizeModelStringFields(
                  announcementManager.restoreAnnouncement(announcement));
            })
        .collect(toList());
  }

  /**
   * Creates a stored announcement from built-in template 1 or 2 through the manager. When a record
   * comes back, it clears the cache for its style and records the template id as recently used by
   * the current user. It also sets zero counts.
   */
  public AnnouncementModel createTemplateAnnouncing(int id) {
    userManager.ifNotAdminAndNotInAllowedGroupThrowException(
        "Only administrators can create template announcement");
    GDPRUserModel user = userManager.getLoggedUser();
    String body = getTemplateBodyById(id);
    AnnouncementModel announcementModel =
        announcementManager.createTemplateAnnouncing(id, body, user.getUserKey());
    Map extraFields = Maps.getMapData("accepted", 0, "declined", 0);
    if (announcementModel != null) {
      announcementCacheManager.removeBulk(
          AnnouncementCacheKeyMapper.getCacheKeyByAnnouncementStyle(
              announcementModel.getStyle()));
      // The template is recorded with the current time, so the recent-template list can be ordered
      // by last use.
      recentTemplateAnnouncementService.setToRecentTemplatesProperty(
          RECENT_TEMPLATE_ANNOUNCEMENTS + user.getUserKey(), (long) id, new Date());
      announcementModel.setExtraFields(extraFields);
    }
    return GDPRXssUtils.sanitizeModelStringFields(announcementModel);
  }

  /**
   * Builds an unsaved preview of a built-in template without calling the manager or touching the
   * cache. It returns null for any id other than 1 or 2.
   */
  public AnnouncementModel getTemplateAnnouncingPreview(int id) {
    userManager.ifNotAdminAndNotInAllowedGroupThrowException(
        "Only administrators can create template announcement");
    GDPRUserModel user = userManager.getLoggedUser();
    String body = getTemplateBodyById(id);
    AnnouncementModel announcementModel =
        createTemplateAnnouncingPreviewModel(id, body, user.getUserKey());
    Map extraFields = Maps.getMapData("accepted", 0, "declined", 0);
    if (announcementModel != null) {
      announcementModel.setExtraFields(extraFields);
    }
    return GDPRXssUtils.sanitizeModelStringFields(announcementModel);
  }

  private AnnouncementModel createTemplateAnnouncingPreviewModel(
      int id, String body, String creator) {
    int version = 1;
    String content = "";
    String announcementType = GDPRVersionType.CURRENT.getType();
    GDPRUserModel contributor = userManager.getUserByKeyOrReturnAnonymousUser(creator);
    HashSet<GDPRUserModel> contributorsSet = new HashSet<>();
    contributorsSet.add(contributor);
    AnnouncementModel model =
        AnnouncementModel.builder()
            .enabled(false)
            .startDate(null)
            .endDate(null)
            .name(content)
            .type("optional")
            .style("center")
            .group("")
            .questionnaire(false)
            .anonymous(false)
            .windowSize("medium")
            .accept("Accept")
            .decline("Decline")
            .pinned(true)
            .creator(creator)
            .lastModifier(creator)
            .title(content)
            .body(body)
            .parentContent("")
            .showInPeriod(false)
            .version(version)
            .announcementType(announcementType)
            .contributors(contributorsSet)
            .build();
    if (id == 2) {
      content = "Privacy policy";
      model.setName(content);
      model.setTitle(content);
      return model;
    }
    if (id == 1) {
      content = "Cookie policy";
      model.setName(content);
      model.setTitle(content);
      return model;
    }
    return null;
  }

  /**
   * Reads the body of built-in template 1 or 2 from its JSON resource and takes the template
   * field. "Sample body" is used when the id is neither 1 nor 2, or when the parsed template field
   * is null.
   */
  private String getTemplateBodyById(int id) {
    String body = null;
    if (id == 1) {
      AnnouncementTemplateModel templateModel =
          GDPRJsonUtils.fromJson(
              getFromResource(TEMPLATE_ANNOUNCEMENTS_PATH + "sample-announcement-cookie-policy.txt"),
              AnnouncementTemplateModel.class);
      body = templateModel.getTemplate();
    } else if (id == 2) {
      AnnouncementTemplateModel templateModel =
          GDPRJsonUtils.fromJson(
              getFromResource(TEMPLATE_ANNOUNCEMENTS_PATH + "sample-announcement-privacy-policy.txt"),
              AnnouncementTemplateModel.class);
      body = templateModel.getTemplate();
    }
    if (body == null) {
      body = "Sample body";
    }
    return body;
  }

  /**
   * Loads one announcement by id, failing with not-found when it is absent, and adds its accepted
   * and declined counts before sanitizing.
   */
  public AnnouncementModel getAnnouncement(int id) {
    userManager.ifNotAdminAndNotInAllowedGroupThrowException(
        "Only administrators can get announcement");
    AnnouncementModel announcingModel = getAnnouncementByIdOrThrowException(id);
    fillAnnouncement(announcingModel);
    return GDPRXssUtils.sanitizeModelStringFields(announcingModel);
  }

  /**
   * Returns the pending draft of an announcement as a draft model, including parentId and comment,
   * or null when no draft exists. Counts are filled only when a draft is found.
   */
  public AnnouncementDraftModel getDraftAnnouncementByParentId(int parentId) {
    userManager.ifNotAdminAndNotInAllowedGroupThrowException(
        "Only administrators can get announcement");
    AnnouncementModel announcementModel = announcementManager.getDraftAnnouncement(parentId);
    if (announcementModel != null) {
      fillAnnouncement(announcementModel);
    }
    return announcementModel != null
        ? GDPRXssUtils.sanitizeModelStringFields(convertToDraftModel(announcementModel))
        : null;
  }

  /**
   * Applies an edit to an announcement's draft, creating the draft first when needed. The name is
   * checked only when the request supplies one. Only CURRENT and NEW records are editable. A NEW
   * record without a draft takes the request itself as its draft. A CURRENT record without a draft
   * first gets a draft copied from its published content, and then the method runs again to apply
   * the request. An existing draft is updated only when its version is exactly one above the
   * record's.
   */
  public AnnouncementModel updateAnnouncing(AnnouncementModel announcingModelRequest) {
    GDPRUserModel userModel =
        userManager.getUserOrThrowException(
            "Cannot find logged in user. You should be authorized on the server for doing this.");
    userManager.ifNotAdminAndNotInAllowedGroupThrowException(
        "Only administrators can edit announcement");
    if (announcingModelRequest.getName() != null) {
      checkAnnouncementsUniqueNames(announcingModelRequest, announcingModelRequest.getId());
    }
    AnnouncementModel currentAnnouncement =
        getAnnouncementByIdOrThrowException(announcingModelRequest.getId());
    // Drafts, historical versions and trashed records are rejected, so edits always attach to a
    // live record.
    if (!GDPRVersionType.CURRENT.getType().equals(currentAnnouncement.getAnnouncementType())
        && !GDPRVersionType.NEW.getType().equals(currentAnnouncement.getAnnouncementType())) {
      throw new GDPRBadRequestException(
          String.format(
              "Cannot update this announcement type: %s",
              currentAnnouncement.getAnnouncementType()));
    }
    AnnouncementModel draftAnnouncement =
        announcementManager.getDraftAnnouncement(currentAnnouncement.getId());
    if (draftAnnouncement == null) {
      if (GDPRVersionType.NEW.getType().equals(currentAnnouncement.getAnnouncementType())) {
        // For a NEW record the request object is turned into the draft directly, with the parent
        // set to the record and the version one above it.
        draftAnnouncement =
            announcementManager.createDraftAnnouncement(
                fillDraftInfo(currentAnnouncement, announcingModelRequest, userModel));
        fillAnnouncement(draftAnnouncement);
        return GDPRXssUtils.sanitizeModelStringFields(draftAnnouncement);
      }
      // The published record is copied into a draft first, so that the recursive call below finds
      // a draft and applies the request as a normal update. The recursion ends only if
      // getDraftAnnouncement then returns this draft with version equal to the record's version
      // plus one.
      announcementManager.createDraftAnnouncement(
          fillDraftInfo(currentAnnouncement, currentAnnouncement, userModel));
      return updateAnnouncing(announcingModelRequest);
    } else if (draftAnnouncement.getAnnouncementType().equals(GDPRVersionType.DRAFT.getType())
        && Objects.equals(draftAnnouncement.getVersion(), currentAnnouncement.getVersion() + 1)) {
      // The request's id is overwritten with the draft's id, so the update lands on the draft row
      // and never on the published record. The caller's object is changed by this.
      announcingModelRequest.setId(draftAnnouncement.getId());
      draftAnnouncement = announcementManager.updateEntity(announcingModelRequest, false);
      draftAnnouncement.getContributors().add(userModel);
      // The editor is added and the full set of user keys is written back, so the draft records
      // everyone who changed it.
      announcementManager.updateContributors(
          draftAnnouncement.getId(),
          draftAnnouncement
              .getContributors()
              .stream()
              .map(GDPRUserModel::getUserKey)
              .collect(Collectors.toSet()));
      fillAnnouncement(draftAnnouncement);
      // A NEW record has no published content of its own, so the edited name is copied onto it.
      // Lists that show the record then display the draft's name.
      if (draftAnnouncement.getName() != null
          && GDPRVersionType.NEW.getType().equals(currentAnnouncement.getAnnouncementType())) {
        currentAnnouncement.setName(draftAnnouncement.getName());
        announcementManager.updateEntity(currentAnnouncement, false);
      }
    } else {
      throw new GDPRBadRequestException("Announcement changed version");
    }
    return GDPRXssUtils.sanitizeModelStringFields(draftAnnouncement);
  }

  /**
   * Imports announcements for the current admin. Each import gets a unique name, with "Default
   * name" as the base when the name is missing, and is stored with the importer as creator and
   * sole contributor. Its parent content is resolved by key through the parent-content manager.
   * The names of the created records are returned in input order.
   */
  public List<String> importAnnouncements(List<AnnouncementImportModel> announcementModels) {
    log.debug(String.format("Trying to import announcements: %s", GDPRJsonUtils.toJson(announcementModels)));
    GDPRUserModel userModel =
        userManager.getUserOrThrowException(
            "Cannot find logged in user. You should be authorized on the server for doing this.");
    userManager.ifNotAdminAndNotInAllowedGroupThrowException(
        "Only administrators can import announcements");
    HashSet<String> userModelSet = new HashSet<>();
    userModelSet.add(userModel.getUserKey());
    List<String> entityNames =
        announcementManager
            .getCurrentAnnouncements()
            .stream()
            .map(AnnouncementModel::getName)
            .collect(toList());
    return announcementModels
        .stream()
        .map(
            announcementModel -> {
              String currentName =
                  announcementModel.getName() == null
                      ? "Default name"
                      : announcementModel.getName();
              // Uniqueness is checked against current announcements plus names already given to
              // earlier entries in this import. Two imports named "Policy" therefore cannot end up
              // with the same name.
              String uniqueName = GDPRNamingUtils.generateUniqueName(currentName, entityNames);
              entityNames.add(uniqueName);
              // The same one-element set holding the importer's key is passed for every created
              // record.
              Set<String> contributors = userModelSet;
              log.debug(String.format("Announcement unique name is %s: ", uniqueName));
              announcementModel.setName(uniqueName);
              announcementModel.setCreator(userModel.getUserKey());
              String parentContent =
                  parentContentManager.getParentContentByKey(announcementModel.getParentContent());
              announcementModel.setParentContent(parentContent);
              return announcementManager.createEntity(announcementModel, contributors);
            })
        .map(AnnouncementModel::getName)
        .collect(toList());
  }

  /**
   * Returns the manager's current-announcement lookup directly, without filling counts or
   * sanitizing string fields.
   */
  public AnnouncementModel exportAnnouncementById(int id) {
    return announcementManager.getCurrentAnnouncementById(id);
  }

  /**
   * Rejects a name already used by another CURRENT announcement. Records of other types with the
   * same name are ignored, and so is the record whose id equals parentAnnouncementId. For example,
   * renaming record 5 to the name that record 5 already has passes, while taking a name held by
   * current record 8 fails.
   */
  private void checkAnnouncementsUniqueNames(
      AnnouncementModel announcingModel, int parentAnnouncementId) {
    List<AnnouncementModel> announcements =
        announcementManager.getAnnouncementsByName(announcingModel.getName());
    Optional<AnnouncementModel> currentAnnouncementWithSameName =
        announcements
            .stream()
            .filter(
                announcement ->
                    GDPRVersionType.CURRENT.getType().equals(announcement.getAnnouncementType()))
            .filter(announcement -> parentAnnouncementId != announcement.getId())
            .findFirst();
    if (currentAnnouncementWithSameName.isPresent()) {
      throw new GDPRBadRequestException("This name already exists");
    }
  }

  /**
   * Turns the target into a draft of the source. The parent becomes the source id, the version
   * becomes source version plus one, the contributors become only the given user, and the type
   * becomes DRAFT. The target object is mutated and returned, so passing the same object for both
   * rewrites it in place.
   */
  private AnnouncementModel fillDraftInfo(
      AnnouncementModel from, AnnouncementModel to, GDPRUserModel userModel) {
    HashSet<GDPRUserModel> userModelSet = new HashSet<>();
    userModelSet.add(userModel);
    to.setParentId(from.getId());
    to.setVersion(from.getVersion() + 1);
    to.setContributors(userModelSet);
    to.setAnnouncementType(GDPRVersionType.DRAFT.getType());
    return to;
  }

  /**
   * Switches a published announcement on or off as an immediate publish without an edit step. Only
   * CURRENT records are accepted. A request for the status the record already has is refused, as
   * is a record with a pending draft. The current record is copied into a new draft row, that row
   * then receives the old content as HISTORICAL, and the copy with the new flag is written under
   * the original id as CURRENT.
   */
  public AnnouncementModel updateAnnouncementStatus(int id, boolean isEnabled) {
    GDPRUserModel userModel =
        userManager.getUserOrThrowException(
            "Cannot find logged in user. You should be authorized on the server for doing this.");
    userManager.ifNotAdminAndNotInAllowedGroupThrowException(
        "Only administrators can restore announcement");
    AnnouncementModel currentAnnouncement = getAnnouncementByIdOrThrowException(id);
    if (!GDPRVersionType.CURRENT.getType().equals(currentAnnouncement.getAnnouncementType())) {
      throw new GDPRBadRequestException(
          String.format(
              "Cannot change status for this announcement type: %s",
              currentAnnouncement.getAnnouncementType()));
    }
    if (currentAnnouncement.getEnabled() == isEnabled) {
      throw new GDPRBadRequestException(
          String.format("Announcement already has the status: %s", isEnabled));
    }
    AnnouncementModel draftAnnouncement =
        announcementManager.getDraftAnnouncement(currentAnnouncement.getId());
    // A pending draft would be left based on the version this method replaces, so the change is
    // refused while one exists.
    if (draftAnnouncement != null) {
      throw new GDPRBadRequestException("Announcement has unpublished changes");
    }
    HashSet<GDPRUserModel> userModelSet = new HashSet<>();
    userModelSet.add(userModel);
    // The loaded model is converted into the draft: its parent is its own id and its version is
    // one higher. The original record must then be read again below.
    currentAnnouncement.setParentId(currentAnnouncement.getId());
    currentAnnouncement.setVersion(currentAnnouncement.getVersion() + 1);
    currentAnnouncement.setContributors(userModelSet);
    currentAnnouncement.setAnnouncementType(GDPRVersionType.DRAFT.getType());
    draftAnnouncement = announcementManager.createDraftAnnouncement(currentAnnouncement);
    // Reloaded because the previous object was turned into the draft. This fresh copy holds the
    // old published content that is kept as the historical version.
    currentAnnouncement = getAnnouncementByIdOrThrowException(id);
    int currentId = currentAnnouncement.getId();
    currentAnnouncement.setId(draftAnnouncement.getId());
    currentAnnouncement.setAnnouncementType(GDPRVersionType.HISTORICAL.getType());
    currentAnnouncement.setParentId(currentId);
    announcementManager.updateEntity(currentAnnouncement, true);
    // Follows the same id swap as publishAnnouncement. The new content keeps the original id,
    // while the old content lives under the draft's row id with the original id as parent.
    draftAnnouncement.setId(currentId);
    draftAnnouncement.setEnabled(isEnabled);
    draftAnnouncement.setAnnouncementType(GDPRVersionType.CURRENT.getType());
    draftAnnouncement.setParentId(null);
    draftAnnouncement.setComment(
        String.format(
            "Announcement has been simply %s by %s", isEnabled, userModel.getUserKey()));
    draftAnnouncement.setLastModifier(userModel.getUserKey());
    draftAnnouncement.getContributors().add(userModel);
    currentAnnouncement = announcementManager.updateEntity(draftAnnouncement, true);
    fillAnnouncement(currentAnnouncement);
    // The style is unchanged by a status switch, so removing one cache entry set is enough for the
    // visitor lists.
    announcementCacheManager.removeBulk(
        AnnouncementCacheKeyMapper.getCacheKeyByAnnouncementStyle(
            currentAnnouncement.getStyle()));
    return GDPRXssUtils.sanitizeModelStringFields(currentAnnouncement);
  }

  /**
   * Deletes an announcement by its type. A CURRENT record is moved to TRASH, with the deleting
   * user recorded and its style's cache cleared. A NEW record is removed for good through
   * cleanTrashById. Any other type is left as it is.
   */
  public void deleteAnnouncing(int id) {
    GDPRUserModel userModel =
        userManager.getUserOrThrowException(
            "Cannot find logged in user. You should be authorized on the server for doing this.");
    userManager.ifNotAdminAndNotInAllowedGroupThrowException(
        "Only administrators can delete announcement");
    AnnouncementModel sharedAnnouncement = getAnnouncementByIdOrThrowException(id);
    if (GDPRVersionType.CURRENT.getType().equals(sharedAnnouncement.getAnnouncementType())) {
      sharedAnnouncement.setLastModifier(userModel.getUserKey());
      sharedAnnouncement.getContributors().add(userModel);
      sharedAnnouncement.setAnnouncementType(GDPRVersionType.TRASH.getType());
      announcementManager.updateEntity(sharedAnnouncement, true);
      announcementCacheManager.removeBulk(
          AnnouncementCacheKeyMapper.getCacheKeyByAnnouncementStyle(
              sharedAnnouncement.getStyle()));
    }
    // This check reads the type after the first branch may have set it to TRASH, so a CURRENT
    // record is never removed for good here.
    if (GDPRVersionType.NEW.getType().equals(sharedAnnouncement.getAnnouncementType())) {
      cleanTrashById(id);
    }
  }

  /**
   * Removes an announcement and all its child records. History rows are cleared only for the child
   * ids. The children are deleted before the record itself, and the child ids are collected first
   * because they are needed for the history cleanup.
   */
  public void cleanTrashById(int id) {
    userManager.ifNotAdminAndNotInAllowedGroupThrowException(
        "Only Jira administrators can clear announcing statistics");
    List<AnnouncementModel> childrenAnnouncements =
        announcementManager.getChildrenAnnouncement(id);
    List<Integer> childrenIds =
        childrenAnnouncements.stream().map(AnnouncementModel::getId).collect(toList());
    // An empty id list is not passed to the history manager, so an announcement without children
    // skips that call.
    if (!childrenIds.isEmpty()) {
      announcementHistoryManager.clearByAnnouncementIds(childrenIds);
    }
    announcementManager.deleteAllByParentId(id);
    announcementManager.deleteEntity(id);
  }

  /**
   * Shared lookup for the admin operations. A null result from the manager becomes a not-found
   * error naming the id.
   */
  private AnnouncementModel getAnnouncementByIdOrThrowException(int id) {
    AnnouncementModel announcementModel = announcementManager.getById(id);
    if (announcementModel == null) {
      throw new GDPRNotFoundException(
          String.format("Announcement by id: %s, NOT FOUND", id));
    }
    return announcementModel;
  }

  /**
   * Returns the pinned announcements for a logged-in user, cached per user and parent content. For
   * example, user key "u1" and parent content "ABC" give the key "u1ABC:::pin", and null parent
   * content gives "u1:::pin". On a miss it loads the non-anonymous pinned records and sets extra
   * fields where the group check passes. It then filters by parent content, group and date, and
   * caches the result.
   */
  public List<AnnouncementModel> getNotAnonymousNotShownCurrentPinnedEntities(
      GDPRUserModel userModel, String parentContent) {
    log.debug("Trying to get not anonymous pinned announcements");
    String parentContentKey = parentContent == null ? "" : parentContent;
    String cacheKey = userModel.getUserKey() + parentContentKey + ":::pin";
    log.debug(String.format("cacheKey: %s", cacheKey));
    log.debug(String.format("cache size: %s", announcementCacheManager.size()));
    if (announcementCacheManager.containsKey(cacheKey)) {
      log.debug("Getting announcements from cache");
      return announcementCacheManager.get(cacheKey);
    }
    List<AnnouncementModel> announcementModels =
        announcementManager.getNotAnonymousCurrentPinnedEntities();
    for (AnnouncementModel announcementModel : announcementModels) {
      // Extra fields are set only when the group is blank or isUserInGroup accepts the whole group
      // string. Other records keep the extra fields they came with. Final visibility is decided by
      // filterUserAnnouncements, which splits groups on commas.
      if (isBlank(announcementModel.getGroup())
          || (userModel != null
          && groupManager.isUserInGroup(userModel, announcementModel.getGroup()))) {
        setExtraFields(announcementModel, userModel);
      }
    }
    List<AnnouncementModel> result = filterUserAnnouncements(parentContent, announcementModels);
    announcementCacheManager.put(cacheKey, result);
    log.debug(
        String.format(
            "The announcements were received from the database, cacheKey %s . Result size is %s",
            cacheKey, result.size()));
    return result;
  }

  /**
   * Returns the pinned announcements for anonymous visitors. All anonymous visitors share the
   * single key "anonymous:::pin", so the first computed list is reused for every later anonymous
   * request until that entry is removed.
   */
  public List<AnnouncementModel> getAnonymousNotShownCurrentPinnedAnnouncements() {
    log.debug("Trying to get anonymous pinned announcements");
    String cacheKey = "anonymous:::pin";
    log.debug(String.format("cacheKey: %s", cacheKey));
    log.debug(String.format("cache size: %s", announcementCacheManager.size()));
    if (announcementCacheManager.containsKey(cacheKey)) {
      log.debug("Getting announcements from cache");
      return announcementCacheManager.get(cacheKey);
    }
    List<AnnouncementModel> announcementModels =
        announcementManager.getAnonymousCurrentPinnedEntities();
    for (AnnouncementModel announcementModel : announcementModels) {
      // Without a user, every record gets action "acknowledge" and an empty response.
      setExtraFields(announcementModel, null);
    }
    List<AnnouncementModel> result = filterUserAnnouncements(null, announcementModels);
    announcementCacheManager.put(cacheKey, result);
    log.debug(
        String.format(
            "The announcements were received from the database, cacheKey %s . Result size is %s",
            cacheKey, result.size()));
    return result;
  }

  /**
   * Replaces a record's extra fields with its declined count, an action and the user's response.
   * The action is "regular" for a logged-in user and "acknowledge" without one. The response comes
   * from history only when a user is given, and a blank response becomes an empty string. There is
   * no "accepted" key here, unlike fillAnnouncement.
   */
  private void setExtraFields(AnnouncementModel announcementModel,
      GDPRUserModel userModel) {
    String response = "";

    if (userModel != null) {
      response = announcementHistoryManager.getQueResponse(announcementModel.getId(), userModel.getUserKey());
    }
    Map extraFields =
            getMapData(
                "declined",
                announcementHistoryManager.getDeclinedCount(announcementModel.getId()),
                "action",
                (userModel == null ? "acknowledge" : "regular"),
                "response",
                (isBlank(response) ? "" : response));
    announcementModel.setExtraFields(extraFields);
  }

  /**
   * Returns the login-form announcements. They are cached per user key with the suffix ":::login",
   * or under "anonymous:::login" when no user is given. On a miss it uses the same group and
   * extra-field steps as the pinned query. It then applies filterUserAnnouncements with no parent
   * content, so only records with null or empty parent content pass.
   */
  public List<AnnouncementModel> getCurrentLoginFormAnnouncements(GDPRUserModel userModel) {
    log.debug("Trying to get login form announcements");
    String cacheKey =
        userModel == null
            ? "anonymous:::login"
            : userModel.getUserKey() + ":::login";
    log.debug(String.format("cacheKey: %s", cacheKey));
    log.debug(String.format("cache size: %s", announcementCacheManager.size()));
    if (announcementCacheManager.containsKey(cacheKey)) {
      log.debug("Getting announcements from cache");
      return announcementCacheManager.get(cacheKey);
    }
    List<AnnouncementModel> announcementModels =
        announcementManager.getCurrentLoginFormEntities();
    for (AnnouncementModel announcementModel : announcementModels) {
      if (isBlank(announcementModel.getGroup())
          || (userModel != null
          && groupManager.isUserInGroup(userModel, announcementModel.getGroup()))) {
        setExtraFields(announcementModel, userModel);
      }
    }
    List<AnnouncementModel> result =
        filterUserAnnouncements(null, announcementModels)
            .stream()
            .map(GDPRXssUtils::sanitizeModelStringFields)
            .collect(toList());
    announcementCacheManager.put(cacheKey, result);
    log.debug(
        String.format(
            "The announcements were received from the database, cacheKey %s . Result size is %s",
            cacheKey, result.size()));
    return result;
  }

  /**
   * Clears all recorded responses for one announcement. The counts are filled after the clearing,
   * so they show the cleared state. The style's cache entries are removed so visitor lists are
   * rebuilt.
   */
  public AnnouncementModel deleteAnnouncementsStatistic(int id) {
    userManager.ifNotAdminAndNotInAllowedGroupThrowException(
        "Only Jira administrators can clear announcing statistics");
    AnnouncementModel announcingModel = getAnnouncementByIdOrThrowException(id);
    announcementHistoryManager.clearAnnouncing(id);
    fillAnnouncement(announcingModel);
    announcementCacheManager.removeBulk(
        AnnouncementCacheKeyMapper.getCacheKeyByAnnouncementStyle(announcingModel.getStyle()));
    return GDPRXssUtils.sanitizeModelStringFields(announcingModel);
  }

  /**
   * Returns the active announcements a visitor has not yet handled. An anonymous visitor gets
   * anonymous records whose id is not in the cookie, marked isLoggedIn false. A logged-in user
   * gets non-anonymous records not yet accepted by them that match the parent context, their
   * groups and a style other than "none", marked isLoggedIn true. Only the logged-in branch writes
   * the cache. Any exception clears the whole cache and gives an empty list.
   */
  public List<AnnouncementModel> getNotShownAnnouncements(
      GDPRUserModel userModel, String cookieAnnouncement, String parentContext) {
    try {
      // Logged-in users share one key per user, whatever the parent context. Anonymous visitors
      // are keyed by their cookie value, for example "anonymous-3-7:::next".
      String cacheKey =
          userModel != null
              ? userModel.getUserKey() + ":::next"
              : "anonymous-" + cookieAnnouncement + ":::next";
      if (!announcementCacheManager.containsKey(cacheKey)) {
        // The cookie lists already-shown ids joined by dashes. For example, "3-7-12" becomes ["3",
        // "7", "12"], and each is compared as text with the record id.
        List<String> announcings =
            cookieAnnouncement != null
                ? Arrays.asList(cookieAnnouncement.split("-"))
                : new ArrayList<>();
        List<AnnouncementModel> announcementModels = announcementManager.getActiveEntities();
        List<AnnouncementModel> announcementModelList = new ArrayList<>();
        List<AnnouncementModel> announcementsListForCache = new ArrayList<>();
        for (AnnouncementModel announcementModel : announcementModels) {
          if (userModel == null
              && announcementModel.getAnonymous()
              && !announcings.contains(Integer.toString(announcementModel.getId()))) {
            Map extraFields = getMapData("isLoggedIn", false);
            announcementModel.setExtraFields(extraFields);
            announcementModelList.add(announcementModel);
          } else if (userModel != null && !announcementModel.getAnonymous()) {
            if (!announcementHistoryManager.isUserAcceptedAnnouncing(
                userModel.getUserKey(), announcementModel.getId())) {
              List<String> parentContent =
                  GDPRAssertUtils.split(announcementModel.getParentContent());
              // A null group becomes one empty entry, so the loop still runs once. A blank group
              // then passes through the isBlank test and not through the membership check.
              String[] groupArray =
                  announcementModel.getGroup() == null
                      ? new String[] {""}
                      : announcementModel.getGroup().split(",");
              for (int i = 0; i < groupArray.length; i++) {
                // A record with no parent content matches every context. Otherwise parentContext
                // must equal one of its split keys exactly.
                if ((parentContent.isEmpty() || parentContent.contains(parentContext))
                    && (isBlank(announcementModel.getGroup())
                    || groupManager.isUserInGroup(userModel, groupArray[i]))
                    && !equalsIgnoreCase(announcementModel.getStyle(), "none")) {
                  announcementsListForCache.add(announcementModel);
                  Map extraFields = getMapData("isLoggedIn", true);
                  announcementModel.setExtraFields(extraFields);
                  // The cache entry is written only when a record matches, so a user with no
                  // matches leaves no entry and the next call recomputes.
                  announcementCacheManager.put(cacheKey, announcementsListForCache);
                  announcementModelList.add(announcementModel);
                  // The loop stops at the first group that matches, so a record is added once even
                  // when the user belongs to several of its groups.
                  break;
                }
              }
            }
          }
        }
        return announcementModelList;
      } else {
        // A cached list that is null or empty is discarded. The method then returns an empty list,
        // and the following call recomputes from the manager.
        List<AnnouncementModel> result = announcementCacheManager.get(cacheKey);
        if (result != null && result.size() > 0) {
          return result;
        }
        announcementCacheManager.remove(cacheKey);
      }
    } catch (Exception e) {
      e.printStackTrace();
      announcementCacheManager.removeAll();
    }
    return new ArrayList<>();
  }

  /**
   * Collects the announcements for each of the user's groups plus those without a group. It keeps
   * those with a history row for this user, marked with the stored answer as status and the
   * response. Records without history are left out. The records are gathered in a HashSet, so the
   * order of the result is not defined by this code.
   */
  public List<AnnouncementModel> getAlreadyShownAnnouncements(GDPRUserModel userModel) {
    HashSet<AnnouncementModel> announcingModels = new HashSet<>();
    List<AnnouncementModel> resultModels = new ArrayList<>();
    Collection<String> groupNames = groupManager.getGroupNamesForUser(userModel);
    for (String groupName : groupNames) {
      announcingModels.addAll(Arrays.asList(announcementManager.getEntitiesByGroup(groupName)));
    }
    announcingModels.addAll(Arrays.asList(announcementManager.getEntitiesWithoutGroup()));
    List<AnnouncementHistoryModel> historyByUser =
        announcementHistoryManager.getHistoryByUser(userModel.getUserKey());
    for (AnnouncementModel announcingModel : announcingModels) {
      String response = "";
      AnnouncementHistoryModel announcementHistoryModel =
          historyByUser
              .stream()
              .filter(
                  historyModel ->
                      historyModel.getAnnouncingId() == announcingModel.getId()
                          && Objects.equals(historyModel.getUser(), userModel.getUserKey()))
              .findFirst()
              .orElse(null);
      if (announcementHistoryModel != null) {
        String status = announcementHistoryModel.getAnswer();
        response = announcementHistoryModel.getResponse();
        // A blank response becomes an empty string, so clients always receive a string under
        // "response".
        Map extraFields = getMapData("status", status, "response", (isBlank(response) ? "" : announcementHistoryModel.getResponse()));
        announcingModel.setExtraFields(extraFields);
        resultModels.add(announcingModel);
      }
    }
    return resultModels.stream().map(GDPRXssUtils::sanitizeModelStringFields).collect(toList());
  }

  /**
   * Keeps the non-anonymous current window announcements that have any history row for this user,
   * whatever the answer, and sanitizes them.
   */
  public List<AnnouncementModel> getAlreadyShownWindowAnnouncements(GDPRUserModel userModel) {
    List<AnnouncementModel> announcingModels =
        announcementManager.getNotAnonymousCurrentWindowAnnouncements();
    List<AnnouncementHistoryModel> announcingHistoryByUser =
        announcementHistoryManager.getHistoryByUser(userModel.getUserKey());
    return announcingModels
        .stream()
        .filter(
            announcementModel ->
                announcingHistoryByUser
                    .stream()
                    .anyMatch(
                        historyModel ->
                            historyModel.getAnnouncingId() == announcementModel.getId()
                                && Objects.equals(historyModel.getUser(), userModel.getUserKey())))
        .map(GDPRXssUtils::sanitizeModelStringFields)
        .collect(toList());
  }

  /**
   * Returns the window announcements a logged-in user has not yet answered, filtered by parent
   * content, group and date. It is cached per user and lower-cased parent content, for example
   * "u1abc:::window". Records whose ids appear in the user's already-shown window list are removed
   * before filtering.
   */
  public List<AnnouncementModel> getNotAnonymousNotShownCurrentWindowAnnouncements(
      GDPRUserModel userModel, String parentContent) {
    log.debug("Trying to get not anonymous window announcements");
    // The parent content is lower-cased only for the key. filterUserAnnouncements matches
    // case-insensitively, so different casings of one value can share an entry.
    String parentContentKey = parentContent == null
        ? ""
        : parentContent.toLowerCase();
    String cacheKey = userModel.getUserKey() + parentContentKey + ":::window";
    log.debug(String.format("parentContentKey: %s", parentContentKey));
    log.debug(String.format("cacheKey: %s", cacheKey));
    log.debug(String.format("cache size: %s", announcementCacheManager.size()));
    if (announcementCacheManager.containsKey(cacheKey)) {
      log.debug("Getting announcements from cache");
      return announcementCacheManager.get(cacheKey);
    }
    List<Integer> alreadyShownNotAnonymousAnnouncementsIds =
        getAlreadyShownWindowAnnouncements(userModel)
            .stream()
            .map(AnnouncementModel::getId)
            .collect(toList());
    List<AnnouncementModel> notAnonymousAnnouncements =
        announcementManager.getNotAnonymousCurrentWindowAnnouncements();
    List<AnnouncementModel> notShownNotAnonymousAnnouncements =
        notAnonymousAnnouncements
            .stream()
            .filter(ann -> !alreadyShownNotAnonymousAnnouncementsIds.contains(ann.getId()))
            .collect(toList());
    List<AnnouncementModel> result =
        filterUserAnnouncements(parentContent, notShownNotAnonymousAnnouncements);
    announcementCacheManager.put(cacheKey, result);
    log.debug(
        String.format(
            "The announcements were received from the database, cacheKey %s . Result size is %s",
            cacheKey, result.size()));
    return result;
  }

  /**
   * Returns the anonymous window announcements not listed in the visitor's cookie, cached per
   * cookie value. A null cookie is joined as the text "null", giving "anonymousnull:::window".
   */
  public List<AnnouncementModel> getAnonymousNotShownCurrentWindowAnnouncements(
      String cookieAnnouncement) {
    log.debug("Trying to get anonymous window announcements");
    String cacheKey =
        "anonymous"
            + cookieAnnouncement
            + ":::window";
    log.debug(String.format("cacheKey: %s", cacheKey));
    log.debug(String.format("cache size: %s", announcementCacheManager.size()));
    if (announcementCacheManager.containsKey(cacheKey)) {
      log.debug("Getting announcements from cache");
      return announcementCacheManager.get(cacheKey);
    }
    // A null cookie means nothing has been shown yet, so every anonymous window announcement stays
    // a candidate.
    List<String> alreadyShownAnonymousAnnouncementsIds =
        cookieAnnouncement != null
            ? Arrays.asList(cookieAnnouncement.split("-"))
            : new ArrayList<>();
    List<AnnouncementModel> anonymousAnnouncements =
        announcementManager.getAnonymousCurrentWindowAnnouncements();
    List<AnnouncementModel> announcementModels =
        anonymousAnnouncements
            .stream()
            .filter(ann -> !alreadyShownAnonymousAnnouncementsIds.contains(String.valueOf(ann.getId())))
            .collect(toList());
    List<AnnouncementModel> result = filterUserAnnouncements(null, announcementModels);
    announcementCacheManager.put(cacheKey, result);
    log.debug(
        String.format(
            "The announcements were received from the database, cacheKey %s . Result size is %s",
            cacheKey, result.size()));
    return result;
  }

  /**
   * Sends a visitor request to the matching query by type and login state. "login-form" works for
   * everyone. Anonymous visitors may ask for "pinned" or "window", and logged-in users for
   * "window", "pinned" or "already-shown". Any other combination, such as an anonymous
   * "already-shown", returns an empty list.
   */
  public List<AnnouncementModel> getAnnouncementsForUser(
      String cookieAnnouncement, String type, String parentContent) {
    GDPRUserModel userModel = userManager.getLoggedUser();
    if ("login-form".equals(type)) {
      return getCurrentLoginFormAnnouncements(userModel);
    } else if (userModel == null) {
      if ("pinned".equals(type)) {
        return getAnonymousNotShownCurrentPinnedAnnouncements();
      } else if ("window".equals(type)) {
        return getAnonymousNotShownCurrentWindowAnnouncements(cookieAnnouncement);
      }
    } else {
      if ("window".equals(type)) {
        return getNotAnonymousNotShownCurrentWindowAnnouncements(userModel, parentContent);
      } else if ("pinned".equals(type)) {
        return getNotAnonymousNotShownCurrentPinnedEntities(userModel, parentContent);
      } else if ("already-shown".equals(type)) {
        return getAlreadyShownAnnouncements(userModel);
      }
    }
    return new ArrayList<>();
  }

  /**
   * Builds a report of ok, warning and error messages on whether a given user, or an anonymous
   * visitor when no user name is sent, would see an announcement. The parent-content permissions
   * come from the manager and the date rules from checkDate. For an anonymous check it reports
   * group and login conflicts and returns early. Otherwise it compares the user's group
   * memberships with the announcement's groups and then reports the anonymous-only setting.
   */
  public AnnouncementCheckPermissionModel checkPermission(
      AnnouncementCheckPermissionRequestModel requestModel) {
    userManager.ifNotAdminAndNotInAllowedGroupThrowException(
        "Only administrators can checking permissions");
    AnnouncementModel announcementModel =
        getAnnouncementByIdOrThrowException(requestModel.getAnnouncementId());
    AnnouncementCheckPermissionModel result =
        AnnouncementCheckPermissionModel.builder()
            .ok(new ArrayList<>())
            .warning(new ArrayList<>())
            .error(new ArrayList<>())
            .build();
    List<String> contentKeys = GDPRAssertUtils.split(announcementModel.getParentContent());
    announcementManager.checkPermission(contentKeys, result);
    checkDate(announcementModel.getStartDate(), announcementModel.getEndDate(), result);
    List<String> groups = GDPRAssertUtils.split(announcementModel.getGroup());
    if (groups.isEmpty()) {
      result.getOk().add("Announcement will be shown for all groups.");
    }
    // A missing user name stands for an anonymous visitor. That visitor belongs to no groups, so
    // any group list is an error, and a record that is not anonymous is reported as visible only
    // to logged-in users.
    if (requestModel.getUserName() == null) {
      if (!groups.isEmpty()) {
        result
            .getError()
            .add("User will not see announcement because anonymous user cannot be a member of groups.");
      }
      if (announcementModel.getAnonymous()) {
        if (groups.isEmpty()) {
          result.getOk().add("Announcement will be shown only for anonymous user.");
        }
      } else {
        result.getError().add("Announcement will be shown only for logged in user.");
      }
      return GDPRXssUtils.sanitizeModelStringFields(result);
    }
    if (!groups.isEmpty()) {
      // The user is looked up only when groups are set. An unknown user name on an announcement
      // without groups therefore produces no not-found error.
      GDPRUserModel sharedUserModel = userManager.getUserByName(requestModel.getUserName());
      if (sharedUserModel == null) {
        throw new GDPRNotFoundException(
            String.format("User by key: %s, NOT FOUND.", requestModel.getUserName()));
      }
      List<String> availableGroups =
          groups
              .stream()
              .filter(group -> groupManager.isUserInGroup(sharedUserModel, group))
              .collect(toList());
      // No shared group is an error and all groups shared is ok. Partial membership is also ok and
      // lists the matching groups, for example "a, c" when the user is in a and c of a, b and c.
      if (availableGroups.isEmpty()) {
        result
            .getError()
            .add("User will not see announcement because he is not member of any specified groups.");
      } else if (availableGroups.size() == groups.size()) {
        result.getOk().add("User will see announcement because he is member of all specified groups.");
      } else {
        result
            .getOk()
            .add(
                String.format(
                    "User will see announcement because he is member of the specified group(s): %s.",
                    join(availableGroups, ", ")));
      }
    }
    // An anonymous-only announcement is a warning for a logged-in user when no groups are set. It
    // becomes an error when groups are also set.
    if (announcementModel.getAnonymous()) {
      if (groups.isEmpty()) {
        result.getWarning().add("Announcement will be shown only for anonymous user.");
      } else {
        result
            .getError()
            .add(
                "Show error if announcement configured for showing only for anonymous user and some groups defined. - Anonymous user was chosen in helper, but this announcement is configured for specific groups."
            );
      }
    }
    return GDPRXssUtils.sanitizeModelStringFields(result);
  }

  /**
   * Adds at most one message, checking the end date first. A past end date is an error, and a
   * start date after the end date is an error. Both dates valid gives a from-to warning, an end
   * date alone gives an until warning, and a start date alone gives a from warning. With no dates
   * nothing is added, and a start date in the past is not reported.
   */
  private void checkDate(
      Date startDate, Date endDate, AnnouncementCheckPermissionModel result) {
    Date current = new Date();
    if (endDate != null) {
      if (endDate.before(current)) {
        result.getError().add("EndDate cannot be before current date.");
        return;
      }
      if (startDate != null) {
        if (startDate.after(endDate)) {
          result.getError().add("StartDate cannot be after endDate.");
          return;
        }
        result.getWarning().add("Announcement will be shown only from startDate to endDate.");
        return;
      }
      result.getWarning().add("Announcement will be shown only to endDate.");
      return;
    }
    if (startDate != null) {
      result.getWarning().add("Announcement will be shown only from startDate.");
    }
  }

  /**
   * Replaces, not merges, the extra fields with the accepted and declined counts from history. Any
   * extra fields set earlier on the model are lost.
   */
  private void fillAnnouncement(AnnouncementModel announcementModel) {
    Map extraFields =
        getMapData(
            "accepted",
            announcementHistoryManager.getAcceptedCount(announcementModel.getId()),
            "declined",
            announcementHistoryManager.getDeclinedCount(announcementModel.getId()));
    announcementModel.setExtraFields(extraFields);
  }

  private void fillAnnouncements(List<AnnouncementModel> announcementModels) {
    announcementModels.forEach(this::fillAnnouncement);
  }

  /**
   * Lists the bundled templates, filtered by a case-insensitive name substring and a
   * comma-separated list of type substrings, then cuts one page. The collection is read from the
   * bundle on every call.
   */
  public GDPRSearchResultModel<AnnouncementTemplateModel> getTemplateAnnouncements(
      String name,
      String types,
      Integer page,
      Integer limit) {
    List<AnnouncementTemplateModel> templateCollection = getTemplateCollection();
    // A null types string means no type filter. For example, "cookie,privacy" keeps templates
    // whose type contains either word.
    List<String> typesList = types == null ? new ArrayList<>() : asList(types.split(","));
    List<AnnouncementTemplateModel> filteredAnnouncementTemplateModels =
        filterTemplateAnnouncements(name, typesList, templateCollection);
    GDPRPaginationPageModel pagePaginationObject =
        paginationUtils.getPagePaginationObject(page, limit, filteredAnnouncementTemplateModels.size());
    List<AnnouncementTemplateModel> result =
        filteredAnnouncementTemplateModels.subList(
            pagePaginationObject.getStartAt(), pagePaginationObject.getLastAt());
    return GDPRSearchResultModel.<AnnouncementTemplateModel>builder()
        .page(pagePaginationObject.getPage())
        .total(pagePaginationObject.getTotal())
        .count(pagePaginationObject.getSize())
        .items(result)
        .build();
  }

  /**
   * Both predicates default to accepting everything, so a null name and an empty type list return
   * every template. A template passes the type filter when its type contains any listed value,
   * ignoring case.
   */
  private List<AnnouncementTemplateModel> filterTemplateAnnouncements(
      String name, List<String> typesList,
      List<AnnouncementTemplateModel> templateCollection) {
    Predicate<AnnouncementTemplateModel> isFilterByName = announcement -> true;
    Predicate<AnnouncementTemplateModel> isFilterByType = announcement -> true;
    if (name != null) {
      isFilterByName =
          announcement -> containsIgnoreCase(announcement.getName(), name);
    }
    if (typesList.size() > 0) {
      isFilterByType =
          announcement ->
              typesList.stream()
                  .anyMatch(type -> containsIgnoreCase(announcement.getType(), type));
    }
    return templateCollection
        .stream()
        .filter(isFilterByName.and(isFilterByType))
        .map(GDPRXssUtils::sanitizeModelStringFields)
        .collect(toList());
  }

  /**
   * Keeps the announcements visible to the logged-in user in the given parent content at the
   * current time, and sanitizes them. Three predicates must all pass: parent content, group and
   * date.
   */
  private List<AnnouncementModel> filterUserAnnouncements(
      String parentContent, List<AnnouncementModel> announcements) {
    // The user is read here rather than passed by the caller, so the group check always uses the
    // current request's user.
    GDPRUserModel userModel = userManager.getLoggedUser();
    Predicate<AnnouncementModel> isFilterByParentContent =
        ann -> {
          // A null parent content matches every context. An empty one matches only when the caller
          // gives no context or the record has no keys. For example, record "A,B" matches request
          // "b", while record "A" with a null request fails.
          if (ann.getParentContent() == null) {
            return true;
          }
          boolean res;
          // Both sides are evaluated because of the single ampersand. The call on the record's
          // parent content cannot fail, because null returned above.
          if (parentContent != null & !ann.getParentContent().isEmpty()) {
            List<String> parentContentList = asList(ann.getParentContent().split(","));
            res = parentContentList.stream().anyMatch(pc -> pc.equalsIgnoreCase(parentContent));
          } else {
            res = ann.getParentContent().isEmpty();
          }
          return res;
        };
    Predicate<AnnouncementModel> isFilterByGroup =
        ann -> {
          boolean res = true;
          // A null or empty group always passes. A non-empty group passes when the user is in any
          // comma-separated entry. When no user is logged in, a non-empty group is not checked and
          // passes.
          if (ann.getGroup() == null) {
            return true;
          }
          if (!ann.getGroup().isEmpty() & userModel != null) {
            List<String> groups = asList(ann.getGroup().split(","));
            res =
                groups.stream()
                    .anyMatch(
                        group -> groupManager.isUserInGroup(userModel, group));
          }
          return res;
        };
    // One timestamp is taken for the whole batch, so every record is judged against the same
    // moment.
    Date current = new Date();
    Predicate<AnnouncementModel> isFilterByDate =
        ann -> {
          boolean res = true;
          // Dates matter only when showInPeriod is set. Both dates require start before now and
          // end after now, strictly. With only a start date it must be before now, and with only
          // an end date it must be after now. With neither, the record passes.
          if (ann.getShowInPeriod()) {
            Date startDate = ann.getStartDate();
            Date endDate = ann.getEndDate();
            if (startDate != null && endDate != null) {
              res = startDate.before(current) & endDate.after(current);
            } else {
              if (startDate != null) {
                res = startDate.before(current);
              }
              if (endDate != null) {
                res = endDate.after(current);
              }
            }
          }
          return res;
        };
    return announcements
        .stream()
        .filter(isFilterByParentContent.and(isFilterByGroup).and(isFilterByDate))
        .map(GDPRXssUtils::sanitizeModelStringFields)
        .collect(toList());
  }

  /**
   * Finds one bundled template by id, or fails with not-found, and records it as recently used by
   * the logged-in user with the current time.
   */
  public AnnouncementTemplateModel getTemplateAnnouncement(Long id) {
    GDPRUserModel user = userManager.getLoggedUser();
    AnnouncementTemplateModel announcementTemplateModel =
        getTemplateCollection()
            .stream()
            .filter(template -> template.getId().equals(id))
            .findFirst()
            .orElseThrow(() -> new GDPRNotFoundException("Template with id: " + id + " not found"));
    recentTemplateAnnouncementService.setToRecentTemplatesProperty(
        RECENT_TEMPLATE_ANNOUNCEMENTS + user.getUserKey(), id, new Date());
    return GDPRXssUtils.sanitizeModelStringFields(announcementTemplateModel);
  }

  /**
   * Reads every template on each call. It lists the entry paths under the template directory of
   * the plugin's OSGi bundle and parses each file's JSON into a model. The plugin must be an
   * OsgiPlugin for the cast to succeed.
   */
  private List<AnnouncementTemplateModel> getTemplateCollection() {
    List<AnnouncementTemplateModel> collection = new ArrayList<>();
    Plugin plugin = pluginManager.getPlugin();
    Enumeration<String> entryPaths =
        ((OsgiPlugin) plugin).getBundle().getEntryPaths(TEMPLATE_ANNOUNCEMENTS_PATH);
    while (entryPaths.hasMoreElements()) {
      // A leading slash is added because getResourceAsStream resolves a path that starts with "/"
      // from the class-path root instead of from this class's package.
      String filePath = "/" + entryPaths.nextElement();
      AnnouncementTemplateModel templateModel =
          GDPRJsonUtils.fromJson(getFromResource(filePath), AnnouncementTemplateModel.class);
      collection.add(templateModel);
    }
    return collection.stream().map(GDPRXssUtils::sanitizeModelStringFields).collect(toList());
  }

  /**
   * Reads a class-path resource as UTF-8 text. It returns null when the resource is missing or
   * reading fails, and try-with-resources closes the stream in both cases.
   */
  private String getFromResource(String pathToResource) {
    InputStream inputStream = getClass().getResourceAsStream(pathToResource);
    String result = null;
    if (inputStream != null) {
      try (InputStream stream = inputStream) {
        result = IOUtils.toString(stream, StandardCharsets.UTF_8);
      } catch (IOException e) {
        e.printStackTrace();
      }
    }
    return result;
  }

  /**
   * Copies the list-view fields. The unpublished-changes flag is computed for each record and may
   * query the manager for a draft.
   */
  private AnnouncementSimpleModel convertToSimpleModel(AnnouncementModel announcement) {
    return AnnouncementSimpleModel.builder()
        .id(announcement.getId())
        .name(announcement.getName())
        .enabled(announcement.getEnabled())
        .anonymous(announcement.getAnonymous())
        .type(announcement.getType())
        .style(announcement.getStyle())
        .group(announcement.getGroup())
        .parentContent(announcement.getParentContent())
        .lastModifier(announcement.getLastModifier())
        .modificationDate(announcement.getModificationDate())
        .unpublishedChanges(isUnpublishedChanges(announcement))
        .extraFields(announcement.getExtraFields())
        .version(announcement.getVersion())
        .announcementType(announcement.getAnnouncementType())
        .title(announcement.getTitle())
        .body(announcement.getBody())
        .contributors(announcement.getContributors())
        .build();
  }

  /**
   * Copies every field the draft editor needs, including dates, button labels, parentId and
   * comment, into a draft model.
   */
  private AnnouncementDraftModel convertToDraftModel(AnnouncementModel announcement) {
    return AnnouncementDraftModel.builder()
        .id(announcement.getId())
        .enabled(announcement.getEnabled())
        .startDate(announcement.getStartDate())
        .endDate(announcement.getEndDate())
        .name(announcement.getName())
        .type(announcement.getType())
        .style(announcement.getStyle())
        .group(announcement.getGroup())
        .questionnaire(announcement.getQuestionnaire())
        .anonymous(announcement.getAnonymous())
        .windowSize(announcement.getWindowSize())
        .accept(announcement.getAccept())
        .decline(announcement.getDecline())
        .pinned(announcement.getPinned())
        .creator(announcement.getCreator())
        .lastModifier(announcement.getLastModifier())
        .title(announcement.getTitle())
        .body(announcement.getBody())
        .creationDate(announcement.getCreationDate())
        .modificationDate(announcement.getModificationDate())
        .parentContent(announcement.getParentContent())
        .showInPeriod(announcement.getShowInPeriod())
        .version(announcement.getVersion())
        .announcementType(announcement.getAnnouncementType())
        .parentId(announcement.getParentId())
        .comment(announcement.getComment())
        .contributors(announcement.getContributors())
        .build();
  }

  private List<AnnouncementSimpleModel> convertToSimpleModels(List<AnnouncementModel> announcementModels) {
    return announcementModels
        .stream()
        .map(this::convertToSimpleModel)
        .collect(toList());
  }

  /**
   * A NEW record always counts as unpublished. A CURRENT record counts as unpublished only while a
   * draft exists. Any other type, such as HISTORICAL or TRASH, never does.
   */
  private boolean isUnpublishedChanges(AnnouncementModel announcement) {
    if (GDPRVersionType.NEW.getType().equals(announcement.getAnnouncementType())) {
      return true;
    }else if (GDPRVersionType.CURRENT.getType().equals(announcement.getAnnouncementType())) {
      return announcementManager.getDraftAnnouncement(announcement.getId()) != null;
    }else {
      return false;
    }
  }

  /**
   * Collects the groups used by current announcements, filtered by name and capped at GROUP_LIMIT.
   * If any current announcement has a blank group, it is shown to everyone, so every group becomes
   * a candidate and the scan stops. Otherwise the comma-separated groups of all records are
   * combined without duplicates.
   */
  public List<String> getAnnouncementGroups(String groupName) {
    Set<String> groups = new HashSet<>();
    for (AnnouncementModel announcement : announcementManager.getAnnouncementsByTypes(GDPRVersionType.CURRENT.getType())) {
      if (isBlank(announcement.getGroup())) {
        groups.addAll(groupManager.getAllGroups());
        break;
      }
      if (announcement.getGroup() != null) {
        List<String> groupList = newArrayList(announcement.getGroup().split(","));
        groups.addAll(groupList);
      }
    }
    return processContent(groups, groupName, GROUP_LIMIT);
  }

  /**
   * Offers every known group, filtered by name and capped at GROUP_LIMIT, whatever the
   * announcements use.
   */
  public List<String> getGroups(String groupName) {
    Set<String> groups = new HashSet<>(groupManager.getAllGroups());
    return processContent(groups, groupName, GROUP_LIMIT);
  }

  /**
   * Gathers parent-content keys from current announcements. Any record with blank parent content
   * applies everywhere, so it brings in all parent content and stops the scan. The keys are turned
   * into a name/key map filtered by name and capped at PARENT_CONTENT_LIMIT entries. The source
   * map's keys are distinct, so toMap meets no duplicate key.
   */
  public Map<String, String> getAnnouncementParentContent(String parentContentName) {
    Set<String> parentContents = new HashSet<>();
    for (AnnouncementModel announcement : announcementManager.getAnnouncementsByTypes(GDPRVersionType.CURRENT.getType())) {
      if (isBlank(announcement.getParentContent())) {
        parentContents.addAll(parentContentManager.getAllParentContent());
        break;
      }
      parentContents.addAll(
              announcement.getParentContent() == null
                      ? new ArrayList<>()
                      : newArrayList(announcement.getParentContent().split(",")));
    }
    Map<String, String> nameKey = parentContentManager.filterParentContent(new ArrayList<>(parentContents), parentContentName);
    return nameKey.entrySet()
            .stream()
            .limit(PARENT_CONTENT_LIMIT)
            .collect(toMap(Map.Entry::getKey, Map.Entry::getValue));
  }

  /**
   * Gives the same name/key result as getAnnouncementParentContent but starts from all parent
   * content, not from what announcements use.
   */
  public Map<String, String> getParentContent(String parentContentName) {
    Set<String> parentContents = new HashSet<>(parentContentManager.getAllParentContent());
    Map<String, String> nameKey = parentContentManager.filterParentContent(new ArrayList<>(parentContents), parentContentName);
    return nameKey.entrySet()
            .stream()
            .limit(PARENT_CONTENT_LIMIT)
            .collect(toMap(Map.Entry::getKey, Map.Entry::getValue));
  }

  /**
   * A non-null name keeps items containing it, ignoring case, for example "dev" keeps
   * "Developers". The list is then capped at the limit. The input is a Set, so which items survive
   * the cap is not defined by this code.
   */
  private List<String> processContent(
      Set<String> contentItems, String contentName, Integer contentLimit) {
    List<String> result;
    if (contentName != null) {
      result = contentItems.stream()
              .filter(content -> containsIgnoreCase(content, contentName))
              .limit(contentLimit)
              .collect(toList());
    } else {
      result = contentItems.stream()
              .limit(contentLimit)
              .collect(toList());
    }
    return result;
  }

  /**
   * Fixed labels for the announcement display types, returned as a new mutable list on each call.
   */
  public List<String> getAnnouncementTypes() {
    return newArrayList(
        "Dialog in the screen center",
        "Footer banner in the bottom",
        "Block Log in form",
        "Pin to footer and show dialog in the screen center",
        "Pin to footer and show footer banner in the bottom",
        "Pin to footer and block log in form",
        "Pin to footer"
    );
  }

  /**
   * For the logged-in user, lists the current non-anonymous announcements for their groups plus
   * those without a group. Each is marked with the user's status ("unknown" when no history row
   * exists), the response and the user key. The group query is skipped when the user belongs to no
   * groups. Unlike the other user-facing reads, the result is not sanitized here.
   */
  public List<AnnouncementModel> getUsersAnnouncementsStatistics() {
    GDPRUserModel userModel =
        userManager.getUserOrThrowException(
            "Cannot find logged in user. You should be authorized on the server for doing this.");
    List<String> groupNames = new ArrayList<>(groupManager.getGroupNamesForUser(userModel));
    List<AnnouncementModel> announcementModels = new ArrayList<>();
    if (groupNames.size() != 0) {
      announcementModels.addAll(
          announcementManager.getCurrentNotAnonymousEntitiesByGroups(groupNames));
    }
    announcementModels.addAll(announcementManager.getCurrentNotAnonymousEntitiesWithoutGroup());
    for (AnnouncementModel announcingModel : announcementModels) {
      String status = "unknown";
      String response = "";
      AnnouncementHistoryModel announcementHistoryModel =
          announcementHistoryManager.getHistoryByIdAndUser(
              announcingModel.getId(), userModel.getUserKey());
      if (announcementHistoryModel != null) {
        status = announcementHistoryModel.getAnswer();
        response = announcementHistoryModel.getResponse();
      }
      Map extraFields = getMapData("status", status, "response", (isBlank(response) ? "" : response), "userKey", userModel.getUserKey());
      announcingModel.setExtraFields(extraFields);
    }
    return announcementModels;
  }

  /**
   * Returns the manager's count of active login-form announcements unchanged.
   */
  public Integer getActiveLoginFormAnnouncementsSize() {
    return announcementManager.getActiveLoginFormAnnouncementsSize();
  }
}
