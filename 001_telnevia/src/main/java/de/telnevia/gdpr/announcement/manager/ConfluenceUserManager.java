/*
 * Adapts Confluence users to the shared GDPRUserModel and enforces admin access for GDPR
 * operations. Lookups by key or name go through UserAccessor and pass through convert, which
 * returns null when no user is found. The current user is read from the authenticated-user thread
 * local. The access check combines SAL admin flags with an allowed group that is read from the
 * settings manager and tested through the group manager.
 */
package de.telnevia.gdpr.announcement.manager;

import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.confluence.user.ConfluenceUser;
import com.atlassian.confluence.user.UserAccessor;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.sal.api.message.I18nResolver;
import com.atlassian.sal.api.user.UserKey;
import com.atlassian.sal.api.user.UserManager;

import de.telnevia.gdpr.shared.util.Maps;
import de.telnevia.gdpr.general.manager.GDPRSettingsManager;
import de.telnevia.gdpr.shared.general.exception.GDPRForbiddenException;
import de.telnevia.gdpr.shared.general.manager.IGDPRUserManager;
import de.telnevia.gdpr.shared.general.model.GDPRUserModel;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class ConfluenceUserManager implements IGDPRUserManager {

	public static final String DEFAULT_AVATAR_PATH = "/images/icons/profilepics/default.svg";

	@ComponentImport
	private final UserManager userManager;

	@ComponentImport
	private final UserAccessor userAccessor;

	private final GDPRSettingsManager settingsManager;
	private final GDPRGroupManager groupManager;

	@ComponentImport
	private final I18nResolver i18n;

	@Autowired
	public ConfluenceUserManager(UserManager userManager, UserAccessor userAccessor, GDPRSettingsManager settingsManager, GDPRGroupManager groupManager, I18nResolver i18n) {
		this.userManager = userManager;
		this.userAccessor = userAccessor;
		this.settingsManager = settingsManager;
		this.groupManager = groupManager;
		this.i18n = i18n;
	}

	/**
	 * True only when a user is bound to the current thread and SAL reports that user as admin or
	 * system admin, so anonymous requests yield false.
	 */
	public boolean isAdmin() {
		ConfluenceUser user = getUser();
		return user != null && (userManager.isAdmin(user.getKey()) || userManager.isSystemAdmin(user.getKey()));
	}

	/**
	 * A non-admin is always rejected with the caller's message. An admin passes only if no allowed
	 * group is configured (blank counts as none) or the admin belongs to that group; otherwise a
	 * localized message is thrown. getLoggedUser cannot be null here because isAdmin already
	 * required a user.
	 */
	public void ifNotAdminAndNotInAllowedGroupThrowException(String message) {
		if (!isAdmin()) {
			throw new GDPRForbiddenException(message);
		}
		String allowedGroup = this.settingsManager.getAllowedGroup();
		if (StringUtils.isNotBlank(allowedGroup) && !this.groupManager.isUserInGroup(getLoggedUser(), allowedGroup)) {
			throw new GDPRForbiddenException(i18n.getText("java-forbidden-exception-message"));
		}
	}

	public GDPRUserModel getUserByKey(String key) {
		ConfluenceUser user = this.userAccessor.getUserByKey(new UserKey(key));
		return convert(user);
	}

	/**
	 * Unlike getUserByKey, this never returns null: an unresolved key yields a disabled
	 * placeholder that keeps the key and has the default avatar as its single 48x48 picture.
	 */
	public GDPRUserModel getUserByKeyOrReturnAnonymousUser(String key) {
		ConfluenceUser user = this.userAccessor.getUserByKey(new UserKey(key));
		if (user == null) {
			return GDPRUserModel.builder().userKey(key).userName("Anonymized User").emailAddress("").displayName("Anonymized User").isEnabled(false)
					.avatarUrls(Maps.getMapData("48x48", DEFAULT_AVATAR_PATH)).build();
		}
		return convert(user);
	}

	/**
	 * The name lookup runs first, so a string that is one user's name and another user's key
	 * resolves to the named user.
	 */
	public GDPRUserModel getUserByKeyOrName(String keyOrName) {
		GDPRUserModel gdprUser =  getUserByName(keyOrName);
		if (gdprUser == null) {
			gdprUser = getUserByKey(keyOrName);
		}
		return gdprUser;
	}

	public GDPRUserModel getLoggedUser() {
		ConfluenceUser user = getUser();
		return convert(user);
	}

	public GDPRUserModel getUserByName(String userName) {
		ConfluenceUser user = this.userAccessor.getUserByName(userName);
		return convert(user);
	}
	
	private ConfluenceUser getUser() {
		return AuthenticatedUserThreadLocal.get();
	}
	
	/**
	 * A null user gives a null model, and every public lookup except the anonymized variant passes
	 * that null on. Found users are always marked enabled.
	 */
	private GDPRUserModel convert(ConfluenceUser user) {
		if (user == null) {
			return null;
		}
		return GDPRUserModel.builder().userKey(user.getKey().getStringValue()).userName(user.getName()).emailAddress(user.getEmail())
				.displayName(user.getFullName()).isEnabled(true).avatarUrls(getAvatarUrls(user)).build();
	}

	/**
	 * Fetches the user again by key before asking for the profile picture, then builds a single
	 * 48x48 entry, the same shape the placeholder uses.
	 */
	private Map<String, String> getAvatarUrls(ConfluenceUser confluenceUser) {
		HashMap<String, String> avatars = new HashMap<>();
		avatars.put("48x48", userAccessor.getUserProfilePicture(userAccessor.getUserByKey(confluenceUser.getKey())).getUriReference());
		return avatars;
	}
}
