/*
 * Runs a user anonymization in two forms and records its progress as JSON in plugin settings.
 * runGlobalChanges works synchronously: it applies the global changers, can deactivate the source
 * user and can publish an event. execute is the background job: it runs the common changers once,
 * then the page and space changers on each page a CQL query returns, either only listing affected
 * content ("search") or changing it. Progress, merged results and the worker thread name go to one
 * settings entry through updateJobResults. The stop methods find the thread running execute, mark
 * the task stopped and interrupt it; execute checks that interrupt between steps.
 */
package de.telnevia.confluence.gdpr.component.service;

import com.atlassian.cache.CacheManager;
import com.atlassian.cache.ManagedCache;
import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.confluence.user.ConfluenceUser;
import com.atlassian.confluence.user.UserAccessor;
import com.atlassian.event.api.EventPublisher;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.sal.api.pluginsettings.PluginSettings;
import com.atlassian.sal.api.pluginsettings.PluginSettingsFactory;
import com.google.gson.Gson;

import de.telnevia.confluence.gdpr.component.manager.UserAnonymizerChangerManager;
import de.telnevia.confluence.gdpr.component.service.anonymizer.content.BasicContentChanger;
import de.telnevia.confluence.gdpr.component.service.anonymizer.global.GlobalContentChanger;
import de.telnevia.confluence.gdpr.model.ContentChangerResult;
import de.telnevia.confluence.gdpr.model.UserAnonymizerTaskModel;
import de.telnevia.gdpr.shared.general.util.GDPRJsonUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component
public class UserAnonymizerService {

    private static final Logger log = LoggerFactory.getLogger(UserAnonymizerService.class);

    /**
     * Value of the "emitter" property that lets listeners tell this service's published Properties
     * payloads apart.
     */
    private static final String USER_ANONYMIZATION_EVENT = "USER_ANONYMIZATION_EVENT";

    /**
     * Serves two purposes: the plugin-settings key holding the serialized task model, and the task
     * key handed to changers in execute.
     */
    private static final String TASK_KEY = "task-key";


    @ComponentImport
    private final UserAccessor userAccessor;
    private final UserAnonymizerChangerManager userAnonymizerChangerManager;
    @ComponentImport
    private final CacheManager cacheManager;
    @ComponentImport
    private final EventPublisher eventPublisher;
    /**
     * Namespaced store that keeps the single task status entry read by getTaskResult and written
     * by updateJobResults.
     */
    private final PluginSettings pluginSettings;
    private final PageService pageService;

    public UserAnonymizerService(
            UserAccessor userAccessor,
            UserAnonymizerChangerManager userAnonymizerChangerManager,
            CacheManager cacheManager,
            EventPublisher eventPublisher,
            PluginSettingsFactory pluginSettingsFactory,
            PageService pageService
    ) {
        this.userAccessor = userAccessor;
        this.userAnonymizerChangerManager = userAnonymizerChangerManager;
        this.cacheManager = cacheManager;
        this.eventPublisher = eventPublisher;
        // Every instance uses this fixed namespace, so the task entry under TASK_KEY is one shared
        // record, not one per run.
        this.pluginSettings = pluginSettingsFactory.createSettingsForKey("de.telnevia.confluence.gdpr.component.service.NewUserAnonymizerService");
        this.pageService = pageService;
    }

    /**
     * Returns the concatenated changer messages plus a note when the user was disabled, or an
     * empty string if nothing was enabled. Any key whose value parses as "true" and names a global
     * changer triggers that changer. A missing "userName" gives a null source user, which the
     * disable and event steps skip.
     */
    public String runGlobalChanges(Map<String, String> configurationMap) {
        StringBuilder historyMessage = new StringBuilder();
        String userName = configurationMap.get("userName");
        ConfluenceUser sourceUser = userAccessor.getUserByName(userName);

        String target = configurationMap.get("target");
        ConfluenceUser targetUser = userAccessor.getUserByName(target);

        for (Map.Entry<String, String> entry : configurationMap.entrySet()) {
            // Boolean.parseBoolean is case-insensitive and gives false for null or any text but
            // "true", so "TRUE" enables a changer and "yes" does not.
            boolean valueIsTrue = Boolean.parseBoolean(configurationMap.get(entry.getKey()));
            if (userAnonymizerChangerManager.hasGlobalChanger(entry.getKey()) && valueIsTrue) {
                GlobalContentChanger changer = userAnonymizerChangerManager.getGlobalChanger(entry.getKey());
                ContentChangerResult contentChangerResult = changer.changeIssues("telnevia-gdpr-user-anonymizer-global-changes", sourceUser);
                historyMessage.append(contentChangerResult.getSuccessfullyChanged());
                // Failure text is appended only when it is not blank, while success text is always
                // appended.
                if (StringUtils.isNotBlank(contentChangerResult.getBadlyChanged())) {
                    historyMessage.append(contentChangerResult.getBadlyChanged());
                }
            }
        }
        // Deactivation needs both the "disable" flag and a resolved source user; an unknown user
        // name silently skips it.
        if (Boolean.parseBoolean(configurationMap.get("disable")) && sourceUser != null) {
            userAccessor.deactivateUser(sourceUser);
            historyMessage.append("User successfully disabled\n");
        }
        // Source and target properties are added only for users that resolved, so listeners may
        // get a payload that carries only the emitter.
        if (Boolean.parseBoolean(configurationMap.get("event"))) {
            Properties payload = new Properties();
            payload.setProperty("emitter", USER_ANONYMIZATION_EVENT);

            if (sourceUser != null) {
                payload.setProperty("sourceUsername", sourceUser.getName());
                payload.setProperty("sourceDisplayName", sourceUser.getFullName());
                payload.setProperty("sourceKey", sourceUser.getKey().getStringValue());
                payload.setProperty("sourceEmail", sourceUser.getEmail());
            }

            if (targetUser != null) {
                payload.setProperty("targetUsername", targetUser.getName());
                payload.setProperty("targetDisplayName", targetUser.getFullName());
                payload.setProperty("targetKey", targetUser.getKey().getStringValue());
                payload.setProperty("targetEmail", targetUser.getEmail());
            }
            eventPublisher.publish(payload);
        }
        return historyMessage.toString();
    }


    /**
     * Body of the scheduled job. It resets the stored task, then runs the changers in two phases,
     * common changers once and page/space changers per page, and keeps reporting progress. It ends
     * with status "done" or "failed". Interrupts are checked between steps, so a stop takes effect
     * only after the current changer returns.
     */
    public void execute(Map<String, String> configurationMap, ConfluenceUser user) {
        log.debug("Started JobRunner contentChanges");

        int counter = 0;
        // Removing the old entry first makes the next updateJobResults build a fresh model, so
        // results from an earlier run don't carry over.
        removeTaskResult();
        // Storing the thread name lets stopCurrentJob find this exact worker thread later.
        updateJobResults("in progress", "Preparing to content changes...", new HashMap<>(), Thread.currentThread().getName());

        // Changers run under the requesting user's identity; UserAnonymizerTaskExecutiveService
        // resets this in its finally block.
        AuthenticatedUserThreadLocal.set(user);

        // results collected per changer name, stored as the job results
        Map<String, ContentChangerResult> contentChangerResultMap = new HashMap<>();

        try {
            String sourceUserName = configurationMap.get("sourceUserName");
            ConfluenceUser sourceUser = userAccessor.getUserByName(sourceUserName);
            log.debug("> sourceUser found = " + (sourceUser != null));

            String targetUserName = configurationMap.get("targetUserName");
            ConfluenceUser targetUser = userAccessor.getUserByName(targetUserName);
            log.debug("> targetUser found = " + (targetUser != null));

            // first go through all configurationMap entries that belong to common changers and whose value is true,
            // then either search the affected content or change it
            for (Map.Entry<String, String> entry : configurationMap.entrySet()) {
                // Exits only the common-changer loop; the page phase still starts, but its own
                // checks break at once.
                if (Thread.currentThread().isInterrupted()) {
                    break;
                }

                boolean valueIsTrue = Boolean.parseBoolean(configurationMap.get(entry.getKey()));
                if (userAnonymizerChangerManager.hasCommonChanger(entry.getKey()) && valueIsTrue) {
                    BasicContentChanger changer = userAnonymizerChangerManager.getCommonChanger(entry.getKey());

                    ContentChangerResult contentChangerResult;
                    // A "taskType" of "search" only gathers affected content, and any other value
                    // changes content. A missing "taskType" throws here, and the outer catch marks
                    // the job failed.
                    if (configurationMap.get("taskType").equals("search")) {
                        // Common changers get null in place of a page or space, so they work
                        // across the whole instance for the source user.
                        contentChangerResult = new ContentChangerResult(changer.getChangerName(), changer.getAffectedContent(null, sourceUser));
                    } else {
                        contentChangerResult = changer.changeIssues(TASK_KEY, null, sourceUser, targetUser);
                    }

                    // merges with an already existing result of the same changer
                    putContentChangerResultValue(contentChangerResultMap, contentChangerResult);
                }
            }

            // next, step through all the pages selected by the CQL search string and change the content defined in the configurationMap
            List<AbstractPage> pages = this.pageService.getPages(configurationMap.get("cql"));

            // For every page the whole configuration map is scanned again. A key can name a page
            // changer, a space changer or both, and each gets its own call.
            for (AbstractPage page : pages) {
                for (Map.Entry<String, String> entry : configurationMap.entrySet()) {
                    if (Thread.currentThread().isInterrupted()) {
                        // Exits only the per-page key loop; the check after it then stops the page
                        // loop.
                        break;
                    }

                    boolean valueIsTrue = Boolean.parseBoolean(configurationMap.get(entry.getKey()));
                    if (userAnonymizerChangerManager.hasPageChanger(entry.getKey()) && valueIsTrue) {
                        BasicContentChanger changer = userAnonymizerChangerManager.getPageChanger(entry.getKey());

                        ContentChangerResult contentChangerResult;
                        if (configurationMap.get("taskType").equals("search")) {
                            contentChangerResult = new ContentChangerResult(changer.getChangerName(), changer.getAffectedContent(page, sourceUser));
                        } else {
                            contentChangerResult = changer.changeIssues(TASK_KEY, page, sourceUser, targetUser);
                        }

                        putContentChangerResultValue(contentChangerResultMap, contentChangerResult);
                    }

                    if (userAnonymizerChangerManager.hasSpaceChanger(entry.getKey()) && valueIsTrue) {
                        BasicContentChanger changer = userAnonymizerChangerManager.getSpaceChanger(entry.getKey());

                        ContentChangerResult contentChangerResult;
                        if (configurationMap.get("taskType").equals("search")) {
                            // Space changers get the page's space, so with ten pages in one space
                            // the same space changer runs ten times; putContentChangerResultValue
                            // skips result text that is already present.
                            contentChangerResult = new ContentChangerResult(changer.getChangerName(), changer.getAffectedContent(page.getSpace(), sourceUser));
                        } else {
                            contentChangerResult = changer.changeIssues(TASK_KEY, page.getSpace(), sourceUser, targetUser);
                        }

                        putContentChangerResultValue(contentChangerResultMap, contentChangerResult);
                    }
                }

                if (Thread.currentThread().isInterrupted()) {
                    break;
                }
                counter++;
                // For example, after the third of ten pages the message reads "Proceed pages 3
                // from 10", with the results merged so far.
                updateJobResults("in progress", "Task in progress. Proceed pages " + counter + " from " + pages.size(), contentChangerResultMap, Thread.currentThread().getName());
            }
            // Cached content permission data is cleared after the page phase; a failure here is
            // only printed, so the job can still report "finished".
            try {
                ManagedCache cpsCache = cacheManager.getManagedCache("com.atlassian.confluence.security.ContentPermissionSet");
                if (cpsCache != null) {
                    cpsCache.clear();
                }

                ManagedCache cpCache = cacheManager.getManagedCache("com.atlassian.confluence.security.ContentPermission");
                if (cpCache != null) {
                    cpCache.clear();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            if (Thread.currentThread().isInterrupted()) {
                // An empty map leaves the last stored results in place, because updateJobResults
                // overwrites results only with a non-empty map.
                updateJobResults("done", "execution was stopped", new HashMap<>(), "");
            } else {
                updateJobResults("done", "finished", contentChangerResultMap, Thread.currentThread().getName());
            }
            log.debug("Finished JobRunner contentChanges");

        } catch (Exception e) {
            // The empty map and unchanged thread name keep partial results visible beside the
            // "failed" status.
            updateJobResults("failed", "Failed!", new HashMap<>(), Thread.currentThread().getName());
            log.error("Failed JobRunner contentChanges", e);
            e.printStackTrace();
        }
    }

    /**
     * Merges results by changer name. For each text field, a new value is appended unless the
     * accumulated text already contains it as a substring. For example, "A" then "B" gives "AB",
     * and a second "A" is dropped. An empty new value always counts as contained, so nothing is
     * added.
     */
    private void putContentChangerResultValue(Map<String, ContentChangerResult> contentChangerResultMap, ContentChangerResult value) {
        String changerName = value.getChangerName();
        if (contentChangerResultMap.containsKey(changerName)) {
            ContentChangerResult tempValue = contentChangerResultMap.get(changerName);

            if (!tempValue.getAffectedContent().contains(value.getAffectedContent())) {
                tempValue.setAffectedContent(tempValue.getAffectedContent() + value.getAffectedContent());
            }

            if (!tempValue.getBadlyChanged().contains(value.getBadlyChanged())) {
                tempValue.setBadlyChanged(tempValue.getBadlyChanged() + value.getBadlyChanged());
            }

            if (!tempValue.getSuccessfullyChanged().contains(value.getSuccessfullyChanged())) {
                tempValue.setSuccessfullyChanged(tempValue.getSuccessfullyChanged() + value.getSuccessfullyChanged());
            }
            // tempValue is the same object already in the map and was mutated in place, so this
            // put rewrites the same entry.
            contentChangerResultMap.put(changerName, tempValue);
        } else {
            contentChangerResultMap.put(changerName, value);
        }
    }

    /**
     * Tries first for the exact thread recorded in the task model, and only if it is still inside
     * execute. If no such thread is found it falls back to a scan of scheduler threads. Returns a
     * message saying which way worked.
     */
    public String stopCurrentJob() {
        UserAnonymizerTaskModel userAnonymizerTaskModel = (UserAnonymizerTaskModel) GDPRJsonUtils.fromJson((String) pluginSettings.get(TASK_KEY), UserAnonymizerTaskModel.class);
        if (userAnonymizerTaskModel != null) {
            String threadName = userAnonymizerTaskModel.getThreadName();
            Map<Thread, StackTraceElement[]> allThreads = Thread.getAllStackTraces();
            for (Thread thread : allThreads.keySet()) {
                // Checking the stack as well as the name avoids interrupting a reused pool thread
                // that now runs other work under the recorded name.
                if (thread.getName().equals(threadName) && Arrays.stream(thread.getStackTrace()).anyMatch((t) -> "UserAnonymizerService.java".equals(t.getFileName()) && "execute".equals(t.getMethodName()))) {
                    // The status is written before the interrupt, so a caller polling
                    // getTaskResult sees "stopped" at once.
                    updateJobResults("done", "execution was stopped", new HashMap<>(), "" );
                    thread.interrupt();
                    String message = "Job was stopped for thread " + threadName;
                    log.debug(message);
                    return message;
                }
            }
        }

        boolean isStopped = tryStopUserAnonymizerServiceThread();
        if (isStopped) {
            updateJobResults("done", "execution was stopped", new HashMap<>(), "" );
            String message = "User anonymizer thread was stopped ";
            log.debug(message);
            return message;
        }

        String message = "Couldn't stop the task";
        log.debug(message);
        return message;
    }

    /**
     * Fallback search: the first thread whose name contains "Caesium" and whose stack includes
     * execute from this file is interrupted. Returns false if no thread matches.
     */
    public boolean tryStopUserAnonymizerServiceThread() {
        Map<Thread, StackTraceElement[]> allThreads = Thread.getAllStackTraces();
        for (Thread thread : allThreads.keySet()) {
            if (thread.getName().contains("Caesium")) {
                boolean isPresent = Arrays.stream(thread.getStackTrace()).anyMatch((t) -> "UserAnonymizerService.java".equals(t.getFileName()) && "execute".equals(t.getMethodName()));
                if (isPresent) {
                    log.debug("UserAnonymizerServiceThread is present");
                    updateJobResults("done", "execution was stopped", new HashMap<>(), "" );
                    thread.interrupt();
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Returns the raw JSON of the task model, or null after removeTaskResult or before any run.
     */
    public String getTaskResult() {
        Object jobStatusObj = pluginSettings.get(TASK_KEY);
        return (String) jobStatusObj;
    }

    public void removeTaskResult() {
        pluginSettings.remove(TASK_KEY);
    }

    /**
     * Creates the stored model when none exists, using every argument as given. An existing model
     * is patched only with non-null, non-empty arguments, so passing "" or an empty map keeps the
     * stored value. The whole model is re-serialized with Gson on every call.
     */
    public void updateJobResults(String status, String message, Map<String, ContentChangerResult> map, String threadName) {
        UserAnonymizerTaskModel userAnonymizerTaskModel = (UserAnonymizerTaskModel) GDPRJsonUtils.fromJson((String) this.pluginSettings.get(TASK_KEY), UserAnonymizerTaskModel.class);
        if (userAnonymizerTaskModel == null) {
            // On this path map must not be null, since its values are read directly.
            userAnonymizerTaskModel = new UserAnonymizerTaskModel(status, message, new ArrayList<>(map.values()), threadName);
            this.pluginSettings.put(TASK_KEY, new Gson().toJson(userAnonymizerTaskModel));
        } else {
            if (status != null && !status.isEmpty()) {
                userAnonymizerTaskModel.setStatus(status);
            }
            if (message != null && !message.isEmpty()) {
                userAnonymizerTaskModel.setMessage(message);
            }
            if (map != null && !map.isEmpty()) {
                userAnonymizerTaskModel.setResults(new ArrayList<>(map.values()));
            }
            if (threadName != null && !threadName.isEmpty()) {
                userAnonymizerTaskModel.setThreadName(threadName);
            }
            this.pluginSettings.put(TASK_KEY, new Gson().toJson(userAnonymizerTaskModel));
        }
    }
}
