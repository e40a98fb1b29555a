/*
 * Looks up a search iterator by type in the subclass-supplied map and returns null for an unknown
 * type, so every caller must check the result before use.
 */
package de.telnevia.gdpr.shared.datacleanerOLD.manager;

import java.util.Map;

public abstract class SearchIteratorFactory implements ISearchIteratorFactory {

    @Override
    public ICustomSearchIterator getSearchIteratorByType(String type) {
        Map<String, ICustomSearchIterator> searchIteratorMap = getSearchIteratorsMap();

        if(!searchIteratorMap.containsKey(type)) {
            return null;
        }
        return searchIteratorMap.get(type);
    }

}
