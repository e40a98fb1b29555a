/*
 * Holds a result string with an integer-keyed string map; built only through the builder or
 * all-args constructor.
 */
package de.telnevia.confluence.gdpr.common.datacleaner.model;

import java.util.HashMap;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;

@Data
@Builder
@AllArgsConstructor
public class DataCleanerReplaceModel
{

    private String resultString;
    private HashMap<Integer, String> data;

}
