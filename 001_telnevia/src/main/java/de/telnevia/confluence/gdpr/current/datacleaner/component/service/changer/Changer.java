/*
 * Contract for one kind of anonymizable data on a content object: a changer reads the current
 * values and then applies old-to-new replacements.
 */
package de.telnevia.confluence.gdpr.current.datacleaner.component.service.changer;

import java.util.List;
import java.util.Map;

public interface Changer {

    String getType();

    List<String> extractValues(Long ceoId);

    void applyNewValues(Long ceoId, Map<String, String> oldNewValuesMap) throws Exception;

}
