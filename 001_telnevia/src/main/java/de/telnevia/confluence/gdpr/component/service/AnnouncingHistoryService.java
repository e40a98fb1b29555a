/*
 * Reads the history of users' answers to announcements with optional date bounds, and records
 * accept or decline answers. Every read fetches entities from a DAO query (all entities, by user
 * key, by announcement id, or both), then passes them through one date filter that also converts
 * each entity to a display model with a linked user name. Answers are written through the history
 * DAO: an existing answer for the same announcement and user is updated, otherwise a new one is
 * created. For logged-in users, each answer also evicts that user's entry from a cache shared by
 * name, keyed userKey + ":::next".
 */
package de.telnevia.confluence.gdpr.component.service;

import com.atlassian.cache.Cache;
import com.atlassian.cache.CacheManager;
import com.atlassian.confluence.user.ConfluenceUser;
import com.atlassian.confluence.user.UserAccessor;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.sal.api.ApplicationProperties;
import com.atlassian.sal.api.UrlMode;
import com.atlassian.sal.api.user.UserKey;

import de.telnevia.confluence.gdpr.ao.AnnouncingEntity;
import de.telnevia.confluence.gdpr.ao.AnnouncingHistoryEntity;
import de.telnevia.confluence.gdpr.component.manager.AnnouncingDao;
import de.telnevia.confluence.gdpr.component.manager.AnnouncingHistoryDao;
import de.telnevia.confluence.gdpr.component.manager.UserNameConvertManager;
import de.telnevia.confluence.gdpr.model.AnnouncingHistoryModel;
import de.telnevia.confluence.gdpr.model.AnnouncingModel;
import com.google.common.collect.Lists;

import java.util.List;

import org.apache.commons.lang3.StringEscapeUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class AnnouncingHistoryService {

	private static final Logger log = LoggerFactory.getLogger(AnnouncingHistoryService.class);

	private final AnnouncingHistoryDao announcingHistoryDao;
	private final AnnouncingDao announcingDao;
	private final UserNameConvertManager userNameConvertManager;

	@ComponentImport
	private final UserAccessor userManager;

	private final String baseUrl;
	/**
	 * Named cache obtained from the CacheManager by its name. Only the removal of per-user
	 * ":::next" keys is done here.
	 */
	private final Cache<String, List<AnnouncingModel>> cache;

	@Autowired
	public AnnouncingHistoryService(AnnouncingHistoryDao announcingHistoryDao, AnnouncingDao announcingDao,
			UserNameConvertManager userNameConvertManager, UserAccessor userManager,
			ApplicationProperties applicationProperties, @ComponentImport CacheManager cacheManager) {
		super();
		this.announcingHistoryDao = announcingHistoryDao;
		this.userManager = userManager;
		this.announcingDao = announcingDao;
		this.userNameConvertManager = userNameConvertManager;
		this.baseUrl = applicationProperties.getBaseUrl(UrlMode.CANONICAL);
		this.cache = cacheManager.getCache("get-announcement-for-user-cache");
	}

	public List<AnnouncingHistoryModel> getAnnouncingHistoryItems(long fromDate, long toDate) {

		List<AnnouncingHistoryEntity> announcingHistoryEntities = announcingHistoryDao.getAllEntities();

		return filterByDates(announcingHistoryEntities, fromDate, toDate);
	}

	public List<AnnouncingHistoryModel> filterAnnouncingHistoryItemsByUser(String userName, long fromDate,
			long toDate) {

		// Callers pass a user name, but history rows are stored by user key, so the name is
		// converted before the DAO query.
		String userKey = userNameConvertManager.convertUserNameToUserKey(userName);
		List<AnnouncingHistoryEntity> announcingHistoryEntities = announcingHistoryDao.getAllEntitiesByUser(userKey);
		return filterByDates(announcingHistoryEntities, fromDate, toDate);
	}

	public List<AnnouncingHistoryModel> filterAnnouncingHistoryItemsByAnnouncingId(int id, long fromDate,
			long toDate) {

		List<AnnouncingHistoryEntity> announcingHistoryEntities = announcingHistoryDao
				.getAllEntitiesByAnnouncingId(id);
		return filterByDates(announcingHistoryEntities, fromDate, toDate);
	}

	public List<AnnouncingHistoryModel> filterAnnouncingHistoryItemsByUserAndAnnouncingId(String userName, int id,
			long fromDate, long toDate) {

		String userKey = userNameConvertManager.convertUserNameToUserKey(userName);
		List<AnnouncingHistoryEntity> announcingHistoryEntities = announcingHistoryDao
				.getAllEntitiesByUserAndAnnouncingId(userKey, id);
		return filterByDates(announcingHistoryEntities, fromDate, toDate);
	}

	/**
	 * A bound of 0 means that side is open. Both bounds are inclusive: with fromDate 1000, an
	 * entry at 1000 is kept and one at 999 is skipped.
	 */
	private List<AnnouncingHistoryModel> filterByDates(List<AnnouncingHistoryEntity> announcingHistoryEntities,
			long fromDate, long toDate) {

		List<AnnouncingHistoryModel> resultAnnouncingHistoryModels = Lists.newArrayList();

		announcingHistoryEntities.forEach(announcingHistoryEntity -> {
			if (fromDate != 0 && (announcingHistoryEntity.getTimeStamp().getTime() < fromDate)) {
				// A return inside forEach only skips the current entity; iteration continues with
				// the next one.
				return;
			}
			if (toDate != 0 && (announcingHistoryEntity.getTimeStamp().getTime() > toDate)) {
				return;
			}
			resultAnnouncingHistoryModels.add(entityToModel(announcingHistoryEntity));
		});

		return resultAnnouncingHistoryModels;
	}

	public void acceptAnnouncing(int id, ConfluenceUser applicationUser, String questionnaire, String ip) {

		if (applicationUser != null) {
			log.debug("Trying to ACCEPT announcement with id = " + id + ", for user = '" + applicationUser.getName()
					+ " (" + applicationUser.getKey().getStringValue() + ")'");
		} else
			log.debug("Trying to ACCEPT announcement with id = " + id + ", for anonymous user");

		// An unknown id makes the method do nothing apart from logging.
		AnnouncingEntity announcingEntity = announcingDao.getById(id);

		if (announcingEntity != null) {

			log.debug("Announcement with id = " + id + " found, name = '" + announcingEntity.getName() + "'");

			// Anonymous answers are all stored under the single key "anonymous", so repeated
			// anonymous answers for one announcement update that one row.
			final String userKey = applicationUser != null ? applicationUser.getKey().getStringValue() : "anonymous";

			log.debug("Trying to create ACCEPT history entity for userKey = '" + userKey + "'");
			// One history row per announcement and user: a repeat answer updates the existing row
			// instead of adding another.
			if(this.announcingHistoryDao.hasAnswerByIdAndUser(id, userKey)) {
				this.announcingHistoryDao.updateAnnouncingAnswerByIdAndUser(id, "accepted", userKey, questionnaire);
			} else {
				this.announcingHistoryDao.createEntity(id, announcingEntity.getName(), userKey, "accepted", questionnaire, ip);
			}

			log.debug("ACCEPT history entity for userKey = '" + userKey + "' successfully created");

			// The cache is keyed by real user keys only, so no eviction is needed for anonymous
			// answers.
			if (applicationUser != null) {

				final String cacheKey = userKey + ":::next";

				log.debug("Trying to remove cache value for cacheKey = '" + cacheKey + "'");
				log.debug("isCacheFoundForKey = " + cache.containsKey(cacheKey));

				// Evicts the user's cached entry so the next read under this key does not get the
				// value cached before this answer.
				cache.remove(cacheKey);

				log.debug("Cache key has been removed, isCacheFoundForKey = " + cache.containsKey(cacheKey));
			}
		} else
			log.debug("Can not find announcement with such id, skipped");
	}

	public void cancelAnnouncing(int id, ConfluenceUser applicationUser, String questionnaire, String ip) {

		if (applicationUser != null) {
			log.debug("Trying to DECLINE announcement with id = " + id + ", for user = '" + applicationUser.getName()
					+ " (" + applicationUser.getKey().getStringValue() + ")'");
		} else
			log.debug("Trying to DECLINE announcement with id = " + id + ", for anonymous user");

		// Same flow as acceptAnnouncing, storing "declined" as the answer.
		AnnouncingEntity announcingEntity = announcingDao.getById(id);

		if (announcingEntity != null) {

			log.debug("Announcement with id = " + id + " found, name = '" + announcingEntity.getName() + "'");

			final String userKey = applicationUser != null ? applicationUser.getKey().getStringValue() : "anonymous";

			log.debug("Trying to create ACCEPT history entity for userKey = '" + userKey + "'");
			
			if(this.announcingHistoryDao.hasAnswerByIdAndUser(id, userKey)) {
				this.announcingHistoryDao.updateAnnouncingAnswerByIdAndUser(id, "declined", userKey, questionnaire);
			} else {
				this.announcingHistoryDao.createEntity(id, announcingEntity.getName(), userKey, "declined", questionnaire, ip);
			}

			log.debug("DECLINE history entity for userKey = '" + userKey + "' successfully created");

			if (applicationUser != null) {

				final String cacheKey = userKey + ":::next";

				log.debug("Trying to remove cache value for cacheKey = '" + cacheKey + "'");
				log.debug("isCacheFoundForKey = " + cache.containsKey(cacheKey));

				cache.remove(cacheKey);

				log.debug("Cache key has been removed, isCacheFoundForKey = " + cache.containsKey(cacheKey));
			}
		} else
			log.debug("Can not find announcement with such id, skipped");
	}
	
	/**
	 * applicationUser must not be null, since its key is read at once. The cache entry is evicted
	 * before the update, and the DAO's update result is returned.
	 */
	public boolean updatePinnedAnnouncing(String action, int id, ConfluenceUser applicationUser, String questionnaire) {
		
		final String cacheKey = applicationUser.getKey().getStringValue() + ":::next";
		cache.remove(cacheKey);
		
		return announcingHistoryDao.updateAnnouncingAnswerByIdAndUser(id, action, applicationUser.getKey().toString(), questionnaire);
	}

	private AnnouncingHistoryModel entityToModel(AnnouncingHistoryEntity entity) {
		// The user field of the model holds the formatted user (an HTML link or an escaped key),
		// not the raw key.
		return new AnnouncingHistoryModel(entity.getAnnouncingId(), entity.getName(), formatUser(entity.getUser()),
				entity.getAnswer(), entity.getTimeStamp(), entity.getIp(), entity.getQuestionnaire());
	}

	private String formatUser(String userKey) {
		// Looks up by user key. Keys that resolve to no user, including the "anonymous" marker,
		// are shown as the escaped key itself.
		ConfluenceUser applicationUser = this.userManager.getUserByKey(new UserKey(userKey));
		if (applicationUser == null) {
			return StringEscapeUtils.escapeHtml4(userKey);
		}

		return "<a target='_blank' href=\"" + this.baseUrl + "/users/viewuserprofile.action?username="
				+ StringEscapeUtils.escapeHtml4(applicationUser.getName()) + "\">" + StringEscapeUtils.escapeHtml4(applicationUser.getFullName()) + "</a>";
	}
}
