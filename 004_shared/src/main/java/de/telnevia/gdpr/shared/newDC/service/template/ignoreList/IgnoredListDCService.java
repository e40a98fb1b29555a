/*
 * Marks extracted changer results as ignored when they hit an ignored-list entry of the task's
 * template, and creates new entries for permitted users. checkList loads the template's entries
 * once and tests each result's affected value through isIgnored; createIgnoredList checks the
 * caller before handing the request to the ignored-list manager.
 */
package de.telnevia.gdpr.shared.newDC.service.template.ignoreList;

import de.telnevia.gdpr.shared.general.manager.IGDPRUserManager;
import de.telnevia.gdpr.shared.newDC.manager.IIgnoredListDCManager;
import de.telnevia.gdpr.shared.newDC.model.changer.ChangerResultDCModel;
import de.telnevia.gdpr.shared.newDC.model.changer.IChangerValueDC;
import de.telnevia.gdpr.shared.newDC.model.task.TaskDCModel;
import de.telnevia.gdpr.shared.newDC.model.template.IgnoredListDCModel;
import de.telnevia.gdpr.shared.newDC.service.template.ignoreList.component.IgnoreListsDC;

import java.util.List;
import java.util.Set;

import org.springframework.stereotype.Component;

@Component
public class IgnoredListDCService {
  private final Set<IgnoreListsDC> ignoreLists;
  private final IGDPRUserManager userManager;
  private final IIgnoredListDCManager ignoredListManager;

  public IgnoredListDCService(Set<IgnoreListsDC> ignoreLists,
                              IGDPRUserManager userManager,
                              IIgnoredListDCManager ignoredListManager) {
    this.ignoreLists = ignoreLists;
    this.userManager = userManager;
    this.ignoredListManager = ignoredListManager;
  }

  public void checkList(List<IChangerValueDC> extractValues , TaskDCModel task){
    List<IgnoredListDCModel> ignoredLists = ignoredListManager.getAllIgnoredLists(task.getTemplate());
    for (IChangerValueDC changerValue: extractValues){
      for (ChangerResultDCModel resulModel: changerValue.getChangerResult()) {
        if(isIgnored(resulModel.getAffectedValue(), ignoredLists)){
          // Only ever sets the flag to true; a result already flagged stays flagged.
          resulModel.setIgnored(true);
        }
      }
    }
  }

  private boolean isIgnored(String affectedValue, List<IgnoredListDCModel> ignoredListModels) {
    // Regex entries need the whole value to match, e.g. \d+ ignores 123 but not a123; every other
    // type compares case-insensitively, so Admin ignores admin. Null affected values are never
    // ignored.
    return affectedValue != null && ignoredListModels.stream().anyMatch(l -> IgnoreListsDC.Type.REGEX
        .equals(IgnoreListsDC.Type.fromString(l.getType())) ? affectedValue.matches(l.getValue()) : affectedValue.equalsIgnoreCase(l.getValue()));
  }

  public IgnoredListDCModel createIgnoredList(IgnoredListDCModel requestModel) {
    // Order matters: a missing logged-in user fails first, then a user who is neither admin nor in
    // the allowed group.
    userManager.getUserOrThrowException("Cannot find logged in user. You should be authorized on the server for doing this.");
    userManager.ifNotAdminAndNotInAllowedGroupThrowException("Only administrators can add ignored list");
    return ignoredListManager.createIgnoredList(requestModel);
  }
}
