/*
 * Active Objects entity for table dchistory: one row per object a cleaning task handled, tied to
 * the task by TASK_ID and to a rule by its rule id, with status, data and the object's creation
 * time.
 */
package de.telnevia.confluence.gdpr.current.datacleaner.ao;

import java.sql.Timestamp;

import net.java.ao.Entity;
import net.java.ao.schema.StringLength;
import net.java.ao.schema.Table;

@Table("dchistory")
public interface DataCleanerHistoryEntity extends Entity {

  int getTaskId();

  void setTaskId(int jobId);

  /**
   * Holds a JSON object; DataCleanerHistoryDao.getUniqProjectsByTasksId parses it and reads its
   * "key" and "name" members.
   */
  @StringLength(StringLength.UNLIMITED)
  String getSpace();

  @StringLength(StringLength.UNLIMITED)
  void setSpace(String space);

  @StringLength(StringLength.UNLIMITED)
  String getCeo();

  @StringLength(StringLength.UNLIMITED)
  void setCeo(String ceo);

  String getObject();

  void setObject(String object);

  int getRuleId();

  void setRuleId(int ruleId);

  /**
   * Unlimited length, because the DAO rewrites this value in place on update.
   */
  @StringLength(StringLength.UNLIMITED)
  String getData();

  @StringLength(StringLength.UNLIMITED)
  void setData(String data);

  int getStatus();

  void setStatus(int status);

  Timestamp getCeoCreationDate();

  void setCeoCreationDate(Timestamp creationDate);


}
