/*
 * Looks up ICustomSearchIterator instances by type key from a supplied map.
 */
package de.telnevia.gdpr.shared.datacleanerOLD.manager;

import java.util.Map;

public interface ISearchIteratorFactory {
    ICustomSearchIterator getSearchIteratorByType(String type);
    Map<String, ICustomSearchIterator> getSearchIteratorsMap();
}
