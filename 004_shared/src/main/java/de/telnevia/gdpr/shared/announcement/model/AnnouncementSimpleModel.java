/*
 * Lombok data holder describing an announcement, with a builder and lenient JSON mapping in both
 * Jackson libraries.
 */
package de.telnevia.gdpr.shared.announcement.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import de.telnevia.gdpr.shared.general.model.GDPRUserModel;

import java.util.Date;
import java.util.Map;
import java.util.Set;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@AllArgsConstructor
@NoArgsConstructor
@Builder
@JsonIgnoreProperties(ignoreUnknown = true)
@org.codehaus.jackson.annotate.JsonIgnoreProperties(ignoreUnknown = true)
public class AnnouncementSimpleModel {

    /**
     * As a primitive, id is 0 when absent from the JSON or unset, and is never null.
     */
    private int id;

    /**
     * Protected fields like this one are directly reachable from subclasses as well as through the
     * Lombok accessors.
     */
    protected String name;

    private boolean enabled;

    protected boolean anonymous;

    private String type;

    private String style;

    protected String group;

    private String parentContent;

    protected String lastModifier;

    protected Date modificationDate;

    /**
     * The wrapper type lets this flag stay null, unlike the primitive enabled and anonymous flags.
     */
    private Boolean unpublishedChanges;

    /**
     * A raw Map with no declared key or value types.
     */
    private Map extraFields;

    private Integer version;
    private String announcementType;
    private String title;
    private String body;
    private Set<GDPRUserModel> contributors;

}
