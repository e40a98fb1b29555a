/*
 * Holds one data rule's settings, among them a CQL query, a cron schedule and the notification
 * type and parameters, with a Lombok builder, getters and setters. The fields are package-private,
 * and extraOptions is a raw Map.
 */
package de.telnevia.confluence.gdpr.model;

import java.util.Date;
import java.util.Map;

import lombok.Builder;
import lombok.Getter;
import lombok.Setter;

@Builder
@Getter
@Setter
public class DataRuleModel {

    int		id;
    boolean	enabled;
    boolean	isActive;
    String	name;
    String	cql;
    String	cron;
    String	creator;
    Date		creationDate;
    String	lastModifier;
    Date		modificationDate;
    String	type;
    String	parameters;
    String	notificationType;
    Map<String, String> notificationParameters;
    Map		extraOptions;
}
