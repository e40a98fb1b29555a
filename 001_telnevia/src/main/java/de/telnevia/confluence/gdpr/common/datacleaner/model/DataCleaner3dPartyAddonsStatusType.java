/*
 * Enumerates status values with their string forms and maps incoming strings back to constants.
 */
package de.telnevia.confluence.gdpr.common.datacleaner.model;

import org.apache.commons.lang3.StringUtils;

public enum DataCleaner3dPartyAddonsStatusType {
    STARTED("STARTED"),
    PROCESSING("PROCESSING"),
    FINISHED("FINISHED"),
    FAILED("FAILED"),
    TIMEOUT("TIMEOUT"),
    UNDEFINED("OTHER");

    private final String type;

    DataCleaner3dPartyAddonsStatusType(final String type) {
        this.type = type;
    }

    public String getType() {
        return this.type;
    }

    /**
     * Compares the input case-insensitively with each stored string in turn, so "finished" gives
     * FINISHED. Null or unknown text such as "Done" falls through to UNDEFINED, and so does
     * "OTHER", which is the string UNDEFINED itself reports through getType.
     */
    public static DataCleaner3dPartyAddonsStatusType getValue(final String value) {
        if (StringUtils.equalsIgnoreCase(value, STARTED.getType())) return STARTED;
        if (StringUtils.equalsIgnoreCase(value, PROCESSING.getType())) return PROCESSING;
        if (StringUtils.equalsIgnoreCase(value, FINISHED.getType())) return FINISHED;
        if (StringUtils.equalsIgnoreCase(value, FAILED.getType())) return FAILED;
        if (StringUtils.equalsIgnoreCase(value, TIMEOUT.getType())) return TIMEOUT;
        else return UNDEFINED;
    }
}
