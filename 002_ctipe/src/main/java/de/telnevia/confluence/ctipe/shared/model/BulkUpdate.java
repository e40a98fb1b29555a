/*
 * Carries a batch of table updates for one page id and version, with the update list empty by
 * default.
 */
package de.telnevia.confluence.ctipe.shared.model;

import java.util.Collections;
import java.util.List;

import lombok.Data;

@Data
public class BulkUpdate {
    private Long pageId;
    private Integer pageVersion;
    private String uuidv4;
    private List<TableUpdate> updates = Collections.emptyList();
}
