/*
 * Contract for a value that reports its list of changer results.
 */
package de.telnevia.gdpr.shared.newDC.model.changer;

import java.util.List;

public interface IChangerValueDC {

    List<ChangerResultDCModel> getChangerResult();
}
