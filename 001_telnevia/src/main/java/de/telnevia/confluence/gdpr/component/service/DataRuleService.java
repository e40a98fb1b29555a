/*
 * Manages data-protection rules and runs them. Public methods create, read, update, clone, toggle
 * and delete rule entities through the DAO and return them as models. Running a rule, on demand or
 * from the scheduler pass, selects pages by CQL and applies one action to them: notification
 * emails, a comment, moving to trash, permanent deletion, or replacing page restrictions. It then
 * sends a follow-up email or log summary and writes a history entry. The shared pluginSettings map
 * holds each rule's last-run time in epoch milliseconds; performDataRulesActions reads it against
 * the cron schedule and runDataRule writes it. Every public method except entityToModel and
 * performDataRulesActions starts with the admin-or-allowed-group check, which throws when it
 * fails.
 */
package de.telnevia.confluence.gdpr.component.service;

import com.atlassian.confluence.core.ContentEntityObject;
import com.atlassian.confluence.core.ContentPermissionManager;
import com.atlassian.confluence.core.DefaultDeleteContext;
import com.atlassian.confluence.core.DefaultSaveContext;
import com.atlassian.confluence.mail.notification.Notification;
import com.atlassian.confluence.mail.notification.NotificationManager;
import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.confluence.pages.Comment;
import com.atlassian.confluence.pages.CommentManager;
import com.atlassian.confluence.pages.Page;
import com.atlassian.confluence.pages.PageManager;
import com.atlassian.confluence.pages.TrashManager;
import com.atlassian.confluence.renderer.radeox.macros.MacroUtils;
import com.atlassian.confluence.security.ContentPermission;
import com.atlassian.confluence.spaces.SpaceManager;
import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.confluence.user.ConfluenceUser;
import com.atlassian.confluence.user.UserAccessor;
import com.atlassian.confluence.util.velocity.VelocityUtils;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.sal.api.ApplicationProperties;
import com.atlassian.sal.api.UrlMode;
import com.atlassian.sal.api.message.I18nResolver;
import com.atlassian.sal.api.pluginsettings.PluginSettings;
import com.atlassian.sal.api.pluginsettings.PluginSettingsFactory;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import de.telnevia.confluence.gdpr.ao.DataRuleEntity;
import de.telnevia.confluence.gdpr.component.manager.CqlManager;
import de.telnevia.confluence.gdpr.component.manager.CronManager;
import de.telnevia.confluence.gdpr.component.manager.DataRuleDao;
import de.telnevia.confluence.gdpr.component.manager.EmailManager;
import de.telnevia.confluence.gdpr.component.manager.UserNameConvertManager;
import de.telnevia.confluence.gdpr.model.ActionNotificationUserType;
import de.telnevia.confluence.gdpr.model.ActionType;
import de.telnevia.confluence.gdpr.model.DataRuleActionExecutionResultModel;
import de.telnevia.confluence.gdpr.model.DataRuleHistoryModel;
import de.telnevia.confluence.gdpr.model.DataRuleModel;
import de.telnevia.confluence.gdpr.model.NotificationType;
import com.google.common.collect.Lists;
import de.telnevia.gdpr.shared.util.Maps;
import de.telnevia.gdpr.general.manager.GDPRSettingsManager;
import de.telnevia.gdpr.shared.general.exception.GDPRNotFoundException;
import de.telnevia.gdpr.shared.general.manager.IGDPRUserManager;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class DataRuleService {
    private final static Logger log = LoggerFactory.getLogger(DataRuleService.class);
    /**
     * Rule persistence; callers here treat a null from getById or updateEntity as an unknown id.
     */
    private final DataRuleDao dataRuleDao;
    /**
     * Used only by the scheduler pass to validate a rule's cron and get its most recent scheduled
     * time in milliseconds.
     */
    private final CronManager cronManager;
    /**
     * isCqlValid yields a non-empty Optional holding the reason when the query is invalid;
     * getContentFromCql returns the pages a rule acts on.
     */
    private final CqlManager cqlManager;
    /**
     * The field has the same name as its type, so in expressions like
     * GDPRSettingsManager.getRunTasksFromUser() Java resolves the name to this instance field, not
     * to a static call on the type.
     */
    private final GDPRSettingsManager GDPRSettingsManager;
    private final DataRuleHistoryService dataRuleHistoryService;
    /**
     * sendMessage returns an error text; every caller here treats a blank result as success and
     * anything else as a failed recipient.
     */
    private final EmailManager emailManager;
    private final UserNameConvertManager userNameConvertManager;
    /**
     * Maps a rule id, as a decimal string, to the time of its last run, as a string of epoch
     * milliseconds; created once in the constructor and shared by the listing, toggling,
     * scheduling and running code.
     */
    private final PluginSettings pluginSettings;
    @ComponentImport
    private final UserAccessor userManager;

    @ComponentImport
    private final ApplicationProperties applicationProperties;
    @ComponentImport
    private final CommentManager commentManager;

    @ComponentImport
    private final PageManager pageManager;
    @ComponentImport
    private final TrashManager trashManager;
    @ComponentImport
    private final SpaceManager spaceManager;
    @ComponentImport
    private final ContentPermissionManager contentPermissionManager;
    @ComponentImport
    private final NotificationManager notificationManager;
    /**
     * Performs the access check that opens most public methods, throwing with the localized
     * forbidden message when the current user is neither admin nor in an allowed group.
     */
    private final IGDPRUserManager gdprUserManager;
    @ComponentImport
    private final I18nResolver i18n;

    @Autowired
    public DataRuleService(DataRuleDao dataRuleDao, CronManager cronManager, PluginSettingsFactory pluginSettingsFactory,
                           CqlManager cqlManager, GDPRSettingsManager GDPRSettingsManager, DataRuleHistoryService dataRuleHistoryService, EmailManager emailManager,
                           UserNameConvertManager userNameConvertManager, UserAccessor userManager,
                           ApplicationProperties applicationProperties, CommentManager commentManager,
                           PageManager pageManager, TrashManager trashManager,
                           SpaceManager spaceManager, ContentPermissionManager contentPermissionManager,
                           NotificationManager notificationManager,
                           IGDPRUserManager gdprUserManager, I18nResolver i18n) {
        this.dataRuleDao = dataRuleDao;
        this.cronManager = cronManager;
        // A single fixed settings key gives all methods one shared namespace, so the id-based keys
        // written by runDataRule are the ones read by getItems, toggleItem and
        // performDataRulesActions.
        this.pluginSettings = pluginSettingsFactory.createSettingsForKey("de.telnevia.confluence.gdpr.dla.last-run");
        this.cqlManager = cqlManager;
        this.GDPRSettingsManager = GDPRSettingsManager;
        this.dataRuleHistoryService = dataRuleHistoryService;
        this.emailManager = emailManager;
        this.userNameConvertManager = userNameConvertManager;
        this.userManager = userManager;
        this.applicationProperties = applicationProperties;
        this.commentManager = commentManager;
        this.pageManager = pageManager;
        this.trashManager = trashManager;
        this.spaceManager = spaceManager;
        this.contentPermissionManager = contentPermissionManager;
        this.notificationManager = notificationManager;
        this.gdprUserManager = gdprUserManager;
        this.i18n = i18n;
    }

    /**
     * Converts a stored rule into the model returned to callers. enabled and isActive both come
     * from the same stored flag. Creator and last modifier are stored as user keys and converted
     * to user names here. The notification parameters are parsed from JSON into a map, while the
     * action parameters stay a raw JSON string. No access check runs here, and lastRun is not
     * filled in; getItems and toggleItem add it afterwards.
     */
    public DataRuleModel entityToModel(DataRuleEntity dataRuleEntity) {

        DataRuleModel dataRuleModel = DataRuleModel.builder()
                .id(dataRuleEntity.getID())
                .enabled(dataRuleEntity.getIsActive())
                .isActive(dataRuleEntity.getIsActive())
                .name(dataRuleEntity.getName())
                .cql(dataRuleEntity.getCql())
                .cron(dataRuleEntity.getCron())
                .creator(userNameConvertManager.convertUserKeyToUserName(dataRuleEntity.getCreator()))
                .creationDate(dataRuleEntity.getCreationDate())
                .lastModifier(userNameConvertManager.convertUserKeyToUserName(dataRuleEntity.getLastModifier()))
                .modificationDate(dataRuleEntity.getModificationDate())
                .type(dataRuleEntity.getType())
                .parameters(dataRuleEntity.getParameters())
                .notificationType(dataRuleEntity.getNotificationType())
                .notificationParameters(jsonStringToMap(dataRuleEntity.getNotificationParameters()))
                .build();
        return dataRuleModel;
    }

    /**
     * The anonymous TypeToken subclass keeps the generic Map<String, String> type, which a plain
     * class literal would lose. A null input gives a null map, as Gson does for null JSON;
     * malformed JSON throws Gson's JsonSyntaxException.
     */
    private Map<String, String> jsonStringToMap(String jsonString) {
        Gson gson = new Gson();
        Type type = new TypeToken<Map<String, String>>() {
        }.getType();
        Map<String, String> stringMap = gson.fromJson(jsonString, type);
        return stringMap;
    }

    /**
     * Lists every rule regardless of its active flag and adds its last-run time when one is
     * recorded. For example, a stored value of "12345" for rule 7 gives extraOptions {lastRun:
     * "12345"}. A stored "0" or no stored value leaves extraOptions unset. A non-numeric stored
     * value makes Long.valueOf throw NumberFormatException, which aborts the whole listing.
     */
    public List<DataRuleModel> getItems() {
        gdprUserManager.ifNotAdminAndNotInAllowedGroupThrowException(i18n.getText("java-forbidden-exception-message"));
        List<DataRuleModel> dataRuleModels = Lists.newArrayList();
        List<DataRuleEntity> dataRuleEntities = dataRuleDao.getAllEntities();
        dataRuleEntities.forEach(dataRuleEntity -> {
            DataRuleModel dataRuleModel = entityToModel(dataRuleEntity);
            Object lastRunDateObj = pluginSettings.get(String.valueOf(dataRuleEntity.getID()));
            // Comparing the boxed Long with the int literal 0 unboxes it, so this is a numeric
            // test, not a reference test.
            if (lastRunDateObj != null && Long.valueOf(lastRunDateObj.toString()) != 0)
                dataRuleModel.setExtraOptions(Maps.getMapData("lastRun", lastRunDateObj.toString()));

            dataRuleModels.add(dataRuleModel);
        });
        return dataRuleModels;
    }

    /**
     * Unknown ids raise GDPRNotFoundException, whereas cloneItem answers an unknown id with null.
     */
    public DataRuleModel getItem(int id) {
        gdprUserManager.ifNotAdminAndNotInAllowedGroupThrowException(i18n.getText("java-forbidden-exception-message"));
        DataRuleEntity entity = dataRuleDao.getById(id);
        if (entity == null) {
            throw new GDPRNotFoundException("DataRuleEntity with id: " + id + "not found");
        } else {
            return entityToModel(entity);
        }
    }

    /**
     * Removal and the behaviour for an unknown id are left entirely to the DAO; no existence check
     * happens here.
     */
    public void deleteItem(int id) {
        gdprUserManager.ifNotAdminAndNotInAllowedGroupThrowException(i18n.getText("java-forbidden-exception-message"));
        dataRuleDao.deleteEntity(id);
    }

    /**
     * Copies every stored rule field, including the still-serialized notification parameters and
     * the active flag, into a new rule whose creator is the calling user. createItem repeats the
     * access check. The clone gets a new id and so has no last-run entry, which means the first
     * scheduler pass only records a time for it and does not run it. Returns null rather than
     * throwing when the source id is unknown.
     */
    public DataRuleModel cloneItem(int id, ConfluenceUser applicationUser) {
        gdprUserManager.ifNotAdminAndNotInAllowedGroupThrowException(i18n.getText("java-forbidden-exception-message"));
        DataRuleEntity entity = dataRuleDao.getById(id);
        if (entity == null) {
            return null;
        }
        return createItem(applicationUser, entity.getIsActive(), entity.getName(), entity.getCron(), entity.getCql(),
                entity.getType(), entity.getParameters(), entity.getNotificationType(), entity.getNotificationParameters());
    }

    /**
     * applicationUser must not be null, because its key is dereferenced and stored as a string.
     * parameters and notificationParameters are expected to be JSON strings, since entityToModel
     * and runDataRule parse them later.
     */
    public DataRuleModel createItem(ConfluenceUser applicationUser, Boolean enabled, String name, String cron,
                                    String cql, String type, String parameters, String notificationType, String notificationParameters) {
        gdprUserManager.ifNotAdminAndNotInAllowedGroupThrowException(i18n.getText("java-forbidden-exception-message"));
        DataRuleEntity entity = dataRuleDao.createEntity(enabled, name, applicationUser.getKey().getStringValue(), cron, cql, type, parameters,
                notificationType, notificationParameters);
        return entityToModel(entity);
    }

    /**
     * The DAO signals an unknown id with null, which becomes GDPRNotFoundException. The caller's
     * key is passed to the DAO along with the new field values.
     */
    public DataRuleModel updateItem(int id, ConfluenceUser applicationUser, Boolean enabled, String name, String cron,
                                    String cql, String type, String parameters, String notificationType, String notificationParameters) {
        gdprUserManager.ifNotAdminAndNotInAllowedGroupThrowException(i18n.getText("java-forbidden-exception-message"));
        DataRuleEntity entity = dataRuleDao.updateEntity(id, enabled, name, applicationUser.getKey().getStringValue(), cron, cql, type, parameters,
                notificationType, notificationParameters);
        if (entity == null) {
            throw new GDPRNotFoundException("DataRuleEntity with id: " + id + "not found");
        } else {
            return entityToModel(entity);
        }
    }

    /**
     * Flips the active flag. The current state decides which DAO call runs: an active rule is
     * disabled and an inactive one enabled, both recording the calling user. Like getItems, it
     * then attaches the stored last-run time. The time is looked up by the id of the entity read
     * before the toggle, which is the same rule.
     */
    public DataRuleModel toggleItem(int id, ConfluenceUser applicationUser) {
        gdprUserManager.ifNotAdminAndNotInAllowedGroupThrowException(i18n.getText("java-forbidden-exception-message"));
        DataRuleEntity dataRuleEntity = dataRuleDao.getById(id);
        if (dataRuleEntity == null) {
            throw new GDPRNotFoundException("DataRuleEntity with id: " + id + "not found");
        }
        DataRuleModel dataRuleModel;
        if (dataRuleEntity.getIsActive()) {
            dataRuleModel = entityToModel(dataRuleDao.disableRule(id, applicationUser));
        } else {
            dataRuleModel = entityToModel(dataRuleDao.enableRule(id, applicationUser));
        }
        Object lastRunDateObj = pluginSettings.get(String.valueOf(dataRuleEntity.getID()));
        if (lastRunDateObj != null && Long.valueOf(lastRunDateObj.toString()) != 0)
            dataRuleModel.setExtraOptions(Maps.getMapData("lastRun", lastRunDateObj.toString()));
        return dataRuleModel;
    }

    /**
     * Scheduler entry point, with no access check of its own. For each active rule it decides from
     * the cron whether a run is due. Example: a stored last run of 1000 and a cron whose latest
     * scheduled time is 5000 means a run is due. runDataRule then stores the current time, so
     * later passes see 5000 as older and skip until the cron's next slot. A rule with an invalid
     * cron gets a history entry and is disabled instead. An exception from one rule is logged and
     * the loop goes on with the next.
     */
    public void performDataRulesActions() {
        // Sets the thread's current user to the configured service user before any rule runs, so
        // code called in the loop, including runDataRule, sees that user. If the name matches no
        // user, the lookup gives null and null is set.
        AuthenticatedUserThreadLocal.set(userManager.getUserByName(GDPRSettingsManager.getRunTasksFromUser()));
        List<DataRuleEntity> dataRuleEntities = dataRuleDao.getActiveEntities();
        for (DataRuleEntity dataRuleEntity : dataRuleEntities) {
            Object lastRunDateObj = pluginSettings.get(String.valueOf(dataRuleEntity.getID()));

            // A rule with no recorded time is only stamped with the current time and skipped on
            // this pass. A newly seen rule therefore never runs for a cron slot that fell before
            // it was first seen.
            if (lastRunDateObj == null) {
                pluginSettings.put(String.valueOf(dataRuleEntity.getID()), String.valueOf(new Date().getTime()));
                continue;
            }
            // Throws NumberFormatException for a non-numeric stored value; this line is outside
            // the try, so that exception ends the whole pass.
            long realLastRunDate = Long.valueOf(lastRunDateObj.toString());
            String cron = dataRuleEntity.getCron();
            // Both the syntax check and the duration check must pass; failing either one disables
            // the rule below.
            boolean isCronValid = cronManager.isCronValid(cron) && cronManager.isCronDurationValid(cron);

            if (isCronValid) {
                long lastExecutionFromCron = cronManager.getLastExecutionInMillis(cron);
                // Runs only when the cron's most recent scheduled time is later than the last
                // recorded run, so at most one run happens per cron slot however often this pass
                // is called.
                if (lastExecutionFromCron > realLastRunDate) {
                    try {
                        runDataRule(dataRuleEntity.getID());
                    } catch (Exception e) {
                        log.error(e.getMessage());
                        e.printStackTrace();
                    }
                }
            } else {
                // Result code 2 is the same code runDataRule writes for its own validation
                // failures. The entry carries an empty page list, and the rule is disabled without
                // being run.
                dataRuleHistoryService.createEntity(dataRuleEntity.getID(), "Cannot execute the rule because CRON expression is not valid! This rule will be disabled!", "", 2);
                dataRuleDao.disableRule(dataRuleEntity.getID());
            }
        }
    }

    /**
     * Collects recipient addresses for a whole list of pages and one recipient type. Addresses are
     * not deduplicated: a user who created two of the pages appears twice for CREATOR. For
     * SPACE_LEAD, each space's admins are looked up once and cached by space key, but the cached
     * list is still added again for every further page in that space. Pages without a space are
     * skipped. Types with no case here, such as EXTERNAL_EMAILS, give an empty list. A null type
     * throws NullPointerException at the switch.
     */
    private List<String> getEmailsForPage(List<AbstractPage> pages, ActionNotificationUserType type) {
        List<String> result = Lists.newArrayList();
        Map<String, List<String>> spaceKeyWithEmails = new HashMap<>();
        switch (type) {
            case CREATOR:
                for (AbstractPage page : pages) {
                    if (page.getCreator() != null && StringUtils.isNotBlank(page.getCreator().getEmail()))
                        result.add(page.getCreator().getEmail());
                }
                break;
            case LAST_MODIFIER:
                for (AbstractPage page : pages) {
                    if (page.getLastModifier() != null && StringUtils.isNotBlank(page.getLastModifier().getEmail()))
                        result.add(page.getLastModifier().getEmail());
                }
                break;
            case SPACE_LEAD:
                for (AbstractPage page : pages) {
                    if (page.getSpace() != null) {
                        if (spaceKeyWithEmails.containsKey(page.getSpaceKey())) {
                            result.addAll(spaceKeyWithEmails.get(page.getSpaceKey()));
                        } else {
                            List<String> emails = new ArrayList<>();
                            spaceManager.getSpaceAdmins(page.getSpace()).stream().forEach(user -> {
                                if (user != null && StringUtils.isNotBlank(user.getEmail())) {
                                    emails.add(user.getEmail());
                                }
                            });
                            spaceKeyWithEmails.put(page.getSpaceKey(), emails);
                            result.addAll(emails);
                        }
                    }
                }
                break;
            case WATCHERS:
                for (AbstractPage page : pages) {
                    List<Notification> notifications = notificationManager.getNotificationsByContent(page);
                    for (Notification notification : notifications) {
                        if (notification.getReceiver() != null && StringUtils.isNotBlank(notification.getReceiver().getEmail()))
                            result.add(notification.getReceiver().getEmail());
                    }
                }
                break;
            default:
                break;
        }
        return result;
    }

    /**
     * Per-page version used by runDataRule. Only SPACE_LEAD drops duplicate addresses, by checking
     * the result before each add. WATCHERS adds one address per notification on the page, so a
     * receiver with several notifications appears once per notification. Users or receivers
     * without an address are skipped. A type without a case gives an empty list.
     */
    private List<String> getEmailsForPage(AbstractPage page, ActionNotificationUserType type) {
        List<String> result = Lists.newArrayList();
        switch (type) {
            case CREATOR:
                if (page.getCreator() != null && StringUtils.isNotBlank(page.getCreator().getEmail()))
                    result.add(page.getCreator().getEmail());
                break;
            case LAST_MODIFIER:
                if (page.getLastModifier() != null && StringUtils.isNotBlank(page.getLastModifier().getEmail()))
                    result.add(page.getLastModifier().getEmail());
                break;
            case SPACE_LEAD:
                if (page.getSpace() != null) {
                    spaceManager.getSpaceAdmins(page.getSpace()).stream().forEach(user -> {
                        if (user != null && StringUtils.isNotBlank(user.getEmail()) && !result.contains(user.getEmail())) {
                            result.add(user.getEmail());
                        }
                    });
                }
                break;
            case WATCHERS:
                List<Notification> notifications = notificationManager.getNotificationsByContent(page);
                for (Notification notification : notifications) {
                    if (notification.getReceiver() != null && StringUtils.isNotBlank(notification.getReceiver().getEmail()))
                        result.add(notification.getReceiver().getEmail());
                }
                break;
            default:
                break;
        }
        return result;
    }

    /**
     * Runs one rule right away and returns its history entry. The access check comes first; then
     * the rule is loaded, or a plain Exception is thrown. Next the last-run time is stored and the
     * service user is resolved. The CQL is validated, then the service user, and either failure
     * disables the rule and returns a history entry with code 2. Otherwise the selected pages get
     * the configured action, then the follow-up notification, then a history entry whose result
     * code is 0 when every step succeeded and 1 when any recipient or page failed. When the CQL
     * selects no pages, nothing is done and null is returned.
     */
    public DataRuleHistoryModel runDataRule(int dataRuleId) throws Exception {
        gdprUserManager.ifNotAdminAndNotInAllowedGroupThrowException(i18n.getText("java-forbidden-exception-message"));
        log.debug("Start execution Recurring task '" + dataRuleId + "'");
        DataRuleEntity dataRuleEntity = dataRuleDao.getById(dataRuleId);
        if (dataRuleEntity == null) {
            throw new Exception("DataRuleEntity " + dataRuleId + " not found");
        }

        log.debug("Task found, name = '" + dataRuleEntity.getName() + "'");
        // Stored before any validation, so a run counts as done even when it then fails or
        // disables the rule. The scheduler will not retry it within the same cron slot.
        pluginSettings.put(String.valueOf(dataRuleEntity.getID()), String.valueOf(new Date().getTime()));

        // Looked up again here, independently of performDataRulesActions, so on-demand runs also
        // act as the service user. The comment action uses this user as the author of new
        // comments.
        ConfluenceUser serviceUser = userManager.getUserByName(GDPRSettingsManager.getRunTasksFromUser());

        if (serviceUser != null) {
            AuthenticatedUserThreadLocal.set(serviceUser);
            log.debug("Service user found, set userThreadLocal for user = '" + serviceUser.getName() + "'");
        } else {
            log.debug("No valid serviceUser, please check addon parameters. Recurring tasks will be disabled");
        }

        log.debug("Validating cql query, cql = '" + dataRuleEntity.getCql() + "'");
        // A present value means the query is invalid, and it carries the reason that is appended
        // to the history message.
        Optional<String> cqlValidationStatusModel = cqlManager.isCqlValid(dataRuleEntity.getCql());
        if (cqlValidationStatusModel.isPresent()) {
            dataRuleDao.disableRule(dataRuleEntity.getID());
            return dataRuleHistoryService.createEntity(dataRuleEntity.getID(), "Cannot execute the rule because CQL is not valid! This rule will be disabled! " + cqlValidationStatusModel.get(), "", 2);
        } else if (serviceUser == null) {
            dataRuleDao.disableRule(dataRuleEntity.getID());
            return dataRuleHistoryService.createEntity(dataRuleEntity.getID(), "Cannot execute the rule because service user is not valid! This rule will be disabled!", "", 2);
        } else {

            log.debug("If you see this message, validating was successful");
            // Get affected pages
            List<AbstractPage> pages = cqlManager.getContentFromCql(dataRuleEntity.getCql(), false);
            log.debug("Found " + pages.size() + " pages, processing...");
            // An empty result skips the action, the follow-up notification and the history entry,
            // and falls through to return null.
            if (pages.size() > 0) {
                log.debug("Getting pageIds string...");
                // Despite the name, this is a readable list of titles with ids, stored as the page
                // field of the history entry.
                String pageIds = getPageIds(pages);
                log.debug("Result = '" + pageIds + "'");
                log.debug("Getting task parameters...");
                Type mapType = new TypeToken<Map<String, String>>() {
                }.getType();
                // The same JSON-to-map conversion as jsonStringToMap, written inline. Its keys
                // ("subject", "message", "notification", "grouping", "externalEmails", "comment",
                // "group", "deleteOption", "trashOption") depend on the action type.
                Map<String, String> parameters = new Gson().fromJson(dataRuleEntity.getParameters(), mapType);
                Map<String, String> notificationParameters = jsonStringToMap(dataRuleEntity.getNotificationParameters());
                log.debug("Found parameters = '" + parameters.toString() + "'");
                log.debug("Found notificationParameters = '" + notificationParameters + "'");
                String historyDetails = "";
                // Starts at 0 and is only ever raised to 1 by a failure further down, so a single
                // failed recipient or page marks the whole run as failed.
                int resultCode = 0;
                ActionType type = ActionType.fromString(dataRuleEntity.getType());
                log.debug("Found actionType = '" + type + "'");
                // historyDetails is first set to a summary for the action and then extended with
                // one fragment per recipient or page.
                switch (type) {
                    case NOTIFICATION:
                        log.debug("Working with NOTIFICATION type...");
                        historyDetails = "Trying to send notification about " + pages.size() + " affected pages.";
                        String subject = parameters.get("subject");
                        String notRenderedMessage = parameters.get("message");
                        log.debug("subject = '" + subject);
                        log.debug("notRenderedMessage = '" + notRenderedMessage);
                        // Decides where the addresses come from: the comma-separated
                        // "externalEmails" parameter, or the users related to each page.
                        ActionNotificationUserType userType = ActionNotificationUserType.fromString(parameters.get("notification"));
                        log.debug("userType = '" + userType + "'");
                        String grouping = parameters.get("grouping");
                        log.debug("grouping = '" + grouping + "'");

                        // "default" sends one message per page per recipient, filling placeholders
                        // from that page. Example: 3 pages, each with a creator who has an
                        // address, and type CREATOR give 3 separate emails, even when the creator
                        // is the same person.
                        if ("default".equals(grouping)) {
                            log.debug("Processing pages...");
                            for (AbstractPage page : pages) {
                                log.debug("Processing '" + page.getId() + ":" + page.getTitle() + "'...");
                                List<String> emails;
                                if (userType == ActionNotificationUserType.EXTERNAL_EMAILS) {
                                    emails = Lists.newArrayList(parameters.get("externalEmails").split(","));
                                } else {
                                    emails = getEmailsForPage(page, userType);
                                }
                                log.debug("Found " + emails.size() + " emails for sending, trying to send");
                                for (String recipient : emails) {
                                    log.debug("Sending to '" + recipient + "'...");
                                    String errorMessage = emailManager.sendMessage(subject, renderMessage(notRenderedMessage, page), recipient);
                                    if (StringUtils.isBlank(errorMessage)) {
                                        log.debug("Successfully sent to '" + recipient + "'");
                                        historyDetails += "Successfully sent to '" + recipient + "'. ";
                                    } else {
                                        log.debug("Failed to send to '" + recipient + "', because of '" + errorMessage + "'");
                                        resultCode = 1;
                                        historyDetails += "Cannot sent to '" + recipient + "'  " + errorMessage + ". ";
                                    }
                                }
                            }
                            log.debug("Finish processing pages");
                        } else {
                            // The grouped modes first build two maps. spaceWithPages maps a space
                            // key to the distinct rendered rows of its pages. emailWithSpace maps
                            // each address to the distinct space keys of pages it relates to.
                            // Sending happens after the loop. A grouping value other than
                            // "group-by-user" or "group-by-space" builds both maps and sends
                            // nothing.
                            Map<String, List<String>> emailWithSpace = new HashMap<>();
                            Map<String, List<String>> spaceWithPages = new HashMap<>();
                            // For external addresses this one list applies to every page, so each
                            // address is linked to every space in the result.
                            List<String> emails = new ArrayList<>();
                            if (userType == ActionNotificationUserType.EXTERNAL_EMAILS) {
                                emails = Lists.newArrayList(parameters.get("externalEmails").split(","));
                                log.debug("ActionNotificationUserType = 'EXTERNAL_EMAILS', found " + emails.size() + "' emails");
                            }

                            log.debug("Processing pages...");
                            for (AbstractPage page : pages) {
                                log.debug("Processing '" + page.getId() + ":" + page.getTitle() + "'...");
                                if (userType != ActionNotificationUserType.EXTERNAL_EMAILS) {
                                    // Recomputed for each page, so an address is linked only to
                                    // the spaces of the pages whose creator, modifier, space
                                    // admins or watchers it belongs to.
                                    emails = getEmailsForPage(page, userType);
                                    log.debug("Found " + emails.size() + " emails for sending");
                                }
                                log.debug("Trying to get spaceKey for page");
                                String spaceKey = page.getSpaceKey();
                                if (!spaceWithPages.containsKey(spaceKey)) {
                                    spaceWithPages.put(spaceKey, new LinkedList<>());
                                    log.debug("Found '" + spaceKey + "' spaceKey, added new item to the spaceWithPages, new size = " + spaceWithPages.size());
                                } else {
                                    log.debug("Found '" + spaceKey + "' spaceKey, already exists in the spaceWithPages");
                                }

                                log.debug("Getting pageAsRow...");
                                // The rendered row string doubles as the deduplication key, so two
                                // pages that render identically add only one row.
                                String pageAsRow = renderPageRow(page);
                                log.debug("Found string = '" + pageAsRow + "'");

                                if (!spaceWithPages.get(spaceKey).contains(pageAsRow)) {
                                    spaceWithPages.get(spaceKey).add(pageAsRow);
                                    log.debug("Added new item to the related list for spaceKey '" + spaceKey + "', new size = " + spaceWithPages.get(spaceKey).size());
                                } else {
                                    log.debug("Already exists in the related list for spaceKey '" + spaceKey + "'");
                                }

                                log.debug("Creating emailWithSpace object...");
                                // Pages with no related addresses still add their row to
                                // spaceWithPages, but no address is mapped to their space for that
                                // page.
                                if (emails.size() > 0) {
                                    for (String email : emails) {
                                        if (!emailWithSpace.containsKey(email)) {
                                            emailWithSpace.put(email, new LinkedList<>());
                                        }
                                        if (!emailWithSpace.get(email).contains(spaceKey)) {
                                            emailWithSpace.get(email).add(spaceKey);
                                        }
                                    }
                                }
                                log.debug("Created, size = " + emailWithSpace.size());
                            }

                            log.debug("Trying to send emails depending on grouping...");
                            // One email per address, holding the rows of all its spaces in a
                            // single table. Rows within a space are joined with newlines, but the
                            // groups of different spaces are concatenated directly. Example:
                            // spaces A with rows r1 and r2 and B with r3 give "r1\nr2r3".
                            if ("group-by-user".equals(grouping)) {
                                log.debug("Working with 'group-by-user' grouping...");

                                for (Map.Entry<String, List<String>> entry : emailWithSpace.entrySet()) {
                                    String rows = "";
                                    String email = entry.getKey();
                                    for (String spaceKey : entry.getValue()) {
                                        if (spaceWithPages.containsKey(spaceKey)) {
                                            rows += String.join("\n", spaceWithPages.get(spaceKey));
                                        }
                                    }
                                    log.debug("rows = '" + rows + "'");
                                    // An address whose spaces produced no rows gets no email.
                                    if (StringUtils.isNotBlank(rows)) {
                                        log.debug("Trying to send email to '" + email + "'");
                                        String errorMessage = emailManager.sendMessage(subject, renderResultTable(notRenderedMessage, rows), email);
                                        if (StringUtils.isBlank(errorMessage)) {
                                            log.debug("Successfully sent to '" + email + "'");
                                            historyDetails += "Successfully sent to '" + email + "'. ";
                                        } else {
                                            log.debug("Failed to sent email to '" + email + "', because of '" + errorMessage + "'");
                                            resultCode = 1;
                                            historyDetails += "Cannot sent to '" + email + "'  " + errorMessage + ". ";
                                        }
                                    }
                                }
                                log.debug("Emails sent");
                            } else if ("group-by-space".equals(grouping)) {
                                log.debug("Working with 'group-by-space' grouping...");
                                for (Map.Entry<String, List<String>> entry : emailWithSpace.entrySet()) {
                                    String email = entry.getKey();
                                    for (String spaceKey : entry.getValue()) {
                                        if (spaceWithPages.containsKey(spaceKey)) {
                                            String rows = String.join("\n", spaceWithPages.get(spaceKey));
                                            log.debug("rows = '" + rows + "'");
                                            if (StringUtils.isNotBlank(rows)) {
                                                log.debug("Truing to send email to '" + email + "'");
                                                String errorMessage = emailManager.sendMessage(subject, renderResultTable(notRenderedMessage, rows), email);
                                                if (StringUtils.isBlank(errorMessage)) {
                                                    log.debug("Successfully sent to '" + email + "'");
                                                    historyDetails += "Successfully sent to '" + email + "'. ";
                                                } else {
                                                    log.debug("Failed to sent email to '" + email + "', because of '" + errorMessage + "'");
                                                    resultCode = 1;
                                                    historyDetails += "Cannot sent to '" + email + "'  " + errorMessage + ". ";
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                        break;
                    case COMMENT:
                        log.debug("Working with COMMENT type...");
                        historyDetails = "Trying to create comment to " + pages.size() + " affected pages. ";
                        log.debug("Processing pages...");
                        // Each page gets a new comment authored by the service user, with the body
                        // taken from the "comment" parameter. A failure on one page is recorded
                        // and sets code 1, and the other pages are still processed.
                        for (ContentEntityObject page : pages) {
                            log.debug("Processing '" + page.getId() + ":" + page.getTitle() + "'...");
                            try {
                                Comment comment = new Comment();
                                comment.setBodyAsString(parameters.get("comment"));
                                comment.setCreationDate(new Date());
                                comment.setCreator(serviceUser);
                                // Attaches the comment to its page before saving, so the saved
                                // comment belongs to that page.
                                page.addComment(comment);
                                // Saved with notifications suppressed, so watchers get no
                                // notification email for the new comment.
                                pageManager.saveContentEntity(comment, DefaultSaveContext.SUPPRESS_NOTIFICATIONS);
                                log.debug("New comment successfully created");
                                historyDetails += page.getId() + " done. ";
                            } catch (Exception e) {
                                resultCode = 1;
                                historyDetails += "Cannot create comment to " + page.getId() + " - " + e.getMessage() + ". ";
                                log.error(e.getMessage());
                            }
                        }
                        break;
                    case TRASH:
                        // Trashing and deletion both run in helpers that return their text and
                        // code, replacing this run's values rather than appending to them.
                        DataRuleActionExecutionResultModel trashActionResult = trashAction(pages, parameters);
                        historyDetails = trashActionResult.getHistoryDetails();
                        resultCode = trashActionResult.getResultCode();
                        break;
                    case DELETE:
                        DataRuleActionExecutionResultModel deleteActionResult = deleteAction(pages, parameters);
                        historyDetails = deleteActionResult.getHistoryDetails();
                        resultCode = deleteActionResult.getResultCode();
                        break;
                    // Replaces all View and Edit restrictions on each page with View and Edit
                    // restrictions for the single group in the "group" parameter. This block has
                    // no per-page try/catch, so an exception leaves the run without a history
                    // entry, after the last-run time has already been stored.
                    case SECURITY:
                        historyDetails = "Trying to set permissions to " + pages.size() + " affected pages. ";
                        for (ContentEntityObject contentEntityObject : pages) {
                            // Permissions are copied into a separate list first, so removing them
                            // does not change the collection being iterated.
                            List<ContentPermission> viewPermissionsToDelete = Lists.newArrayList();
                            if (contentEntityObject.getContentPermissionSet("View") != null) {
                                for (ContentPermission contentPermission : contentEntityObject.getContentPermissionSet("View")) {
                                    viewPermissionsToDelete.add(contentPermission);
                                }
                                for (ContentPermission contentPermission : viewPermissionsToDelete) {
                                    contentPermissionManager.removeContentPermission(contentPermission);
                                }
                            }

                            List<ContentPermission> editPermissionsToDelete = Lists.newArrayList();
                            if (contentEntityObject.getContentPermissionSet("Edit") != null) {
                                for (ContentPermission contentPermission : contentEntityObject.getContentPermissionSet("Edit")) {
                                    editPermissionsToDelete.add(contentPermission);
                                }
                                for (ContentPermission contentPermission : editPermissionsToDelete) {
                                    contentPermissionManager.removeContentPermission(contentPermission);
                                }
                            }

                            // Added after all removals, so the group ends up holding the only View
                            // and Edit restrictions on the page.
                            ContentPermission contentPermissionView = ContentPermission
                                    .createGroupPermission("View", parameters.get("group"));
                            contentPermissionManager.addContentPermission(contentPermissionView, contentEntityObject);
                            ContentPermission contentPermissionEdit = ContentPermission
                                    .createGroupPermission("Edit", parameters.get("group"));
                            contentPermissionManager.addContentPermission(contentPermissionEdit, contentEntityObject);
                            historyDetails += contentEntityObject.getId() + " done. ";
                        }
                        break;
                }
                // The follow-up notification is independent of the action type and of its success.
                // EMAIL sends a summary of all selected pages to each comma-separated address in
                // the "emails" notification parameter; a failed send is only logged and does not
                // change the result code. LOGGING writes the summary at info level. A value
                // matching neither case sends nothing.
                String notificationTypeAsText = dataRuleEntity.getNotificationType();
                NotificationType notificationType = NotificationType.fromString(notificationTypeAsText);
                switch (notificationType) {
                    case EMAIL:
                        String subject = "Pages affected by Data Protection rule";
                        String body = getMailBody(pages, dataRuleEntity.getName());
                        // Split without trimming, like the external address lists above.
                        List<String> emails = Lists.newArrayList(notificationParameters.get("emails").split(","));
                        for (String email : emails) {
                            String errorMessage = emailManager.sendMessage(subject, body, email);
                            if (StringUtils.isNotBlank(errorMessage)) {
                                log.error("Cannot send email to {}. {}", email, errorMessage);
                            }
                        }
                        break;
                    case LOGGING:
                        log.info("Rule {} '{}' has been executed", dataRuleId, dataRuleEntity.getName());
                        log.info("Total pages found: {}", pages.size());
                        log.info("Processed status: {}", historyDetails);
                        break;
                }
                // The history entry records the rule id, the accumulated details, the title-and-id
                // list and the final result code.
                return dataRuleHistoryService.createEntity(dataRuleEntity.getID(), historyDetails, pageIds, resultCode);
            }
            // Reached only when the CQL selected no pages.
            log.debug("Finished");
            return null;
        }
    }

    /**
     * Deletes the selected pages permanently, as chosen by the "deleteOption" parameter. A missing
     * or blank option, or "delete-options-with-all-child", deletes each page with all of its
     * descendants. "delete-options-only-if-all-affected" does the same only when every descendant
     * was also selected. "delete-options-and-move-child-to-parents" moves the children up one
     * level and deletes just the page. An unrecognized option sets no flag, so the loop deletes
     * nothing and reports no failures. Each failure is recorded per page with code 1, and the loop
     * goes on.
     */
    private DataRuleActionExecutionResultModel deleteAction(List<AbstractPage> pages, Map<String, String> parameters) {
        // The ids are captured before anything is deleted, so both the loop and the all-affected
        // check work on the original selection.
        List<Long> pageIds = pages.stream().map(page -> page.getId()).collect(Collectors.toList());
        String historyDetails = "Trying to delete " + pages.size() + " affected pages. ";
        int resultCode = 0;
        // StringUtils.isBlank is also true for a missing key, which makes delete-with-children the
        // default.
        boolean deleteWithAllChild = StringUtils.isBlank(parameters.get("deleteOption"))
                || Objects.equals(parameters.get("deleteOption"),
                "delete-options-with-all-child");
        boolean deleteOnlyIfAllChildAffected = Objects.equals(parameters.get("deleteOption"),
                "delete-options-only-if-all-affected");
        boolean deleteAndMoveChildToNearestParent = Objects.equals(parameters.get("deleteOption"),
                "delete-options-and-move-child-to-parents");

        for (long pageId : pageIds) {
            try {
                if (deleteWithAllChild) {
                    deletePageWithAllChildren(pageId, true);
                    historyDetails += pageId + " deleted. ";
                }
                if (deleteOnlyIfAllChildAffected) {
                    // Compares against every selected id, not just those still left, so selected
                    // descendants count as covered even if an earlier iteration already removed
                    // them.
                    boolean isAllChildrenAreAffected = isAllChildrenAreAffected(pageIds, pageId);
                    log.error("isAllChildrenAreAffected = " + isAllChildrenAreAffected);
                    if (isAllChildrenAreAffected) {
                        deletePageWithAllChildren(pageId, true);
                        historyDetails += pageId + " deleted. ";
                    } else {
                        resultCode = 1;
                        historyDetails += "Cannot delete page " + pageId + " - Not all the children are affected by CQL. ";
                    }
                }
                if (deleteAndMoveChildToNearestParent) {
                    moveChildPagesToHighestParent(pageId);
                    deletePage(pageId, true);
                    historyDetails += pageId + " deleted. ";
                }
            } catch (Exception e) {
                resultCode = 1;
                historyDetails += "Cannot delete page " + pageId + " - " + e.getMessage() + ". ";
            }
        }
        return new DataRuleActionExecutionResultModel(historyDetails, resultCode);
    }

    /**
     * Moves the page's children under the page's own parent, one level up, so they survive when
     * the page alone is deleted. Nothing moves when the page is not found or has no descendants.
     */
    private void moveChildPagesToHighestParent(long parentPageId) {
        log.debug("Move children to highest parent, current page id = " + parentPageId);
        Page parentContent = pageManager.getPage(parentPageId);
        if (parentContent != null) {
            List<Page> pageList = pageManager.getDescendants(parentContent);
            if (pageList.size() > 0) {
                pageManager.moveChildrenToNewParent(parentContent, parentContent.getParent());
            }
        }
    }

    /**
     * True only when every descendant, not just the direct children, is among the affected ids.
     * Example: selected ids [10, 11], where page 10 has descendants 11 and 12, gives false,
     * because 12 is missing. A page that is not found, or one without descendants, gives true. The
     * loop does not stop at the first miss, but the result is the same.
     */
    private boolean isAllChildrenAreAffected(List<Long> affectedPageIds, long parentPageId) throws Exception {
        log.debug("isAllChildrenAreAffected, parentPageId = " + parentPageId);
        boolean isAllChildrenAreAffected = true;
        Page parentContent = pageManager.getPage(parentPageId);
        if (parentContent != null) {
            List<Page> pageList = pageManager.getDescendants(parentContent);
            if (pageList.size() > 0) {
                for (Page childPage : pageList) {
                    // The long id is boxed to Long, so contains compares by value against the Long
                    // elements of the list.
                    if (!affectedPageIds.contains(childPage.getId())) {
                        isAllChildrenAreAffected = false;
                    }
                }
            }
        }
        return isAllChildrenAreAffected;
    }

    /**
     * Depth-first: each child subtree is removed before its parent, so a parent is never removed
     * while children still hang under it. The children are copied into a new list because deleting
     * them can change the parent's child collection during the loop. Content that is not a Page is
     * removed without looking for children. An id that resolves to nothing is silently skipped,
     * unlike deletePage, which throws.
     */
    private void deletePageWithAllChildren(long parentContentEntityObjectId, boolean permanentlyDelete) throws Exception {
        log.debug("Recursive page search for deletion, id = " + parentContentEntityObjectId);
        ContentEntityObject parentContent = pageManager.getById(parentContentEntityObjectId);
        if (parentContent != null) {
            if (parentContent instanceof Page) {
                List<Page> pageList = new ArrayList<>(((Page) parentContent).getChildren());
                if (!pageList.isEmpty()) {
                    for (Page page : pageList) {
                        deletePageWithAllChildren(page.getId(), permanentlyDelete);
                    }
                }
            }
            deletePage(parentContent.getId(), permanentlyDelete);
        }
    }

    /**
     * Always moves the content to the space trash first. When permanentlyDelete is true, it then
     * purges it from that trash by space key and id. An unknown id throws, and the callers'
     * per-page catch turns that into a failed entry with code 1. The casts assume the content is
     * an AbstractPage; other content raises ClassCastException, which is caught the same way.
     */
    private void deletePage(long contentEntityObjectId, boolean permanentlyDelete) throws Exception {
        log.debug("Trying to delete page, id = " + contentEntityObjectId);
        ContentEntityObject page = pageManager.getById(contentEntityObjectId);
        if (page != null) {
            pageManager.trashPage((AbstractPage) page, DefaultDeleteContext.SUPPRESS_NOTIFICATIONS);
            if (permanentlyDelete) {
                trashManager.purge(((AbstractPage) page).getSpaceKey(), page.getId());
            }
        } else {
            throw new Exception("Page not found, id = " + contentEntityObjectId);
        }
    }

    /**
     * The same three modes as deleteAction, read from "trashOption" with the "trash-options-"
     * values, but pages only go to the space trash (permanentlyDelete false). A blank or missing
     * option again selects the with-children mode, and an unrecognized one moves nothing.
     */
    private DataRuleActionExecutionResultModel trashAction(List<AbstractPage> pages, Map<String, String> parameters) {
        List<Long> pageIds = pages.stream().map(page -> page.getId()).collect(Collectors.toList());
        String historyDetails = "Trying to move to the space trash " + pages.size() + " affected pages. ";
        int resultCode = 0;
        boolean deleteWithAllChild = StringUtils.isBlank(parameters.get("trashOption"))
                || Objects.equals(parameters.get("trashOption"),
                "trash-options-with-all-child");
        boolean deleteOnlyIfAllChildAffected = Objects.equals(parameters.get("trashOption"),
                "trash-options-only-if-all-affected");
        boolean deleteAndMoveChildToNearestParent = Objects.equals(parameters.get("trashOption"),
                "trash-options-and-move-child-to-parents");

        for (long pageId : pageIds) {
            try {
                if (deleteWithAllChild) {
                    deletePageWithAllChildren(pageId, false);
                    historyDetails += pageId + " moved to trash. ";
                }
                if (deleteOnlyIfAllChildAffected) {
                    boolean isAllChildrenAreAffected = isAllChildrenAreAffected(pageIds, pageId);
                    log.debug("isAllChildrenAreAffected = " + isAllChildrenAreAffected);
                    if (isAllChildrenAreAffected) {
                        deletePageWithAllChildren(pageId, false);
                        historyDetails += pageId + " moved to trash. ";
                    } else {
                        resultCode = 1;
                        historyDetails += "Cannot move a page to trash " + pageId + " - Not all the children are affected by CQL. ";
                    }
                }
                if (deleteAndMoveChildToNearestParent) {
                    moveChildPagesToHighestParent(pageId);
                    deletePage(pageId, false);
                    historyDetails += pageId + " moved to trash. ";
                }
            } catch (Exception e) {
                resultCode = 1;
                historyDetails += "Cannot move a page to trash " + pageId + " - " + e.getMessage() + ". ";
            }
        }
        return new DataRuleActionExecutionResultModel(historyDetails, resultCode);
    }

    /**
     * Fills the page placeholders of the "default" notification mode. Example: "See $pageTitle in
     * $spaceKey" for page "Plan" in space "HR" becomes "See Plan in HR". $linkToPage becomes the
     * canonical base URL followed by /pages/viewpage.action?pageId= and the page id.
     * String.replace substitutes every occurrence, and values are inserted without escaping. The
     * contains checks only skip work when a placeholder is absent.
     */
    private String renderMessage(String notRenderedMessage, AbstractPage page) {
        if (notRenderedMessage.contains("$linkToPage")) {
            notRenderedMessage = notRenderedMessage.replace("$linkToPage", applicationProperties.getBaseUrl(UrlMode.CANONICAL) + "/pages/viewpage.action?pageId=" + page.getId());
        }
        if (notRenderedMessage.contains("$pageTitle")) {
            notRenderedMessage = notRenderedMessage.replace("$pageTitle", page.getTitle());
        }
        if (notRenderedMessage.contains("$spaceName")) {
            notRenderedMessage = notRenderedMessage.replace("$spaceName", page.getSpace().getName());
        }
        if (notRenderedMessage.contains("$spaceKey")) {
            notRenderedMessage = notRenderedMessage.replace("$spaceKey", page.getSpaceKey());
        }
        return notRenderedMessage;
    }

    /**
     * Wraps the grouped rows in a two-column table and substitutes it for every $resultTable in
     * the message. A message without that placeholder is sent unchanged, without the table.
     */
    private String renderResultTable(String notRenderedMessage, String rows) {
        String message = "<table><thead><th>Space</th><th>Page</th></thead>";
        message += rows;
        message += "</table>";
        return notRenderedMessage.replace("$resultTable", message);
    }

    /**
     * Renders one page as a table row from a Velocity template, using the page's space name, space
     * key, id, title and the canonical base URL. page.getSpace() is dereferenced, so the page must
     * belong to a space.
     */
    private String renderPageRow(AbstractPage page) {
        Map<String, Object> context = new HashMap<>();
        context.put("baseUrl", applicationProperties.getBaseUrl(UrlMode.CANONICAL));
        context.put("space", page.getSpace().getName());
        context.put("spaceKey", page.getSpaceKey());
        context.put("pageId", page.getId());
        context.put("pageTitle", page.getTitle());
        return VelocityUtils.getRenderedTemplate("templates/email/page-row.vm", context);
    }

    /**
     * Builds the follow-up summary email from the default Velocity context plus the page list, the
     * rule name and the base URL. The raw Map type matches what MacroUtils returns.
     */
    private String getMailBody(List<AbstractPage> pages, String ruleName) {
        Map context = MacroUtils.defaultVelocityContext();
        context.put("pages", pages);
        context.put("ruleName", ruleName);
        context.put("baseUrl", applicationProperties.getBaseUrl(UrlMode.CANONICAL));
        return VelocityUtils.getRenderedTemplate("templates/email/pages-selected-by-data-rule.vm", context);
    }

    /**
     * Joins the title and id of each page with commas, after a leading space prefix. Example:
     * pages "A" (1) and "B" (2) give " A (1),B (2)".
     */
    private String getPageIds(List<AbstractPage> pages) {
        String result = pages.stream()
                .map(page -> page.getTitle() + " (" + page.getId() + ")")
                .collect(Collectors.joining(",", " ", ""));
        return result;
    }

}
