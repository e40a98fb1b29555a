/* Stand-in of the Confluence host API (stubs/): only the members the plug-ins call. */
package com.atlassian.scheduler.config;

public final class JobRunnerKey {
    private final String value;

    private JobRunnerKey(String value) {
        this.value = value;
    }

    public static JobRunnerKey of(String value) {
        return new JobRunnerKey(value);
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof JobRunnerKey && value.equals(((JobRunnerKey) other).value);
    }

    @Override
    public int hashCode() {
        return value.hashCode();
    }

    @Override
    public String toString() {
        return value;
    }
}
