/*
 * Names the result states by integer code, and getStatus maps a code back to its state.
 */
package de.telnevia.confluence.gdpr.common.datacleaner.model;

public enum DataCleanerResultStatusEnum
{
    UNDEFINED(-1),

    FOUND(0),

    ANONYMIZED(1),

    SKIPPED(2),

    FAILED(3);
    
    private final int code;
    
    public int getCode()
    {
        return code;
    }
    
    DataCleanerResultStatusEnum(int code)
    {
        this.code = code;
    }
    
    /**
     * Codes 0 to 3 map to their constants, and every other code falls back to UNDEFINED; -1 also
     * reaches UNDEFINED only through that fallback. For example, getStatus(7) returns UNDEFINED. A
     * new constant must also get a branch here, or its code will read back as UNDEFINED.
     */
    public static DataCleanerResultStatusEnum getStatus(int code)
    {
        if (code == 0)
        {
            return FOUND;
        } else if (code == 1)
        {
            return ANONYMIZED;
        } else if (code == 2)
        {
            return SKIPPED;
        } else if (code == 3)
        {
            return FAILED;
        }
        return UNDEFINED;
    }
}
