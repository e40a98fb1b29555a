/*
 * Contract for stepping through the content objects a query matches for a user: init takes the
 * query parameters and user and may throw, then hasNext and next walk the results, with a separate
 * check for the current scope.
 */
package de.telnevia.gdpr.shared.datacleaner.service;

import de.telnevia.gdpr.shared.datacleaner.model.IDCContentObject;
import de.telnevia.gdpr.shared.datacleaner.model.template.IDCQueryParam;
import de.telnevia.gdpr.shared.general.model.GDPRUserModel;

/**
 * Iterates over the content objects found for a query.
 */
@SuppressWarnings("unused")
public interface IDCCustomSearchIterator {
    void init(IDCQueryParam query, GDPRUserModel user) throws Exception;

    Boolean hasNext();

    Boolean hasNextInCurrentScope();

    IDCContentObject next();

    Integer total();
}
