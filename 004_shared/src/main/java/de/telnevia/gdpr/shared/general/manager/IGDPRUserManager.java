/*
 * Contract for user lookups and admin or group access checks for the current user.
 * getUserOrThrowException builds on getLoggedUser.
 */
package de.telnevia.gdpr.shared.general.manager;

import de.telnevia.gdpr.shared.general.exception.GDPRUnauthorizedException;
import de.telnevia.gdpr.shared.general.model.GDPRUserModel;

public interface IGDPRUserManager {
    boolean isAdmin();
    
    void ifNotAdminAndNotInAllowedGroupThrowException(String message);
    
    GDPRUserModel getLoggedUser();

    /**
     * Treats a null logged-in user as unauthenticated and throws GDPRUnauthorizedException with
     * the given message, so callers receive either a user or the exception, never null.
     */
    default GDPRUserModel getUserOrThrowException(String exceptionMessage) {
        GDPRUserModel userModel = getLoggedUser();
        
        if(userModel==null) {
            throw new GDPRUnauthorizedException(exceptionMessage);
        }
        
        return userModel;
    };
    
    GDPRUserModel getUserByName(String name);
    
    GDPRUserModel getUserByKey(String key);

    GDPRUserModel getUserByKeyOrReturnAnonymousUser(String key);

    GDPRUserModel getUserByKeyOrName(String keyOrName);
    
}
