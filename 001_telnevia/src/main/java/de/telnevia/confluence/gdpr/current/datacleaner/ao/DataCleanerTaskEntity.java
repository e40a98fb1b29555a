/*
 * Active Objects entity for table dctask: one run of a template, recording its creator, its
 * create, start and end dates, status and type, free-form meta, progress counters, found-object
 * count and message.
 */
package de.telnevia.confluence.gdpr.current.datacleaner.ao;

import java.util.Date;

import net.java.ao.Entity;
import net.java.ao.schema.StringLength;
import net.java.ao.schema.Table;

@Table("dctask")
public interface DataCleanerTaskEntity extends Entity {

  int getTemplateId();

  void setTemplateId(int templateId);

  String getCreator();

  void setCreator(String userName);

  Date getCreateDate();

  void setCreateDate(Date creatDate);

  Date getStartDate();

  void setStartDate(Date startDate);

  Date getEndDate();

  void setEndDate(Date EndDate);

  int getStatus();

  void setStatus(int status);

  int getTaskType();

  void setTaskType(int jobType);

  /**
   * Meta and task message are unlimited so large payloads fit.
   */
  @StringLength(StringLength.UNLIMITED)
  String getMeta();

  @StringLength(StringLength.UNLIMITED)
  void setMeta(String meta);

  /**
   * Current and total numbers together give progress, for example 3 of 10.
   */
  int getTaskCurrentNum();

  void setTaskCurrentNum(int currentNumber);

  int getTaskTotalNum();

  void setTaskTotalNum(int totalNumber);

  int getFoundObjectsCount();

  void setFoundObjectsCount(int foundObjectsCount);

  @StringLength(StringLength.UNLIMITED)
  String getTaskMessage();

  @StringLength(StringLength.UNLIMITED)
  void setTaskMessage(String taskMessage);

  /**
   * A Long object rather than a primitive, so this column may be null.
   */
  Long getLastUpdateTime();

  void setLastUpdateTime(Long lastUpdateTime);
}
