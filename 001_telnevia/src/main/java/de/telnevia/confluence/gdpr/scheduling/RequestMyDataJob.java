/*
 * Runs the request-my-data processing as a scheduler JobRunner while acting as the user named in
 * the GDPR settings. runJob installs that user as the thread's authenticated user, delegates to
 * RequestMyDataService, and hands the service's response back to the scheduler.
 */
package de.telnevia.confluence.gdpr.scheduling;

import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.confluence.user.UserAccessor;
import com.atlassian.scheduler.JobRunner;
import com.atlassian.scheduler.JobRunnerRequest;
import com.atlassian.scheduler.JobRunnerResponse;

import de.telnevia.confluence.gdpr.component.service.RequestMyDataService;
import de.telnevia.gdpr.general.manager.GDPRSettingsManager;

import javax.annotation.Nullable;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class RequestMyDataJob implements JobRunner {

    private RequestMyDataService requestMyDataService;
    private final GDPRSettingsManager settingsManager;
    private final UserAccessor userAccessor;

    @Autowired
    public RequestMyDataJob(RequestMyDataService requestMyDataService, GDPRSettingsManager settingsManager, UserAccessor userAccessor) {
        this.requestMyDataService = requestMyDataService;
        this.settingsManager = settingsManager;
        this.userAccessor = userAccessor;
    }

    @Nullable
    @Override
    public JobRunnerResponse runJob(JobRunnerRequest jobRunnerRequest) {
        // Service calls run with this user's identity. The user name is read from settings on
        // every run, so a changed setting applies to the next run without registering the job
        // again.
        AuthenticatedUserThreadLocal.set(userAccessor.getUserByName(settingsManager.getRunTasksFromUser()));
        try {
            return requestMyDataService.execute();
        } finally {
            // Resetting in finally clears the identity even when execute throws, so the scheduler
            // thread does not carry it into later work.
            AuthenticatedUserThreadLocal.reset();
        }
    }
}
