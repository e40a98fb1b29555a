/*
 * Decides who may see whose user profile and serves the announcements a user has to answer. A
 * global mode string and a JSON list of group rules live in one plugin-settings namespace, a
 * per-user hide-from value lives in a second namespace, and each user's own hide flag sits in that
 * user's property set. canUserSeeProfile combines these: the mode picks between always, never, the
 * profile owner's own flag, or the group rules. Methods that change the mode or rules first run
 * the user manager's admin-or-allowed-group check, which throws on failure. Announcement reads and
 * answers go through the announcing DAOs and share the group lookup used by the rules.
 */
package de.telnevia.confluence.gdpr.component.service;

import com.atlassian.confluence.user.ConfluenceUser;
import com.atlassian.confluence.user.UserAccessor;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.sal.api.message.I18nResolver;
import com.atlassian.sal.api.pluginsettings.PluginSettings;
import com.atlassian.sal.api.pluginsettings.PluginSettingsFactory;
import com.atlassian.user.EntityException;
import com.atlassian.user.Group;
import com.atlassian.user.GroupManager;
import com.atlassian.user.search.page.Pager;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.opensymphony.module.propertyset.PropertySet;

import de.telnevia.confluence.gdpr.ao.AnnouncingEntity;
import de.telnevia.confluence.gdpr.component.manager.AnnouncingDao;
import de.telnevia.confluence.gdpr.component.manager.AnnouncingHistoryDao;
import de.telnevia.confluence.gdpr.model.AnnouncingModel;
import de.telnevia.confluence.gdpr.model.ConfigOwnProfile;
import de.telnevia.confluence.gdpr.model.ProfileVisibilityRuleModel;
import com.google.common.collect.Lists;
import de.telnevia.gdpr.shared.util.Maps;
import de.telnevia.gdpr.shared.general.manager.IGDPRUserManager;

import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class ProfileVisibilityService {

    @ComponentImport
    private final GroupManager groupManager;
    @ComponentImport
    private final UserAccessor userAccessor;
    /**
     * Global settings, where key "state" holds the visibility mode and key "rules" holds the
     * Gson-serialised rule list.
     */
    private PluginSettings pluginSettings;
    /**
     * Keyed by user name, this holds the value read by getUserHideFrom and removed by
     * removeUserHideFrom.
     */
    private PluginSettings myProfileVisibility;
    private AnnouncingDao announcingDao;
    private final AnnouncingHistoryDao announcingHistoryDao;
    private final IGDPRUserManager userManager;
    @ComponentImport
    private final I18nResolver i18n;

    /**
     * These are the accepted values of the "state" setting, and CUSTOM selects evaluation of the
     * group rules.
     */
    public final String ENABLE_FOR_ALL = "enabledForAll";
    public final String DISABLE_FOR_ALL = "disabledForAll";
    public final String ALLOW_CONFIG_OWN_PROFILE = "allowConfigOwnProfile";
    private final String CUSTOM = "custom";
    /**
     * Property-set key of the per-user boolean that hides that user's profile from everyone while
     * the own-profile mode is active.
     */
    private final String PROPERTY_CUSTOM_PROFILE = "gdpr-custom-profile-visibility";

    @Autowired
    public ProfileVisibilityService(PluginSettingsFactory pluginSettingsFactory, GroupManager groupManager
            , UserAccessor userAccessor, AnnouncingDao announcingDao, AnnouncingHistoryDao announcingHistoryDao
            , IGDPRUserManager userManager, I18nResolver i18n) {
        pluginSettings = pluginSettingsFactory.createSettingsForKey("de.confluence.confluence.gdpr.service.ProfileVisibility");
        myProfileVisibility = pluginSettingsFactory.createSettingsForKey("de.confluence.confluence.gdpr.service.ProfileVisibility.my.profile");
        this.groupManager = groupManager;
        this.userAccessor = userAccessor;
        this.announcingDao = announcingDao;
        this.announcingHistoryDao = announcingHistoryDao;
        this.userManager = userManager;
        this.i18n = i18n;
    }

    public String getState() {
        String state = ((String) pluginSettings.get("state"));
        // An unset or blank state reads as ENABLE_FOR_ALL, so profiles are visible by default.
        return StringUtils.isBlank(state) ? ENABLE_FOR_ALL : state;
    }

    public void setState(String state) {
        userManager.ifNotAdminAndNotInAllowedGroupThrowException(i18n.getText("java-forbidden-exception-message"));
        // Unknown or blank input does not throw but resets the mode to ENABLE_FOR_ALL. The match
        // is case-sensitive here, so "Custom" is stored as ENABLE_FOR_ALL.
        if (StringUtils.isBlank(state) || (!ALLOW_CONFIG_OWN_PROFILE.equals(state)
                && !ENABLE_FOR_ALL.equals(state)
                && !DISABLE_FOR_ALL.equals(state)
                && !CUSTOM.equals(state))) {

            pluginSettings.put("state", ENABLE_FOR_ALL);
            return;
        }
        pluginSettings.put("state", state);
    }

    public void setUserProfileVisibilitySettings(ConfluenceUser confluenceUser, boolean hideFromEveryone) {
        PropertySet propertySet = userAccessor.getPropertySet(confluenceUser);
        propertySet.setBoolean(PROPERTY_CUSTOM_PROFILE, hideFromEveryone);
    }

    public void removeUserHideFrom(String userName) {
        myProfileVisibility.remove(userName);
    }

    public String getUserHideFrom(String userName) {
        return (String) myProfileVisibility.get(userName);
    }

    public ConfigOwnProfile getPersonalProfileVisibilitySettings(ConfluenceUser confluenceUser) {
        ConfigOwnProfile configOwnProfile = new ConfigOwnProfile();
        String state = getState();
        // The allow flag only reflects whether the global mode is ALLOW_CONFIG_OWN_PROFILE, while
        // the hide flag below is read whatever the mode is.
        if (ALLOW_CONFIG_OWN_PROFILE.equalsIgnoreCase(state)) {
            configOwnProfile.setAllowConfigOwnProfile(true);
        }
        PropertySet propertySet = userAccessor.getPropertySet(confluenceUser);
        boolean isHideFromEveryone = propertySet.getBoolean(PROPERTY_CUSTOM_PROFILE);
        configOwnProfile.setHideFromEveryone(isHideFromEveryone);
        return configOwnProfile;
    }

    public List<String> getTargetGroupNames(List<ProfileVisibilityRuleModel> profileVisibilityRuleModels) {
        List<String> targetGroupNames = Lists.newArrayList();
        profileVisibilityRuleModels.forEach(profileVisibilityRuleModel -> targetGroupNames.add(profileVisibilityRuleModel.getTargetGroup()));
        return targetGroupNames;
    }

    /**
     * Returns a new empty list when no rules are stored. Otherwise the stored JSON is parsed
     * afresh on every call, so changes to the returned list are not saved.
     */
    public List<ProfileVisibilityRuleModel> getItems() {
        String rules = ((String) pluginSettings.get("rules"));
        if (StringUtils.isBlank(rules)) {
            return Lists.newArrayList();
        }
        Gson gson = new Gson();
        List<ProfileVisibilityRuleModel> profileVisibilityRuleModels = gson.fromJson(rules, new TypeToken<List<ProfileVisibilityRuleModel>>() {
        }.getType());
        return profileVisibilityRuleModels;
    }

    public List<ProfileVisibilityRuleModel> addItem(String targetGroup, String visibleGroups) {
        userManager.ifNotAdminAndNotInAllowedGroupThrowException(i18n.getText("java-forbidden-exception-message"));
        String rules = ((String) pluginSettings.get("rules"));
        List<ProfileVisibilityRuleModel> profileVisibilityRuleModels = Lists.newArrayList();
        Gson gson = new Gson();

        if (StringUtils.isNotBlank(rules)) {
            profileVisibilityRuleModels = gson.fromJson(rules, new TypeToken<List<ProfileVisibilityRuleModel>>() {
            }.getType());
        }
        // visibleGroups is a comma-separated string, so "a,b" becomes ["a","b"]. Parts are not
        // trimmed, and a null string throws here. Rules with the same target group may pile up,
        // and deleteItem removes all of them together.
        List<String> visibleGroupsList = Lists.newArrayList(visibleGroups.split(","));
        profileVisibilityRuleModels.add(new ProfileVisibilityRuleModel(targetGroup, visibleGroupsList));
        pluginSettings.put("rules", gson.toJson(profileVisibilityRuleModels));
        return profileVisibilityRuleModels;
    }

    public List<ProfileVisibilityRuleModel> deleteItem(String targetGroup) {
        userManager.ifNotAdminAndNotInAllowedGroupThrowException(i18n.getText("java-forbidden-exception-message"));
        String rules = ((String) pluginSettings.get("rules"));

        List<ProfileVisibilityRuleModel> profileVisibilityRuleModels = Lists.newArrayList();
        Gson gson = new Gson();

        if (StringUtils.isNotBlank(rules)) {
            profileVisibilityRuleModels = gson.fromJson(rules, new TypeToken<List<ProfileVisibilityRuleModel>>() {
            }.getType());
        }

        Iterator<ProfileVisibilityRuleModel> profileVisibilityRuleModelIterator = profileVisibilityRuleModels.iterator();
        while(profileVisibilityRuleModelIterator.hasNext()) {
            ProfileVisibilityRuleModel profileVisibilityRuleModel = profileVisibilityRuleModelIterator.next();
            // Objects.equals removes every rule with that target group and also matches a null
            // targetGroup against rules stored without one. A name with no match leaves the list
            // as it was, yet the setting is still rewritten.
            if (Objects.equals(profileVisibilityRuleModel.getTargetGroup(), targetGroup)) {
                profileVisibilityRuleModelIterator.remove();
            }
        }
        pluginSettings.put("rules", gson.toJson(profileVisibilityRuleModels));
        return profileVisibilityRuleModels;
    }

    public boolean canUserSeeProfile(ConfluenceUser targetUser, String profileUserName) {
        // A blank profile name counts as visible.
        if (StringUtils.isBlank(profileUserName)) {
            return true;
        }

        ConfluenceUser profileUser = userAccessor.getUserByName(profileUserName);
        if (profileUser == null) {
            return false;
        }

        // The owner is matched by user key, and every other pair falls through to the mode
        // checks below.
        if (targetUser != null && Objects.equals(profileUser.getKey(), targetUser.getKey())) {
            return true;
        }

        String state = getState();

        // Modes are compared case-insensitively here, although setState only ever stores the exact
        // constant values.
        if (StringUtils.equalsIgnoreCase(state, ALLOW_CONFIG_OWN_PROFILE)) {
            return !getPersonalProfileVisibilitySettings(profileUser).isHideFromEveryone();
        } else if (StringUtils.equalsIgnoreCase(state, ENABLE_FOR_ALL)) {
            return true;
        } else if (StringUtils.equalsIgnoreCase(state, DISABLE_FOR_ALL)) {
            return false;
        } else {
            // The custom rules need the viewer's groups, so a null viewer is refused.
            if (targetUser == null) {
                return false;
            }
            // Access is granted when any rule's target group is among the viewer's groups and any
            // of that rule's visible groups is among the owner's groups. For example, the rule
            // {target "staff", visible ["hr"]} lets a "staff" member see the profiles of "hr"
            // members. The flag is atomic because the lambdas cannot assign a local variable. The
            // loops never stop early, and group lists are fetched again in each iteration.
            AtomicBoolean canUserSeeProfile = new AtomicBoolean(false);
            List<ProfileVisibilityRuleModel> rules = getItems();
            rules.forEach(profileVisibilityRuleModel -> {
                getGroupsForUser(targetUser).forEach(targetGroup -> {
                    if (targetGroup.getName().equals(profileVisibilityRuleModel.getTargetGroup())) {
                        profileVisibilityRuleModel.getVisibleGroups().forEach(groupName -> {
                            getGroupsForUser(profileUser).forEach(visibleGroup -> {
                                if (visibleGroup.getName().equals(groupName)) {
                                    canUserSeeProfile.set(true);
                                }
                            });
                        });
                    }
                });
            });
            return canUserSeeProfile.get();
        }
    }

    public List<AnnouncingModel> getAnnouncementByUser(ConfluenceUser applicationUser) {
        List<AnnouncingModel> announcingModels = Lists.newArrayList();
        List<AnnouncingEntity> activeAnnouncing = announcingDao.getActiveEntities();

        // An announcement is relevant when its group is one of the user's groups or when it has no
        // group at all. The flag is reset after each match so the next announcement starts out
        // unflagged.
        List<Group> groups = getGroupsForUser(applicationUser);
        boolean isRelevant = false;
        for (AnnouncingEntity announcingEntity : activeAnnouncing) {
            for (Group group : groups) {
                if (group.getName().equals(announcingEntity.getGroup())) {
                    isRelevant = true;
                }
            }
            if (StringUtils.isEmpty(announcingEntity.getGroup())) {
                isRelevant = true;
            }

            if (isRelevant) {
                isRelevant = false;
                String userName = applicationUser.getName();
                // Status and questionnaire response are looked up by announcement id and the
                // user's key, not the name. A blank response becomes an empty string, while status
                // is passed on exactly as returned.
                String status = announcingHistoryDao.getAnswerByIdAndUser(announcingEntity.getID(), applicationUser.getKey().toString());
                String response = announcingHistoryDao.getQueResponse(announcingEntity.getID(), applicationUser.getKey().toString());
                Map extraFields = Maps.getMapData("status", status, "response", StringUtils.isBlank(response) ? "" : response);
                announcingModels.add(new AnnouncingModel(announcingEntity, extraFields));
            }
        }
        return announcingModels;
    }

    public boolean updateAnswer(int id, String answer, String user, String questionnaire, String ip) {
        // The announcement is loaded by id and passed on together with that same id, and the
        // history DAO's result becomes the return value.
        AnnouncingEntity announcingEntity = announcingDao.getById(id);
        return announcingHistoryDao.updateEntity(id, answer, user, announcingEntity, questionnaire, ip);
    }

    private List<Group> getGroupsForUser(ConfluenceUser confluenceUser) {
        List<Group> groups = Lists.newArrayList();
        Pager<Group> pager = null;
        try {
            pager = groupManager.getGroups(confluenceUser);
        } catch (EntityException e) {
            e.printStackTrace();
            return groups;
        }
        // Every page before the last is added inside the loop and the last page is added after it,
        // so a result that fits on one page is still collected.
        while (!pager.onLastPage()) {
            groups.addAll(pager.getCurrentPage());
            pager.nextPage();
        }
        if (pager.onLastPage()) {
            groups.addAll(pager.getCurrentPage());
        }
        return groups;
    }

}
