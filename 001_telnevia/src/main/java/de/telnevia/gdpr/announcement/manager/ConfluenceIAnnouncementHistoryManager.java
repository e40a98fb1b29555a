/*
 * Adapts AnnouncementHistoryDao to IAnnouncementHistoryManager and turns each returned entity into
 * an AnnouncementHistoryModel through one mapper. Most methods pass their arguments straight
 * through to the DAO. Only getSharedAnnouncingHistoryModels first converts a user name to a user
 * key with ConfluenceUserNameConvertManager, then picks which DAO query to run.
 */
package de.telnevia.gdpr.announcement.manager;

import de.telnevia.gdpr.announcement.ao.AnnouncementHistoryEntity;
import de.telnevia.gdpr.announcement.dao.AnnouncementHistoryDao;
import de.telnevia.gdpr.shared.announcement.manager.IAnnouncementHistoryManager;
import de.telnevia.gdpr.shared.announcement.model.AnnouncementHistoryModel;

import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class ConfluenceIAnnouncementHistoryManager implements IAnnouncementHistoryManager {

    private final AnnouncementHistoryDao announcementHistoryDao;
    private final ConfluenceUserNameConvertManager userNameConvertManager;

    @Autowired
    public ConfluenceIAnnouncementHistoryManager(AnnouncementHistoryDao announcementHistoryDao, ConfluenceUserNameConvertManager userNameConvertManager) {
        this.announcementHistoryDao = announcementHistoryDao;
        this.userNameConvertManager = userNameConvertManager;
    }


    /**
     * Counts rows whose stored answer is exactly "accepted", as the DAO query defines it.
     */
    public int getAcceptedCount(int announcingId) {
        return announcementHistoryDao.getAcceptedCount(announcingId);
    }

    public int getDeclinedCount(int announcingId) {
        return announcementHistoryDao.getDeclinedCount(announcingId);
    }

    /**
     * True for any stored answer, not only an acceptance, because the DAO only checks that a row
     * exists.
     */
    public boolean isUserAcceptedAnnouncing(String userKey, int announcingId) {
        return announcementHistoryDao.isUserAcceptedAnnouncing(userKey, announcingId);
    }

    /**
     * Picks one of four DAO queries. A blank name, or one that converts to a blank key, means no
     * user filter, and id 0 means no announcement filter. For example, a non-blank name with id 0
     * runs the user-only query, and a blank name with id 0 returns every row.
     */
    public List<AnnouncementHistoryModel> getSharedAnnouncingHistoryModels(String userName, int announcing) {
        // A blank name skips the converter and becomes an empty key, which the branches below
        // treat as no user filter.
        final String userKey = StringUtils.isNotBlank(userName) ? userNameConvertManager.convertUserNameToUserKey(userName) : "";
        List<AnnouncementHistoryModel> announcingHistoryModels;
        if (StringUtils.isNotBlank(userKey) && announcing != 0) {
                announcingHistoryModels = filterAnnouncingHistoryItemsByUserAndAnnouncingId(userKey, announcing);
        } else if (StringUtils.isNotBlank(userKey)) {
                announcingHistoryModels = filterAnnouncingHistoryItemsByUser(userKey);
        } else if (announcing != 0) {
                announcingHistoryModels = filterAnnouncingHistoryItemsByAnnouncingId(announcing);
        } else {
            announcingHistoryModels = getAnnouncingHistoryItems();
        }
        return announcingHistoryModels;
    }

    private List<AnnouncementHistoryModel> filterAnnouncingHistoryItemsByUserAndAnnouncingId(String userKey, int id) {
        return entitiesToModels(announcementHistoryDao.getAllEntitiesByUserAndAnnouncingId(userKey, id));
    }

    private List<AnnouncementHistoryModel> filterAnnouncingHistoryItemsByUser(String userKey) {
        return entitiesToModels(announcementHistoryDao.getAllEntitiesByUser(userKey));
    }

    private List<AnnouncementHistoryModel> filterAnnouncingHistoryItemsByAnnouncingId(int id) {
        return entitiesToModels(announcementHistoryDao.getAllEntitiesByAnnouncingId(id));
    }

    private List<AnnouncementHistoryModel> getAnnouncingHistoryItems() {
        return entitiesToModels(announcementHistoryDao.getAllEntities());
    }

    private List<AnnouncementHistoryModel> entitiesToModels(List<AnnouncementHistoryEntity> entities) {
        return entities.stream().map(this::entityToModel).collect(Collectors.toList());
    }

    /**
     * Returns null when the DAO finds no row, since entityToModel passes null through; the name
     * goes to the DAO's user-key parameter unconverted.
     */
    public AnnouncementHistoryModel getHistoryByIdAndUser(int announcingId, String userName) {
        return entityToModel(announcementHistoryDao.getHistoryByIdAndUser(announcingId, userName));
    }

    /**
     * The name is passed unchanged as the DAO's user key.
     */
    public List<AnnouncementHistoryModel> getHistoryByUser(String userName) {
        return Arrays.stream(announcementHistoryDao.getHistoryByUser(userName)).map(this::entityToModel).collect(Collectors.toList());
    }

    public void clearAnnouncing(int announcingId) {
        announcementHistoryDao.clearAnnouncing(announcingId);
    }

    public String getQueResponse(int announcingId, String userKey) {
        return announcementHistoryDao.getQueResponse(announcingId, userKey);
    }

    /**
     * Copies every stored column, with the questionnaire column going into the model's response
     * field; a null entity gives a null model.
     */
    private AnnouncementHistoryModel entityToModel(AnnouncementHistoryEntity entity) {
        if (entity == null) {
            return null;
        }
        return AnnouncementHistoryModel.builder()
                .announcingId(entity.getAnnouncingId())
                .name(entity.getName())
                .user(entity.getUser())
                .answer(entity.getAnswer())
                .response(entity.getQuestionnaire())
                .timeStamp(entity.getTimeStamp())
                .version(entity.getVersion())
                .ip(entity.getIp())
                .build();
    }

    public boolean isVisitedAlready(int announcingId, String userName) {
        return announcementHistoryDao.isVisitedAlready(announcingId, userName);
    }

    /**
     * The model mirrors the saved row, including the timestamp the DAO assigned.
     */
    public AnnouncementHistoryModel createEntity(int announcingId, Integer version, String name, String userKey, String answer, String questionnaire, String ip) {
        return entityToModel(announcementHistoryDao.createEntity(announcingId, version, name, userKey, answer, questionnaire, ip));
    }

    /**
     * Unlike getSharedAnnouncingHistoryModels, the user name reaches the DAO's user-key filter
     * without conversion; null arguments are simply left out of the query there.
     */
    public List<AnnouncementHistoryModel> getFilteredHistoryAnnouncements(String userName, Integer announcing, Integer version, Date fromDate, Date toDate) {
        return entitiesToModels(announcementHistoryDao.getFilteredHistoryAnnouncements(userName, announcing, version, fromDate, toDate));
    }

    /**
     * The DAO deletes in groups, one query per partition of the id list.
     */
    public void clearByAnnouncementIds(List<Integer> announcementIds) {
        announcementHistoryDao.clearByAnnouncementIds(announcementIds);
    }
}
