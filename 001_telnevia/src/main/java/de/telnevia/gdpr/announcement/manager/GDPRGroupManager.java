/*
 * Answers group questions for GDPR user models by delegating to Confluence's UserAccessor. The
 * user is identified by user name, never by key. ConfluenceUserManager relies on isUserInGroup for
 * its allowed-group check.
 */
package de.telnevia.gdpr.announcement.manager;

import com.atlassian.confluence.user.UserAccessor;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.user.Entity;

import de.telnevia.gdpr.shared.general.manager.IGDPRGroupManager;
import de.telnevia.gdpr.shared.general.model.GDPRUserModel;

import java.util.Collection;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class GDPRGroupManager implements IGDPRGroupManager {

	private final UserAccessor userAccessor;

	@Autowired
	public GDPRGroupManager(@ComponentImport UserAccessor userAccessor) {
		this.userAccessor = userAccessor;
	}

	public boolean isUserInGroup(GDPRUserModel sharedUserModel, String group) {
		// A null model throws NullPointerException here, because the name is read before
		// delegating.
		return this.userAccessor.hasMembership(group, sharedUserModel.getUserName());
	}

	public Collection<String> getGroupNamesForUser(GDPRUserModel sharedUserModel) {
		return this.userAccessor.getGroupNamesForUserName(sharedUserModel.getUserName());

	}

	public Collection<String> getAllGroups() {
		// Collecting into a set means a group name that appears twice is returned once, and the
		// result has no defined order.
		return this.userAccessor.getGroupsAsList().stream().map(Entity::getName).collect(Collectors.toSet());
	}
}
