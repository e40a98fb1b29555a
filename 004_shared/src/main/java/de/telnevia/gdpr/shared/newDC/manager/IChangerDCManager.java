/*
 * Looks up IChangerDC instances by name, with a separate check for whether a name exists.
 */
package de.telnevia.gdpr.shared.newDC.manager;

import de.telnevia.gdpr.shared.newDC.model.changer.IChangerDC;

public interface IChangerDCManager {

    boolean hasChanger(String changerName);

    IChangerDC getChanger(String changerName);
}
