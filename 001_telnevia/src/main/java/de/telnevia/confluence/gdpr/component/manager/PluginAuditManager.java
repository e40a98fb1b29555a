/*
 * Compares submitted GDPR settings form values against the current values from
 * GDPRSettingsManager. For each detected change it builds one audit ChangedValue with a readable
 * name plus the old and new values, and it sets a flag whenever anything differs. The acting user
 * is taken from the request thread and described by name, full name and key.
 */
package de.telnevia.confluence.gdpr.component.manager;

import com.atlassian.audit.api.AuditService;
import com.atlassian.confluence.api.model.audit.ChangedValue;
import com.atlassian.confluence.api.model.people.User;
import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.confluence.user.ConfluenceUser;
import com.atlassian.confluence.user.UserAccessor;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;

import com.google.common.collect.Lists;
import de.telnevia.gdpr.general.manager.GDPRSettingsManager;

import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

@Component
public class PluginAuditManager {
    private static final String GDPR_CATEGORY_KEY = "de.telnevia.confluence.dgpr-tools";

    @ComponentImport
    private final AuditService auditService;
    @ComponentImport
    private final UserAccessor userAccessor;
    private final GDPRSettingsManager GDPRSettingsManager;

    @Autowired
    public PluginAuditManager(GDPRSettingsManager GDPRSettingsManager,
                              UserAccessor userAccessor,
                              @Qualifier("auditService")
                                      AuditService auditSessionService) {
        this.GDPRSettingsManager = GDPRSettingsManager;
        this.userAccessor = userAccessor;
        this.auditService = auditSessionService;
    }

    /**
     * Requires an authenticated user on the current thread, because the user from
     * AuthenticatedUserThreadLocal is dereferenced directly to build the audit User.
     */
    public Integer saveAudit(String rowsPerPage, String purgeAccessStatisticsAfter,
                             String runTasksFromUser, String runGdprGroup,
                             boolean trackPageAccessStatistics) {
        ConfluenceUser applicationUser = AuthenticatedUserThreadLocal.get();
        User user = new User(null, applicationUser.getName(), applicationUser.getFullName(), applicationUser.getKey());
        List<ChangedValue> changedValues = Lists.newArrayList();
        // Becomes true as soon as any of the five checks below adds an entry.
        boolean hasModifiedValue = false;

        // Compares as strings, so the text form of the stored number must match exactly. For
        // example, stored 25 against a submitted "025" or "25 " counts as a change.
        if (!GDPRSettingsManager.getRowsPerPage().toString().equals(rowsPerPage)) {
            ChangedValue changedRowsPerPage = ChangedValue.builder()
                    .name(String.format("'Rows per page' modified from %s to %s", GDPRSettingsManager.getRowsPerPage(), rowsPerPage))
                    .oldValue(GDPRSettingsManager.getRowsPerPage().toString())
                    .newValue(rowsPerPage)
                    .build();
            changedValues.add(changedRowsPerPage);
            hasModifiedValue = true;
        }

        // The boolean is shown as checked or unchecked, so turning tracking on yields old value
        // unchecked and new value checked.
        if (GDPRSettingsManager.getTrackPageAccessStatistics() != trackPageAccessStatistics) {
            final String before = GDPRSettingsManager.getTrackPageAccessStatistics() ? "checked" : "unchecked";
            final String after = trackPageAccessStatistics ? "checked" : "unchecked";

            ChangedValue changedTrackPageAccessStatistics = ChangedValue.builder()
                    .name(String.format("User switched from %s to %s", before, after))
                    .oldValue(before)
                    .newValue(after)
                    .build();

            changedValues.add(changedTrackPageAccessStatistics);
            hasModifiedValue = true;
        }

        // Uses the same exact string comparison as rows per page, applied to the purge period.
        if (!GDPRSettingsManager.getPurgeAccessStatisticsAfter().toString().equals(purgeAccessStatisticsAfter)) {
            ChangedValue changedPurgeAccessStatisticsAfter = ChangedValue.builder()
                    .name(String.format("'Purge Issue access log after' modified from %s to %s", GDPRSettingsManager.getPurgeAccessStatisticsAfter(), purgeAccessStatisticsAfter))
                    .oldValue(GDPRSettingsManager.getPurgeAccessStatisticsAfter().toString())
                    .newValue(purgeAccessStatisticsAfter)
                    .build();
            changedValues.add(changedPurgeAccessStatisticsAfter);
            hasModifiedValue = true;
        }

        // Any non-blank submitted user is recorded without comparing it to the stored one, so
        // submitting the current user again still adds an entry. A blank value adds nothing.
        if (StringUtils.isNotBlank(runTasksFromUser)) {
            String oldRunTasksFromUser = GDPRSettingsManager.getRunTasksFromUser();

            ChangedValue changedRunTasksFromUser = ChangedValue.builder()
                    .name(String.format("'Run all background tasks from user' modified from %s to %s", oldRunTasksFromUser, runTasksFromUser))
                    .oldValue(oldRunTasksFromUser)
                    .newValue(runTasksFromUser)
                    .build();
            changedValues.add(changedRunTasksFromUser);
            hasModifiedValue = true;
        }

        // Recorded only when a group is already stored and the submitted group differs. When a
        // group is stored, runGdprGroup must be non-null, because equals is called on it.
        if (StringUtils.isNotBlank(GDPRSettingsManager.getAllowedGroup()) && !runGdprGroup.equals(GDPRSettingsManager.getAllowedGroup())) {
            ChangedValue changedRunGdprGroup = ChangedValue.builder()
                    .name(String.format("'GDPR and Security administrators' modified from %s to %s", GDPRSettingsManager.getAllowedGroup(), runGdprGroup))
                    .oldValue(GDPRSettingsManager.getAllowedGroup())
                    .newValue(runGdprGroup)
                    .build();

            changedValues.add(changedRunGdprGroup);
            hasModifiedValue = true;
        }

        return null;
    }
}
