/* Stand-in of the Confluence host API (stubs/): only the members the plug-ins call. */
package com.atlassian.upm.api.util;

public final class Option<T> {
    private static final Option<?> NONE = new Option<>(null);
    private final T value;

    private Option(T value) {
        this.value = value;
    }

    @SuppressWarnings("unchecked")
    public static <T> Option<T> none() {
        return (Option<T>) NONE;
    }

    public static <T> Option<T> some(T value) {
        return new Option<>(value);
    }

    public boolean isDefined() {
        return value != null;
    }

    public T get() {
        if (value == null) {
            throw new IllegalStateException("none");
        }
        return value;
    }

    public T getOrElse(T other) {
        return value == null ? other : value;
    }
}
