/*
 * Static helpers that split comma-separated text into trimmed values and cut lists into fixed-size
 * chunks; the private constructor stops instantiation.
 */
package de.telnevia.gdpr.shared.general.util;

import com.google.common.collect.Lists;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;

public final class GDPRAssertUtils {

    private GDPRAssertUtils() {
    }

    /** Comma-separated values, trimmed; null or blank gives an empty list. */
    public static List<String> split(String csv) {
        if (StringUtils.isBlank(csv)) {
            return Lists.newArrayList();
        }
        // Example: " a, ,b " splits into " a", " " and "b ", trims them to "a", "" and "b", and
        // drops the empty one, giving [a, b].
        return Arrays.stream(csv.split(",")).map(String::trim).filter(StringUtils::isNotEmpty).collect(Collectors.toList());
    }

    public static <T> List<List<T>> partition(List<T> list, int size) {
        // Uses Guava's partition, which returns views of the list rather than copies; a size of 0
        // or less throws IllegalArgumentException. Example: five items with size 2 give
        // [[1,2],[3,4],[5]].
        return Lists.partition(list, size);
    }
}
