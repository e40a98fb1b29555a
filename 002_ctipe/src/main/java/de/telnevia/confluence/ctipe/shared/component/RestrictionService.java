/*
 * Stores inline table editing restrictions for pages and spaces as a JSON list in a content
 * property, and answers whether a user may edit tables inline on a page. Page restrictions live on
 * the page's own content entity and space restrictions on the space description entity, and both
 * go through the same get and save helpers. Stored entries hold user keys, while callers pass and
 * receive comma-separated user names, converted at the edges. Permission answers are cached per
 * user and page, and every public method that changes restrictions clears the whole cache first.
 */
package de.telnevia.confluence.ctipe.shared.component;

import com.atlassian.cache.Cache;
import com.atlassian.cache.CacheManager;
import com.atlassian.confluence.core.ContentEntityManager;
import com.atlassian.confluence.core.ContentEntityObject;
import com.atlassian.confluence.core.ContentPropertyManager;
import com.atlassian.confluence.pages.Page;
import com.atlassian.confluence.pages.PageManager;
import com.atlassian.confluence.security.Permission;
import com.atlassian.confluence.security.PermissionManager;
import com.atlassian.confluence.spaces.Space;
import com.atlassian.confluence.spaces.SpaceManager;
import com.atlassian.confluence.user.ConfluenceUser;
import com.atlassian.confluence.user.UserAccessor;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.sal.api.user.UserKey;
import com.atlassian.user.EntityException;
import com.atlassian.user.GroupManager;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import de.telnevia.confluence.ctipe.shared.model.RestrictionEntityType;
import de.telnevia.confluence.ctipe.shared.model.RestrictionModel;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

@Component
public class RestrictionService {

	private static final Logger log = LoggerFactory.getLogger(RestrictionService.class);
	/**
	 * Name of the shared cache that holds per-user, per-page permission answers as "true" or
	 * "false" strings.
	 */
	private final String RESTRICTIONS_CACHE_NAME = "inline-table-editing-restrictions-cache";
	/**
	 * Content property key under which the JSON list of restrictions is stored, on both pages and
	 * space descriptions.
	 */
	private static final String RESTRICTION_KEY = "ite-restriction-key";
	/**
	 * Letters used to pad the seed string in createHashCode.
	 */
	private static final String ALPHABET = "abcdefghigklmnopqrstuvwxyz";

	@ComponentImport
	private final ContentPropertyManager contentPropertyManager;
	@ComponentImport
	private final ContentEntityManager contentEntityManager;
	@ComponentImport
	private final SpaceManager spaceManager;
	@ComponentImport
	private final GroupManager groupManager;
	@ComponentImport
	private final UserAccessor userAccessor;
	@ComponentImport
	private final PageManager pageManager;
	@ComponentImport
	private final PermissionManager permissionManager;

	/**
	 * Maps "userKey:pageId" to the string form of the last computed permission answer.
	 */
	private final Cache<String , String> restrictionsCache;

	@Autowired
	public RestrictionService(
			ContentPropertyManager contentPropertyManager,
			@ComponentImport CacheManager cacheManager,
			@Qualifier("contentEntityManager") ContentEntityManager contentEntityManager,
			SpaceManager spaceManager,
			GroupManager groupManager,
			UserAccessor userAccessor,
			PageManager pageManager,
			PermissionManager permissionManager) {
		this.contentPropertyManager = contentPropertyManager;
		this.contentEntityManager = contentEntityManager;
		this.spaceManager = spaceManager;
		this.groupManager = groupManager;
		this.userAccessor = userAccessor;
		this.pageManager = pageManager;
		this.permissionManager = permissionManager;
		this.restrictionsCache = cacheManager.getCache(this.RESTRICTIONS_CACHE_NAME);
	}

	//Work with space and page restrictions in common way

	public List<RestrictionModel> getRestrictions(Long pageId, boolean convertRestrictions) throws Exception {
		// The id is looked up as any content entity; when nothing is found, get receives null and
		// throws the not-found key.
		ContentEntityObject ceo = contentEntityManager.getById(pageId);
		return this.get(ceo, convertRestrictions);
	}

	public List<RestrictionModel> getRestrictions(String spaceKey, boolean convertRestrictions) throws Exception {
		Space space = spaceManager.getSpace(spaceKey);
		// An unknown space key passes null, which get turns into the not-found exception.
		return this.get(space != null ? space.getDescription() : null, convertRestrictions);
	}

	/**
	 * Loads the JSON list for the entity, giving an empty list when the property is blank, and
	 * optionally rewrites each entry's user keys as user names. The returned list can be modified,
	 * which the add and update methods rely on when they append or replace entries.
	 */
	private List<RestrictionModel> get(ContentEntityObject ceo, boolean convertRestrictions) throws Exception {
		if (ceo == null) {
			// The message is a message key, not display text; every exception thrown in this class
			// carries such a key.
			throw new Exception("ite.restrictions.exceptions.notFoundContentById");
		}

		String contentPropertyString = contentPropertyManager.getStringProperty(ceo, RESTRICTION_KEY);
		List<RestrictionModel> results =  StringUtils.isNotBlank(contentPropertyString)
				? this.getRestrictionsFromString(contentPropertyString)
				: new ArrayList<>();

		//Convert user keys to user names if needed
		List<RestrictionModel> converted = new ArrayList<>();
		for (RestrictionModel res : results) {
			// Each parsed entry is changed in place rather than copied.
			RestrictionModel restrictionModel = res;
			restrictionModel.setUsers(convertRestrictions
					? this.convertUserKeysToUserNames(res.getUsers())
					: res.getUsers());
			converted.add(restrictionModel);
		}

		return converted;
	}

	private void saveRestriction(Long pageId, List<RestrictionModel> restrictionModels) throws Exception {
		ContentEntityObject ceo = contentEntityManager.getById(pageId);
		this.save(ceo, restrictionModels);
	}

	private void saveRestriction(String spaceKey, List<RestrictionModel> restrictionModels) throws Exception {
		Space space = spaceManager.getSpace(spaceKey);
		this.save(space.getDescription(), restrictionModels);
	}

	/**
	 * Serialises the whole list and overwrites the property, so every save replaces all stored
	 * entries for that entity.
	 */
	private void save(ContentEntityObject ceo, List<RestrictionModel> restrictionModels) throws Exception {

		String json = new Gson().toJson(restrictionModels);

		// A list whose JSON is longer than 4096 characters is rejected before anything is written,
		// so the stored list stays as it was.
		if (json.length() > 4096) {
			throw new Exception("ite.restrictions.exceptions.maxPropertyLength");
		}

		contentPropertyManager.setStringProperty(ceo, RESTRICTION_KEY, json);
	}

	/**
	 * Turns "userA, userB" into the matching user keys joined by commas, trimming each name and
	 * dropping names that resolve to no user. The result can therefore be blank even when the
	 * input is not; blank input is returned as is.
	 */
	private String convertUserNamesToUserKeys(String userNames) {

		if (StringUtils.isBlank(userNames)) return userNames;

		String[] userNameArr = userNames.split(",");

		List<String> userKeyArr = new ArrayList<>();
		for (String name : userNameArr) {
			ConfluenceUser user = userAccessor.getUserByName(name.trim());
			if (user != null) {
				userKeyArr.add(user.getKey().getStringValue());
			}
		}

		return String.join(",", userKeyArr);
	}

	/**
	 * Reverse of the name-to-key conversion; a key with no user becomes "Undefined user [key]", so
	 * each stored key still yields one entry.
	 */
	private String convertUserKeysToUserNames(String userKeys) {

		if (StringUtils.isBlank(userKeys)) return userKeys;

		String[] userKeyArr = userKeys.split(",");

		List<String> userNameArr = new ArrayList<>();
		for (String key : userKeyArr) {
			ConfluenceUser user = userAccessor.getUserByKey(new UserKey(key));
			if (user != null) {
				userNameArr.add(user.getName());
			} else {
				userNameArr.add("Undefined user [" + key + "]");
			}
		}

		return String.join(",", userNameArr);
	}

	/**
	 * Adds a page restriction. The checks run in order: a group or a user must be given, no given
	 * user or group may already appear in another restriction of this page, and at least one group
	 * or resolvable user must remain. A new entry with a random id is then appended and the full
	 * list saved.
	 */
	public RestrictionModel addRestriction(Long pageId, String groupString, String userString) throws Exception {

		restrictionsCache.removeAll();

		if (StringUtils.isBlank(groupString) && StringUtils.isBlank(userString)) {
			throw new Exception("ite.restrictions.exceptions.needUserOrGroup");
		}

		List<RestrictionModel> restrictionModels = this.getRestrictions(pageId, false);

		// A user or group may appear in only one restriction per entity, and any overlap rejects
		// the whole request.
		if (this.isUserHasRestriction(restrictionModels, userString) || this.isGroupHasRestriction(restrictionModels, groupString)) {
			throw new Exception("ite.restrictions.exceptions.twiceUsedRestriction");
		}

		String userKeys = convertUserNamesToUserKeys(userString);
		// Checked again after conversion because names without a user drop out; for example, a
		// user string naming only unknown users and no groups yields a blank key list and is
		// rejected here.
		if (StringUtils.isBlank(groupString) && StringUtils.isBlank(userKeys)) {
			throw new Exception("ite.restrictions.exceptions.needUserOrGroup");
		}

		// Groups are stored as given, users as keys rather than names.
		RestrictionModel restriction = RestrictionModel.builder()
				.id(this.createHashCode())
				.entityType(RestrictionEntityType.PAGE.getType())
				.groups(groupString)
				.users(userKeys)
				.build();

		restrictionModels.add(restriction);

		this.saveRestriction(pageId, restrictionModels);

		// Cleared a second time after saving, so answers cached between the first clear and the
		// save are dropped.
		restrictionsCache.removeAll();

		// The returned model carries the caller's user names rather than the stored keys, and it
		// is not saved again after this change.
		restriction.setUsers(userString);
		return restriction;
	}

	/**
	 * Space counterpart of the page version, which also requires a space key; the entry is tagged
	 * with the space entity type and saved on the space description.
	 */
	public RestrictionModel addRestriction(String spaceKey, String groupString, String userString) throws Exception {

		restrictionsCache.removeAll();

		if (StringUtils.isBlank(groupString) && StringUtils.isBlank(userString)) {
			throw new Exception("ite.restrictions.exceptions.needUserOrGroup");
		}

		if (StringUtils.isBlank(spaceKey)) {
			throw new Exception("ite.restrictions.exceptions.needSpaceKey");
		}

		List<RestrictionModel> restrictionModels = this.getRestrictions(spaceKey, false);

		if (this.isUserHasRestriction(restrictionModels, userString) || this.isGroupHasRestriction(restrictionModels, groupString)) {
			throw new Exception("ite.restrictions.exceptions.twiceUsedRestriction");
		}

		String userKeys = convertUserNamesToUserKeys(userString);
		if (StringUtils.isBlank(groupString) && StringUtils.isBlank(userKeys)) {
			throw new Exception("ite.restrictions.exceptions.needUserOrGroup");
		}

		RestrictionModel restriction = RestrictionModel.builder()
				.id(this.createHashCode())
				.entityType(RestrictionEntityType.SPACE.getType())
				.groups(groupString)
				.users(userKeys)
				.build();

		restrictionModels.add(restriction);

		this.saveRestriction(spaceKey, restrictionModels);

		restriction.setUsers(userString);
		return restriction;
	}

	/**
	 * Drops every entry with the given id and saves the rest; an unknown id saves the list
	 * unchanged.
	 */
	public void removeRestriction(Long pageId, Integer restrictionId) throws Exception {

		restrictionsCache.removeAll();

		List<RestrictionModel> restrictionModels = this.getRestrictions(pageId, false);
		restrictionModels = restrictionModels.stream().filter(model -> !model.getId().equals(restrictionId)).collect(Collectors.toList());

		this.saveRestriction(pageId, restrictionModels);
	}

	public void removeRestriction(String spaceKey, Integer restrictionId) throws Exception {

		restrictionsCache.removeAll();

		List<RestrictionModel> restrictionModels = this.getRestrictions(spaceKey, false);
		restrictionModels = restrictionModels.stream().filter(model -> !model.getId().equals(restrictionId)).collect(Collectors.toList());
		this.saveRestriction(spaceKey, restrictionModels);
	}

	/**
	 * Saves an empty list rather than removing the property, so later reads parse "[]" into no
	 * restrictions.
	 */
	public void removeAll(Long pageId) throws Exception {

		restrictionsCache.removeAll();

		this.saveRestriction(pageId, new ArrayList<>());
	}

	public void removeAll(String spaceKey) throws Exception {

		restrictionsCache.removeAll();

		this.saveRestriction(spaceKey, new ArrayList<>());
	}

	/**
	 * Replaces one page restriction, keeping its id and position. Only the other entries are
	 * checked for overlapping users or groups, so saving an entry again with its own users and
	 * groups is allowed. Unlike add, users that resolve to no key are dropped without an error.
	 */
	public void updateRestriction(Long pageId, Integer restrictionId, String groupString, String userString) throws Exception {

		restrictionsCache.removeAll();

		List<RestrictionModel> restrictionModels = this.getRestrictions(pageId, false);
		Integer restrictionIndex = this.getRestrictionIndex(restrictionModels, restrictionId);

		// An unknown id is rejected before the input is validated.
		if (restrictionIndex == -1) {
			throw new Exception("ite.restrictions.exceptions.notFoundRestrictionById");
		}

		if (StringUtils.isBlank(groupString) && StringUtils.isBlank(userString)) {
			throw new Exception("ite.restrictions.exceptions.needUserOrGroup");
		}

		List<RestrictionModel> otherModels = restrictionModels.stream().filter(model -> !model.getId().equals(restrictionId)).collect(Collectors.toList());
		if (this.isUserHasRestriction(otherModels, userString) || this.isGroupHasRestriction(otherModels, groupString)) {
			throw new Exception("ite.restrictions.exceptions.twiceUsedRestriction");
		}

		RestrictionModel restriction = RestrictionModel.builder()
				.id(restrictionId)
				.entityType(RestrictionEntityType.PAGE.getType())
				.groups(groupString)
				.users(convertUserNamesToUserKeys(userString))
				.build();

		// Set at the found index so the order of the stored list does not change.
		restrictionModels.set(restrictionIndex, restriction);

		this.saveRestriction(pageId, restrictionModels);
	}

	/**
	 * Space counterpart of the page update, with the same checks in the same order.
	 */
	public void updateRestriction(String spaceKey, Integer restrictionId, String groupString, String userString) throws Exception {

		restrictionsCache.removeAll();

		List<RestrictionModel> restrictionModels = this.getRestrictions(spaceKey, false);
		Integer restrictionIndex = this.getRestrictionIndex(restrictionModels, restrictionId);

		if (restrictionIndex == -1) {
			throw new Exception("ite.restrictions.exceptions.notFoundRestrictionById");
		}

		if (StringUtils.isBlank(groupString) && StringUtils.isBlank(userString)) {
			throw new Exception("ite.restrictions.exceptions.needUserOrGroup");
		}

		List<RestrictionModel> otherModels = restrictionModels.stream().filter(model -> !model.getId().equals(restrictionId)).collect(Collectors.toList());
		if (this.isUserHasRestriction(otherModels, userString) || this.isGroupHasRestriction(otherModels, groupString)) {
			throw new Exception("ite.restrictions.exceptions.twiceUsedRestriction");
		}

		RestrictionModel restriction = RestrictionModel.builder()
				.id(restrictionId)
				.entityType(RestrictionEntityType.SPACE.getType())
				.groups(groupString)
				.users(convertUserNamesToUserKeys(userString))
				.build();

		restrictionModels.set(restrictionIndex, restriction);

		this.saveRestriction(spaceKey, restrictionModels);
	}

	/**
	 * Finds the first entry with the given id and returns its position, or -1 when none matches.
	 */
	private int getRestrictionIndex(List<RestrictionModel> restrictionModels, Integer restrictionId) {
		RestrictionModel restriction = restrictionModels
				.stream()
				.filter(model -> model.getId().equals(restrictionId))
				.findFirst()
				.orElse(null);

		return restriction != null ? restrictionModels.indexOf(restriction) : -1;
	}

	/**
	 * The type token tells Gson the element type, so the JSON array is parsed into a list of
	 * models.
	 */
	private List<RestrictionModel> getRestrictionsFromString(String restrictionString) {
		Type type = new TypeToken<List<RestrictionModel>>(){}.getType();
		return new Gson().fromJson(restrictionString, type);
	}

	/**
	 * Builds an int id from the current time in milliseconds, an underscore and 0 to 9 random
	 * letters, reduced with String.hashCode; for example "<millis>_ab" hashes to one int, and
	 * "<millis>_" with no letters to another.
	 */
	private int createHashCode() {
		String resultString = System.currentTimeMillis() + "_";
		Random random = new Random();
		Integer cicle = random.nextInt(10);
		for (int i = 0; i < cicle; i++) {
			resultString += this.ALPHABET.charAt(random.nextInt(26));
		}
		return resultString.hashCode();
	}

	/**
	 * Main check: the user must pass the inline-editing restrictions and also hold edit permission
	 * on the page. A null user, a zero id or a missing page gives false. Every computed answer,
	 * false included, is cached under the user key and page id.
	 */
	public boolean isUserAllowedToUseInlineEditingForPage(ConfluenceUser confluenceUser, long pageId) throws Exception {
		if (confluenceUser == null || pageId == 0) {
			return false;
		}

		// Keyed by user key and page id, for example "<key>:12345", so each user has a separate
		// entry for each page.
		String cacheKey = confluenceUser.getKey().getStringValue() + ":" + pageId;

		if (restrictionsCache.containsKey(cacheKey)) {
			return Boolean.valueOf(restrictionsCache.get(cacheKey));
		}

		boolean checkResult;

		Page page = pageManager.getPage(pageId);
		if (page == null) {
			checkResult = false;
		}
		else {
			// The restriction check runs first and short-circuits; the edit check uses the
			// no-exemptions variant of the permission manager.
			checkResult = this.hasInlineTableEditPermission(confluenceUser.getName(), page.getId(), page.getSpaceKey()) &&
					permissionManager.hasPermissionNoExemptions(confluenceUser, Permission.EDIT, page);
		}

		restrictionsCache.put(cacheKey, String .valueOf(checkResult));
		return  checkResult;
	}

	/**
	 * Allows the user when any page or space restriction names them or one of their groups.
	 * Restrictions are read with user names so they can be compared with the given name. With 0
	 * page entries and 0 space entries the result is true; with 1 space entry that names someone
	 * else it is false.
	 */
	public boolean hasInlineTableEditPermission(String userName, Long pageId, String spaceKey) throws Exception {
		Integer size = 0;

		List<RestrictionModel> restrictions = this.getRestrictions(pageId, true);
		size += restrictions.size();
		if (this.hasPermission(restrictions, userName)) return true;

		restrictions = this.getRestrictions(spaceKey, true);
		size += restrictions.size();
		if (this.hasPermission(restrictions, userName)) return true;

		// Reached only when nothing matched, so this is true only when neither the page nor the
		// space has any restriction.
		return size == 0;
	}

	/**
	 * The user's group names are fetched once per call. User tokens are trimmed and compared
	 * ignoring case, and group tokens are compared the same way against each of the user's groups.
	 */
	private boolean hasPermission(List<RestrictionModel> restrictions, String userName) throws EntityException {
		List<String> groups = userAccessor.getGroupNamesForUserName(userName);
		for (RestrictionModel restriction : restrictions) {

			// defaultString turns a null users field into an empty string, so the split gives a
			// single empty token instead of failing.
			for (String restrictionUser : StringUtils.defaultString(restriction.getUsers()).split(",")) {
				if (StringUtils.equalsIgnoreCase(restrictionUser.trim(), userName)) {
					return true;
				}
			}

			for (String userGroup : groups) {
				for (String restrictionGroup : StringUtils.defaultString(restriction.getGroups()).split(",")) {
					if (StringUtils.equalsIgnoreCase(userGroup, restrictionGroup.trim())) {
						return true;
					}
				}
			}
		}
		return false;
	}

	/**
	 * True when any given user name maps to a key already present in some restriction. Names are
	 * converted to keys first because stored entries hold keys; stored tokens are compared
	 * ignoring case and without trimming.
	 */
	private boolean isUserHasRestriction(List<RestrictionModel> restrictionModels, String userNames) {

		if (StringUtils.isNotBlank(userNames)) {
			String userKeys = this.convertUserNamesToUserKeys(userNames);
			String[] userKeyArr = userKeys.split(",");

			for(RestrictionModel restrictionModel : restrictionModels) {

				for (String userKey : userKeyArr) {
					String[] restrictionUserKeyArr = StringUtils.defaultString(restrictionModel.getUsers()).split(",");

					for(String restrictionUserKey : restrictionUserKeyArr) {
						if (StringUtils.equalsIgnoreCase(userKey, restrictionUserKey)) {
							return true;
						}
					}
				}
			}
		}
		return false;
	}

	/**
	 * Group overlap check: true when any given group token equals, ignoring case, a group token in
	 * some existing restriction; both sides are split on commas and not trimmed.
	 */
	private boolean isGroupHasRestriction(List<RestrictionModel> restrictionModels, String groupNames) {

		if (StringUtils.isNotBlank(groupNames)) {
			String[] groupNameArr = groupNames.split(",");

			for(RestrictionModel restrictionModel : restrictionModels) {

				for (String groupName : groupNameArr) {
					String[] restrictionGroupNameArr = StringUtils.defaultString(restrictionModel.getGroups()).split(",");

					for(String restrictionGroupName : restrictionGroupNameArr) {
						if (StringUtils.equalsIgnoreCase(groupName, restrictionGroupName)) {
							return true;
						}
					}
				}
			}
		}
		return false;
	}
}
