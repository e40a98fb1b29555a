package de.telnevia.gdpr.general;

public class GlobalConstants {
    
    /**
     * denotes type of the server where the add plug-in is running (i.e. "confluence", "jira")
     */
    public static String SERVER_TYPE = "confluence";
    
    /**
     * format for the server time offset parameter in HH:mm:ss form
     */
    public static String SERVER_TIME_FORMAT = "HH:mm:ss";
    
    /**
     * plugin key
     */
    public static String PLUGIN_ADDON_KEY = "de.telnevia.confluence.dgpr-tools";
    
    /**
     * maximum string length in database table
     */
    public static Integer MAX_STRING_LENGTH = 1073741822;
        
    /**
     * Error message for out of memory errors
     */
    public static String OUT_OF_MEMORY_ERROR_MESSAGE = "Out of memory error occurred";
    

}
