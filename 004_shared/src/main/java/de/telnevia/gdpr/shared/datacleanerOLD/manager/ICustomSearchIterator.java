package de.telnevia.gdpr.shared.datacleanerOLD.manager;

import de.telnevia.gdpr.shared.datacleanerOLD.model.IContentObject;
import de.telnevia.gdpr.shared.general.model.GDPRUserModel;

/**
 * Iterates over the content objects found for a query.
 */
@SuppressWarnings("unused")
public interface ICustomSearchIterator {
    void init(String query, GDPRUserModel user) throws Exception;

    Boolean hasNext();

    Boolean hasNextInCurrentScope();

    IContentObject next();

    Integer total();
}
