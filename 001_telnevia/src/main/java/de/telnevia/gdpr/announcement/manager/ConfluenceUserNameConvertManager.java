/*
 * Maps a user name to the string form of its Confluence user key and returns fixed marker strings
 * instead of null. For example, null or "" gives "[anonymous]", and a name with no matching user
 * gives "[undefined]". A blank name such as " " is not empty, so it is looked up.
 */
package de.telnevia.gdpr.announcement.manager;

import com.atlassian.confluence.user.ConfluenceUser;
import com.atlassian.confluence.user.UserAccessor;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;

import org.apache.commons.lang3.StringUtils;
import org.springframework.stereotype.Component;

/**
 * Converts user names into user keys.
 */
@Component
public class ConfluenceUserNameConvertManager {

	private static final String UNDEFINED_USER = "[undefined]";
	private static final String ANONYMOUS_USER = "[anonymous]";

	private final UserAccessor userAccessor;

	public ConfluenceUserNameConvertManager(@ComponentImport UserAccessor userAccessor) {
		this.userAccessor = userAccessor;
	}

	public String convertUserNameToUserKey(String userName) {
		if (StringUtils.isAnyEmpty(userName)) {
			return ANONYMOUS_USER;
		}
		ConfluenceUser user = this.userAccessor.getUserByName(userName);
		if (user == null) {
			return UNDEFINED_USER;
		}
		return user.getKey().getStringValue();
	}
}
