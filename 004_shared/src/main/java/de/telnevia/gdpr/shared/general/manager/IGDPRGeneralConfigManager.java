/*
 * Contract for reading the general configuration, plus a default method that reports the server's
 * current UTC offset.
 */
package de.telnevia.gdpr.shared.general.manager;

import de.telnevia.gdpr.shared.general.model.GeneralConfigModel;

import java.time.OffsetDateTime;
import java.time.ZoneOffset;

public interface IGDPRGeneralConfigManager {
    GeneralConfigModel getGeneralConfig();
    
    default String getServerTimeOffset() {
        
        ZoneOffset zoneOffset = OffsetDateTime.now().getOffset();
        String offset = zoneOffset.getId();
        // ZoneOffset reports UTC as "Z"; it is rewritten to "+00:00" so callers get a numeric
        // offset in every case.
        if(offset.equalsIgnoreCase("Z")) {
            offset = "+00:00";
        }
        return offset;
    }
}
