/*
 * Resolves a search iterator by type key from the map a subclass supplies, throwing
 * GDPRNotFoundException for an unknown key instead of returning null; the map is fetched again on
 * each lookup.
 */
package de.telnevia.gdpr.shared.datacleaner.service;

import de.telnevia.gdpr.shared.general.exception.GDPRNotFoundException;

import java.util.Map;

public abstract class DCSearchIteratorFactory implements IDCSearchIteratorFactory {

    @Override
    public IDCCustomSearchIterator getSearchIteratorByType(String type) {
        Map<String, IDCCustomSearchIterator> searchIteratorMap = getSearchIteratorsMap();

        if(!searchIteratorMap.containsKey(type)) {
            throw new GDPRNotFoundException(String.format("Iterator of type: %s, NOT FOUND.", type));
        }
        return searchIteratorMap.get(type);
    }

}
