/*
 * Wraps a list of DCIgnoreModel entries in an items field, so the list is read and written as a
 * JSON object rather than a bare array.
 */
package de.telnevia.gdpr.shared.datacleaner.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@JsonIgnoreProperties(ignoreUnknown = true)
@org.codehaus.jackson.annotate.JsonIgnoreProperties(ignoreUnknown = true)
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class DCIgnoreImportExportModel {

    /**
     * Null unless set, because neither the builder nor the no-argument constructor creates a list.
     */
    private List<DCIgnoreModel> items;

}
