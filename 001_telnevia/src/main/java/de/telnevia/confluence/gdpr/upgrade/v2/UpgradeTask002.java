/*
 * Upgrades to model version 2 by moving each user's stored "hide from" value into the profile
 * visibility settings. Users are gathered from the members of all groups, keeping each user once,
 * so a user who belongs to no group is never visited. For each gathered user, a non-blank old
 * value is converted to a boolean and saved. The old value is then removed in every case.
 */
package de.telnevia.confluence.gdpr.upgrade.v2;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.activeobjects.external.ActiveObjectsUpgradeTask;
import com.atlassian.activeobjects.external.ModelVersion;
import com.atlassian.confluence.user.ConfluenceUser;
import com.atlassian.confluence.user.UserAccessor;
import com.atlassian.spring.container.ContainerManager;
import com.atlassian.user.Group;

import de.telnevia.confluence.gdpr.component.service.ProfileVisibilityService;
import com.google.common.collect.Lists;

import java.util.Iterator;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

public class UpgradeTask002 implements ActiveObjectsUpgradeTask {
    private final ProfileVisibilityService profileVisibilityService;

    public UpgradeTask002(ProfileVisibilityService profileVisibilityService) {
        this.profileVisibilityService = profileVisibilityService;
    }

    @Override
    public ModelVersion getModelVersion() {
        return ModelVersion.valueOf("2");
    }

    @Override
    public void upgrade(ModelVersion modelVersion, ActiveObjects activeObjects) {
        List<ConfluenceUser> confluenceUsers = Lists.newArrayList();

        // The user accessor is fetched from the container by name because it is not passed into
        // the constructor.
        UserAccessor userAccessor = (UserAccessor) ContainerManager.getComponent("userAccessor");

        List<Group> groups = userAccessor.getGroupsAsList();

        for (Group group : groups) {
            Iterator<ConfluenceUser> tempConfluenceUsers = userAccessor.getMembers(group).iterator();
            while (tempConfluenceUsers.hasNext()) {
                ConfluenceUser temp = tempConfluenceUsers.next();

                if (!confluenceUsers.contains(temp)) {
                    confluenceUsers.add(temp);
                }
            }
        }

        for (ConfluenceUser confluenceUser : confluenceUsers) {
            String customHideFrom = profileVisibilityService.getUserHideFrom(confluenceUser.getName());
            if (StringUtils.isNotBlank(customHideFrom)) {
                // Boolean.valueOf gives true only for "true" in any letter case. "TRUE" gives
                // true, while "yes" or "1" give false.
                profileVisibilityService.setUserProfileVisibilitySettings(confluenceUser, Boolean.valueOf(customHideFrom));
            }
            profileVisibilityService.removeUserHideFrom(confluenceUser.getName());
        }
    }
}
