/*
 * Condition that reports a field value as affected when the user manager resolves it to a user by
 * key or name, whatever the condition's search string holds; isApplicable ties it to ANY_USER.
 */
package de.telnevia.gdpr.shared.newDC.service.template.condition.component;

import de.telnevia.gdpr.shared.general.manager.IGDPRUserManager;
import de.telnevia.gdpr.shared.general.model.GDPRUserModel;
import de.telnevia.gdpr.shared.newDC.model.changer.ChangerResultDCModel;
import de.telnevia.gdpr.shared.newDC.model.template.ConditionDCModel;

import java.util.ArrayList;
import java.util.List;

import org.springframework.stereotype.Component;

@Component
public class AnyUserConditionDC implements IConditionsDC {
  private final IGDPRUserManager userManager;

  public AnyUserConditionDC(IGDPRUserManager userManager) {
    this.userManager = userManager;
  }

  /** Matches a field value that is the key or the name of any user. */
  @Override
  public List<ChangerResultDCModel> getAffectedValue(ConditionDCModel model, String fileValue) {
    List<ChangerResultDCModel> result = new ArrayList<>();
    // The lookup uses the field value itself; no user found leaves the list empty, otherwise it
    // holds one result carrying the unchanged field value.
    GDPRUserModel user = userManager.getUserByKeyOrName(fileValue);
    if (user != null) {
      result.add(ChangerResultDCModel.builder().conditionId(model.getId()).affectedValue(fileValue).build());
    }
    return result;
  }

  @Override
  public boolean isApplicable(Type type) {
    return Type.ANY_USER.equals(type);
  }
}
