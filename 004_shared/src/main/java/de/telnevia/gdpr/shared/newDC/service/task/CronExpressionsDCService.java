package de.telnevia.gdpr.shared.newDC.service.task;

import com.cronutils.model.CronType;
import com.cronutils.model.definition.CronDefinitionBuilder;
import com.cronutils.model.time.ExecutionTime;
import com.cronutils.parser.CronParser;

import java.time.ZonedDateTime;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component
public class CronExpressionsDCService {

	private static final Logger log = LoggerFactory.getLogger(CronExpressionsDCService.class);

	/**
	 * Get the number of milliseconds of the last execution before now.
	 *
	 * @param cronExpression
	 * @return lastExecutionInMillis
	 */
	public long getLastExecutionInMillis(String cronExpression) {
		CronParser parser = new CronParser(CronDefinitionBuilder.instanceDefinitionFor(CronType.QUARTZ));
		ExecutionTime executionTime = ExecutionTime.forCron(parser.parse(cronExpression));
		if (executionTime.lastExecution(ZonedDateTime.now()).isPresent()) {
			ZonedDateTime lastExecution = executionTime.lastExecution(ZonedDateTime.now()).get();
			return lastExecution.toInstant().toEpochMilli();
		}
		return -1L;
	}

	/**
	 * Check whether task has to be started
	 *
	 * @param lastExecutionByCron
	 * @param lastExecutionByTask
	 * @param lastModificationTemplate
	 * @return execute/not execute task
	 */
	public boolean isExecutionTimeComes(Long lastExecutionByCron, Long lastExecutionByTask, Long lastModificationTemplate) {
		return lastExecutionByCron > lastExecutionByTask && lastExecutionByCron > lastModificationTemplate;
	}

}
