/*
 * Declares reading every IgnoredListDCModel tied to a given TemplateDCModel and creating a new
 * one, the create call returning the resulting model.
 */
package de.telnevia.gdpr.shared.newDC.manager;

import de.telnevia.gdpr.shared.newDC.model.template.IgnoredListDCModel;
import de.telnevia.gdpr.shared.newDC.model.template.TemplateDCModel;

import java.util.List;

public interface IIgnoredListDCManager {

    List<IgnoredListDCModel> getAllIgnoredLists(TemplateDCModel template);

    IgnoredListDCModel createIgnoredList(IgnoredListDCModel ignoredList);

}
