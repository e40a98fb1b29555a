/*
 * A generic page of items of type T with page, total and count numbers, as a Lombok bean with a
 * builder and no Jackson annotations.
 */
package de.telnevia.gdpr.shared.general.model;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@AllArgsConstructor
@Builder
@Data
@NoArgsConstructor
public class GDPRSearchResultModel<T> {

    private Integer page;
    private Integer total;
    private Integer count;
    private List<T> items;

}
