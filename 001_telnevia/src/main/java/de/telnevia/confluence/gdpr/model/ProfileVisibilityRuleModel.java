package de.telnevia.confluence.gdpr.model;

import java.util.List;

/**
 * Class for saving the information of a visibility rule
 */
public class ProfileVisibilityRuleModel {

    /**
     * The target group of the visibility rule
     */
    private String			 targetGroup;

    /**
     * List of all visible groups for the target group
     */
    private List<String>	 visibleGroups;

    /**
     * Constructor for the ProfileVisibilityRuleModel
     *
     * @param targetGroup
     *            The target group of the rule
     * @param visibleGroups
     *            The groups that the target group can see
     */
    public ProfileVisibilityRuleModel(String targetGroup, List<String> visibleGroups) {
        this.targetGroup = targetGroup;
        this.visibleGroups = visibleGroups;
    }

    /**
     * Getter for target group
     *
     * @return The target group
     */
    public String getTargetGroup() {
        return targetGroup;
    }

    /**
     * Getter for visible groups
     *
     * @return The visible groups
     */
    public List<String> getVisibleGroups() {
        return visibleGroups;
    }
}
