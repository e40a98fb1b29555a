/*
 * Declares the announcement operations. Announcements can be created, updated, restored and
 * deleted, including simple, draft and template variants tied to a parent id. Their status and
 * contributors can be switched. They can be looked up by id, name, type, group, parent or a
 * many-field filter. Several lookups split current announcements into anonymous and non-anonymous
 * sets for pinned, window and login-form display. checkPermission takes a user's groups and a
 * permission model and returns nothing.
 */
package de.telnevia.gdpr.shared.announcement.manager;

import de.telnevia.gdpr.shared.announcement.model.AnnouncementCheckPermissionModel;
import de.telnevia.gdpr.shared.announcement.model.AnnouncementModel;

import java.util.Date;
import java.util.List;
import java.util.Set;

public interface IAnnouncementManager {

	public List<AnnouncementModel> getAllEntities();

	public AnnouncementModel getById(int id);

	public List<AnnouncementModel> getByIds(List<Integer> ids);

	public void deleteAllByParentId(int parentId);

	public AnnouncementModel updateEntity(AnnouncementModel editedAnnouncement, boolean isSimpleAnnouncement);

	public AnnouncementModel updateContributors(int id, Set<String> contributors);

	public AnnouncementModel updateStatus(int id, boolean isActive);

	public void deleteEntity(int id);

	public List<AnnouncementModel> getNotAnonymousCurrentPinnedEntities();

	public List<AnnouncementModel> getAnonymousCurrentPinnedEntities();

	public List<AnnouncementModel> getCurrentLoginFormEntities();

	public List<AnnouncementModel> getActiveEntities();

	public AnnouncementModel createTemplateAnnouncing(int parentId, String languageKey, String annoucementName);

	/**
	 * Returns an array, while the group-based current lookup below returns a List. This lookup
	 * takes a user name, that one a list of groups.
	 */
	public AnnouncementModel[] getEntitiesByGroup(String userName);

	public List<AnnouncementModel> getCurrentNotAnonymousEntitiesByGroups(List<String> userGroups);

	public AnnouncementModel[] getEntitiesWithoutGroup();

	public List<AnnouncementModel> getCurrentNotAnonymousEntitiesWithoutGroup();

	public void checkPermission(List<String> userGroups, AnnouncementCheckPermissionModel permissionModel);

	public AnnouncementModel createSimpleEntity(AnnouncementModel announcement);

	public AnnouncementModel createDraftAnnouncement(AnnouncementModel announcement);

	public AnnouncementModel getDraftAnnouncement(int parentId);

	public List<AnnouncementModel> getChildrenAnnouncement(int parentId);

	public List<AnnouncementModel> getAnnouncementsByTypes(String... notificationTypes);

	public AnnouncementModel restoreAnnouncement(AnnouncementModel editedAnnouncement);

	/**
	 * The trailing varargs active parameter sits alongside the Boolean isActive filter, and
	 * callers may pass zero or more strings for it.
	 */
	public List<AnnouncementModel> getFilteredAnnouncements(String text, boolean showDrafts, List<String> groups, Boolean isActive,
			List<String> types, List<String> authors, String periodType, String language, Date startFrom, Date startTo,
			String contributor, String... active);

	public List<AnnouncementModel> getAnnouncementsByName(String name);

	public List<AnnouncementModel> getNotAnonymousCurrentWindowAnnouncements();

	public List<AnnouncementModel> getAnonymousCurrentWindowAnnouncements();

	public List<AnnouncementModel> getCurrentAnnouncements();

	public AnnouncementModel getCurrentAnnouncementById(int announcementId);

	public List<AnnouncementModel> getTrashAnnouncements();

	public Integer getActiveLoginFormAnnouncementsSize();

	public AnnouncementModel createEntity(AnnouncementModel announcement, Set<String> contributors);

}
