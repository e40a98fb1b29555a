/*
 * Pagination numbers held as primitive ints, so absent values read as 0; unlike most models here,
 * it has no unknown-property annotation.
 */
package de.telnevia.gdpr.shared.general.model;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@AllArgsConstructor
@Builder
@Data
@NoArgsConstructor
public class GDPRPaginationPageModel {

    private int page;
    private int size;
    private int total;
    private int startAt;
    private int lastAt;

}
