/*
 * Starts a search for one user from a user-details string, returning an ISearchIteratorDC.
 */
package de.telnevia.gdpr.shared.newDC.manager;

import de.telnevia.gdpr.shared.general.model.GDPRUserModel;
import de.telnevia.gdpr.shared.general.model.ISearchIteratorDC;

public interface ISearchService {

    ISearchIteratorDC init(String userDetails, GDPRUserModel user);

}
