/*
 * Active Objects entity for table dcpostfunction, storing a post-function configuration linked to
 * a template by templateId, with a name, enabled flags, rules text and notification settings.
 */
package de.telnevia.confluence.gdpr.current.datacleaner.ao;

import net.java.ao.Entity;
import net.java.ao.schema.AutoIncrement;
import net.java.ao.schema.NotNull;
import net.java.ao.schema.PrimaryKey;
import net.java.ao.schema.StringLength;
import net.java.ao.schema.Table;

@Table("dcpostfunction")
public interface DataCleanerPostFunctionEntity extends Entity {

  /**
   * Declares the ID key explicitly as a non-null, auto-incremented primary key named "ID".
   */
  @Override
  @NotNull
  @AutoIncrement
  @PrimaryKey("ID")
  int getID();

  int getTemplateId();

  void setTemplateId(int templateId);

  @StringLength(450)
  String getName();

  @StringLength(450)
  void setName(String name);

  boolean getIsEnabled();

  void setIsEnabled(boolean enabled);

  /**
   * The rules text is capped at 450 characters, so longer values cannot be stored here.
   */
  @StringLength(450)
  String getRules();

  @StringLength(450)
  void setRules(String rules);

  String getNotificationType();

  void setNotificationType(String notificationType);

  boolean getIsAnyRuleEnabled();

  void setIsAnyRuleEnabled(boolean isAnyRuleEnabled);

  /**
   * Notification parameters have no length cap, unlike name and rules.
   */
  @StringLength(StringLength.UNLIMITED)
  String getNotificationParameters();

  @StringLength(StringLength.UNLIMITED)
  void setNotificationParameters(String notificationParameters);

}
