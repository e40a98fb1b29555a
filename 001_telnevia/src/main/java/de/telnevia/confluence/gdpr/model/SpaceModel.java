/*
 * Read-only pair of a space key and its display name, both set once in the constructor.
 */
package de.telnevia.confluence.gdpr.model;

public class SpaceModel {

    private String spaceKey;
    private String spaceName;

    public SpaceModel(String spaceKey, String spaceName) {
        this.spaceKey = spaceKey;
        this.spaceName = spaceName;
    }

    public String getSpaceKey() {
        return spaceKey;
    }

    public String getSpaceName() {
        return spaceName;
    }
}
