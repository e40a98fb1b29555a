/*
 * Persistence layer for task history rows in dchistory, using the ao handle from
 * AbstractEntityDao. Rows are created per handled object with a task id, later have their data and
 * status rewritten, and are listed, counted or deleted by task id; callers may also pass their own
 * Query. Space values are JSON strings, and one method decodes them to build a space key-to-name
 * map for a task.
 */
package de.telnevia.confluence.gdpr.current.datacleaner.component.manager;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import de.telnevia.confluence.gdpr.component.manager.AbstractEntityDao;
import de.telnevia.confluence.gdpr.current.datacleaner.ao.DataCleanerHistoryEntity;
import com.google.common.collect.Lists;

import java.lang.reflect.Type;
import java.sql.Timestamp;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.java.ao.Query;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class DataCleanerHistoryDao extends AbstractEntityDao {

  private static final Logger log = LoggerFactory.getLogger(DataCleanerHistoryDao.class);


  @Autowired
  public DataCleanerHistoryDao(final ActiveObjects ao) {
    super(ao);
  }


  /**
   * The jobId argument is stored in TASK_ID, and all columns are saved in a single transaction.
   */
  public DataCleanerHistoryEntity create(int jobId, String ceo, String space, String object, int ruleId, String data, int status, Timestamp creationDate) {
    return ao.executeInTransaction(() -> {
      DataCleanerHistoryEntity entity = ao.create(DataCleanerHistoryEntity.class);
      entity.setTaskId(jobId);
      entity.setSpace(space);
      entity.setCeo(ceo);
      entity.setObject(object);
      entity.setRuleId(ruleId);
      entity.setData(data);
      entity.setStatus(status);
      entity.setCeoCreationDate(creationDate);
      entity.save();
      return entity;
    });
  }

  /**
   * Rewrites only data and status; every other column keeps its value.
   */
  public DataCleanerHistoryEntity update(int entityId, String data, int status) {
    return ao.executeInTransaction(() -> {
      final DataCleanerHistoryEntity entity =
              ao.get(DataCleanerHistoryEntity.class, entityId);
      entity.setData(data);
      entity.setStatus(status);
      entity.save();
      return entity;
    });
  }

  public DataCleanerHistoryEntity get(final int entityId) {
    final DataCleanerHistoryEntity entity = ao.executeInTransaction(() ->
    {
      DataCleanerHistoryEntity info =
              ao.get(DataCleanerHistoryEntity.class, entityId);
      return info;
    });
    return entity;
  }

  /**
   * Looks the row up through the ID column with getFirstByField, then deletes it in the same
   * transaction.
   */
  public void delete(final int id) {
    ao.executeInTransaction(() -> {
      final DataCleanerHistoryEntity entity =
              getFirstByField(DataCleanerHistoryEntity.class, "ID", id);
      ao.delete(entity);
      return true;
    });
  }


  /**
   * Copies the found array into a List, ordered by ascending ID.
   */
  public List<DataCleanerHistoryEntity> getHistoryEntitiesByJobId(int jobId) {
    return Lists.newArrayList(
            ao.executeInTransaction(() ->
      ao.find(DataCleanerHistoryEntity.class, Query.select()
              .where("TASK_ID = ?", jobId)
              .order("ID ASC"))));
  }


  public int getHistoryEntitiesCountByJobId(int jobId) {
      return ao.executeInTransaction(() ->
        ao.count(DataCleanerHistoryEntity.class,
              Query.select().where("TASK_ID = ?", jobId)));
  }


  /**
   * The caller's Query decides the filter, order and limit; it runs unchanged.
   */
  public List<DataCleanerHistoryEntity> getHistoryEntitiesByQuery(final Query query) {
      return Lists.newArrayList(
      ao.executeInTransaction(() ->
      ao.find(DataCleanerHistoryEntity.class, query)));
  }

  /**
   * Streams only ID and SPACE for the task's rows and decodes each SPACE JSON string into a map.
   * DISTINCT covers ID too, so it removes no rows. Repeated spaces collapse in the HashMap
   * instead: two rows holding {"key":"DS","name":"Demo"} give one entry DS to Demo. A later row
   * overwrites the name stored for an earlier row with the same key.
   */
  public Map<String, String> getUniqProjectsByTasksId(int taskId) {
    final Gson gson = new Gson();
    final Type type = new TypeToken<Map<String, String>>() {}.getType();
    Map<String, String> resutls = new HashMap<String, String>();

    ao.stream(DataCleanerHistoryEntity.class, Query.select("ID, SPACE")
            .where("TASK_ID = ?", taskId)
            .distinct(), row -> {
              Map<String, String> spaceMap = gson.fromJson(row.getSpace(), type);
              resutls.put(spaceMap.get("key"), spaceMap.get("name"));
    });

    return resutls;
  }



  /**
   * Removes every history row for the task with one SQL delete inside a transaction.
   */
  public void deleteAllEntitiesByTaskId(int taskId) {
      ao.executeInTransaction(() ->  ao.deleteWithSQL(DataCleanerHistoryEntity.class, "TASK_ID = ?", taskId));
  }

}
