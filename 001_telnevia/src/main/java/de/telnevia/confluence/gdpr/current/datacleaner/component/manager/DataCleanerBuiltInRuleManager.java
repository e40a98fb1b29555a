/*
 * Gathers the built-in rules from the shared rule service and converts each one into this module's
 * rule model. The service's three groups are joined in a fixed order, phone numbers, then SSN,
 * then other, and the returned list keeps that order.
 */
package de.telnevia.confluence.gdpr.current.datacleaner.component.manager;

import de.telnevia.confluence.gdpr.common.datacleaner.model.DataCleanerBuiltInRuleModel;
import de.telnevia.gdpr.shared.datacleaner.model.DCBuiltInRuleModel;
import de.telnevia.gdpr.shared.datacleaner.service.DCBuiltInRuleService;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class DataCleanerBuiltInRuleManager {
    private final DCBuiltInRuleService dcBuiltInRuleService;

    @Autowired
    public DataCleanerBuiltInRuleManager(final DCBuiltInRuleService dcBuiltInRuleService) {
        this.dcBuiltInRuleService = dcBuiltInRuleService;
    }

    public List<DataCleanerBuiltInRuleModel> getAllBuiltInRulesAsText() {
        // The new ArrayList keeps the addAll calls below from writing into the service's own list.
        final List<DCBuiltInRuleModel> rules = new ArrayList<>(dcBuiltInRuleService.getPhoneNumbers());
        rules.addAll(dcBuiltInRuleService.getSSN());
        rules.addAll(dcBuiltInRuleService.getOther());

        // Each rule is mapped field by field; rules that appear in more than one group are not
        // merged, so they show up more than once.
        return rules.stream().map(rule -> DataCleanerBuiltInRuleModel.builder()
                .id(rule.getId())
                .name(rule.getName())
                .regex(rule.getRegex())
                .replaceTo(rule.getReplaceTo())
                .description(rule.getDescription())
                .build()).collect(Collectors.toList());
    }
}
