/*
 * Scope sources matched to a TemplateScopeType by isApplicable, set up via init, then read through
 * hasNext and next.
 */
package de.telnevia.gdpr.shared.newDC.service.template.scope;

import de.telnevia.gdpr.shared.general.model.GDPRUserModel;
import de.telnevia.gdpr.shared.newDC.model.template.TemplateScopeType;

public interface IScopesDC {
    Object next();

    boolean hasNext();

    IScopesDC init(String scopeName, GDPRUserModel usersList);

    Integer getTotal();

    boolean isApplicable(TemplateScopeType type);
}
