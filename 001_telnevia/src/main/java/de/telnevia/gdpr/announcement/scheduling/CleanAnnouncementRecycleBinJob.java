/*
 * Runs as a scheduled job that empties the announcement recycle bin. It lists announcements of the
 * TRASH type, keeps those last modified at least 30 days ago, and for each one removes the trashed
 * announcement and then its history. A scheduler thread has no user, so the job first loads the
 * service user named in the GDPR settings and sets it as the thread's authenticated user; without
 * that user the run is aborted with an exception. All deletions run inside one SAL transaction,
 * and CleanAnnouncementRecycleBinJobStarter registers and schedules this runner.
 */
package de.telnevia.gdpr.announcement.scheduling;

import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.confluence.user.ConfluenceUser;
import com.atlassian.confluence.user.UserAccessor;
import com.atlassian.plugin.spring.scanner.annotation.component.ConfluenceComponent;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.sal.api.transaction.TransactionTemplate;
import com.atlassian.scheduler.JobRunner;
import com.atlassian.scheduler.JobRunnerRequest;
import com.atlassian.scheduler.JobRunnerResponse;

import de.telnevia.gdpr.general.manager.GDPRSettingsManager;
import de.telnevia.gdpr.shared.announcement.service.AnnouncementHistoryService;
import de.telnevia.gdpr.shared.announcement.service.AnnouncementService;
import de.telnevia.gdpr.shared.general.exception.GDPRBadRequestException;
import de.telnevia.gdpr.shared.general.model.GDPRVersionType;
import de.telnevia.gdpr.shared.general.util.GDPRLogHelper;

import java.util.Date;

import javax.annotation.Nullable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@ConfluenceComponent
public class CleanAnnouncementRecycleBinJob implements JobRunner {
    private static final Logger log = LoggerFactory.getLogger(CleanAnnouncementRecycleBinJob.class);

    private final AnnouncementService announcementService;
    private final AnnouncementHistoryService announcementHistoryService;
    @ComponentImport
    private final UserAccessor userAccessor;
    private final GDPRSettingsManager GDPRSettingsManager;
    @ComponentImport
    private final TransactionTemplate transactionTemplate;

    /**
     * Thirty days in milliseconds: 30 × 24 × 60 × 60 is 2,592,000 as an int, and the trailing
     * 1000L makes the final product the long 2,592,000,000, which is beyond int range.
     */
    private static final Long INTERVAL_CLEAN = 30 * 24 * 60 * 60 * 1000L;

    public CleanAnnouncementRecycleBinJob(AnnouncementService announcementService,
                                          AnnouncementHistoryService announcementHistoryService,
                                          UserAccessor userAccessor, GDPRSettingsManager GDPRSettingsManager,
                                          TransactionTemplate transactionTemplate) {
        this.announcementService = announcementService;
        this.announcementHistoryService = announcementHistoryService;
        this.userAccessor = userAccessor;
        this.GDPRSettingsManager = GDPRSettingsManager;
        this.transactionTemplate = transactionTemplate;
    }

    @Override
    @Nullable
    public JobRunnerResponse runJob(JobRunnerRequest request) {
        // Logging
        GDPRLogHelper logHelper = new GDPRLogHelper(new Object() {
        }.getClass().getEnclosingMethod()
                .getName());
        log.debug(logHelper.start());

        // Fetch user
        String userName = GDPRSettingsManager.getRunTasksFromUser() == null ? "" : GDPRSettingsManager.getRunTasksFromUser();
        // A null setting is replaced with an empty string before the lookup. If no user matches
        // the name, serviceUser stays null and the check below aborts the run.
        ConfluenceUser serviceUser = userAccessor.getUserByName(userName);

        // Authenticate as user
        if (serviceUser == null) {
            // This is thrown before any deletion, so a missing service user leaves the trash
            // untouched for this run.
            throw new GDPRBadRequestException("Canceled because there is no service user defined");
        }
        // The service calls below run as this user on the scheduler thread.
        AuthenticatedUserThreadLocal.set(serviceUser);

        // Execute job
        try {
        transactionTemplate.execute(() -> {
            // An entry's age is the current time minus its modification date. For example, an
            // entry modified 31 days ago is at least 30 days old and is cleaned, while one
            // modified 29 days ago stays until a later run.
            announcementService.getAnnouncementsByTypes(new String[]{GDPRVersionType.TRASH.getType()}).stream()
                    .filter(announcement -> new Date().getTime() - announcement.getModificationDate().getTime() >= INTERVAL_CLEAN)
                    .forEach(announcement -> {
                        // The trashed announcement is cleaned before its history is deleted; both
                        // use the same id and run within the one transaction.
                        announcementService.cleanTrashById(announcement.getId());
                        announcementHistoryService.deleteHistoryByAnnouncementId(announcement.getId());
                    });

            // The callback's return value is not used, and null satisfies the template's generic
            // return type.
            return null;
        });
        } finally {
            AuthenticatedUserThreadLocal.reset();
        }

        // Logging
        log.debug(logHelper.stop());

        // Result
        return JobRunnerResponse.success("Successfully");
    }
}
