/*
 * Declares operations on per-user announcement history records. An implementation records a user's
 * answer to an announcement version and counts accepted and declined answers. It checks whether a
 * user already visited or accepted an announcement, and reads or clears history by announcement,
 * by user or by filter.
 */
package de.telnevia.gdpr.shared.announcement.manager;

import de.telnevia.gdpr.shared.announcement.model.AnnouncementHistoryModel;

import java.util.Date;
import java.util.List;

public interface IAnnouncementHistoryManager {

	public int getAcceptedCount(int announcementId);

	public int getDeclinedCount(int announcementId);

	public String getQueResponse(int announcementId, String userName);

	public boolean isVisitedAlready(int announcementId, String userName);

	public AnnouncementHistoryModel createEntity(int announcementId, Integer version, String name, String userName, String ip,
			String answer, String response);

	public void clearAnnouncing(int announcementId);

	public boolean isUserAcceptedAnnouncing(String userName, int id);

	/**
	 * Version and announcement id are boxed Integer here, unlike the int ids elsewhere, so null
	 * values can be passed for them along with the two Date bounds.
	 */
	public List<AnnouncementHistoryModel> getFilteredHistoryAnnouncements(String userName, Integer version, Integer announcementId,
			Date startDate, Date endDate);

	public AnnouncementHistoryModel getHistoryByIdAndUser(int id, String userName);

	public List<AnnouncementHistoryModel> getHistoryByUser(String userName);

	public void clearByAnnouncementIds(List<Integer> announcementIds);

}
