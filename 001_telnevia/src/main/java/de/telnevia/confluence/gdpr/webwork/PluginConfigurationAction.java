/*
 * Handles the plugin's GDPR settings page, both showing the stored settings and, when the form
 * action is "save", updating them. The framework fills the request fields and the injected
 * services through the setters before execute runs. On save, an audit record is written from the
 * raw request values first, and then each setting is parsed, checked where needed and stored.
 * Every request then ends by reading the stored settings back into the shared data map for the
 * view, so the page shows what was kept rather than what was typed.
 */
package de.telnevia.confluence.gdpr.webwork;

import com.atlassian.confluence.user.ConfluenceUser;
import com.atlassian.confluence.user.UserAccessor;

import de.telnevia.confluence.gdpr.component.manager.PluginAuditManager;
import de.telnevia.confluence.gdpr.component.service.TelneviaLicenseService;
import de.telnevia.gdpr.general.manager.GDPRSettingsManager;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PluginConfigurationAction extends ExtendedConfluenceActionSupport {

    private UserAccessor userAccessor;
    /**
     * The field shares its name with its type, and Java resolves a variable before a type, so the
     * calls below go through this injected instance.
     */
    private GDPRSettingsManager GDPRSettingsManager;
    private TelneviaLicenseService telneviaLicenseService;
    private PluginAuditManager pluginAuditManager;

    private static final Logger logger = LoggerFactory.getLogger(PluginConfigurationAction.class);

    private String formAction;
    private String rowsPerPage;
    private String purgeAccessStatisticsAfter;
    private String runTasksFromUser;
    private String runGdprGroup;
    private boolean trackPageAccessStatistics;
    private boolean trackAmplitudeStatistics;
    private Integer historyCount;
    private Integer executionEntries;
    private Integer taskTimeout;

    public String execute() throws Exception {

        if ("save".equals(formAction)) {

            // The audit gets the unparsed strings before any validation, so it also records values
            // that are later rejected. A null session is only logged and the save goes on.
            final Integer auditSession = pluginAuditManager
                    .saveAudit(rowsPerPage, purgeAccessStatisticsAfter, runTasksFromUser, runGdprGroup, trackPageAccessStatistics);
            if (auditSession == null) {
                logger.error("Can't create audit session!");
            }

            // update the settings

            try {
                GDPRSettingsManager.setRowsPerPage(Integer.parseInt(rowsPerPage));
            } catch (NumberFormatException e) {
                logger.warn("Invalid rows per page value: {}", rowsPerPage);
            }
            GDPRSettingsManager.setTrackPageAccessStatistics(trackPageAccessStatistics);
            GDPRSettingsManager.setTrackAmplitudeStatistics(trackAmplitudeStatistics);
            try {
                GDPRSettingsManager.setPurgeAccessStatisticsAfter(Integer.parseInt(purgeAccessStatisticsAfter));
            } catch (NumberFormatException e) {
                logger.warn("Invalid purge access statistics value: {}", purgeAccessStatisticsAfter);
            }

            // verify that the chosen user is available

            final ConfluenceUser user = userAccessor.getUserByName(runTasksFromUser);
            // An unknown name leaves the stored user unchanged, and a known one is stored as the
            // accessor returns it.
            if (user != null) {
                GDPRSettingsManager.setRunTasksFromUser(user.getName());
            }

            // These values are passed on without checks, including null when the request left a
            // numeric field out.
            GDPRSettingsManager.setAllowedGroup(runGdprGroup);
            GDPRSettingsManager.setExecutionEntriesCount(executionEntries);
            GDPRSettingsManager.setExecutionHistoryCount(historyCount);
            GDPRSettingsManager.setTaskTimeout(taskTimeout);
        }

        data.put("rowsPerPage", GDPRSettingsManager.getRowsPerPage());
        data.put("trackPageAccessStatistics", GDPRSettingsManager.getTrackPageAccessStatistics());
        data.put("trackAmplitudeStatistics", GDPRSettingsManager.getTrackAmplitudeStatistics());
        data.put("purgeAccessStatisticsAfter", GDPRSettingsManager.getPurgeAccessStatisticsAfter());

        // This local shadows the request field, so the view gets the stored user, and only if it
        // still resolves to an account; otherwise the key is left out.
        final String runTasksFromUser = GDPRSettingsManager.getRunTasksFromUser();
        if (runTasksFromUser != null) {
            final ConfluenceUser user = userAccessor.getUserByName(runTasksFromUser);
            if (user != null) {
                data.put("runTasksFromUser", user.getName());
            }
        }

        data.put("runGdprGroup", GDPRSettingsManager.getAllowedGroup());

        data.put("isLicenseValid", telneviaLicenseService.isLicenseValid());
        data.put("historyCount", GDPRSettingsManager.getExecutionHistoryCount());
        data.put("executionEntries", GDPRSettingsManager.getExecutionEntriesCount());
        data.put("taskTimeout", GDPRSettingsManager.getTaskTimeout());

        return SUCCESS;
    }

    public void setTrackPageAccessStatistics(String trackPageAccessStatistics) {
        // This is checkbox handling, where only "on" means true. If the checkbox is unchecked the
        // parameter is usually not sent, so the field keeps its default false.
        this.trackPageAccessStatistics = "on".equals(trackPageAccessStatistics);
    }

    public void setTrackAmplitudeStatistics(String trackAmplitudeStatistics) {
        this.trackAmplitudeStatistics = "on".equals(trackAmplitudeStatistics);
    }

    public void setPurgeAccessStatisticsAfter(String purgeAccessStatisticsAfter) {
        this.purgeAccessStatisticsAfter = purgeAccessStatisticsAfter;
    }

    public void setRunTasksFromUser(String runTasksFromUser) {
        this.runTasksFromUser = runTasksFromUser;
    }

    public void setRunGdprGroup(String runGdprGroup) {
        this.runGdprGroup = runGdprGroup;
    }

    public void setRowsPerPage(String rowsPerPage) {
        this.rowsPerPage = rowsPerPage;
    }

    public void setFormAction(String formAction) {
        this.formAction = formAction;
    }

    public void setHistoryCount(Integer historyCount) {
        this.historyCount = historyCount;
    }

    public void setExecutionEntries(Integer executionEntries) {
        this.executionEntries = executionEntries;
    }

    public void setTaskTimeout(Integer taskTimeout) {
        this.taskTimeout = taskTimeout;
    }

    public void setUserAccessor(UserAccessor userAccessor) {
        this.userAccessor = userAccessor;
    }

    public void setGDPRSettingsManager(
            GDPRSettingsManager GDPRSettingsManager) {
        this.GDPRSettingsManager = GDPRSettingsManager;
    }

    public void setTelneviaLicenseService(TelneviaLicenseService telneviaLicenseService) {
        this.telneviaLicenseService = telneviaLicenseService;
    }

    public void setPluginAuditManager(PluginAuditManager pluginAuditManager) {
        this.pluginAuditManager = pluginAuditManager;
    }
}
