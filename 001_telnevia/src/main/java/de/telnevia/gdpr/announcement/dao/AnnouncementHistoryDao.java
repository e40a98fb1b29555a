/*
 * Reads and writes AnnouncementHistoryEntity rows through ActiveObjects. Each row records a user's
 * answer, questionnaire text, version, name, IP and time for one announcement. Lookups by
 * announcement id and user take the first returned row when several match. createEntity inserts a
 * row inside a transaction, updateAnnouncingAnswerByIdAndUser rewrites an existing one, and the
 * clear methods delete by announcement id. The filtered query builds its WHERE clause from
 * whichever filters are given.
 */
package de.telnevia.gdpr.announcement.dao;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;

import de.telnevia.confluence.gdpr.component.manager.AbstractEntityDao;
import com.google.common.collect.Lists;
import de.telnevia.gdpr.announcement.ao.AnnouncementHistoryEntity;
import de.telnevia.gdpr.general.manager.GDPRAbstractEntityDao;
import de.telnevia.gdpr.shared.general.util.GDPRAssertUtils;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import net.java.ao.DBParam;
import net.java.ao.Query;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class AnnouncementHistoryDao extends AbstractEntityDao {

    private static final Logger log = LoggerFactory.getLogger(AnnouncementHistoryDao.class);

    @Autowired
    public AnnouncementHistoryDao(@ComponentImport ActiveObjects ao) {
        super(ao);
    }

    /**
     * Returns every history row, unfiltered, converted from the ActiveObjects array into a list by
     * Lists.newArrayList.
     */
    public List<AnnouncementHistoryEntity> getAllEntities() {
        AnnouncementHistoryEntity[] entities = ao.find(AnnouncementHistoryEntity.class);
        return Lists.newArrayList(entities);
    }

    public List<AnnouncementHistoryEntity> getAllEntitiesByUser(String userName) {
        AnnouncementHistoryEntity[] entities = ao.find(AnnouncementHistoryEntity.class, Query.select().where("USER = ?", userName));
        return Lists.newArrayList(entities);
    }

    public List<AnnouncementHistoryEntity> getAllEntitiesByAnnouncingId(int announcingId) {
        AnnouncementHistoryEntity[] entities = ao.find(AnnouncementHistoryEntity.class, Query.select().where("ANNOUNCING_ID = ?", announcingId));
        return Lists.newArrayList(entities);
    }

    public List<AnnouncementHistoryEntity> getAllEntitiesByUserAndAnnouncingId(String userKey, int announcingId) {
        AnnouncementHistoryEntity[] entities = ao.find(AnnouncementHistoryEntity.class, Query.select().where("USER = ? AND ANNOUNCING_ID = ?", userKey, announcingId));
        return Lists.newArrayList(entities);
    }

    /**
     * True when at least one row exists for the pair, whatever its ANSWER value, so a declined
     * answer also yields true; the debug lines log the inputs and the match count.
     */
    public boolean isUserAcceptedAnnouncing(String user, int announcingId) {
        log.debug("Trying to find accepted/declined announcements for id = '" + announcingId + "' and userKey = '" + user + "'");
        Query query = Query.select().where("ANNOUNCING_ID = ? AND USER = ?", announcingId, user);
        AnnouncementHistoryEntity[] entities = ao.find(AnnouncementHistoryEntity.class, query);
        log.debug("Found " + entities.length + " results");
        return Lists.newArrayList(entities).size() > 0;
    }

    /**
     * Counts only rows whose ANSWER is exactly the string "accepted"; an answer stored under any
     * other spelling is counted by neither this method nor getDeclinedCount.
     */
    public int getAcceptedCount(int announcingId) {
        AnnouncementHistoryEntity[] entities = ao.find(AnnouncementHistoryEntity.class, Query.select().where("ANNOUNCING_ID = ? AND ANSWER = ?", announcingId, "accepted"));
        return entities.length;
    }

    public int getDeclinedCount(int announcingId) {
        AnnouncementHistoryEntity[] entities = ao.find(AnnouncementHistoryEntity.class, Query.select().where("ANNOUNCING_ID = ? AND ANSWER = ?", announcingId, "declined"));
        return entities.length;
    }

    /**
     * Returns the questionnaire text of the first matching row, or an empty string when the user
     * has no row; the query has no ORDER BY, so with several rows the database decides which comes
     * first.
     */
    public String getQueResponse(int announcingId, String userKey) {
        AnnouncementHistoryEntity[] entities = ao.find(AnnouncementHistoryEntity.class, Query.select().where("ANNOUNCING_ID = ? AND USER = ?", announcingId, userKey));
        return entities.length > 0 ? entities[0].getQuestionnaire() : "";
    }

    /**
     * Inserts a new row inside an ActiveObjects transaction, stamped with the current time; it
     * does not look for an existing row for the same announcement and user, so two calls leave two
     * rows that the first-row lookups must then choose between.
     */
    public AnnouncementHistoryEntity createEntity(int announcingId, Integer version, String name, String user, String answer, String questionnaire, String ip) {
        return ao.executeInTransaction(() -> {
            // The empty DBParam array creates the row with no initial column values; every field
            // is set below before the single save.
            AnnouncementHistoryEntity entity = ao.create(AnnouncementHistoryEntity.class, new DBParam[0]);
            entity.setAnnouncingId(announcingId);
            entity.setVersion(version);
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
     * Deletes every history row for one announcement, for all users.
     */
    public void clearAnnouncing(int announcingId) {
        AnnouncementHistoryEntity[] entities = ao.find(AnnouncementHistoryEntity.class, Query.select().where("ANNOUNCING_ID = ?", announcingId));
        ao.delete(entities);
    }

    /**
     * Overwrites answer, questionnaire and timestamp on the first row for the pair and returns
     * true, leaving version, name and IP as stored. Returns false without inserting when no row
     * exists, so a caller that needs an upsert must fall back to createEntity.
     */
    public boolean updateAnnouncingAnswerByIdAndUser(int announcingId, String answer, String user, String questionnaire) {
        AnnouncementHistoryEntity[] entities = ao.find(AnnouncementHistoryEntity.class, Query.select().where("ANNOUNCING_ID = ? AND USER = ?", announcingId, user));
        if (entities.length > 0) {
            AnnouncementHistoryEntity current = entities[0];
            current.setTimeStamp(new Date());
            current.setAnswer(answer);
            current.setQuestionnaire(questionnaire);
            current.save();
            return true;
        } else {
            return false;
        }
    }

    /**
     * Returns null rather than an empty result when nothing matches.
     */
    public AnnouncementHistoryEntity getHistoryByIdAndUser(int announcingId, String userKey) {
        AnnouncementHistoryEntity[] entities = ao.find(AnnouncementHistoryEntity.class, Query.select().where("ANNOUNCING_ID = ? AND USER = ?", announcingId, userKey));
        return entities.length > 0 ? entities[0] : null;
    }

    /**
     * Returns the raw ActiveObjects array rather than a list.
     */
    public AnnouncementHistoryEntity[] getHistoryByUser(String userKey) {
        return ao.find(AnnouncementHistoryEntity.class, Query.select().where("USER = ?", userKey));
    }

    public boolean hasAnswerByIdAndUser(int announcingId, String userKey) {
        final AnnouncementHistoryEntity[] announcingHistoryEntities = ao.find(AnnouncementHistoryEntity.class, Query.select().where("ANNOUNCING_ID = ? AND USER = ?", announcingId, userKey));
        return announcingHistoryEntities.length > 0;
    }


    /**
     * Yields the literal "unknown" instead of null when the user has no row for the announcement.
     */
    public String getAnswerByIdAndUser(int announcingId, String user) {
        final AnnouncementHistoryEntity[] announcingHistoryEntities = ao.find(AnnouncementHistoryEntity.class, Query.select().where("ANNOUNCING_ID = ? AND USER = ?", announcingId, user));
        return announcingHistoryEntities.length > 0 ? announcingHistoryEntities[0].getAnswer() : "unknown";
    }

    /**
     * Uses a COUNT query instead of loading entities, which answers the same question as
     * hasAnswerByIdAndUser without fetching the rows.
     */
    public boolean isVisitedAlready(int announcingId, String userName) {
        return ao.count(AnnouncementHistoryEntity.class, Query.select().where("USER = ? AND ANNOUNCING_ID = ?", userName, announcingId)) > 0;
    }

    /**
     * Deletes rows for many announcement ids, running one IN query per group that
     * GDPRAssertUtils.partition returns for a size of 1000, so the parameter count of each
     * statement stays bounded.
     */
    public void clearByAnnouncementIds(List<Integer> announcementIds) {
        GDPRAssertUtils.partition(announcementIds, 1000).forEach(ids -> {
            Query query = Query.select();
            // The placeholder list and the parameters set on the next line both come from the same
            // ids group, so their count and order match.
            query.setWhereClause(GDPRAbstractEntityDao.createWhereClause(ids, ",", "ANNOUNCING_ID IN (", ") "));
            query.setWhereParams(ids.toArray());
            AnnouncementHistoryEntity[] entities = ao.find(AnnouncementHistoryEntity.class, query);
            // A group that finds no rows issues no delete.
            if (entities != null && entities.length > 0) {
                ao.delete(entities);
            }
        });
    }

    /**
     * Joins with AND only the filters that are non-null, in a fixed order, adding each value in
     * the same step as its "?". For example, a user key plus toDate gives "USER = ? AND TIME_STAMP
     * <= ?" with params [userKey, toDate]. Both date bounds are inclusive. When every filter is
     * null, no WHERE clause is set and all rows come back in ascending ID order.
     */
    public List<AnnouncementHistoryEntity> getFilteredHistoryAnnouncements(String userKey, Integer announcementId, Integer version, Date fromDate, Date toDate) {
        final Query query = Query.select().order("ID ASC");

        final StringBuilder sb = new StringBuilder();
        final List<Object> values = new ArrayList<>();

        if (userKey != null) {
            addDelimiterIfNotNull(sb);
            sb.append("USER = ?");
            values.add(userKey);
        }

        if (announcementId != null) {
            addDelimiterIfNotNull(sb);
            sb.append("ANNOUNCING_ID = ?");
            values.add(announcementId);
        }

        if (version != null) {
            addDelimiterIfNotNull(sb);
            sb.append("VERSION = ?");
            values.add(version);
        }

        if (fromDate != null) {
            addDelimiterIfNotNull(sb);
            sb.append("TIME_STAMP >= ?");
            values.add(fromDate);
        }

        if (toDate != null) {
            addDelimiterIfNotNull(sb);
            sb.append("TIME_STAMP <= ?");
            values.add(toDate);
        }

        // With no filters the clause is left unset rather than set to an empty string.
        if (sb.length() > 0) {
            query.setWhereClause(sb.toString());
            query.setWhereParams(values.toArray());
        }

        return Lists.newArrayList(ao.find(AnnouncementHistoryEntity.class, query));
    }

    /**
     * Adds " AND " only when a condition is already present, so the first condition has no leading
     * conjunction.
     */
    private void addDelimiterIfNotNull(StringBuilder sb) {
        if (sb.length() > 0) {
            sb.append(" AND ");
        }
    }

}
