package de.telnevia.gdpr.general.manager;

import com.atlassian.confluence.core.ContentEntityObject;
import com.atlassian.confluence.core.SpaceContentEntityObject;
import com.atlassian.confluence.spaces.Space;
import com.atlassian.confluence.spaces.SpaceManager;
import com.atlassian.confluence.spaces.SpaceStatus;

import de.telnevia.gdpr.datacleaner.model.DCConfluenceContentObject;
import de.telnevia.gdpr.shared.general.manager.IGDPRParentContentManager;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/***
 * Exemplary implementation of GDPR Plugin's {@link IGDPRParentContentManager} interface {@code Confluence} implementation.
 */
@Component
public class GDPRParentContentManager implements IGDPRParentContentManager {

    @Autowired
    public GDPRParentContentManager(SpaceManager spaceManager) {
        // Confluence-specific implementation Begin
        this.spaceManager = spaceManager;
        // Confluence-specific implementation end
    }

    /***
     * Returns the keys of all current Confluence spaces.
     *
     * @return Collection<string>
     */
    @Override
    public Collection<String> getAllParentContent() {

        // Implementation Begin
        return spaceManager.getAllSpaceKeys(SpaceStatus.CURRENT);
        // Implementation end
    }

    /***
     * Method applies filter on the list of space keys (e.g. from {@code getAllParentContent()}). If 'projectPartName' is not specified, the method returns
     * all of the provided space keys. Otherwise the method returns only the spaces whose name contains 'projectPartName' (case-insensitive).
     * Keys of spaces that no longer exist are always returned, marked as deleted.
     *
     * @param projectNames  space keys
     * @param projectPartName A part of a space name, that is used to filter the current resultset
     * @return Map<<b>space name</b>, <b>space key</b>> The key will be displayed on the client UI.
     * The value will be used in order to proceed with the data subject process if needed.
     */
    @Override
    public Map<String, String> filterParentContent(List<String> projectNames, String projectPartName) {

        Map<String, String> result = new HashMap<>();

        for (String spaceKey : projectNames) {
            Space space = spaceManager.getSpace(spaceKey);

            if (space == null) {
                // If the space is null, add an entry for the deleted space
                result.put(spaceKey + "(deleted)", spaceKey);
                continue;
            }

            if (projectPartName == null) {
                // If no part name is specified, return all spaces
                result.put(space.getName(), spaceKey);
            } else if (StringUtils.containsIgnoreCase(space.getName(), projectPartName)) {
                // Filter the list based on the part name (case-insensitive)
                result.put(space.getName(), spaceKey);
            }
        }
        return result;
    }

    /** The space of a data-cleaner content object, as Map<space name, space key>. */
    @Override
    public Map<String, String> getParentContent(Object dataToLinkedTo) {
        Space space = ((SpaceContentEntityObject) ((DCConfluenceContentObject) dataToLinkedTo).getCeo()).getSpace();
        return Collections.singletonMap(space.getName(), space.getKey());
    }

    /** A data-cleaner content object as Map<title, content id>. */
    @Override
    public Map<String, String> getContent(Object filterCondition) {
        ContentEntityObject ceo = ((DCConfluenceContentObject) filterCondition).getCeo();
        return Collections.singletonMap(ceo.getTitle(), String.valueOf(ceo.getId()));
    }

    /***
     * Looks up the space with the given key.
     *
     * @param key the space key
     * @return the key of the space, or null if the key is null or the space does not exist
     */
    @Override
    public String getParentContentByKey(String key) {

        // Implementation begin
        if ((key == null)) {
            return null;
        } else {
            Space space = spaceManager.getSpace(key);
            if (space != null) {
                return space.getKey();
            } else {
                return null;
            }
        }
        // Implementation end

    }

    // Confluence-specific declaration begin
    private final SpaceManager spaceManager;
    // end
}
