/*
 * Lombok @Data bean holding one table edit request: page and version, table, row, cell or row and
 * column ranges, new cell data and flags.
 */
package de.telnevia.confluence.ctipe.shared.model;

import java.util.Collections;
import java.util.List;

import lombok.Data;

@Data
public class TableUpdate {

    private Long pageId;
    private Integer pageVersion;
    private Integer trNumber;
    private Integer tableNumber;
    /**
     * Starts as an immutable empty list, so an unset payload reads as empty rather than null, but
     * adding to it throws until a new list is set.
     */
    private List<String> newData = Collections.emptyList();
    private Boolean newRow;
    private Integer tdNumber;
    private Integer fromTrNumber;
    private Integer toTrNumber;
    private Integer fromColumnNumber;
    private Integer toColumnNumber;
    private Integer colspan;
    private Boolean insertBefore;
    /**
     * Unlike the other Boolean flags, which start as null, this one starts as false.
     */
    private Boolean remove = false;
    private String uuidv4;
    private String tdColor;
}
