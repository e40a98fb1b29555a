/*
 * One page of an untyped list with its page number and total page count.
 */
package de.telnevia.confluence.gdpr.model;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Data;

@Data
@AllArgsConstructor
public class ListPaginationModel {
    int	 currentPageNum;
    int	 totalPages;

    List objList;
}
