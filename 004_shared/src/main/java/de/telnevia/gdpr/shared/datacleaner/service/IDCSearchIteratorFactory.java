/*
 * Looks up search iterators by type key within a type-to-iterator map.
 */
package de.telnevia.gdpr.shared.datacleaner.service;

import java.util.Map;

public interface IDCSearchIteratorFactory {
    IDCCustomSearchIterator getSearchIteratorByType(String type);

    Map<String, IDCCustomSearchIterator> getSearchIteratorsMap();
}
