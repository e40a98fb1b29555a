/*
 * Resolves a named property of any target object as a string, for a given user.
 */
package de.telnevia.gdpr.shared.newDC.manager;

import de.telnevia.gdpr.shared.general.model.GDPRUserModel;

public interface IPropertyStoreDCManager {

    String getProperty(GDPRUserModel userModel, Object target, String property);

}
