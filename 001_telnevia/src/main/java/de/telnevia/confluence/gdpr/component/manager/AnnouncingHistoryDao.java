/*
 * Stores each user's answer to an announcement, one history row per announcement id and user key.
 * It also answers questions about those rows: whether a user answered, what they answered, and how
 * many accepted or declined. Queries match on the ANNOUNCING_ID and USER columns, and none sets an
 * ordering, so when several rows match the same pair the database decides which one is first. Only
 * createEntity wraps its work in a transaction.
 */
package de.telnevia.confluence.gdpr.component.manager;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;

import de.telnevia.confluence.gdpr.ao.AnnouncingEntity;
import de.telnevia.confluence.gdpr.ao.AnnouncingHistoryEntity;
import com.google.common.collect.Lists;

import java.util.Date;
import java.util.List;

import net.java.ao.Query;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class AnnouncingHistoryDao extends AbstractEntityDao {

    private static final Logger log = LoggerFactory.getLogger(AnnouncingHistoryDao.class);

    @Autowired
    public AnnouncingHistoryDao(@ComponentImport ActiveObjects ao) {
        super(ao);
    }

    /**
     * Works as an upsert by announcement and user. On a match it updates the answer, questionnaire
     * and IP of the first row and returns true; otherwise it creates a new row named after
     * announcingEntity and returns false. announcingEntity is read only on the create path, and
     * the update path keeps the old timestamp.
     */
    public boolean updateEntity(int announcingId, String answer, String user, AnnouncingEntity announcingEntity,
            String questionnaire, String ip) {

        // get old entities
        AnnouncingHistoryEntity[] entities = ao.find(AnnouncingHistoryEntity.class,
                Query.select().where("ANNOUNCING_ID = ? AND USER = ?",
                        announcingId, user));

        if (entities.length > 0) {
            AnnouncingHistoryEntity current = entities[0];

            current.setAnswer(answer);
            current.setQuestionnaire(questionnaire);
            current.setIp(ip);

            current.save();
            return true;
        } else {
            createEntity(announcingId, announcingEntity.getName(), user, answer, questionnaire, ip);
            return false;
        }
    }

    /**
     * Unfiltered and unordered: every answer from every user.
     */
    public List<AnnouncingHistoryEntity> getAllEntities() {
        AnnouncingHistoryEntity[] entities = ao.find(AnnouncingHistoryEntity.class);
        return Lists.newArrayList(entities);
    }

    /**
     * userName is matched against the USER column, which the other methods fill with user keys.
     */
    public List<AnnouncingHistoryEntity> getAllEntitiesByUser(String userName) {
        AnnouncingHistoryEntity[] entities = ao.find(AnnouncingHistoryEntity.class,
                Query.select().where("USER = ?", userName));

        return Lists.newArrayList(entities);
    }

    public List<AnnouncingHistoryEntity> getAllEntitiesByAnnouncingId(int announcingId) {
        AnnouncingHistoryEntity[] entities = ao.find(AnnouncingHistoryEntity.class,
                Query.select().where("ANNOUNCING_ID = ?", announcingId));

        return Lists.newArrayList(entities);
    }

    public List<AnnouncingHistoryEntity> getAllEntitiesByUserAndAnnouncingId(String userKey, int announcingId) {
        AnnouncingHistoryEntity[] entities = ao.find(AnnouncingHistoryEntity.class,
                Query.select().where("USER = ? AND ANNOUNCING_ID = ?", userKey, announcingId));

        return Lists.newArrayList(entities);
    }

    /**
     * Any stored row counts, whether its answer was accepted or declined, so this is the same test
     * as hasAnswerByIdAndUser with debug logging added.
     */
    public boolean isUserAcceptedAnnouncing(String user, int announcingId) {
        log.debug("Trying to find accepted/declined announcements for id = '" + announcingId + "' and userKey = '"
                + user + "'");
        Query query = Query.select().where("ANNOUNCING_ID = ? AND USER = ?", announcingId, user);

        AnnouncingHistoryEntity[] entities = ao.find(AnnouncingHistoryEntity.class, query);
        log.debug("Found " + entities.length + " results");
        return Lists.newArrayList(entities).size() > 0;
    }

    /**
     * Loads the matching rows and counts those with the exact answer string "accepted". Other
     * answers, such as "declined", are not counted.
     */
    public int getAcceptedCount(int announcingId) {
        AnnouncingHistoryEntity[] entities = ao.find(AnnouncingHistoryEntity.class,
                Query.select().where("ANNOUNCING_ID = ? AND ANSWER = ?", announcingId, "accepted"));

        return entities.length;
    }

    public int getDeclinedCount(int announcingId) {
        AnnouncingHistoryEntity[] entities = ao.find(AnnouncingHistoryEntity.class,
                Query.select().where("ANNOUNCING_ID = ? AND ANSWER = ?", announcingId, "declined"));

        return entities.length;
    }

    /**
     * Returns an empty string when the user has no row for this announcement.
     */
    public String getQueResponse(int announcingId, String userKey) {
        AnnouncingHistoryEntity[] entities = ao.find(AnnouncingHistoryEntity.class,
                Query.select().where("ANNOUNCING_ID = ? AND USER = ?",
                        announcingId, userKey));

        return entities.length > 0 ? entities[0].getQuestionnaire() : "";
    }

    /**
     * The timestamp is the current time. The create and save run in one ActiveObjects transaction,
     * and the saved entity is returned.
     */
    public AnnouncingHistoryEntity createEntity(int announcingId, String name, String user, String answer,
            String questionnaire, String ip) {
        return ao.executeInTransaction(() -> {
            AnnouncingHistoryEntity entity = ao.create(AnnouncingHistoryEntity.class);

            entity.setAnnouncingId(announcingId);
            entity.setName(name);
            entity.setUser(user);
            entity.setTimeStamp(new Date());
            entity.setAnswer(answer);
            entity.setQuestionnaire(questionnaire);
            entity.setIp(ip);

            entity.save();
            return entity;
        });
    }

    /**
     * Removes the answer rows of every user for this announcement.
     */
    public void clearAnnouncing(int announcingId) {
        AnnouncingHistoryEntity[] entities = ao.find(AnnouncingHistoryEntity.class,
                Query.select().where("ANNOUNCING_ID = ?", announcingId));

        ao.delete(entities);
    }

    /**
     * Unlike updateEntity, this never creates a row and returns false when the user has no answer.
     * On update it also sets the timestamp to now but leaves the IP unchanged.
     */
    public boolean updateAnnouncingAnswerByIdAndUser(int announcingId, String answer, String user,
            String questionnaire) {
        AnnouncingHistoryEntity[] entities = ao.find(AnnouncingHistoryEntity.class,
                Query.select().where("ANNOUNCING_ID = ? AND USER = ?",
                        announcingId, user));

        if (entities.length > 0) {
            AnnouncingHistoryEntity current = entities[0];

            current.setTimeStamp(new Date());
            current.setAnswer(answer);
            current.setQuestionnaire(questionnaire);

            current.save();
            return true;
        }

        return false;
    }

    public boolean hasAnswerByIdAndUser(int announcingId, String userKey) {
        AnnouncingHistoryEntity[] announcingHistoryEntities = ao.find(AnnouncingHistoryEntity.class,
                Query.select().where("ANNOUNCING_ID = ? AND USER = ?",
                        announcingId, userKey));

        return announcingHistoryEntities.length > 0;
    }

    /**
     * Returns the literal "unknown" when no row exists.
     */
    public String getAnswerByIdAndUser(int announcingId, String user) {
        AnnouncingHistoryEntity[] announcingHistoryEntities = ao.find(AnnouncingHistoryEntity.class,
                Query.select().where("ANNOUNCING_ID = ? AND USER = ?", announcingId, user));

        return announcingHistoryEntities.length > 0 ? announcingHistoryEntities[0].getAnswer() : "unknown";

    }

}
