package de.telnevia.confluence.gdpr.common.datacleaner.model;

public enum DataCleanerTaskTypeEnum {

    UNDEFINED(-1),
    SEARCH(0),
    ANONYMIZE(1);

    private final int type;

    DataCleanerTaskTypeEnum(int type) {

        this.type = type;
    }

    public int getType() {

        return this.type;
    }

    /**
     * Get the corresponding task type for the given representation, UNDEFINED if there is none.
     *
     * @param type
     */
    public static DataCleanerTaskTypeEnum getValue(int type) {

        if (type == 0) return SEARCH;
        if (type == 1) return ANONYMIZE;
        return UNDEFINED;
    }


}
