/*
 * Registers the Confluence search iterators with the shared factory. The map has a single entry,
 * the key "cql", backed by a DCCqlCustomSearchIterator that uses the injected CqlManager.
 */
package de.telnevia.gdpr.datacleaner.service;

import de.telnevia.confluence.gdpr.component.manager.CqlManager;
import de.telnevia.gdpr.shared.datacleaner.service.IDCCustomSearchIterator;

import java.util.HashMap;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class DCSearchIteratorFactory extends de.telnevia.gdpr.shared.datacleaner.service.DCSearchIteratorFactory {

    private final CqlManager cqlManager;

    @Autowired
    public DCSearchIteratorFactory(CqlManager cqlManager) {
        this.cqlManager = cqlManager;
    }

    @Override
    public Map<String, IDCCustomSearchIterator> getSearchIteratorsMap() {
        Map<String, IDCCustomSearchIterator> iteratorMap = new HashMap<>();
        iteratorMap.put("cql", new DCCqlCustomSearchIterator(cqlManager));
        return iteratorMap;
    }
}
