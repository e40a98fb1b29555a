/*
 * Links a parent object and title to a current object and title for a task within a space, plus
 * free-form extra string pairs; built through Lombok's builder.
 */
package de.telnevia.confluence.gdpr.model;

import java.util.HashMap;

import lombok.Builder;
import lombok.Data;

@Builder
@Data
public class RequestDataHistoryModel {
    Integer				  taskId;
    Integer           relationType;

    String            parentObject;
    String            parentTitle;
    String            currentObject;
    String            currentTitle;

    String				  spaceKey;	// Space key
    HashMap<String, String> extra;

}
