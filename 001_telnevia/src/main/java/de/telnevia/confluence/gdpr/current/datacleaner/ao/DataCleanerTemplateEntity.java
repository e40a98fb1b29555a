/*
 * Active Objects entity for table dctemp, a cleaning template holding a name, a CQL query and its
 * type, target objects, enabled and draft flags, creator and modifier with dates, and notification
 * settings.
 */
package de.telnevia.confluence.gdpr.current.datacleaner.ao;

import java.util.Date;

import net.java.ao.Entity;
import net.java.ao.schema.StringLength;
import net.java.ao.schema.Table;

@Table("dctemp")
public interface DataCleanerTemplateEntity extends Entity {

  boolean getEnabled();

  void setEnabled(boolean enabled);

  boolean isDraft();

  void setDraft(boolean draft);

  /**
   * The name is capped at 450 characters; the CQL and notification parameters have no cap.
   */
  @StringLength(450)
  String getName();

  @StringLength(450)
  void setName(String name);

  @StringLength(StringLength.UNLIMITED)
  String getCql();

  @StringLength(StringLength.UNLIMITED)
  void setCql(String cql);

  /**
   * The CQL type and objects use the default string length.
   */
  String getCqlType();

  void setCqlType(String cqlType);

  String getObjects();

  void setObjects(String objects);

  String getCreator();

  void setCreator(String creator);

  String getLastModifier();

  void setLastModifier(String lastModifier);

  Date getCreationDate();

  void setCreationDate(Date creationDate);

  Date getLastModificationDate();

  void setLastModificationDate(Date lastModificationDate);

  String getNotificationType();

  void setNotificationType(String notificationType);

  String getTemplateType();

  void setTemplateType(String templateType);

  @StringLength(StringLength.UNLIMITED)
  String getNotificationParameters();

  @StringLength(StringLength.UNLIMITED)
  void setNotificationParameters(String notificationParameters);

}
