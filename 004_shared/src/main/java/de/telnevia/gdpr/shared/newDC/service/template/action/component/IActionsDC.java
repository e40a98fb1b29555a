/*
 * Declares the contract for action components, execute on a model and isApplicable for a type,
 * along with the Type enum that pairs each action with its string key.
 */
package de.telnevia.gdpr.shared.newDC.service.template.action.component;

import de.telnevia.gdpr.shared.newDC.model.template.ActionDCModel;

public interface IActionsDC {

    void execute(ActionDCModel model);
    boolean isApplicable(Type type);

    enum Type {

        UNDEFINED("undefined"),

        COMMENT("addComment"),
        LABEL("addLabel"),
        PERMISSION("changePermissions"),
        EMPTY_STRING("emptyString"),
        USER("replaceUser"),
        TEXT("replaceText"),
        SYMBOLS("replaceSymbols"),
        SYMBOLS_LENGTH("replaceSymbolsLength"),
        EMAIL("sendEmail");

        private final String type;

        Type(String type) {
            this.type = type;
        }

        /**
         * Scans values() in order and compares case-insensitively, so "SENDEMAIL" yields EMAIL.
         * Null or unknown text matches nothing and returns UNDEFINED.
         */
        public static Type fromString(String type) {
            for (final Type sharedType : values()) {
                if (sharedType.type.equalsIgnoreCase(type)) {
                    return sharedType;
                }
            }

            return UNDEFINED;
        }

        public String getType() {
            return type;
        }
    }
}
