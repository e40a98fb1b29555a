/*
 * Produces names that are unique ignoring case by appending or raising a counter in parentheses.
 */
package de.telnevia.gdpr.shared.general.util;

import java.util.List;

public class GDPRNamingUtils {

    /**
     * Tries name, then name (1), name (2) and so on until no entry matches ignoring case, then
     * adds the result to the list, which must be modifiable. Example: with Report and report (1)
     * taken, the result is Report (2).
     */
    public static String generateUniqueName(String name, List<String> alreadyExistNames) {
        if (isContains(name, alreadyExistNames)) {
            int count = 1;
            StringBuilder sb = new StringBuilder();
            sb.append(name).append(" (").append(count).append(")");
            while (isContains(sb.toString(), alreadyExistNames)) {
                // The span from name.length() + 2 up to the closing parenthesis holds only the
                // digits, so going from 9 to 10 widens it correctly.
                ++count;
                // replace the whole number between the parentheses
                sb.replace(name.length() + 2, sb.length() - 1, String.valueOf(count));
            }
            name = sb.toString();
        }
        alreadyExistNames.add(name);

        return name;
    }

    public static boolean isContains(String name, List<String> entityNames) {
        return entityNames.stream().anyMatch(name::equalsIgnoreCase);
    }

    public static boolean isContainsUniqueIdentifier(String name) {
        return name.matches(".*\\(\\d+\\)$");
    }

    /**
     * Raises a trailing (n) by one, so ID (2) becomes ID (3); text without that suffix comes back
     * unchanged, and digits too large for an int get (1) appended instead.
     */
    public static String incrementIdentifier(String input) {
        if (input.matches(".*\\(\\d+\\)$")) { // e.g. ID (2)
            int lastIndex = input.lastIndexOf('(');
            int lastNumberEnd = input.lastIndexOf(')');
            String numberStr = input.substring(lastIndex + 1, lastNumberEnd);

            try {
                int number = Integer.parseInt(numberStr);
                number++;
                String newNumberStr = Integer.toString(number);
                String result = input.substring(0, lastIndex + 1) + newNumberStr + ")";
                return result;
            } catch (NumberFormatException e) {
                return input + "(1)";
            }
        } else {
            return input;
        }
    }
}
