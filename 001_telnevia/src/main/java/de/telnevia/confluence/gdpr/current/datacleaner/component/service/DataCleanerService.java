/*
 * Builds a one-off anonymization run that moves content from one or more source users, or from any
 * user, to a target user. It stores a template and its rules under the fixed template id -1
 * through the template and rule services, and may deactivate the source users. It adds a post
 * function and creates a task for that template. It then asks the execution service to start work,
 * but only when the task service reports exactly one queued task and none in progress.
 */
package de.telnevia.confluence.gdpr.current.datacleaner.component.service;

import com.atlassian.confluence.user.ConfluenceUser;
import com.atlassian.confluence.user.UserAccessor;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.sal.api.message.I18nResolver;

import de.telnevia.confluence.gdpr.common.datacleaner.model.DataCleanerCreateTaskModel;
import de.telnevia.confluence.gdpr.common.datacleaner.model.DataCleanerPostFunctionModel;
import de.telnevia.confluence.gdpr.common.datacleaner.model.DataCleanerPostFunctionNotificationTypeEnum;
import de.telnevia.confluence.gdpr.common.datacleaner.model.DataCleanerQuickUserTemplateModel;
import de.telnevia.confluence.gdpr.common.datacleaner.model.DataCleanerRuleModel;
import de.telnevia.confluence.gdpr.common.datacleaner.model.DataCleanerTaskModel;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class DataCleanerService {
    private static final Logger log = LoggerFactory.getLogger(DataCleanerService.class);

    @ComponentImport
    private final UserAccessor userAccessor;
    @ComponentImport
    private final I18nResolver i18n;
    private final DataCleanerTemplateService dataCleanerTemplateService;
    private final DataCleanerRuleService dataCleanerRuleService;
    private final DataCleanerPostFunctionService dataCleanerPostFunctionService;
    private final DataCleanerTaskService dataCleanerTaskService;
    private final DataCleanerTaskExecutionService dataCleanerTaskExecutionService;

    @Autowired
    public DataCleanerService(UserAccessor userAccessor,
                              I18nResolver i18n,
                              DataCleanerTemplateService dataCleanerTemplateService,
                              DataCleanerRuleService dataCleanerRuleService,
                              DataCleanerPostFunctionService dataCleanerPostFunctionService,
                              DataCleanerTaskService dataCleanerTaskService,
                              DataCleanerTaskExecutionService dataCleanerTaskExecutionService) {
        this.userAccessor = userAccessor;
        this.i18n = i18n;
        this.dataCleanerTemplateService = dataCleanerTemplateService;
        this.dataCleanerRuleService = dataCleanerRuleService;
        this.dataCleanerPostFunctionService = dataCleanerPostFunctionService;
        this.dataCleanerTaskService = dataCleanerTaskService;
        this.dataCleanerTaskExecutionService = dataCleanerTaskExecutionService;
    }

    /**
     * Every record built here uses template id -1, so a second call replaces the template and adds
     * more rules to that same id. The name depends on the type: "user" with sources "alice,bob"
     * and target "carol" gives "<text> (alice,bob->carol)", and any other type shows "any user"
     * instead of the source list.
     */
    public DataCleanerTaskModel quickUserAnonymize(DataCleanerQuickUserTemplateModel templateModel) throws Exception {
        templateModel.setId(-1);
        templateModel.setName(i18n.getText("js-data-clean.template.uat.text.name") + " (" +
                (templateModel.getTemplateType().equals("user") ? templateModel.getSourceUsers() : "any user") + "->" + templateModel.getTargetUser() + ")");
        dataCleanerTemplateService.updateTemplate(-1, templateModel);

        // The target user is looked up only to copy their display name and email into the
        // replacement rules; the name itself is used as given even when no such user exists.
        String targetUserName = templateModel.getTargetUser();
        ConfluenceUser targetUser = userAccessor.getUserByName(targetUserName);
        String sourceUserNames = templateModel.getSourceUsers();
        // These fallbacks become the replacement text of the email and display-name rules when the
        // target name does not resolve to a user.
        String targetUserDisplayName = "not specified";
        String targetUserEmailAddress = "not specified";

        if (targetUser != null) {
            targetUserDisplayName = targetUser.getFullName();
            targetUserEmailAddress = targetUser.getEmail();
        }
        final String finalTargetUserDisplayName = targetUserDisplayName;
        final String finalTargetUserEmailAddress = targetUserEmailAddress;

        // The source list is split on commas without trimming, so "alice, bob" looks up " bob".
        // Entries that do not resolve to a user are skipped without error.
        Arrays.stream(sourceUserNames.split(",")).forEach(sourceUserName -> {

            ConfluenceUser sourceUser = userAccessor.getUserByName(sourceUserName);

            // The check uses a case-insensitive substring, so any template type containing "user"
            // qualifies. Each resolved source user gets four rules: their user name, their
            // "[~name]" mention, their email and their full name, each mapped to the target's
            // counterpart.
            if (StringUtils.containsIgnoreCase(templateModel.getTemplateType(), "user") && sourceUser != null) {
                createRule(i18n.getText("js-data-clean.template.uat.name"), "user", "user",
                        sourceUser.getName(), targetUserName);
                createRule(i18n.getText("js-data-clean.template.uat.mention"), "plain", "plain-text",
                        "[~" + sourceUser.getName() + "]", "[~" + targetUserName + "]");
                createRule(i18n.getText("js-data-clean.template.uat.email"), "plain", "plain-text",
                        sourceUser.getEmail(), finalTargetUserEmailAddress);
                createRule(i18n.getText("js-data-clean.template.uat.display"), "plain", "plain-text",
                        sourceUser.getFullName(), finalTargetUserDisplayName);

                // Deactivation happens here, before the task is created, so it has already taken
                // effect if task creation below throws.
                if (templateModel.isDisableUsers()) {
                    userAccessor.deactivateUser(sourceUser);
                }
            }
        });

        // Every source name is looked up a second time, and the post function is added only when
        // at least one of them resolves to a user.
        if (StringUtils.containsIgnoreCase(templateModel.getTemplateType(), "user")
                && Arrays.stream(sourceUserNames.split(",")).anyMatch(name -> userAccessor.getUserByName(name) != null)) {
            DataCleanerPostFunctionModel dataCleanerPostFunctionModel = new DataCleanerPostFunctionModel();
            dataCleanerPostFunctionModel.setName("Custom anonymizer");
            dataCleanerPostFunctionModel.setNotificationType(DataCleanerPostFunctionNotificationTypeEnum.CUSTOM_ANONYMIZER.getType());
            dataCleanerPostFunctionModel.setAnyRuleEnabled(true);
            Map<String, String> parameters = new HashMap<>();
            parameters.put("sourceUsers", sourceUserNames);
            parameters.put("targetUser", targetUserName);
            dataCleanerPostFunctionModel.setNotificationParameters(parameters);
            dataCleanerPostFunctionModel.setTemplateId(-1);
            dataCleanerPostFunctionService.createPostFunction(dataCleanerPostFunctionModel);
        }

        // A "ticket" type gets placeholder rules that match any user name and mention rather than
        // named users. A type that contains both "user" and "ticket" receives both sets of rules.
        if (StringUtils.containsIgnoreCase(templateModel.getTemplateType(), "ticket")) {
            createRule(i18n.getText("js-data-clean.template.uat.name"), "any-user", "user",
                    "any-user-name", targetUserName);
            createRule(i18n.getText("js-data-clean.template.uat.mention"), "plain", "plain-text",
                    "[~any-user-name]", "[~" + targetUserName + "]");
        }

        DataCleanerCreateTaskModel taskModel = new DataCleanerCreateTaskModel();
        taskModel.setTemplateId(-1);
        taskModel.setTemplateType(templateModel.getTemplateType());
        taskModel.setType(templateModel.getTaskType());
        // The task service throws if the license is invalid or a task for template -1 is already
        // queued. In that case the template, the rules, the post function and any deactivations
        // above are not undone.
        DataCleanerTaskModel dataCleanerTaskModel = dataCleanerTaskService.createTask(taskModel, templateModel);

        // Execution is started only when nothing is in progress and exactly one task is queued.
        // Otherwise the new task waits for a later call to the execution service.
        if (dataCleanerTaskService.hasTaskForStart()) {
            dataCleanerTaskExecutionService.executeIfExists();
        }

        return dataCleanerTaskModel;
    }

    /**
     * Stores one enabled rule under template -1. The search type picks how the search string is
     * matched, for example "user" for a user name or "plain" for literal text.
     */
    private void createRule(String name, String searchType, String replaceType, String searchString, String replaceString) {
        DataCleanerRuleModel ruleModel = new DataCleanerRuleModel();
        ruleModel.setTemplateId(-1);
        ruleModel.setEnabled(true);
        ruleModel.setName(name);
        ruleModel.setSearchType(searchType);
        ruleModel.setReplaceType(replaceType);
        ruleModel.setSearchString(searchString);
        ruleModel.setReplaceString(replaceString);
        dataCleanerRuleService.createRule(ruleModel);
    }
}
