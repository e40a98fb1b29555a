/*
 * Bridges the interface's typed getProperty to a package-private Object-based hook, so a subclass
 * implements only the untyped lookup.
 */
package de.telnevia.gdpr.newDC.manager;

import de.telnevia.gdpr.shared.general.model.GDPRUserModel;
import de.telnevia.gdpr.shared.newDC.manager.IPropertyStoreDCManager;

public abstract class AbstractPropertyStoreDCManager implements IPropertyStoreDCManager {

    abstract String getProperty(Object user, Object content, String key);

    @Override
    public String getProperty(GDPRUserModel user, Object content, String key) {
        return getProperty((Object) user, content, key);
    }
}
