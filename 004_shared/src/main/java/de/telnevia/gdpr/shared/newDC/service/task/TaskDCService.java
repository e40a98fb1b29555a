package de.telnevia.gdpr.shared.newDC.service.task;

import de.telnevia.gdpr.shared.general.exception.GDPRBadRequestException;
import de.telnevia.gdpr.shared.general.manager.IGDPRSettingsManager;
import de.telnevia.gdpr.shared.general.manager.IGDPRUserManager;
import de.telnevia.gdpr.shared.general.model.GDPRUserModel;
import de.telnevia.gdpr.shared.newDC.manager.ITaskDCManager;
import de.telnevia.gdpr.shared.newDC.model.task.TaskDCModel;
import de.telnevia.gdpr.shared.newDC.model.task.TaskDCStatus;
import de.telnevia.gdpr.shared.newDC.model.task.TaskDCType;
import de.telnevia.gdpr.shared.newDC.model.template.TemplateDCModel;
import de.telnevia.gdpr.shared.newDC.model.template.TriggerDCType;
import de.telnevia.gdpr.shared.newDC.service.template.TemplateDCService;

import java.util.Date;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component
public class TaskDCService {

	private static final Logger log = LoggerFactory.getLogger(TaskDCService.class);

	private final ITaskDCManager taskManager;
	private final TemplateDCService templateService;
	private final IGDPRUserManager userManager;
	private final IGDPRSettingsManager settingsManager;
	private final CronExpressionsDCService cronExpressionsService;
	private static final long MINUTE_TIMEOUT = 60_000;

	public TaskDCService(ITaskDCManager taskManager, TemplateDCService templateService, IGDPRUserManager userManager,
			IGDPRSettingsManager settingsManager, CronExpressionsDCService cronExpressionsService) {
		this.taskManager = taskManager;
		this.templateService = templateService;
		this.userManager = userManager;
		this.settingsManager = settingsManager;
		this.cronExpressionsService = cronExpressionsService;
	}

	public void executeIfExists(TaskDCType type) {
		TaskDCModel task = taskManager.getCurrentInProgressTask(type);
		if (task != null) {
			if (task.getLastUpdateTime() == null) {
				taskManager.setLastUpdateTime(task.getId());
			} else if (System.currentTimeMillis() - task.getLastUpdateTime() > MINUTE_TIMEOUT *
					settingsManager.getTaskTimeout()) {
				taskManager.cancelTask(task.getId(), "Cancelled by timeout");
			}
			return;
		}

		task = taskManager.getNextTaskForStart(type);
		//if task is not exists - try to create new for execution if it need
		if (task == null) {
			//if it is EVENT task type - just return, otherwise try to create cron task if needed
			if (TaskDCType.EVENT.equals(type)) {
				return;
			}
			task = getOrCreateNextCronTask();
			if (task == null) {
				return;
			}
			//createTask may already have started the new task, so take it again only if it still waits for start
			task = taskManager.getNextTaskForStart(type);
			if (task == null) {
				return;
			}
		}
		System.out.println("NEXT TASK " + task.getTemplate().getId());
		taskManager.runTask(task);
	}

	public TaskDCModel createTask(Integer templateId, TaskDCType taskType) {
		TemplateDCModel template = templateService.getTemplateByIdOrThrowException(templateId);
		if (taskManager.hasTaskForTemplate(template.getId())) {
			throw new GDPRBadRequestException(
					"Task for this templateId already in queue. You can not create other task");
		}
		GDPRUserModel user = userManager.getLoggedUser();
		if (user == null) {
			user = userManager.getUserByName(settingsManager.getRunTasksFromUser());
		}
		String username = (user != null ? user.getUserName() : "[system]");
		TaskDCModel task = taskManager.createTask(template.getId(), username, taskType.getCode());
		if (hasTaskForStart(taskType)) {
			executeIfExists(taskType);
		}
		return task;
	}

	private TaskDCModel getOrCreateNextCronTask() {
		log.debug("> getOrCreateNextCronTask");
		TaskDCModel newTask = null;
		List<TemplateDCModel> templates = templateService
				.getFilteredTemplates(Boolean.TRUE, TriggerDCType.SCHEDULER.getType());

		for (TemplateDCModel template : templates) {
			log.debug("> checking task for templateId=" + template.getId());
			//get the millis of the last execution scheduled by cron
			final Long lastExecutionByCron = cronExpressionsService.getLastExecutionInMillis(template.getTrigger().getCrone());
			//get the stored millis of the last execution started by task
			//ToDo lastExecutionByTask metadata storage for scheduled tasks should differ from normal tasks execution
			Object lastExecutionObject = settingsManager.getFieldByName("template-" + template.getId());

			//skip the template if no entry can be found,
			// and write the current timestamp to prevent multiple running tasks
			if (lastExecutionObject == null) {
				settingsManager.setFieldByName("template-" + template.getId(), "" + new Date().getTime());
				continue;
			}

			Long lastExecutionByTask = Long.parseLong((String) lastExecutionObject);
			Long lastModificationTemplate = template.getLastModificationDate().getTime();
			log.debug(">> lastExecutionByCron=" + new Date(lastExecutionByCron));
			log.debug(">> lastExecutionByTask=" + new Date(lastExecutionByTask));
			log.debug(">> lastModificationTemplate=" + new Date(lastModificationTemplate));
			log.debug(">>> shouldStartTask?=" + (lastExecutionByCron > lastExecutionByTask && lastExecutionByCron > lastModificationTemplate));
			if (cronExpressionsService.isExecutionTimeComes(lastExecutionByCron, lastExecutionByTask, lastModificationTemplate)) {
				log.debug(">> hasNewTask=" + (newTask != null) + ((newTask != null) ? ", cancelling this task" : ", creating task for execution"));
				try {
					settingsManager.setFieldByName("template-" + template.getId(), "" + new Date().getTime());
					// if there is already a new task so for this template a empty task
					// will be created with status aborted.
					if (newTask == null) {
						//Here we check if we need to switch off scheduler in case there are multiple fails for this job on a row.
						if (!switchOffScheduler(template)) {
							newTask = createTask(template.getId(), TaskDCType.SCHEDULER);
						}
					} else {
						createScheduledCanceledTask(template.getId());
					}
				} catch (Exception e) {
					//catching the exception here to prevent the scheduler to stop
					e.printStackTrace();
				}
			}
		}
		log.debug("> result=" + newTask);
		return newTask;
	}

	private boolean switchOffScheduler(TemplateDCModel template) {
		List<TaskDCModel> taskList = taskManager.getHistoricalTasksForTemplate(template.getId());
		int expected = 3;
		if (taskList.size() >= expected) {
			List<TaskDCModel> lastElements = taskList.subList(taskList.size() - expected, taskList.size());
			int failCount = 0;
			for (TaskDCModel lastElement : lastElements) {
				if (lastElement.getStatus() == (TaskDCStatus.ABORTED.getCode())
						|| lastElement.getStatus() == (TaskDCStatus.FAILED.getCode())) {
					failCount++;
				}
			}
			boolean flag = failCount == expected;
			if (flag) {
				templateService.switchOffTemplate(template, settingsManager.getRunTasksFromUser());
			}
			return flag;
		}
		return false;
	}

	public void createScheduledCanceledTask(Integer templateId) {
		createTask(templateId, TaskDCType.SCHEDULER);
		taskManager.cancelTaskByTemplated(templateId,
				"Scheduled task has been canceled because other task already in progress");
	}

	private boolean hasTaskForStart(TaskDCType taskType) {
		//in case if it needed to run task for "EVENT" type when "SCHEDULER" in progress
		//we get the second task here and try to start it
		return taskManager.getCurrentInProgressTask(taskType) == null && taskManager.getTaskListForStart().size() == 1;
	}

}
