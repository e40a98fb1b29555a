/*
 * Wraps a list of PropertyStoreDCModel entries in a data field; the list stays null unless it is
 * set.
 */
package de.telnevia.gdpr.shared.newDC.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@JsonIgnoreProperties(ignoreUnknown = true)
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class PropertyStoreListDCModel {

    private List<PropertyStoreDCModel> data;

}
