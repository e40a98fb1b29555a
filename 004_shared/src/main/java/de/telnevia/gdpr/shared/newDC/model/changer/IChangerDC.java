/*
 * Contract for a changer that names its type and extracts a list of values from given content.
 */
package de.telnevia.gdpr.shared.newDC.model.changer;

import java.util.List;

public interface IChangerDC {

    String getChangerType();

    List<IChangerValueDC> extractValues(Object content);
}
