package de.telnevia.confluence.gdpr.scheduling;

import com.atlassian.scheduler.JobRunner;
import com.atlassian.scheduler.JobRunnerRequest;
import com.atlassian.scheduler.JobRunnerResponse;

import de.telnevia.confluence.gdpr.component.service.RequestMyDataService;

import javax.annotation.Nullable;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class RequestMyDataJob implements JobRunner {

    private RequestMyDataService requestMyDataService;

    @Autowired
    public RequestMyDataJob(RequestMyDataService requestMyDataService) {
        this.requestMyDataService = requestMyDataService;
    }

    @Nullable
    @Override
    public JobRunnerResponse runJob(JobRunnerRequest jobRunnerRequest) {
        return requestMyDataService.execute();
    }
}
