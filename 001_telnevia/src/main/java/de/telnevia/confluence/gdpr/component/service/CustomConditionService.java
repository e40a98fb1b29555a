/*
 * Decides whether the user of the current request may see GDPR items: a request with no username
 * is refused, a blank allowed group in the settings lets every logged-in user through, and
 * otherwise only members of that group pass.
 */
package de.telnevia.confluence.gdpr.component.service;

import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.confluence.user.ConfluenceUser;
import com.atlassian.confluence.user.UserAccessor;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;

import de.telnevia.gdpr.general.manager.GDPRSettingsManager;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Decides whether GDPR items are displayed for the current user
 */
@Component
public class CustomConditionService {

	@ComponentImport
	private final UserAccessor userAccessor;

	private final GDPRSettingsManager GDPRSettingsManager;

	@Autowired
	public CustomConditionService(UserAccessor userAccessor, GDPRSettingsManager GDPRSettingsManager) {
		this.userAccessor = userAccessor;
		this.GDPRSettingsManager = GDPRSettingsManager;
	}

	public boolean shouldDisplay() {
		final String username = AuthenticatedUserThreadLocal.getUsername();
		String runGdprGroup = GDPRSettingsManager.getAllowedGroup();

		if(StringUtils.isBlank(username))
			return false;

		// A blank group setting means no group restriction applies.
		if (StringUtils.isBlank(runGdprGroup)) {
			return true;
		}
		else {
			// The user is looked up by the thread's username, and its name is passed to the
			// membership check.
			ConfluenceUser user = userAccessor.getUserByName(username);
			return userAccessor.hasMembership(runGdprGroup, user.getName());
		}
	}
}
