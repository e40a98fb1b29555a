/*
 * Carries one announcement draft as a mutable Lombok bean with getters, setters, equals/hashCode,
 * both constructors and a builder. The Jackson 2 annotation and the older org.codehaus Jackson 1
 * annotation both make JSON reading skip unknown properties. Its fields match AnnouncementModel
 * except that it has no extraFields map.
 */
package de.telnevia.gdpr.shared.announcement.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import de.telnevia.gdpr.shared.general.model.GDPRUserModel;

import java.util.Date;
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
public class AnnouncementDraftModel {

    private Integer id;
    private String name;
    /**
     * Flags are boxed Booleans, so null is possible besides true and false, and unboxing a null
     * one throws NullPointerException.
     */
    private Boolean enabled;
    private Date startDate;
    private Date endDate;
    private String type;
    private String style;
    private String group;
    private Boolean questionnaire;
    private Boolean anonymous;
    private String windowSize;
    private String accept;
    private String decline;
    private Boolean pinned;
    private String creator;
    private String lastModifier;
    private String title;
    private String body;
    private Date creationDate;
    private Date modificationDate;
    private String parentContent;
    private Boolean showInPeriod;
    private Integer version;
    private String announcementType;
    private Integer parentId;
    private String comment;
    /**
     * A Set, so contributors that are equal under GDPRUserModel.equals are held only once.
     */
    private Set<GDPRUserModel> contributors;

}
