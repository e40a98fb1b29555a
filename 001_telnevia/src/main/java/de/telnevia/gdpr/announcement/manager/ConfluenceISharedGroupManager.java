/*
 * Answers group-membership questions for GDPR user models by delegating each call to Confluence's
 * UserAccessor, keyed by the model's user name.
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

/**
 * Confluence implementation of {@link IGDPRGroupManager}
 */
public class ConfluenceISharedGroupManager implements IGDPRGroupManager
{
    /**
     * Injected Confluence user service; the class keeps no other state.
     */
    private final UserAccessor userAccessor;

    @Autowired
    public ConfluenceISharedGroupManager(@ComponentImport UserAccessor userAccessor) {
        this.userAccessor = userAccessor;
    }

    @Override
    public boolean isUserInGroup(GDPRUserModel sharedUserModel, String group) {
        // hasMembership takes the group name first and the user name second, the reverse of this
        // method's parameters.
        return userAccessor.hasMembership(group, sharedUserModel.getUserName());
    }

    @Override
    public Collection<String> getGroupNamesForUser(GDPRUserModel sharedUserModel) {
        return userAccessor.getGroupNamesForUserName(sharedUserModel.getUserName());
    }

    @Override
    public Collection<String> getAllGroups() {
        // Collecting into a set removes duplicate group names, and the returned collection keeps
        // no particular order.
        return userAccessor.getGroupsAsList().stream()
                .map(Entity::getName)
                .collect(Collectors.toSet());
    }
}
