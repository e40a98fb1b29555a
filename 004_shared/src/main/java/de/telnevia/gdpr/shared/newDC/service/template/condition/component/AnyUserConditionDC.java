package de.telnevia.gdpr.shared.newDC.service.template.condition.component;

import de.telnevia.gdpr.shared.newDC.model.changer.ChangerResultDCModel;
import de.telnevia.gdpr.shared.newDC.model.template.ConditionDCModel;

import java.util.List;

import org.springframework.stereotype.Component;

@Component
public class AnyUserConditionDC implements IConditionsDC {

  @Override
  public List<ChangerResultDCModel> getAffectedValue(ConditionDCModel model, String fileValue) {
    // TODO: write AnyUser logic
    return null;
  }

  @Override
  public boolean isApplicable(Type type) {
    return Type.ANY_USER.equals(type);
  }
}
