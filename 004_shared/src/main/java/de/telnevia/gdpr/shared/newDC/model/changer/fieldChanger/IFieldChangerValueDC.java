/*
 * A changer value that also exposes a field value of type DCIFieldChangerValue, from the older
 * datacleaner package.
 */
package de.telnevia.gdpr.shared.newDC.model.changer.fieldChanger;

import de.telnevia.gdpr.shared.datacleaner.model.fieldchanger.DCIFieldChangerValue;
import de.telnevia.gdpr.shared.newDC.model.changer.IChangerValueDC;

public interface IFieldChangerValueDC extends IChangerValueDC {

    DCIFieldChangerValue getFieldValue();
}
