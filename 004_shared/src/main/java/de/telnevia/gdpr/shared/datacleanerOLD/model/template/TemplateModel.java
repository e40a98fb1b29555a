/*
 * Holds a template record: identity, flags, audit dates and users, a ScopeModel, object lists,
 * notification settings and counters. Lombok generates accessors, constructors and a builder, and
 * both Jackson bindings ignore unknown JSON properties.
 */
package de.telnevia.gdpr.shared.datacleanerOLD.model.template;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.google.common.collect.Maps;
import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;
import lombok.ToString;
import lombok.experimental.FieldDefaults;

import java.util.Date;
import java.util.List;
import java.util.Map;

@FieldDefaults(level = AccessLevel.PRIVATE)
@Data
@NoArgsConstructor
@AllArgsConstructor
@Builder
@JsonIgnoreProperties(ignoreUnknown = true)
@org.codehaus.jackson.annotate.JsonIgnoreProperties(ignoreUnknown = true)
public class TemplateModel {

    int id;
    /**
     * Fields marked ToString.Exclude are left out of the generated toString. That output then
     * covers only id, name, scope, both object lists, the notification and type fields,
     * disableUsers and skipScanned.
     */
    @ToString.Exclude
    boolean enabled;
    @ToString.Exclude
    boolean isDraft;
    @ToString.Exclude
    Date creationDate;
    @ToString.Exclude
    Date lastModificationDate;
    String name;
    @ToString.Exclude
    String creator;
    @ToString.Exclude
    String lastModifier;

    ScopeModel scope;

    List<String> objects;
    List<String> sharedObjects;

    @ToString.Exclude
    int dataRulesCount;

    String notificationType;
    // the builder does not apply this default
    Map<String, String> notificationParameters = Maps.newHashMap();

    String templateType;
    boolean disableUsers;

    @ToString.Exclude
    int issueCount;
    @ToString.Exclude
    boolean isDeleting;

    /**
     * Boxed, unlike the other flags, so it can stay null when no value is given.
     */
    Boolean skipScanned;

}
