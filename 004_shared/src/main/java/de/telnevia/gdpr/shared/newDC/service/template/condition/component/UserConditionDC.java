/*
 * Condition that looks up the user named by the search string and checks whether the field value
 * equals that user's key or name, ignoring case; isApplicable ties it to USER.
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
public class UserConditionDC implements IConditionsDC {
  private final IGDPRUserManager userManager;

  public UserConditionDC(IGDPRUserManager userManager) {
    this.userManager = userManager;
  }

  @Override
  public List<ChangerResultDCModel> getAffectedValue(ConditionDCModel condition, String fieldValue) {
    List<ChangerResultDCModel> result = new ArrayList<>();
    // The user comes from the condition, not the field; an unknown name returns an empty list.
    GDPRUserModel user = userManager.getUserByName(condition.getSearchString());
    if(user != null) {
      // The result is built before comparing, so it is added even when the field matches neither,
      // with no affected value set here.
      ChangerResultDCModel changerResult = ChangerResultDCModel.builder().conditionId(condition.getId()).build();
      if (fieldValue.equalsIgnoreCase(user.getUserKey())) {
        changerResult.setAffectedValue(user.getUserKey());
      }
      // Checked after the key, so when both match the name becomes the affected value.
      if(fieldValue.equalsIgnoreCase(user.getUserName())){
        changerResult.setAffectedValue(user.getUserName());
      }
      result.add(changerResult);
    }
    return result;
  }

  @Override
  public boolean isApplicable(Type type) {
    return Type.USER.equals(type);
  }

}
