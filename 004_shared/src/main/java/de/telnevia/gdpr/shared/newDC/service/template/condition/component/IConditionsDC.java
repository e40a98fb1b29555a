/*
 * Contract for condition checks: the shown implementations each claim one Type through
 * isApplicable and turn a field value into zero or more ChangerResultDCModel entries tagged with
 * the condition id.
 */
package de.telnevia.gdpr.shared.newDC.service.template.condition.component;

import de.telnevia.gdpr.shared.newDC.model.changer.ChangerResultDCModel;
import de.telnevia.gdpr.shared.newDC.model.template.ConditionDCModel;

import java.util.List;

public interface IConditionsDC {

  List<ChangerResultDCModel> getAffectedValue(ConditionDCModel model, String fileValue);

  boolean isApplicable(Type type);

  enum Type {
    UNDEFINED("undefine"),
    TEXT("text"),
    REGEX("regex"),
    USER("user"),
    ANY_USER("anyUser");

    private final String type;

    Type(String type) {
      this.type = type;
    }

    public String getType() {
      return this.type;
    }

    /**
     * Matching is case-insensitive against the stored text, so anyuser gives ANY_USER; null or
     * unknown text gives UNDEFINED.
     */
    public static Type fromString(String type) {
      for (Type sharedType : Type.values()) {
        if (sharedType.type.equalsIgnoreCase(type)) {
          return sharedType;
        }
      }
      return UNDEFINED;
    }
  }
}
