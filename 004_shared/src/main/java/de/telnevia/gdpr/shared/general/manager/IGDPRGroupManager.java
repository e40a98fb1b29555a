/*
 * Contract for group lookups: checking membership, listing one user's groups, and listing every
 * group by name.
 */
package de.telnevia.gdpr.shared.general.manager;

import de.telnevia.gdpr.shared.general.model.GDPRUserModel;

import java.util.Collection;

public interface IGDPRGroupManager {
    boolean isUserInGroup(GDPRUserModel user, String groupName);
    Collection<String> getGroupNamesForUser(GDPRUserModel user);
    Collection<String> getAllGroups();
    
}
