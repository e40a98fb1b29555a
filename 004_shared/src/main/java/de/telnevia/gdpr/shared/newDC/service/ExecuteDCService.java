/*
 * Runs one data-cleaning task over every content item that the template's scope yields, acting as
 * the service user named in the settings. For each item it can skip items already scanned since
 * the template last changed. Otherwise it extracts values for each template field that has a
 * changer, applies every template condition to them, and lets the ignore list mark results. An
 * item counts as found when any result that is not ignored has an affected value. Found items are
 * published as history batches, and the run ends early when the template's task disappears or the
 * per-execution limit is reached. setTaskManager must be called before execute.
 */
package de.telnevia.gdpr.shared.newDC.service;

import com.google.common.collect.Lists;

import de.telnevia.gdpr.shared.general.manager.IGDPRParentContentManager;
import de.telnevia.gdpr.shared.general.manager.IGDPRSettingsManager;
import de.telnevia.gdpr.shared.general.manager.IGDPRUserManager;
import de.telnevia.gdpr.shared.general.model.GDPRUserModel;
import de.telnevia.gdpr.shared.newDC.manager.IChangerDCManager;
import de.telnevia.gdpr.shared.newDC.manager.IEventDCManager;
import de.telnevia.gdpr.shared.newDC.manager.ITaskDCManager;
import de.telnevia.gdpr.shared.newDC.model.PropertyStoreDCModel;
import de.telnevia.gdpr.shared.newDC.model.changer.IChangerDC;
import de.telnevia.gdpr.shared.newDC.model.changer.IChangerValueDC;
import de.telnevia.gdpr.shared.newDC.model.changer.fieldChanger.IFieldChangerValueDC;
import de.telnevia.gdpr.shared.newDC.model.task.HistoryTaskDCModel;
import de.telnevia.gdpr.shared.newDC.model.task.TaskDCModel;
import de.telnevia.gdpr.shared.newDC.model.template.TemplateDCModel;
import de.telnevia.gdpr.shared.newDC.service.template.action.ActionDCService;
import de.telnevia.gdpr.shared.newDC.service.template.condition.ConditionDCService;
import de.telnevia.gdpr.shared.newDC.service.template.ignoreList.IgnoredListDCService;
import de.telnevia.gdpr.shared.newDC.service.template.scope.IScopesDC;
import de.telnevia.gdpr.shared.newDC.service.template.scope.ScopeDCService;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component
public class ExecuteDCService {

	private static final Logger log = LoggerFactory.getLogger(ExecuteDCService.class);

	/**
	 * Not set by the constructor, only through setTaskManager; execute and fixCountByLimits call
	 * it directly, so it must be set before either runs.
	 */
	private ITaskDCManager taskManager;

	private final IgnoredListDCService ignoredListService;
	private final ScopeDCService scopeService;
	private final IGDPRSettingsManager settingsManager;
	private final ActionDCService actionDCService;
	private final ConditionDCService conditionService;
	private final IGDPRUserManager userManager;
	private final IGDPRParentContentManager parentContentManager;
	private final IChangerDCManager changerManager;
	private final IEventDCManager eventManager;
	private final PropertyStoreDCService propertyStoreService;

	public ExecuteDCService(IgnoredListDCService ignoredListService, ScopeDCService scopeService,
			IGDPRSettingsManager settingsManager, ActionDCService actionDCService, ConditionDCService conditionService,
			IGDPRUserManager userManager, IGDPRParentContentManager parentContentManager,
			IChangerDCManager changerManager, IEventDCManager eventManager, PropertyStoreDCService propertyStoreService) {
		this.ignoredListService = ignoredListService;
		this.scopeService = scopeService;
		this.settingsManager = settingsManager;
		this.actionDCService = actionDCService;
		this.conditionService = conditionService;
		this.userManager = userManager;
		this.parentContentManager = parentContentManager;
		this.changerManager = changerManager;
		this.eventManager = eventManager;
		this.propertyStoreService = propertyStoreService;
	}

	public void setTaskManager(ITaskDCManager taskManager) {
		this.taskManager = taskManager;
	}

	/**
	 * Generates the search and result list
	 *
	 * @param task
	 *            task to execute
	 */
	public void execute(TaskDCModel task) {
		// Set started Date while run
		taskManager.start(task.getId());
		TemplateDCModel template = task.getTemplate();

		// Without a user matching the configured name the task is marked failed before any scope
		// is built, and nothing is scanned.
		GDPRUserModel serviceUser = userManager.getUserByName(settingsManager.getRunTasksFromUser());

		if (serviceUser == null) {
			taskManager.failed(task.getId(), "Canceled because there is no service user defined");
			return;
		}

		// Running total of history entries published across all batches; it is compared with
		// executionEntriesCount after each batch is sent.
		Integer publishedResultList = 0;
		Integer executionEntriesCount = settingsManager.getExecutionEntriesCount();

		IScopesDC scope = scopeService.getScope(task.getTemplate());
		// The object returned by init replaces the scope, so the initialised instance is the one
		// iterated below.
		scope = scope.init(task.getTemplate().getScopeType().getScopeValue(), serviceUser);

		//variable for counting number of user which was checked
		int currentParentContentCount = 0;
		//variable for counting number of user which was found
		int foundParentContentCount = 0;
		//variable for counting skipped parentContent
		int skippedParentContentCount = 0;
		//variable for counting parentContent which were failed with exceptions
		int failedParentContentCount = 0;
		//variable for counting users which was successfully updated
		int updateParentContentCount = 0;
		//variable for counting number of all content which should be checked
		int totalIssuesToSearchCount = scope.getTotal();

		// A template with no fields has nothing to check, so a total of zero keeps the loop from
		// starting and the task finishes straight away with zero counts.
		if (task.getTemplate().getFields().isEmpty()) {
			totalIssuesToSearchCount = 0;
		}
		List<HistoryTaskDCModel> histories = new ArrayList<>();

		// A null flag counts as false, so scanning is the default.
		boolean skipScanned = template.getSkipScanned() != null && template.getSkipScanned();

		// Without a modification date the threshold is Long.MAX_VALUE, so no stored execution time
		// can exceed it and no item is ever skipped.
		Long templateLastModifiedTime = template.getLastModificationDate() != null ?
				template.getLastModificationDate().getTime() : Long.MAX_VALUE;

		long timer = System.currentTimeMillis();
		while (scope.hasNext() && totalIssuesToSearchCount != 0) {
			Object content = scope.next();
			currentParentContentCount++;

			parentContentManager.getParentContent(content);

			parentContentManager.getContent(content);

			if (skipScanned) {
				PropertyStoreDCModel property = propertyStoreService.getPropertyByTemplateId(serviceUser,
						content, template.getId(), task.getTaskType());
				log.trace(String.format("Task: %s skipped.", task.getId()));
				// Skips only when a stored record exists for this template and task type and its
				// execution time is strictly later than the template's last change; for example
				// 2000 against 1500 skips, while 1500 against 1500 scans again.
				if (property != null && property.getExecutionTime() > templateLastModifiedTime) {
					skippedParentContentCount++;
					continue;
				}
			} else {
				log.trace(String.format("Task: %s scanned.", task.getId()));
			}

			boolean found = false;
			for (String field : task.getTemplate().getFields()) {
				// Fields without a registered changer are passed over and cannot make the item
				// found.
				if (changerManager.hasChanger(field)) {
					IChangerDC changer = changerManager.getChanger(field);
					List<IChangerValueDC> extractValues = changer.extractValues(content);
					for (IChangerValueDC changerValue : extractValues) {
						// Appends each condition's affected values for the field's raw value to
						// that value's result list; the cast requires each extracted value to be a
						// field changer value.
						task.getTemplate().getConditions().forEach(condition -> changerValue.getChangerResult().addAll(
								conditionService
										.getAffectedValue(condition, ((IFieldChangerValueDC) changerValue).getFieldValue().getValue())));
					}
					// Runs after all conditions have added their results, so the ignore list sees
					// the complete list before the found check below.
					ignoredListService.checkList(extractValues, task);
					// The or-assignment keeps found true once any earlier field matched.
					found |= extractValues.stream().flatMap(v -> v.getChangerResult().stream())
							.anyMatch(r -> r.getAffectedValue() != null && !r.isIgnored());
				}
			}
			if (found) {
				foundParentContentCount++;
				histories.add(new HistoryTaskDCModel());
			}
			// Flushes when more than 1000 ms have passed since the last flush, or on the item that
			// reaches the scope's total; for example with a total of 5, the fifth item always
			// flushes.
			if (isTimerFinished(timer, 1000) || currentParentContentCount >= totalIssuesToSearchCount) {
				eventManager.publishEvent(histories);
				publishedResultList = publishedResultList + histories.size();
				// Stops without calling finish when the task manager no longer reports a task for
				// this template.
				if (!taskManager.hasTaskForTemplate(template.getId())) {
					return;
				}
				// Compares the cumulative total: with a limit of 100, batches of 60 and 50 reach
				// 110 after the second flush. The task then gets that count, old tasks are pruned
				// and the task is cancelled.
				if (publishedResultList >= executionEntriesCount) {
					taskManager.setFoundObjectsCount(task.getId(), publishedResultList);
					fixCountByLimits(template.getId());
					taskManager.cancelTask(task.getId(),
							"Canceled by entities limit per execution " + executionEntriesCount + ". Please check app settings.");
					return;
				}
				// A new list is used so the list already handed to publishEvent is not changed
				// afterwards.
				histories = Lists.newArrayList();
				timer = System.currentTimeMillis();
			}
		}
		String finishMessage = "END";
		// Reached only when the scope is exhausted or the total was zero.
		taskManager.finish(task.getId(), foundParentContentCount, skippedParentContentCount, finishMessage);
	}

	/**
	 * Checks whether the given period has passed since the start time
	 *
	 * @param startTime
	 * @param stopPeriodInMilliseconds
	 * @return is timeout finished
	 */
	private boolean isTimerFinished(Long startTime, Integer stopPeriodInMilliseconds) {
		Long currentTime = System.currentTimeMillis();
		// Strictly greater, so exactly 1000 ms elapsed does not yet count as finished.
		return currentTime - startTime > stopPeriodInMilliseconds;
	}

	/**
	 * When the template has at least executionHistoryCount tasks, deletes the first size minus
	 * that count entries of the removal list; for example, 12 removable tasks with a history count
	 * of 10 delete the first two. A shorter list gives a difference of zero or less and deletes
	 * nothing.
	 */
	private void fixCountByLimits(int templateId) {
		if (taskManager.getTasksCountForTemplate(templateId) >= settingsManager.getExecutionHistoryCount()) {
			List<TaskDCModel> allTasksForRemoving = taskManager.getAllTasksForRemoving(templateId);
			int difference = allTasksForRemoving.size() - settingsManager.getExecutionHistoryCount();
			for (int i = 0; i < difference; i++) {
				taskManager.delete(allTasksForRemoving.get(i).getId());
			}
		}
	}

}
