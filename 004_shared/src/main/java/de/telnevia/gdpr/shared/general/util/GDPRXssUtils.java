/*
 * Escapes HTML in String values, either one at a time or across the fields of a model object found
 * by reflection.
 */
package de.telnevia.gdpr.shared.general.util;

import java.lang.reflect.Field;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.text.StringEscapeUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class GDPRXssUtils {

    private static final Logger log = LoggerFactory.getLogger(GDPRXssUtils.class);

    public static String sanitizeString(String value) {
        if (value == null) {
            return null;
        }
        return StringEscapeUtils.escapeHtml4(value);
    }

    /**
     * False only when the text holds a lowercase <script> or </script> tag with nothing inside the
     * brackets but the name; null counts as encoded.
     */
    public static boolean isEncoded(String value) {
        if (value == null) {
            return true;
        }
        String pattern = "<\\/?(?:script)>";

        Pattern regex = Pattern.compile(pattern);
        Matcher matcher = regex.matcher(value);
        return !matcher.find();
    }

    /**
     * Changes the object in place and returns it. Only fields declared on its runtime class are
     * seen, not inherited ones; a String field is escaped only when isEncoded rejects it, and
     * access failures are logged and skipped.
     */
    public static <T> T sanitizeModelStringFields(T object) {
        if (object == null) {
            return null;
        }
        Field[] fields = object.getClass().getDeclaredFields();
        for (Field field : fields) {
            if (field.getType() == String.class) {
                try {
                    field.setAccessible(true);
                    String fieldValue = (String) field.get(object);
                    if (fieldValue != null && !isEncoded(fieldValue)) {
                        String encodedValue = sanitizeString(fieldValue);
                        field.set(object, encodedValue);
                    }
                } catch (IllegalAccessException e) {
                    log.error("Illegal access to field: " + field + " of class " +
                                object.getClass(), e);
                }
            }
        }
        return object;
    }
}
