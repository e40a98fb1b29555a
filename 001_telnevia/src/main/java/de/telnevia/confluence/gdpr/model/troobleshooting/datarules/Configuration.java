/*
 * Carries the list of data rule models as one mutable object; instances come from the Lombok
 * builder on the package-private constructor, and the setter replaces the whole list reference.
 */
package de.telnevia.confluence.gdpr.model.troobleshooting.datarules;

import de.telnevia.confluence.gdpr.model.DataRuleModel;

import java.util.List;

import lombok.Builder;

/**
 * Configuration model for data rules
 */
public class Configuration {

    private List<DataRuleModel> rules;

    @Builder
    Configuration(List<DataRuleModel> rules) {
        this.rules = rules;
    }

    public List<DataRuleModel> getRules() {
        return rules;
    }

    public void setRules(List<DataRuleModel> rules) {
        this.rules = rules;
    }

}
