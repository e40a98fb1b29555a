/*
 * Builds a permission-monitoring report for Confluence from two sources: historical entries read
 * page by page from the audit log through AuditSearchService, and current space permissions read
 * from SpacePermissionManager. Each matching entry becomes an EventModel row. The historical
 * methods run a date-range query that returns 1000 entities per page. They filter each entity by
 * category and by the requested user, group or space, then render users, groups and spaces as HTML
 * links, CSV display names or plain names and keys. Each public call creates its own HashMaps, so
 * a user, group or space that repeats within one report is looked up once. The historical results
 * come back as a map holding "results" and "statusCode", and sortEvents can reorder a result list
 * in place afterwards.
 */
package de.telnevia.confluence.gdpr.component.service;

import com.atlassian.audit.api.AuditEntityCursor;
import com.atlassian.audit.api.AuditQuery;
import com.atlassian.audit.api.AuditSearchService;
import com.atlassian.audit.api.AuditService;
import com.atlassian.audit.api.util.pagination.Page;
import com.atlassian.audit.entity.AuditAuthor;
import com.atlassian.audit.entity.AuditEntity;
import com.atlassian.audit.entity.AuditResource;
import com.atlassian.audit.entity.ChangedValue;
import com.atlassian.confluence.api.model.Expansion;
import com.atlassian.confluence.api.model.pagination.PageRequest;
import com.atlassian.confluence.api.model.pagination.SimplePageRequest;
import com.atlassian.confluence.api.model.search.SearchOptions;
import com.atlassian.confluence.api.model.search.SearchPageResponse;
import com.atlassian.confluence.api.model.search.SearchResult;
import com.atlassian.confluence.api.service.search.CQLSearchService;
import com.atlassian.confluence.security.SpacePermissionManager;
import com.atlassian.confluence.spaces.Space;
import com.atlassian.confluence.spaces.SpaceManager;
import com.atlassian.confluence.spaces.SpaceStatus;
import com.atlassian.confluence.user.ConfluenceUser;
import com.atlassian.confluence.user.ConfluenceUserImpl;
import com.atlassian.confluence.user.UserAccessor;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.sal.api.ApplicationProperties;
import com.atlassian.sal.api.UrlMode;
import com.atlassian.sal.api.message.I18nResolver;
import com.atlassian.sal.api.user.UserKey;
import com.atlassian.user.EntityException;
import com.atlassian.user.Group;
import com.atlassian.user.GroupManager;
import com.atlassian.user.User;
import com.atlassian.user.search.page.PagerUtils;

import de.telnevia.confluence.gdpr.model.EventModel;
import com.google.common.collect.Lists;
import de.telnevia.gdpr.shared.util.Maps;

import java.security.Principal;
import java.time.Instant;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.TimeoutException;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringEscapeUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

@Component
public class PermissionMonitoringService {
    private static final Logger log = LoggerFactory.getLogger(PermissionMonitoringService.class);
    private final UserAccessor userManager;
    private final GroupManager groupManager;
    private final AuditService auditService;
    private final SpaceManager spaceManager;
    private final SpacePermissionManager spacePermissionManager;
    private final CQLSearchService cqlSearchService;
    /**
     * Canonical base URL, read once at construction and put in front of every HTML link built by
     * the format methods; because the field is final, a later change to the base URL is not seen
     * by this instance.
     */
    private final String baseUrl;
    private final AuditSearchService auditSearchService;

    /**
     * Turns audit category and action i18n keys into Locale.US text; the category matching below
     * compares that text with English labels.
     */
    @ComponentImport
    private final I18nResolver i18n;

    private final List<AuditRecordCategoryType> allowedEventCategories =
            Lists.newArrayList(
                    AuditRecordCategoryType.UsersAndGroups,
                    AuditRecordCategoryType.Permissions,
                    AuditRecordCategoryType.Spaces
            );

    /**
     * Only stores the injected host components and resolves the base URL; it makes no lookups, so
     * construction does not depend on users, groups or spaces existing.
     */
    @Autowired
    public PermissionMonitoringService(@ComponentImport UserAccessor userManager,
                                       @ComponentImport GroupManager groupManager,
                                       @ComponentImport @Qualifier("auditService") AuditService auditService,
                                       @ComponentImport SpaceManager spaceManager,
                                       @ComponentImport SpacePermissionManager spacePermissionManager,
                                       @ComponentImport ApplicationProperties applicationProperties,
                                       @ComponentImport CQLSearchService cqlSearchService,
                                       @ComponentImport AuditSearchService auditSearchService,
                                       I18nResolver i18n) {
        this.userManager = userManager;
        this.groupManager = groupManager;
        this.auditService = auditService;
        this.spaceManager = spaceManager;
        this.spacePermissionManager = spacePermissionManager;
        this.baseUrl = applicationProperties.getBaseUrl(UrlMode.CANONICAL);
        this.cqlSearchService = cqlSearchService;
        this.auditSearchService = auditSearchService;
        this.i18n = i18n;
    }

    private Optional<User> getUserFromCachedMapByNames(String userNameAsString, Map<String, User> userNameToObjectMap) {
        // Looks the user up by its (historical) user name; misses are cached as well.
        User currentUser;
        // containsKey is used rather than a null check on get, because a cached miss is stored as
        // a null value and must count as already looked up.
        if (userNameToObjectMap.containsKey(userNameAsString)) {
            currentUser = userNameToObjectMap.get(userNameAsString);
        } else {
            currentUser = userManager.getUserByName(userNameAsString);
            userNameToObjectMap.put(userNameAsString, currentUser);
        }

        return (currentUser == null) ? Optional.empty() : Optional.of(currentUser);
    }

    private Optional<User> getUserFromCachedMapByIds(String userNameAsString, Map<String, User> userNameToObjectMap) {
        // Looks the user up by its user key; misses are cached as well.
        User currentUser;
        // Same caching rule as the name lookup, but the string is treated as a user key, so a
        // value that is really a user name resolves only if it happens to equal some user's key.
        if (userNameToObjectMap.containsKey(userNameAsString)) {
            currentUser = userNameToObjectMap.get(userNameAsString);
        } else {
            currentUser = userManager.getUserByKey(new UserKey(userNameAsString));
            userNameToObjectMap.put(userNameAsString, currentUser);
        }

        return (currentUser == null) ? Optional.empty() : Optional.of(currentUser);
    }

    /**
     * Unlike the user lookups, a miss is not cached here, so a group that cannot be found is
     * queried again every time its name appears; an EntityException is treated the same as a group
     * that does not exist.
     */
    private Optional<Group> getGroupFromCachedMap(String groupNameAsString, Map<String, Group> groupNameToObjectMap) {
        if (groupNameToObjectMap.containsKey(groupNameAsString)) {
            return Optional.of(groupNameToObjectMap.get(groupNameAsString));
        } else {
            try {
                Group group = groupManager.getGroup(groupNameAsString);
                if (group != null) {
                    groupNameToObjectMap.put(groupNameAsString, group);
                    return Optional.of(group);
                }
            } catch (EntityException e) {
            }
        }
        return Optional.empty();
    }

    /**
     * Splits a comma-separated list of user keys, resolves each key through the cache and formats
     * it, then joins the results with ", ". For example, in csv "k1,k2" becomes "Full Name One,
     * Unknown user 'k2'" when only k1 resolves.
     */
    private String getFormattedUserIds(String userNameString, String format, Map<String, User> userNameToObjectMap) {
        if (StringUtils.isBlank(userNameString)) return "";
        // The parts are not trimmed, so "a, b" looks up " b" including its leading space; a blank
        // input returns "" before any lookup.
        if (userNameString.contains(",")) {
            List<String> userNamesList = Lists.newArrayList(userNameString.split(","));
            return userNamesList.stream().map(userName -> {
                Optional<User> user = getUserFromCachedMapByIds(userName, userNameToObjectMap);
                return formatUser(user, userName, format);
            }).collect(Collectors.joining(", "));
        } else {
            Optional<User> user = getUserFromCachedMapByIds(userNameString, userNameToObjectMap);
            return formatUser(user, userNameString, format);
        }
    }

    /**
     * Same as the key variant, but each part is resolved by user name; this is the form used for
     * affected users and for authors in the audit reports.
     */
    private String getFormattedUserNames(String userNameString, String format, Map<String, User> userNameToObjectMap) {
        if (StringUtils.isBlank(userNameString)) return "";
        if (userNameString.contains(",")) {
            List<String> userNamesList = Lists.newArrayList(userNameString.split(","));
            return userNamesList.stream().map(userName -> {
                Optional<User> user = getUserFromCachedMapByNames(userName, userNameToObjectMap);
                return formatUser(user, userName, format);
            }).collect(Collectors.joining(", "));
        } else {
            Optional<User> user = getUserFromCachedMapByNames(userNameString, userNameToObjectMap);
            return formatUser(user, userNameString, format);
        }
    }

    /**
     * For example, O'Neil becomes O&#39;Neil, so the value cannot end a single-quoted href or
     * break out of the link text.
     */
    private static String escapeHtml(String value) {
        // escapeHtml4 leaves single quotes alone, but the links use single-quoted attributes
        return StringEscapeUtils.escapeHtml4(value).replace("'", "&#39;");
    }

    /**
     * The anonymous check comes before the lookup result is considered, so null, "null" or
     * "anonymous" in any letter case prints "Anonymous" even when a user with that name exists. A
     * name that did not resolve prints "Unknown user '<name>'". A resolved user becomes a profile
     * link in html, the full name in csv, and the user name in any other format.
     */
    private String formatUser(Optional<User> optionalUser, String historicalUserName, String outputFormat) {
        if (historicalUserName == null || StringUtils.equalsIgnoreCase("null", historicalUserName) ||
                StringUtils.equalsIgnoreCase("anonymous", historicalUserName)) return "Anonymous";

        if (!optionalUser.isPresent()) {
            return "Unknown user '" + ("html".equals(outputFormat) ? escapeHtml(historicalUserName) : historicalUserName) + "'";
        }

        User user = optionalUser.get();
        if ("html".equals(outputFormat)) {
            // The user name sits inside a single-quoted href and the full name is link text; both
            // are escaped for that reason.
            return  "<a target='_blank' href='" + baseUrl + "/users/viewuserprofile.action?username=" + escapeHtml(user.getName()) + "'>" + escapeHtml(user.getFullName()) + "</a>";
        } else if ("csv".equals(outputFormat)) {
            return user.getFullName();
        }

        return user.getName();
    }

    /**
     * Joins the formatted groups by string concatenation and adds ", " only after the first item;
     * for example, "g1,g2" in csv gives "g1, g2".
     */
    private String getFormattedGroupNames(String groupNameString, String outputFormat, Map<String, Group> groupNameObjectMap) {
        if (StringUtils.isBlank(groupNameString)) return "";

        if (groupNameString.contains(",")) {
            String result = "";
            List<String> groupNamesList = Lists.newArrayList(groupNameString.split(","));
            for (String groupName: groupNamesList) {
                Optional<Group> optionalGroup = getGroupFromCachedMap(groupName, groupNameObjectMap);
                result += (result.isEmpty() ? "" : ", ") + formatGroup(optionalGroup, groupName, outputFormat);
            }
            return result;
        } else {
            Optional<Group> optionalGroup = getGroupFromCachedMap(groupNameString, groupNameObjectMap);
            return formatGroup(optionalGroup, groupNameString, outputFormat);
        }
    }

    /**
     * Every format prints the historical name passed in rather than the resolved group's own name,
     * so the csv branch and the fallthrough return the same value.
     */
    private String formatGroup(Optional<Group> optionalGroup, String historicalGroupName, String outputFormat) {
        if (!optionalGroup.isPresent()) {
            return "Unknown group '" + ("html".equals(outputFormat) ? escapeHtml(historicalGroupName) : historicalGroupName) + "'";
        }

        if ("html".equals(outputFormat)) {
            // Links to the admin member search for the group, using the escaped name both in the
            // query parameter and as the link text.
            return  "<a target='_blank' href='" + baseUrl + "/admin/users/domembersofgroupsearch.action?membersOfGroupTerm=" + escapeHtml(historicalGroupName) + "'>" + escapeHtml(historicalGroupName) + "</a>";
        } else if ("csv".equals(outputFormat)) {
            return historicalGroupName;
        }
        return historicalGroupName;
    }

    /**
     * Resolves every entry by space name through the search-based lookup; names that cannot be
     * found are still listed, as "Unknown space '<name>'".
     */
    private String getFormattedSpaceByNames(List<String> spaceKeyNames, String outputFormat, Map<String, Space> spaceNameObjectMap) {
        String result = "";
        for (String spaceName: spaceKeyNames) {
            Optional<Space> optionalSpace = getSpaceByName(spaceName, spaceNameObjectMap);
            result += (result.isEmpty() ? "" : ", ") + formatSpace(optionalSpace, spaceName, outputFormat);
        }
        return result;
    }

    /**
     * Splits a comma-separated string of space names and delegates to the list overload; a single
     * name skips the split, and a blank input returns "".
     */
    private String getFormattedSpaceByNames(String spaceKeyNames, String outputFormat, Map<String, Space> spaceNameObjectMap) {
        if (StringUtils.isBlank(spaceKeyNames)) return "";

        if (spaceKeyNames.contains(",")) {
            List<String> spaceNames = Lists.newArrayList(spaceKeyNames.split(","));
            return getFormattedSpaceByNames(spaceNames, outputFormat, spaceNameObjectMap);
        } else {
            Optional<Space> optionalSpace = getSpaceByName(spaceKeyNames, spaceNameObjectMap);
            return formatSpace(optionalSpace, spaceKeyNames, outputFormat);
        }
    }

    /**
     * Like the name variant but resolves each part with spaceManager.getSpace, so every part must
     * be a space key.
     */
    private String getFormattedSpaceByKey(String splittedSpaceKeys, String outputFormat, Map<String, Space> spaceNameObjectMap) {
        if (StringUtils.isBlank(splittedSpaceKeys)) return "";
        if (splittedSpaceKeys.contains(",")) {
            String result = "";
            List<String> spaceNames = Lists.newArrayList(splittedSpaceKeys.split(","));
            for (String spaceName: spaceNames) {
                Optional<Space> optionalSpace = getSpaceByKey(spaceName, spaceNameObjectMap);
                result += (result.isEmpty() ? "" : ", ") + formatSpace(optionalSpace, spaceName, outputFormat);
            }
            return result;
        } else {
            Optional<Space> optionalSpace = getSpaceByKey(splittedSpaceKeys, spaceNameObjectMap);
            return formatSpace(optionalSpace, splittedSpaceKeys, outputFormat);
        }
    }

    /**
     * A resolved space becomes a link to /display/<key> with the space name as text in html, the
     * space name in csv, and the key in any other format; an unresolved one echoes the input
     * string as given.
     */
    private String formatSpace(Optional<Space> optionalSpace, String probablyKey, String outputFormat) {
        if (!optionalSpace.isPresent()) {
            return "Unknown space '" + ("html".equals(outputFormat) ? escapeHtml(probablyKey) : probablyKey) + "'";
        }


        Space space = optionalSpace.get();
        if ("html".equals(outputFormat)) {
            return "<a target='_blank' href='" + baseUrl + "/display/" + escapeHtml(space.getKey()) + "'>" + escapeHtml(space.getName()) + "</a>";
        } else if ("csv".equals(outputFormat)) {
            return space.getName();
        }

        return space.getKey();
    }

    /**
     * Sorts in place and ignores an unknown or null sortBy. Comparator.comparing is used without a
     * null guard, so every model must have a non-null value for the chosen field. "user" sorts by
     * the formatted userName text and "eventType" sorts by the summary.
     */
    public void sortEvents(List<EventModel> eventModels, String sortBy) {
        if ("dateAsc".equals(sortBy)) Collections.sort(eventModels, Comparator.comparing(EventModel::getDate));
        if ("dateDesc".equals(sortBy)) Collections.sort(eventModels, Comparator.comparing(EventModel::getDate).reversed());
        if ("user".equals(sortBy)) Collections.sort(eventModels, Comparator.comparing(EventModel::getUserName));
        if ("eventType".equals(sortBy)) Collections.sort(eventModels, Comparator.comparing(EventModel::getSummary));
    }

    /**
     * The same map holds entries keyed by space key (from this method) and by space name (from
     * getSpaceByName), so a string resolves to whatever entry was cached under it first. A miss is
     * not cached.
     */
    private Optional<Space> getSpaceByKey(String spaceKey, Map<String, Space> spaceNameObjectMap) {
        Optional<Space> optionalSpace = Optional.empty();

        if (spaceNameObjectMap.containsKey(spaceKey)) return Optional.of(spaceNameObjectMap.get(spaceKey));

        Space space = spaceManager.getSpace(spaceKey);
        if (space != null) {
            spaceNameObjectMap.put(spaceKey, space);
            return Optional.of(space);
        }

        return optionalSpace;
    }

    /**
     * Turns comma-separated space names into keys; names that cannot be resolved are dropped, so
     * the list can be shorter than the input, and a blank input gives an empty list.
     */
    private List<String> getSpaceKeysByName(String splittedSpaceNames, Map<String, Space> spaceNameObjectMap) {
        List<String> spaceKeys = Lists.newArrayList();
        if (StringUtils.isNotBlank(splittedSpaceNames)) {
            if (splittedSpaceNames.contains(",")) {
                List<String> spaceNames = Lists.newArrayList(splittedSpaceNames.split(","));
                for (String spaceName : spaceNames) {
                    Optional<Space> optionalSpace = getSpaceByName(spaceName, spaceNameObjectMap);
                    optionalSpace.ifPresent(space -> spaceKeys.add(space.getKey()));
                }
            } else {
                Optional<Space> optionalSpace = getSpaceByName(splittedSpaceNames, spaceNameObjectMap);
                optionalSpace.ifPresent(space -> spaceKeys.add(space.getKey()));
            }
        }
        return spaceKeys;
    }

    /**
     * Runs a CQL site search restricted to spaces with a one-item page (start 0, limit 1), then
     * loads the hit through SpaceManager by its key. Only a successful result is cached, under the
     * name. Any exception, including a search failure or a non-space entity, yields an empty
     * result. The match is a text search, so the single hit kept is the highest-ranked space,
     * which need not have exactly this name.
     */
    private Optional<Space> getSpaceByName(String spaceName, Map<String, Space> spaceNameObjectMap) {
        Optional<Space> optionalSpace = Optional.empty();
        if (spaceNameObjectMap.containsKey(spaceName)) return Optional.of(spaceNameObjectMap.get(spaceName));

        PageRequest pageRequest = new SimplePageRequest(0, 1);

        try {
            // escape backslashes and quotes so the name stays inside the CQL string literal
            String escapedSpaceName = spaceName.replace("\\", "\\\\").replace("\"", "\\\"");
            SearchPageResponse<SearchResult> contents =
                    cqlSearchService.search("siteSearch ~ \"" + escapedSpaceName + "\" AND type = \"space\"",
                    SearchOptions.buildDefault(), pageRequest, new Expansion[0]);

            if (contents.size() > 0) {
                for (SearchResult searchResult : contents.getResults()) {
                    com.atlassian.confluence.api.model.content.Space searchResultEntitySpace =
                            (com.atlassian.confluence.api.model.content.Space) searchResult.getEntity();

                    if (searchResultEntitySpace != null) {
                        Space space = spaceManager.getSpace(searchResultEntitySpace.getKey());
                        if (space != null) {
                            spaceNameObjectMap.put(spaceName, space);
                            return Optional.of(space);
                        }
                    }
                }
            }
        } catch (Exception e) {
        }

        return optionalSpace;
    }

    /**
     * Collects the union of group names for all given users; user names that do not resolve are
     * skipped, and a user whose groups cannot be read adds nothing after its stack trace is
     * printed.
     */
    private Set<String> getGroupNamesForUsers(Set<String> userNames) {
        Set<String> groupNamesForUsers = new HashSet<>();
        for (String userName : userNames) {
            ConfluenceUser confluenceUser = userManager.getUserByName(userName);
            if (confluenceUser != null) {
                try {
                    List<Group> groups = PagerUtils.toList(groupManager.getGroups(confluenceUser));
                    for (Group group : groups) {
                        groupNamesForUsers.add(group.getName());
                    }
                } catch (EntityException e) {
                    e.printStackTrace();
                }
            }
        }
        return groupNamesForUsers;
    }

    /**
     * Returns the member names of the group, or an empty list when the group is missing or any
     * exception occurs, so callers cannot tell an empty group from a failed lookup.
     */
    private List<String> getUserNamesFromGroup(String groupNameToSearch) {
        try {
            Group group = groupManager.getGroup(groupNameToSearch);
            if (group != null) {
                List<String> userNames = PagerUtils.toList(groupManager.getMemberNames(group));
                return userNames;
            }
            return Lists.newArrayList();
        } catch (Exception e) {
            return Lists.newArrayList();
        }
    }

    /**
     * Takes the first changed value whose key equals fieldName and returns its new or old value.
     * When nothing matches, get() throws NoSuchElementException, which the catch turns into "", as
     * it does for a null list.
     */
    private String getChangeValue(List<ChangedValue> changedValues, String fieldName, boolean getNew) {
        try {
            ChangedValue resultChangedValue = changedValues.stream().filter(changedValue -> changedValue.getKey().equals(fieldName)).findFirst().get();
            return getNew ? resultChangedValue.getTo() : resultChangedValue.getFrom();
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * Returns the name of the first resource whose type equals objectType, or "" when there is
     * none or the list cannot be read.
     */
    private String getAssociatedObjectByType(List<AuditResource> associatedObjects, String objectType) {
        try {
            AuditResource resultAssociatedObject = associatedObjects.stream().filter(associatedObject -> associatedObject.getType().equals(objectType)).findFirst().get();
            return resultAssociatedObject.getName();
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * Maps an English category label to the enum. "ALL" must match exactly, and any other text,
     * including null, becomes Other.
     */
    private AuditRecordCategoryType getAuditRecordCategoryFromString(String categoryAsString) {
        if ("ALL".equals(categoryAsString)) return AuditRecordCategoryType.All;
        if ("Permissions".equals(categoryAsString)) return AuditRecordCategoryType.Permissions;
        if ("Users and groups".equals(categoryAsString)) return AuditRecordCategoryType.UsersAndGroups;
        if ("Spaces".equals(categoryAsString)) return AuditRecordCategoryType.Spaces;

        return AuditRecordCategoryType.Other;
    }

    /**
     * All and Other return false, so the "ALL" filter covers only the three categories listed
     * here.
     */
    private boolean isAllowedAuditCategories(AuditRecordCategoryType auditRecordCategoryType) {
        // for filter purposes
        return auditRecordCategoryType == AuditRecordCategoryType.Permissions ||
                auditRecordCategoryType == AuditRecordCategoryType.Spaces ||
                auditRecordCategoryType == AuditRecordCategoryType.UsersAndGroups;
    }

    /**
     * The anonymous placeholder is named "anonymous", which formatUser later prints as
     * "Anonymous".
     */
    private ConfluenceUser getConfluenceUserFromAudit(AuditAuthor auditAuthor) {
        // Anonymous and key-less authors get placeholder users, others are resolved by their key.
        String authorName = auditAuthor.getName();
        String authorKey = auditAuthor.getId();

        return StringUtils.equals("Anonymous", authorName) ?
                new ConfluenceUserImpl("anonymous", "Anonymous", "anonymous@noemail") :
                StringUtils.isBlank(authorKey) ?
                        new ConfluenceUserImpl(authorName, authorName, "unknown@noemail") :
                        Optional.ofNullable(userManager.getUserByKey(new UserKey(authorKey)))
                                .orElseGet(() -> new ConfluenceUserImpl(authorName, authorName, "unknown@noemail"));
    }

    /**
     * Reads the audit log for the date range and keeps entries in the requested category that
     * touch the requested user or group, or any entry when a space key is given. The space filter
     * then narrows entries by space. Category and action texts come from i18n keys in Locale.US.
     * Affected users are recorded by key and resolved to current names before matching. Each kept
     * entry becomes one EventModel with a date, author, category, affected users and groups,
     * summary and details.
     */
    public Map filterHistoricalEventsV2(String outputFormat, String eventTypeToSearch, String userNameToSearch, String groupNameToSearch, String spaceKeyToSearch,
                                                 Long fromDate, Long toDate, String orderBy) {
        // A missing start means epoch 0 and a missing end means now, so passing both as null
        // covers the whole log up to the call.
        Instant instantFrom = (fromDate == null) ? Instant.ofEpochMilli(0) : Instant.ofEpochMilli(fromDate);
        Instant instantTo = (toDate == null) ? Instant.ofEpochMilli(new Date().getTime()) : Instant.ofEpochMilli(toDate);
        boolean isSearchByUser = StringUtils.isNotBlank(userNameToSearch);
        boolean isSearchByGroup = StringUtils.isNotBlank(groupNameToSearch);
        boolean isSearchBySpace = StringUtils.isNotBlank(spaceKeyToSearch);
        Set<String> userNames = new HashSet<>();
        Set<String> groupNames = new HashSet<>();

        // A user search also matches events on any group the user currently belongs to, because
        // those group names join the group set.
        if (isSearchByUser) {
            userNames.add(userNameToSearch);
            Set<String> userNameSet = new HashSet<>();
            userNameSet.add(userNameToSearch);
            groupNames.addAll(getGroupNamesForUsers(userNameSet));
        }

        // A group search adds the group's current members to the user set, so events on any member
        // match too.
        if (isSearchByGroup) {
            userNames.addAll(getUserNamesFromGroup(groupNameToSearch));
            groupNames.add(groupNameToSearch);
        }

        // Used only when isSearchByUser is true. If the requested name does not resolve, this
        // stays null, and the user check further down then skips every entry.
        ConfluenceUser userToSearchObj = userManager.getUserByName(userNameToSearch);
        AuditRecordCategoryType eventTypeToSearchCategory = getAuditRecordCategoryFromString(eventTypeToSearch);
        AuditQuery auditQuery = buildQuery(eventTypeToSearch, instantFrom, instantTo);
        Date timeoutStartDate = new Date();
        List<EventModel> eventResultList =  Lists.newArrayList();

        log.debug("Start searching audit log data...");
        log.debug(String.format("isSearchByUser ?= %s, isSearchByGroup ?= %s, isSearchBySpace ?= %s", isSearchByUser, isSearchByGroup, isSearchBySpace));

        // Lookup caches shared by all format calls in this request; they are discarded when the
        // method returns.
        Map<String, Space> spaceNameObjectMap = new HashMap<>();
        Map<String, User> userNameObjectMap = new HashMap<>();
        Map<String, Group> groupNameObjectMap = new HashMap<>();

        try {
            Page<AuditEntity, AuditEntityCursor> auditEntityCursorPage = auditSearchService.findBy(auditQuery,
                    new com.atlassian.audit.api.util.pagination.PageRequest.Builder()
                            .offset(0)
                            .limit(1000)
                            .build());

            // The elapsed time is checked only between pages, in whole seconds, and must exceed
            // 60. For example, 60 999 ms counts as 60 and the loop continues, so a page that has
            // started always finishes.
            while (auditEntityCursorPage != null) {
                // timeout after 60 sec
                long seconds = ( (new Date().getTime() - timeoutStartDate.getTime()) / 1000 );
                if (seconds > 60) throw new TimeoutException("Timeout exception");

                for (AuditEntity auditEntity: auditEntityCursorPage.getValues()) {
                    log.debug(auditEntity.toString());

                    // The category key is resolved in Locale.US so that the English labels in
                    // getAuditRecordCategoryFromString match.
                    final String auditRecordCategoryI18nAsString = auditEntity.getAuditType().getCategoryI18nKey();
                    final String auditCategoryAsString =  i18n.getText(Locale.US, auditRecordCategoryI18nAsString);
                    final AuditRecordCategoryType auditRecordCategoryType = getAuditRecordCategoryFromString(auditCategoryAsString);

                    // With the "ALL" filter, an entry is skipped unless its category is
                    // Permissions, Spaces or UsersAndGroups. With a specific filter, only that
                    // category passes. An unrecognised filter string maps to Other, so only
                    // Other-category entries pass.
                    if ((eventTypeToSearchCategory != AuditRecordCategoryType.All || !isAllowedAuditCategories(auditRecordCategoryType)) &&
                            eventTypeToSearchCategory != auditRecordCategoryType) continue;

                    ConfluenceUser author = getConfluenceUserFromAudit(auditEntity.getAuthor());
                    final String actionI18n = auditEntity.getAuditType().getActionI18nKey();
                    final String action = i18n.getText(Locale.US, actionI18n);
                    // Affected users are stored by key; each key is resolved to the current user
                    // name, and blank or unresolvable keys are dropped before the names are joined
                    // with commas.
                    String affectedUsers =
                            auditEntity.getAffectedObjects()
                                    .stream()
                                    .filter(e -> StringUtils.equals("User", e.getType()))
                                    .map(AuditResource::getId)
                                    .filter(StringUtils::isNotBlank)
                                    .map(key -> userManager.getUserByKey(new UserKey(key)))
                                    .filter(Objects::nonNull)
                                    .map(Principal::getName)
                                    .collect(Collectors.joining(","));
                    // Group resources contribute their id, which is then compared with group names
                    // in the group set and looked up as a group name for display.
                    String affectedGroup =
                            auditEntity.getAffectedObjects()
                                    .stream()
                                    .filter(e -> StringUtils.equals("Group", e.getType()))
                                    .map(AuditResource::getId)
                                    .collect(Collectors.joining(","));
                    // Space resources contribute their historical name; keys are found later by
                    // the search-based name lookup.
                    String affectedSpace =
                            auditEntity.getAffectedObjects()
                                    .stream()
                                    .filter(e -> StringUtils.equals("Space", e.getType()))
                                    .map(AuditResource::getName)
                                    .collect(Collectors.joining(","));

                    // An entry is kept only if one of its affected users is in the user set, one
                    // of its groups is in the group set, or a space search is active. With no
                    // user, group or space filter, both sets are empty and no entry passes.
                    if (!isContainAffectedObject(userNames, affectedUsers) &&
                            !isContainAffectedObject(groupNames, affectedGroup) &&
                            !isSearchBySpace) continue;

                    String detailsField = "";
                    // For Spaces-category entries, the affected space names are resolved as a
                    // single string to one key that must equal the requested key. For other
                    // categories, the requested key must be among the keys resolved from each
                    // affected name.
                    if (isSearchBySpace) {
                        if (auditRecordCategoryType == AuditRecordCategoryType.Spaces) {
                            Optional<Space> spaceOptional = getSpaceByName(affectedSpace, spaceNameObjectMap);
                            String currentSpaceKey = spaceOptional.isPresent() ? spaceOptional.get().getKey() : "";
                            // A space that cannot be resolved gives "", which never equals a
                            // non-blank requested key, so such entries are skipped.
                            if (!StringUtils.equals(spaceKeyToSearch, currentSpaceKey)) continue;
                            detailsField = getFormattedSpaceByKey(currentSpaceKey, outputFormat, spaceNameObjectMap);
                        } else {
                            List<String> affectedSpaceKeys = getSpaceKeysByName(affectedSpace, spaceNameObjectMap);
                            if (!affectedSpaceKeys.contains(spaceKeyToSearch)) continue;
                            detailsField = getFormattedSpaceByKey(String.join(",", affectedSpaceKeys), outputFormat, spaceNameObjectMap);
                        }
                    }

                    // The summary joins the localized category and action, for example
                    // "Permissions: <action text>".
                    String summaryField = auditCategoryAsString + ": " + action;
                    String resultUserNameField = "";
                    String formattedUsers = getFormattedUserNames(affectedUsers, outputFormat, userNameObjectMap);
                    String formattedGroups = getFormattedGroupNames(affectedGroup, outputFormat, groupNameObjectMap);

                    // The userName column lists the formatted users first, then the groups, joined
                    // by ", " only when both are present.
                    if (!formattedUsers.isEmpty()) resultUserNameField += formattedUsers;
                    if (!formattedUsers.isEmpty() && !formattedGroups.isEmpty()) resultUserNameField += ", ";
                    if (!formattedGroups.isEmpty()) resultUserNameField += formattedGroups;


                    // An entry that lists no affected users passes this check, for example one
                    // that matched through the group set; one that lists users must include the
                    // requested user's current name.
                    if (isSearchByUser) {
                        List<String> splittedUserNames = affectedUsers.isEmpty() ? Lists.<String>newArrayList() : Lists.newArrayList(affectedUsers.split(","));
                        if (userToSearchObj == null ||
                                !splittedUserNames.isEmpty() &&
                                !splittedUserNames.contains(userToSearchObj.getName())) continue;
                    }

                    // Permission entries carry the permission in the "Type" changed value. If both
                    // an old and a new value are present, the "Added" text wins because it is
                    // assigned second.
                    if (auditRecordCategoryType == AuditRecordCategoryType.Permissions) {
                        String oldPermission = getChangeValue(auditEntity.getChangedValues(), "Type", false);
                        String newPermission = getChangeValue(auditEntity.getChangedValues(), "Type", true);
                        String object = "";

                        if (StringUtils.isNotBlank(oldPermission)) object = "Removed permission " + oldPermission ;
                        if (StringUtils.isNotBlank(newPermission)) object = "Added permission " + newPermission ;

                        // The result reads like "Space(s) 'Docs': Added permission X", and the
                        // colon is added only when permission text follows.
                        String formattedSpace = getFormattedSpaceByNames(affectedSpace, outputFormat, spaceNameObjectMap);
                        if (!formattedSpace.isEmpty()) {
                                formattedSpace = "Space(s) '" +formattedSpace + "'";
                                if (StringUtils.isNotBlank(object)) formattedSpace += ": ";
                        }
                        detailsField = formattedSpace + object;
                    }
                    // For UsersAndGroups entries, this replaces any details set by the space
                    // filter above, for example "User(s): alice >> Group(s): staff".
                    if (auditRecordCategoryType == AuditRecordCategoryType.UsersAndGroups) {
                        String formatedUserNames = getFormattedUserNames(affectedUsers, outputFormat, userNameObjectMap);
                        if (!formatedUserNames.isEmpty()) formatedUserNames = "User(s): " + formatedUserNames;

                        String formatedGroupNames = getFormattedGroupNames(affectedGroup, outputFormat, groupNameObjectMap);
                        if (!formatedGroupNames.isEmpty()) formatedGroupNames = "Group(s): " + formatedGroupNames;
                        if (!formatedUserNames.isEmpty() && !formatedGroupNames.isEmpty()) formatedGroupNames = " >> " + formatedGroupNames;

                        detailsField = formatedUserNames + formatedGroupNames;
                    }

                    // Author and affected names are rendered through the same per-request user
                    // cache, so an author who also appears as an affected user is looked up only
                    // once.
                    eventResultList.add(
                            EventModel.builder()
                                    .date(Date.from(auditEntity.getTimestamp()))
                                    .author(getFormattedUserNames(author.getName(), outputFormat, userNameObjectMap))
                                    .type(auditCategoryAsString)
                                    .userName(resultUserNameField)
                                    .summary(summaryField)
                                    .details(detailsField)
                                    .build());
                }

                // Continues with the cursor's next page request; when there is none, the page
                // becomes null and the loop ends.
                auditEntityCursorPage = auditEntityCursorPage.getNextPageRequest().isPresent() ?
                        auditSearchService.findBy(auditQuery, auditEntityCursorPage.getNextPageRequest().get())
                        :
                        null;
            }
        } catch (TimeoutException e) {
            return Maps.getMapData(
                    "results", eventResultList,
                    "statusCode", 1,
                    "message", "Timeout exception"
            );
        }
        return Maps.getMapData("results", eventResultList,  "statusCode", 0);
    }

    /**
     * Reads the same audit data as the V2 method but uses the raw category string and different
     * matching. Permission entries match through affected groups, users or the author, or through
     * a resolved space whose key equals the requested one. UsersAndGroups entries need a user or
     * group search. Spaces entries compare the new "Space key" value. A group filter alone also
     * counts as a user search here.
     */
    public Map filterHistoricalEvents(String outputFormat, String eventTypeToSearch, String userNameToSearch, String groupNameToSearch, String spaceKeyToSearch, Long fromDate, Long toDate, String orderBy) {
        List<EventModel> eventResultList = Lists.newArrayList();
        Instant instantFrom = (fromDate == null) ? Instant.ofEpochMilli(0) : Instant.ofEpochMilli(fromDate);
        Instant instantTo = (toDate == null) ? Instant.ofEpochMilli(new Date().getTime()) : Instant.ofEpochMilli(toDate);
        boolean isSearchByUser = StringUtils.isNotBlank(userNameToSearch) || StringUtils.isNotBlank(groupNameToSearch);
        boolean isSearchBySpace = StringUtils.isNotBlank(spaceKeyToSearch);
        Set<String> userNames = new HashSet<>();

        // The user set holds the requested user plus every member of the requested group. The
        // group set then holds every group any of those users belongs to, which for a group search
        // can be much wider than the requested group.
        if (StringUtils.isNotBlank(userNameToSearch)) userNames.add(userNameToSearch);
        if (StringUtils.isNotBlank(groupNameToSearch)) userNames.addAll(getUserNamesFromGroup(groupNameToSearch));

        Set<String> groupNames = new HashSet<>();
        if (userNames.size() > 0) groupNames.addAll(getGroupNamesForUsers(userNames));

        Map<String, Space> spaceNameObjectMap = new HashMap<>();
        Map<String, User> userNameObjectMap = new HashMap<>();
        Map<String, Group> groupNameObjectMap = new HashMap<>();

        AuditRecordCategoryType eventTypeToSearchCategory = getAuditRecordCategoryFromString(eventTypeToSearch);
        Date startDate = new Date();

        AuditQuery auditQuery = buildQuery(eventTypeToSearch, instantFrom, instantTo);
        try {
            Page<AuditEntity, AuditEntityCursor> auditEntityCursorPage = auditSearchService.findBy(auditQuery,
                    new com.atlassian.audit.api.util.pagination.PageRequest.Builder()
                            .offset(0)
                            .limit(1000)
                            .build());

            while (auditEntityCursorPage != null) {
                long seconds = ( (new Date().getTime() - startDate.getTime()) / 1000 );
                // timeout after 60 sec
                if (seconds > 60) throw new TimeoutException("Timeout exception");

                auditEntityCursorPage.getValues().forEach(auditEntity -> {
                    final String auditRecordCategoryAsString = auditEntity.getAuditType().getCategory();
                    final AuditRecordCategoryType auditRecordCategoryType =
                            getAuditRecordCategoryFromString(auditRecordCategoryAsString);
                    String affectedObjectType = "";
                    String affectedObjectName = "";
                    // affectedObjectType collects types with a leading comma, for example
                    // ",User,Space", and is only tested with contains. affectedObjectName collects
                    // names in the same order.
                    for(AuditResource affectedObject : auditEntity.getAffectedObjects()) {
                        affectedObjectType = affectedObjectType + "," + affectedObject.getType();
                        if (StringUtils.equals("Permissions", auditEntity.getAuditType().getCategory())
                                && StringUtils.equals("User", affectedObject.getType())) {
                            // In Permissions entries a user resource is recorded by key. It is
                            // shown as the user's lower-case name, or as the key itself when it
                            // does not resolve, with "[undefined]" used for a blank key.
                            final String userKey = StringUtils.isNotBlank(affectedObject.getId()) ? affectedObject.getId() : "[undefined]";
                            final ConfluenceUser affectedUser = userManager.getUserByKey(new UserKey(userKey));
                            affectedObjectName =
                                    (affectedObjectName + (affectedObjectName.isEmpty() ? "" : ",") + (affectedUser != null ? affectedUser.getLowerName(): userKey));

                        } else {
                            affectedObjectName = affectedObjectName + (affectedObjectName.isEmpty() ? "" : ",") + affectedObject.getName();
                        }
                    }

                    // The raw audit author name is what gets compared with the user set below, so
                    // an author matches only under the name recorded in the entry.
                    String authorName = auditEntity.getAuthor().getName();
                    if (auditRecordCategoryType == AuditRecordCategoryType.Permissions &&
                            (eventTypeToSearchCategory == AuditRecordCategoryType.All || eventTypeToSearchCategory == AuditRecordCategoryType.Permissions)) {

                        String subject = "";

                        // When both a group and a user are affected, the user formatting wins
                        // because it is assigned second.
                        if (affectedObjectType.contains("Group")) {
                            subject = getFormattedGroupNames(affectedObjectName, outputFormat, groupNameObjectMap);
                        }

                        if (affectedObjectType.contains("User")) {
                            subject = getFormattedUserNames(affectedObjectName, outputFormat, userNameObjectMap);
                        }


                        String oldPermission = getChangeValue(auditEntity.getChangedValues(), "Type", false);
                        String newPermission = getChangeValue(auditEntity.getChangedValues(), "Type", true);
                        String object = "";

                        // The trailing " for " makes the details read like "Docs. Added permission
                        // X for alice"; as above, the added permission replaces the removed one.
                        if (StringUtils.isNotBlank(oldPermission))
                            object = "Removed permission " + oldPermission + " for ";

                        if (StringUtils.isNotBlank(newPermission))
                            object = "Added permission " + newPermission + " for ";

                        // Only the first Space resource is used, and its name is resolved through
                        // the search-based lookup.
                        String historicalSpaceName = getAssociatedObjectByType(auditEntity.getAffectedObjects(), "Space");
                        String formatSpace = "";
                        Optional<Space> optionalSpace = Optional.empty();
                        if (!historicalSpaceName.isEmpty()) {
                            optionalSpace = getSpaceByName(historicalSpaceName, spaceNameObjectMap);
                            formatSpace = formatSpace(optionalSpace, historicalSpaceName, outputFormat) + ". ";
                        }

                        String details = formatSpace + object + subject;
                        // && binds tighter than ||, so this reads as (user search and group match)
                        // or (user resource and user-set match) or (author in the user set).
                        if (isSearchByUser && affectedObjectType.contains("Group") && isContainAffectedObject(groupNames, affectedObjectName) ||
                                affectedObjectType.contains("User") && isContainAffectedObject(userNames, affectedObjectName) ||
                                userNames.contains(authorName)
                        ) {
                            eventResultList.add(new EventModel(
                                    Date.from(auditEntity.getTimestamp()),
                                    auditRecordCategoryAsString,
                                    getFormattedUserNames(authorName, outputFormat, userNameObjectMap),
                                    subject,
                                    auditEntity.getAuditType().getCategory(),
                                    details));
                        } else if (isSearchBySpace &&
                                optionalSpace.isPresent() &&
                                optionalSpace.get().getKey().equals(spaceKeyToSearch)) {
                            eventResultList.add(new EventModel(
                                    Date.from(auditEntity.getTimestamp()),
                                    auditRecordCategoryAsString,
                                    getFormattedUserNames(authorName, outputFormat, userNameObjectMap),
                                    subject,
                                    auditEntity.getAuditType().getCategory(),
                                    details));
                        }
                    } else if (auditRecordCategoryType == AuditRecordCategoryType.UsersAndGroups &&
                            (eventTypeToSearchCategory == AuditRecordCategoryType.All ||
                                    eventTypeToSearchCategory == AuditRecordCategoryType.UsersAndGroups) &&
                            isSearchByUser && (
                            affectedObjectType.contains("Group") &&
                                    isContainAffectedObject(groupNames, affectedObjectName) ||
                                    affectedObjectType.contains("User") &&
                                            isContainAffectedObject(userNames, affectedObjectName) ||
                                    userNames.contains(authorName)
                    )) {
                        String details = "";
                        String subject = "";
                        // Here user and group resources contribute their recorded names directly,
                        // without any key resolution.
                        String affectedUserNames = auditEntity.getAffectedObjects().stream().filter(obj -> obj.getType().equals("User")).map(e -> e.getName()).collect(Collectors.joining(","));
                        String affectedGroupNames = auditEntity.getAffectedObjects().stream().filter(obj -> obj.getType().equals("Group")).map(e -> e.getName()).collect(Collectors.joining(","));

                        // With a group present, the details read "User <users>. Group <groups>"
                        // and the subject is the groups; with only users, both the details and the
                        // subject describe the users.
                        if (affectedObjectType.contains("Group")) {
                            details = details + "User " + getFormattedUserNames(affectedUserNames, outputFormat, userNameObjectMap) + ". " +
                                    "Group " + getFormattedGroupNames(affectedGroupNames, outputFormat, groupNameObjectMap);

                            subject = getFormattedGroupNames(affectedGroupNames, outputFormat, groupNameObjectMap);
                        } else if (affectedObjectType.contains("User")) {
                            details = details + "User " + getFormattedUserNames(affectedUserNames, outputFormat, userNameObjectMap);

                            subject = getFormattedUserNames(affectedUserNames, outputFormat, userNameObjectMap);
                        }

                        eventResultList.add(new EventModel(
                                Date.from(auditEntity.getTimestamp()),
                                auditRecordCategoryAsString,
                                getFormattedUserNames(authorName, outputFormat, userNameObjectMap),
                                subject,
                                auditEntity.getAuditType().getCategory(),
                                details));
                    } else if (auditRecordCategoryType == AuditRecordCategoryType.Spaces &&
                            (eventTypeToSearchCategory == AuditRecordCategoryType.All ||
                                    eventTypeToSearchCategory == AuditRecordCategoryType.Spaces)) {
                        // getChangeValue returns "" when there is no "Space key" change, and
                        // getFormattedSpaceByKey turns "" into empty details.
                        if (isSearchByUser && userNames.contains(authorName)) {
                            String details = getFormattedSpaceByKey(getChangeValue(auditEntity.getChangedValues(), "Space key", true), outputFormat, spaceNameObjectMap);
                            eventResultList.add(new EventModel(
                                    Date.from(auditEntity.getTimestamp()),
                                    auditRecordCategoryAsString,
                                    getFormattedUserNames(authorName, outputFormat, userNameObjectMap),
                                    getFormattedUserNames(authorName, outputFormat, userNameObjectMap),
                                    auditEntity.getAuditType().getCategory(),
                                    details));
                        } else if (isSearchBySpace) {
                            // The space is taken from the new value of the "Space key" change,
                            // which must equal the requested key exactly.
                            final String currentSpaceKey = getChangeValue(auditEntity.getChangedValues(), "Space key", true);
                            if (currentSpaceKey.equals(spaceKeyToSearch)) {
                                eventResultList.add(new EventModel(
                                        Date.from(auditEntity.getTimestamp()),
                                        auditRecordCategoryAsString,
                                        getFormattedUserNames(authorName, outputFormat, userNameObjectMap),
                                        getFormattedUserNames(authorName, outputFormat, userNameObjectMap),
                                        auditEntity.getAuditType().getCategory(),
                                        getFormattedSpaceByKey(currentSpaceKey, outputFormat, spaceNameObjectMap))
                                );
                            }
                        }

                    }
                });

                auditEntityCursorPage = auditEntityCursorPage.getNextPageRequest().isPresent() ?
                        auditSearchService.findBy(auditQuery, auditEntityCursorPage.getNextPageRequest().get())
                        :
                        null;
            }
        } catch (TimeoutException e) {
            return Maps.getMapData(
                    "results", eventResultList,
                    "statusCode", 1,
                    "message", "Timeout exception"
            );
        }
        return Maps.getMapData("results", eventResultList,  "statusCode", 0);
    }

    /**
     * The eventTypeToSearch argument does not narrow the query; both callers filter by category
     * themselves.
     */
    private AuditQuery buildQuery(String eventTypeToSearch, Instant instantFrom, Instant instantTo) {
        // Only the date range is applied; event types are filtered after the search.
        final AuditQuery.Builder builder = AuditQuery.builder();
        builder.from(instantFrom);
        builder.to(instantTo);
        return builder.build();
    }

    /**
     * Returns true as soon as one comma-separated part is in the set; for example, the set {alice}
     * and "bob,alice" match on the second part. A value without a comma is a plain set lookup, so
     * "" matches only if the set contains "".
     */
    private boolean isContainAffectedObject(Set<String> list, String affectedObjects) {
        if (affectedObjects.contains(",")) {
            List<String> affectedObjectsList = Lists.newArrayList(affectedObjects.split(","));
            boolean result = false;
            for (String affectedObject: affectedObjectsList) {
                result = list.stream().anyMatch(listElement -> listElement.equals(affectedObject));
                if (result) return result;
            }
            return result;
        } else {
            return list.contains(affectedObjects);
        }
    }

    /**
     * Lists the permissions that hold now rather than audit history. If space keys are given, the
     * candidates are every user and group holding any permission in those spaces, and the user and
     * group arguments are ignored. Otherwise every current space is checked against the requested
     * user, that user's groups and the listed groups. The result has one row for each space,
     * principal and held Permission constant, and no row sets a date.
     */
    public List<EventModel> filterCurrentEvents(String userNameToSearch, String groupNameToSearch, String spaceKeyToSearch, String format) {
        List<EventModel> eventResultList = Lists.newArrayList();
        Set<String> userNames = new HashSet<>();
        Set<String> groupNames = new HashSet<>();
        Map<String, User> userNameObjectMap = new HashMap<>();
        Map<String, Space> spaceNameObjectMap = new HashMap<>();
        Map<String, Group> groupNameObjectMap = new HashMap<>();

        List<String> spaceKeys;
        if (StringUtils.isNotBlank(spaceKeyToSearch)) {
            // Keys are split on commas without trimming, so "A, B" asks for the key " B".
            if (spaceKeyToSearch.contains(",")) {
                spaceKeys = Lists.newArrayList(spaceKeyToSearch.split(","));
            } else {
                spaceKeys = Lists.newArrayList(spaceKeyToSearch);
            }

            for(String spaceKey : spaceKeys) {
                Space space = spaceManager.getSpace(spaceKey);
                Collection<User> users = spacePermissionManager.getUsersWithPermissions(space);
                users.forEach(user -> userNames.add(user.getName()));
                Collection<Group> groups = spacePermissionManager.getGroupsWithPermissions(space);
                groups.forEach(group -> groupNames.add(group.getName()));
            }
        } else {
            // Without a space filter, every current space is scanned, so the cost grows with the
            // number of spaces times the number of candidate users and groups.
            spaceKeys = Lists.newArrayList(spaceManager.getAllSpaceKeys(SpaceStatus.CURRENT));

            if (StringUtils.isNotBlank(userNameToSearch)) {
                userNames.add(userNameToSearch);
                if (userNames.size() > 0) groupNames.addAll(getGroupNamesForUsers(userNames));
            }

            if (StringUtils.isNotBlank(groupNameToSearch)) {
                // Listed groups are taken as given; names that are unknown simply match no
                // permission.
                List<String> groups = Lists.newArrayList(groupNameToSearch.split(","));
                groupNames.addAll(groups);
            }
        }

        for(String spaceKey : spaceKeys) {
            Space space = spaceManager.getSpace(spaceKey);

            // For group rows, the author column holds the group's members and the userName column
            // holds the group; the summary is the localized text of the permission.
            for(String groupName : groupNames) {
                // The member list is fetched once per group for each space, before the permissions
                // are tested.
                String userNamesFromGroup = String.join(",", getUserNamesFromGroup(groupName));
                Arrays.stream(Permission.values()).filter(permission -> spacePermissionManager.groupHasPermission(permission.getName(), space, groupName)).forEach(permission -> {
                    eventResultList.add(
                            EventModel.builder()
                                    .author(getFormattedUserNames(userNamesFromGroup, format, userNameObjectMap))
                                    .userName(getFormattedGroupNames(groupName, format, groupNameObjectMap))
                                    .summary(i18n.getText(permission.getKey()))
                                    .details(getFormattedSpaceByKey(spaceKey, format, spaceNameObjectMap))
                                    .build()
                    );
                });
            }

            // For user rows, the userName column carries a fixed localized label, and the author
            // column holds the user.
            for(String userName : userNames) {
                User user = userManager.getUserByName(userName);
                Arrays.stream(Permission.values()).filter(permission -> spacePermissionManager.hasPermission(permission.getName(), space, user)).forEach(permission -> {
                    eventResultList.add(
                            EventModel.builder()
                                    .author(getFormattedUserNames(userName, format, userNameObjectMap))
                                    .userName(i18n.getText("java-permission-monitoring.author.name"))
                                    .summary(i18n.getText(permission.getKey()))
                                    .details(getFormattedSpaceByKey(spaceKey, format, spaceNameObjectMap))
                                    .build()
                    );
                });
            }
        }

        return eventResultList;
    }

    /**
     * Pairs each space permission string passed to SpacePermissionManager with the i18n key of its
     * report text; declaration order sets the row order for each group or user.
     */
    enum Permission {
        VIEWSPACE_PERMISSION("VIEWSPACE", "java-permission-monitoring.author.have-permission"),
        CREATEEDIT_PAGE_PERMISSION("EDITSPACE", "java-permission-monitoring.author.create-edit-permission"),
        EDITBLOG_PERMISSION("EDITBLOG", "java-permission-monitoring.author.edit-blog-permission"),
        CREATE_ATTACHMENT_PERMISSION("CREATEATTACHMENT", "java-permission-monitoring.author.create-edit-attachment"),
        EXPORT_SPACE_PERMISSION("EXPORTSPACE", "java-permission-monitoring.author.has-export-permission"),
        ADMINISTER_SPACE_PERMISSION("SETSPACEPERMISSIONS", "java-permission-monitoring.author.has-admin-permission");

        private final String name;
        private final String key;

        Permission(String name, String key) {
            this.name = name;
            this.key = key;
        }

        public String getName() {
            return name;
        }

        public String getKey() {
            return key;
        }
    }

    /**
     * All comes only from the "ALL" filter value and Other stands for any unrecognised label, so
     * neither names a real audit category.
     */
    enum AuditRecordCategoryType {
        All, Other, Permissions, UsersAndGroups, Spaces
    }

}
