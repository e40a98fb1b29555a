/*
 * Parses date-time text against a fixed list of patterns and formats dates back to text, sharing
 * static SimpleDateFormat instances between all callers. Each use of a shared formatter locks on
 * it because SimpleDateFormat keeps mutable state while it parses or formats.
 */
package de.telnevia.gdpr.shared.general.util;

import de.telnevia.gdpr.shared.general.exception.GDPRBadRequestException;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

public final class GDPRDateTimeUtils {

    /**
     * Order matters: parse may stop before the end of the text, so the minutes-only pattern must
     * come last or it would accept input that has seconds and drop them.
     */
    private static final List<SimpleDateFormat> supportedFormats = Arrays.asList(
            new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss"),
            new SimpleDateFormat("yyyy-MM-dd HH:mm:ss"),
            new SimpleDateFormat("yyyy-MM-dd HH:mm")
    );

    private static final SimpleDateFormat DEFAULT_OUTPUT_FORMATTER = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

    private GDPRDateTimeUtils() {
    }

    public static Date parseStringToDate(String dateTime) {
        if (dateTime == null) {
            return null;
        }

        for (SimpleDateFormat format : supportedFormats) {
            synchronized (format) {
                try {
                    return format.parse(dateTime);
                } catch (ParseException ignored) {
                }
            }
        }

        // Reached only when every pattern fails; null returned earlier.
        throw new GDPRBadRequestException("Failed to parse date: " + dateTime + ". Date format not supported.");
    }

    public static String parseDateToString(Date date) {
        return parseDateToString(date, DEFAULT_OUTPUT_FORMATTER);
    }

    public static String parseDateToString(Date date, SimpleDateFormat format) {
        synchronized (format) {
            return format.format(date);
        }
    }
}
