/*
 * Lombok generates getters, setters, an all-args constructor and a builder for a result string
 * paired with an integer-keyed string map.
 */
package de.telnevia.gdpr.shared.datacleanerOLD.model.rule;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;

import java.util.HashMap;

@Data
@AllArgsConstructor
@Builder
public class ReplaceModel {

    private String resultString;
    private HashMap<Integer, String> data;
}
