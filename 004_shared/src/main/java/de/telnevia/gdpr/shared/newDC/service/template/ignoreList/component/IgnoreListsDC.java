/*
 * Contract for ignored-list checkers, each selected by its Type through isApplicable.
 */
package de.telnevia.gdpr.shared.newDC.service.template.ignoreList.component;

import de.telnevia.gdpr.shared.newDC.model.template.IgnoredListDCModel;

public interface IgnoreListsDC {
  void check(IgnoredListDCModel model);

  boolean isApplicable(Type type);

  enum Type {
    UNDEFINED("undefined"),
    TEXT("text"),
    REGEX("regex"),
    OBJECT("object");

    private final String type;

    Type(String type) {
      this.type = type;
    }

    public String getType() {
      return this.type;
    }

    /**
     * Case-insensitive lookup by the stored text; null or unknown text, e.g. list, gives
     * UNDEFINED, which the service compares as plain text.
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
