/*
 * Scheduler job runner that, on each run, calls TaskDCService.executeIfExists with
 * TaskDCType.MANUAL and reports the outcome to the scheduler as a success or failed response.
 */
package de.telnevia.gdpr.newDC.scheduling;

import com.atlassian.plugin.spring.scanner.annotation.component.JiraComponent;
import com.atlassian.scheduler.JobRunner;
import com.atlassian.scheduler.JobRunnerRequest;
import com.atlassian.scheduler.JobRunnerResponse;

import de.telnevia.gdpr.shared.general.util.GDPRLogHelper;
import de.telnevia.gdpr.shared.newDC.model.task.TaskDCType;
import de.telnevia.gdpr.shared.newDC.service.task.TaskDCService;

import javax.annotation.Nullable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Implements atlassian scheduler, to run a task of type TaskDCType.MANUAL .
 */
@JiraComponent
public class TackDCJob implements JobRunner {
    private static final Logger log = LoggerFactory.getLogger(TackDCJob.class);
    /**
     * Injected through the constructor and used only inside runJob.
     */
    private final TaskDCService taskService;

    /**
     * Constructor injection.
     *
     * @param taskService the DC Task Service
     */
    public TackDCJob(final TaskDCService taskService) {
        this.taskService = taskService;
    }

    /**
     * The interface allows a null response, but both paths in this method return a non-null one.
     */
    @Nullable
    @Override
    public JobRunnerResponse runJob(JobRunnerRequest request) {
        GDPRLogHelper logHelper = new GDPRLogHelper(new Object() {
        }.getClass().getEnclosingMethod().getName());
        log.debug(logHelper.start());
        try {
            // The MANUAL type is the only thing that sets this runner apart from the event runner.
            taskService.executeIfExists(TaskDCType.MANUAL);
        } catch (Exception e) {
            // Any exception, checked or unchecked, is printed and wrapped in a failed response
            // instead of escaping to the scheduler; the stop log entry is written only when the
            // call succeeds.
            e.printStackTrace();
            return JobRunnerResponse.failed(e);
        }
        log.debug(logHelper.stop());
        return JobRunnerResponse.success("Successfully");
    }
}
