/*
 * Runs a data cleaner template over Confluence content: pages chosen by the template's query are
 * fetched in batches, a Changer reads each selected object (title, body, comments and so on), and
 * the change service matches every value against the template's enabled rules. Search tasks record
 * what was found, while anonymization tasks also write the replaced values back, reindex the page
 * and run the template's post functions. Results are buffered and published as save events about
 * once per second, progress is written to the task record, and a run is cancelled when the
 * published results reach the configured limit. After the loop it sends grouped rule events for
 * other apps, trims old task history, finishes the task and sends a summary notification. It also
 * checks one page against the rules without changing it and anonymizes a single stored history
 * entry.
 */
package de.telnevia.confluence.gdpr.current.datacleaner.component.service;

import com.atlassian.confluence.core.ContentEntityObject;
import com.atlassian.confluence.core.DefaultSaveContext;
import com.atlassian.confluence.core.SaveContext;
import com.atlassian.confluence.core.persistence.ContentEntityObjectDao;
import com.atlassian.confluence.labels.Label;
import com.atlassian.confluence.labels.LabelManager;
import com.atlassian.confluence.mail.notification.Notification;
import com.atlassian.confluence.mail.notification.NotificationManager;
import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.confluence.pages.CommentManager;
import com.atlassian.confluence.pages.PageManager;
import com.atlassian.confluence.search.ChangeIndexer;
import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.confluence.user.ConfluenceUser;
import com.atlassian.confluence.user.UserAccessor;
import com.atlassian.event.api.EventPublisher;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.sal.api.message.I18nResolver;
import com.atlassian.sal.api.transaction.TransactionTemplate;
import com.google.gson.Gson;

import de.telnevia.confluence.gdpr.common.datacleaner.model.DataCleanerHistoryModel;
import de.telnevia.confluence.gdpr.common.datacleaner.model.DataCleanerPostFunctionModel;
import de.telnevia.confluence.gdpr.common.datacleaner.model.DataCleanerPostFunctionNotificationTypeEnum;
import de.telnevia.confluence.gdpr.common.datacleaner.model.DataCleanerReplaceModel;
import de.telnevia.confluence.gdpr.common.datacleaner.model.DataCleanerResultStatusEnum;
import de.telnevia.confluence.gdpr.common.datacleaner.model.DataCleanerRuleModel;
import de.telnevia.confluence.gdpr.common.datacleaner.model.DataCleanerRuleSearchType;
import de.telnevia.confluence.gdpr.common.datacleaner.model.DataCleanerTaskModel;
import de.telnevia.confluence.gdpr.common.datacleaner.model.DataCleanerTaskTypeEnum;
import de.telnevia.confluence.gdpr.common.datacleaner.model.DataCleanerTemplateModel;
import de.telnevia.confluence.gdpr.component.manager.CqlManager;
import de.telnevia.confluence.gdpr.component.manager.EmailManager;
import de.telnevia.confluence.gdpr.current.datacleaner.ao.DataCleanerTaskEntity;
import de.telnevia.confluence.gdpr.current.datacleaner.component.manager.DataCleanerHistoryDao;
import de.telnevia.confluence.gdpr.current.datacleaner.component.manager.DataCleanerTaskDao;
import de.telnevia.confluence.gdpr.current.datacleaner.component.manager.DataCleanerTaskManager;
import de.telnevia.confluence.gdpr.current.datacleaner.component.service.action.email.EmailTemplatesReplacement;
import de.telnevia.confluence.gdpr.current.datacleaner.component.service.changer.AttachmentAuthorChanger;
import de.telnevia.confluence.gdpr.current.datacleaner.component.service.changer.BodyContentChanger;
import de.telnevia.confluence.gdpr.current.datacleaner.component.service.changer.Changer;
import de.telnevia.confluence.gdpr.current.datacleaner.component.service.changer.CommentChanger;
import de.telnevia.confluence.gdpr.current.datacleaner.component.service.changer.CreatorUpdaterChanger;
import de.telnevia.confluence.gdpr.current.datacleaner.component.service.changer.DCCommentAuthorChanger;
import de.telnevia.confluence.gdpr.current.datacleaner.component.service.changer.DCWatcherChanger;
import de.telnevia.confluence.gdpr.current.datacleaner.component.service.changer.LikeChanger;
import de.telnevia.confluence.gdpr.current.datacleaner.component.service.changer.TitleChanger;
import de.telnevia.confluence.gdpr.current.datacleaner.event.DataCleaner3dPartyAddonsEvent;
import de.telnevia.confluence.gdpr.current.datacleaner.event.DataCleanerSaveResultDataEvent;
import com.google.common.collect.Lists;
import de.telnevia.gdpr.shared.util.Maps;
import de.telnevia.gdpr.general.GlobalConstants;
import de.telnevia.gdpr.general.manager.GDPRSettingsManager;

import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Per-run counters and result buffers are locals of execute; fields hold the injected
 * collaborators plus a fixed save context, date formatter and Gson instance.
 */
@Component
public class DataCleanerExecuteService {
	private static final Logger log = LoggerFactory.getLogger(DataCleanerExecuteService.class);

	@ComponentImport
	private final I18nResolver i18n;
	/**
	 * Page size of each content request; searchStart grows by this value after each batch, so
	 * requests start at offsets 0, 100, 200 and so on.
	 */
	private static final int MAX_SEARCH_RESULTS = 100;
	/**
	 * Written into history entries in place of the matched text once a value is anonymized, so the
	 * result records do not keep the found data.
	 */
	private static final String ANONYMIZED_STRING = "<anonymized>";

	/**
	 * These three strings are compared by exact, case-sensitive equality in checkObjectUser.
	 */
	private final String CREATOR_STRING = "creator";
	private final String REPORTER_STRING = "reporter";
	private final String ASSIGNEE_STRING = "assignee";

	/**
	 * Used only to format the finish time in the final log line of execute.
	 */
	private final SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	private final Gson gson = new Gson();

	/**
	 * Built once per service instance; it turns off notifications, autowatch and events and leaves
	 * the last modifier unchanged.
	 */
	private final SaveContext SAVE_CONTEXT = DefaultSaveContext.builder()
			.suppressNotifications(true)
			.suppressAutowatch(true)
			.suppressEvents(true)
			.updateLastModifier(false)
			.build();


	private final EventPublisher eventPublisher;
	private final UserAccessor userAccessor;
	private final PageManager pageManager;
	private final ContentEntityObjectDao contentEntityObjectDao;
	private final ChangeIndexer changeIndexer;
	private final CommentManager commentManager;
	private final LabelManager labelManager;
	/**
	 * Wraps the page changes made by sendPostFunctionNotification in one transaction.
	 */
	private TransactionTemplate transactionTemplate;


	private final DataCleanerTemplateService dataCleanerTemplateService;
	private final DataCleanerTaskDao dataCleanerTaskDao;
	private final DataCleanerRuleService dataCleanerRuleService;
	private final DataCleanerHistoryDao dataCleanerHistoryDao;

	private final DataCleanerPostFunctionService dataCleanerPostFunctionService;
	/**
	 * The field has the same name as its type, so every GDPRSettingsManager.x call in this class
	 * goes through this injected instance.
	 */
	private final GDPRSettingsManager GDPRSettingsManager;
	private final EmailManager emailManager;
	private final DataCleanerChangeService dataCleanerChangeService;
	private final DataCleanerTaskManager dataCleanerTaskManager;
	private final DataCleanerResultService dataCleanerResultService;

	private final CommentChanger commentChanger;
	private final DCCommentAuthorChanger DCCommentAuthorChanger;
	private final TitleChanger titleChanger;
	private final CreatorUpdaterChanger creatorUpdaterChanger;
	private final DCWatcherChanger DCWatcherChanger;
	private final BodyContentChanger bodyContentChanger;
	private final AttachmentAuthorChanger attachmentAuthorChanger;
	private final LikeChanger likeChanger;

	private final CqlManager cqlManager;

	private final NotificationManager notificationManager;

	/**
	 * replaceEmailTemplatesVariables applies these in list order, and each one sees the message as
	 * the previous one left it.
	 */
	private final List<EmailTemplatesReplacement> emailTemplatesReplacements;

	@Autowired
	public DataCleanerExecuteService(I18nResolver i18n,
									 @ComponentImport EventPublisher eventPublisher,
									 @ComponentImport UserAccessor userAccessor,
									 @ComponentImport PageManager pageManager,
									 @ComponentImport ContentEntityObjectDao contentEntityObjectDao,
									 @ComponentImport ChangeIndexer changeIndexer,
									 @ComponentImport CommentManager commentManager,
									 @ComponentImport LabelManager labelManager,
									 @ComponentImport TransactionTemplate transactionTemplate,
									 DataCleanerTemplateService dataCleanerTemplateService,
									 DataCleanerTaskDao dataCleanerTaskDao,
									 DataCleanerRuleService dataCleanerRuleService,
									 DataCleanerHistoryDao dataCleanerHistoryDao,
									 DataCleanerPostFunctionService dataCleanerPostFunctionService,
									 GDPRSettingsManager GDPRSettingsManager,
									 EmailManager emailManager,
									 DataCleanerChangeService dataCleanerChangeService,
									 DataCleanerTaskManager dataCleanerTaskManager,
									 DataCleanerResultService dataCleanerResultService,
									 CommentChanger commentChanger,
									 DCCommentAuthorChanger DCCommentAuthorChanger,
									 TitleChanger titleChanger,
									 CreatorUpdaterChanger creatorUpdaterChanger,
									 DCWatcherChanger DCWatcherChanger,
									 BodyContentChanger bodyContentChanger,
									 AttachmentAuthorChanger attachmentAuthorChanger,
									 LikeChanger likeChanger,
									 CqlManager cqlManager,
									 NotificationManager notificationManager, List<EmailTemplatesReplacement> emailTemplatesReplacements) {
		this.i18n = i18n;
		this.eventPublisher = eventPublisher;
		this.userAccessor = userAccessor;
		this.pageManager = pageManager;
		this.contentEntityObjectDao = contentEntityObjectDao;
		this.changeIndexer = changeIndexer;
		this.commentManager = commentManager;
		this.labelManager = labelManager;

		this.dataCleanerTemplateService = dataCleanerTemplateService;
		this.dataCleanerTaskDao = dataCleanerTaskDao;
		this.dataCleanerRuleService = dataCleanerRuleService;
		this.dataCleanerHistoryDao = dataCleanerHistoryDao;
		this.dataCleanerPostFunctionService = dataCleanerPostFunctionService;
		this.GDPRSettingsManager = GDPRSettingsManager;
		this.emailManager = emailManager;
		this.dataCleanerChangeService = dataCleanerChangeService;
		this.dataCleanerTaskManager = dataCleanerTaskManager;
		this.dataCleanerResultService = dataCleanerResultService;

		this.titleChanger = titleChanger;
		this.bodyContentChanger = bodyContentChanger;
		this.creatorUpdaterChanger = creatorUpdaterChanger;
		this.commentChanger = commentChanger;
		this.transactionTemplate = transactionTemplate;
		this.DCCommentAuthorChanger = DCCommentAuthorChanger;
		this.likeChanger = likeChanger;
		this.DCWatcherChanger = DCWatcherChanger;
		this.attachmentAuthorChanger = attachmentAuthorChanger;
		this.cqlManager = cqlManager;
		this.notificationManager = notificationManager;
		this.emailTemplatesReplacements = emailTemplatesReplacements;
	}

	/**
	 * title - page title
	 * body - page content
	 * author - creator / last modifier of the page
	 * comment - comments
	 * comment-author - users that have written a comment for the page
	 * like - users that liked the page
	 * watcher - users that are watching the page
	 * attach-author - users that have uploaded an attachment
	 *
	 * @return map with a different type of changers
	 */
	public Map<String, Changer> getChangers() {
		// A new HashMap is built on each call; its keys are the object names a template lists, and
		// callers skip any template object that has no key here, since their lookups are
		// case-sensitive.
		Map<String, Changer> changerMap = new HashMap<>();
		changerMap.put("title", titleChanger);
		changerMap.put("body", bodyContentChanger);
		changerMap.put("author", creatorUpdaterChanger);
		changerMap.put("comment", commentChanger);
		changerMap.put("comment-author", DCCommentAuthorChanger);
		changerMap.put("like", likeChanger);
		changerMap.put("watcher", DCWatcherChanger);
		changerMap.put("attach-author", attachmentAuthorChanger);

		return changerMap;
	}


	/**
	 * Checking if the changer works with every version of a page
	 *
	 * @param selectedObject selected object of the template
	 * @return true when the changer is applied to every version, else false (then only the latest version is processed)
	 */
	private boolean shouldCheckVersion(String selectedObject) {
		// The comparison ignores case. For objects outside these four, such as "comment" or
		// "like", execute only applies the changer when the page is its latest version.
		return StringUtils.equalsIgnoreCase(selectedObject, "title")
				|| StringUtils.equalsIgnoreCase(selectedObject, "body")
				|| StringUtils.equalsIgnoreCase(selectedObject, "author")
				|| StringUtils.equalsIgnoreCase(selectedObject, "watcher");
	}

	/**
	 * 1 - Getting all information about the template to execute
	 * 2 - Going through all content found by the template scope
	 * 3 - Extracting values of the selected objects and matching them against the enabled rules
	 * 4 - Storing found data and, for anonymization tasks, applying the new values
	 * 5 - Publishing the results and updating the task status
	 *
	 * @param templateId id of the template
	 */
	public void execute(final int templateId) {
		// Any Exception or Throwable that escapes the run marks the task failed with its message;
		// exceptions thrown while handling a single page are caught further in and do not end the
		// run.
		try {
			log.debug(String.format("Trying to execute template, template id is %s", templateId));
			long startTask = System.currentTimeMillis();

			// The task is started before getCurrentInProgressTask reads it back below; progress is
			// set to 0 of 1 until the real total is known.
			dataCleanerTaskDao.start(templateId);
			dataCleanerTaskDao.updateTaskByTemplateId(templateId, 0, 1, "Getting data for task...");
			DataCleanerTemplateModel template = dataCleanerTemplateService.getTemplate(templateId);
			List<DataCleanerRuleModel> rules = dataCleanerRuleService.getEnabledRules(templateId);

			// With no enabled rules the task fails before any user lookup or search happens.
			if (rules.isEmpty()) {
				log.debug("Canceled because there are no defined rules");
				dataCleanerTaskDao.failed(templateId, "Canceled because there are no defined rules");
				return;
			}

			DataCleanerTaskEntity currentTask = dataCleanerTaskDao.getCurrentInProgressTask();
			int taskId = currentTask.getID();
			int taskType = currentTask.getTaskType();

			log.info(String.format("Task: %s. %s Started: Template %s, %s by %s, started at %s",
					taskId, DataCleanerTaskTypeEnum.getValue(taskType), templateId, template.getName(), currentTask.getCreator(), currentTask.getStartDate().toString()));

			// The configured service user is set as the authenticated user of this thread, so the
			// page reads and writes that follow run as that user.
			ConfluenceUser serviceUser = userAccessor.getUserByName(GDPRSettingsManager.getRunTasksFromUser());
			AuthenticatedUserThreadLocal.set(serviceUser);
			if (serviceUser == null) {
				log.debug("Canceled because there is no service user defined");
				dataCleanerTaskDao.failed(templateId, "Canceled because there is no service user defined");
				return;
			}

			/*  Get values of enabled objects for all pages in given scope */
			Map changersMap = getChangers();
			List<DataCleanerHistoryModel> savingResultList = Lists.newArrayList();
			// Running total of history entries published during this run; it is compared with
			// executionEntriesCount to decide on cancelling.
			Integer publishedResultList = 0;
			// Clears the change service's cache of compiled patterns before this run starts
			// matching.
			dataCleanerChangeService.dropPatternCompileMap();
			// currentIssueCount counts processed latest-version pages, foundIssuesCount pages with
			// at least one match, failedIssueCount history entries switched to FAILED, and
			// updateIssueCount successful applyNewValues calls.
			int currentIssueCount = 0;
			int foundIssuesCount = 0;
			int failedIssueCount = 0;
			int updateIssueCount = 0;

			final int totalIssuesToSearchCount;
			// A blank type or "cql" selects the first query form and any other value selects the
			// V2 form; the fetch loop makes the same choice, so the count and the content come
			// from the same kind of query.
			if (StringUtils.isBlank(template.getCqlType()) || StringUtils.equalsIgnoreCase(template.getCqlType(), "cql")) {
				totalIssuesToSearchCount = cqlManager.getIssuesCount(template.getCql());
			} else {
				totalIssuesToSearchCount = cqlManager.getIssueCountV2(template.getCql());
			}

			log.debug(String.format("Task: %s. Template details: %s.", taskId, this.gson.toJson(template)));
			log.debug(String.format("Task: %s. Task details: %s.", taskId, gson.toJson(dataCleanerTaskManager.entityToModel(currentTask))));
			log.debug(String.format("Task: %s. Expected content count: %s.", taskId, totalIssuesToSearchCount));

			// Upper bound on the number of result entries published in one run.
			Integer executionEntriesCount = GDPRSettingsManager.getExecutionEntriesCount();
			dataCleanerTaskDao.updateTaskByTemplateId(templateId, 0, totalIssuesToSearchCount, "Task started successfully.");

			// Two separate clocks: the first limits progress writes to the task record, the second
			// limits publishing of results; each fires once more than 1000 ms have passed since it
			// was last reset.
			long executionTimeStampForFlushStatusToDB = System.currentTimeMillis();
			long timer = System.currentTimeMillis();
			int searchStart = 0;

			// The loop stops when the number of counted latest-version pages reaches the expected
			// total, or when a batch comes back null or empty. With a total of 250 where every
			// result is a latest version, batches start at 0, 100 and 200 and the loop ends once
			// the count reaches 250. Older versions in the results do not count toward the total.
			while (currentIssueCount < totalIssuesToSearchCount) {
				List<AbstractPage> ceos;
				if (StringUtils.isBlank(template.getCqlType()) || StringUtils.equalsIgnoreCase(template.getCqlType(), "cql")) {
					ceos = cqlManager.getContentFromCql(template.getCql(), searchStart, MAX_SEARCH_RESULTS, true);
				} else {
					ceos = cqlManager.getContentFromCqlV2(template.getCql(), searchStart, MAX_SEARCH_RESULTS, true);
				}
				if (ceos == null || ceos.isEmpty()) {
					break;
				}
				// The offset is advanced before the batch is processed, so the next request reads
				// the following results even if this batch ends early.
				searchStart += MAX_SEARCH_RESULTS;
				for (AbstractPage ceo : ceos) {
					log.debug(String.format("Current page details id: %s. Title: %s. SpaceKey %s", ceo.getId(), ceo.getTitle(), ceo.getSpaceKey()));
					// An exception for one page is logged and the loop moves on; the progress
					// count and the publish check after this catch still run for that page.
					try {
						boolean changesFound = false;
						// Identifying data of the page, copied into every history entry created
						// for it.
						Map<String, String> ceoMap = Maps.getMapData(
								"id", ceo.getIdAsString(),
								"title", ceo.getTitle(),
								"link", ceo.getUrlPath(),
								"version", "" + ceo.getVersion()
						);

						// tempPage supplies the space and the title shown in progress messages,
						// while the changers read values through ceo's own id, which may belong to
						// an older version.
						AbstractPage tempPage = (AbstractPage) pageManager.getById(ceo.getLatestVersionId()); //needed to get last version issue and field values
						Map<String, String> spaceMap = Maps.getMapData("key", tempPage.getSpace().getKey(), "name", tempPage.getSpace().getName());

						// Loaded by id again; supplies the creation date of each history entry and
						// is the object reindexed after anonymization.
						final ContentEntityObject changedCeo = pageManager.getById(ceo.getId());

						// flush status to Database
						if (isTimerFinished(executionTimeStampForFlushStatusToDB, 1000)) {
							dataCleanerTaskDao.updateTaskById(taskId, currentIssueCount, totalIssuesToSearchCount, "Processing [" + tempPage.getSpace().getName() + ":" + tempPage.getTitle() + " (" + ceo.getId() + ")] content...");
							executionTimeStampForFlushStatusToDB = System.currentTimeMillis();
						}

						// Rule ids that matched anywhere on this page, across every object; they
						// decide which post functions run for the page.
						HashSet<Integer> proccessedRuleIds = new HashSet<>();
						for (String selectedObject : template.getObjects()) {
							// Checked before each object: when hasTaskForTemplate returns false,
							// execute returns at once, without publishing the buffered results and
							// without finishing or failing the task.
							if (!dataCleanerTaskDao.hasTaskForTemplate(templateId)) {
								return;
							}

							// The object needs a changer, and it must either be one of the
							// version-aware objects or this entry must be the latest version; a
							// title on an older version is processed, a comment on an older
							// version is skipped.
							if (changersMap.containsKey(selectedObject)
									&& (shouldCheckVersion(selectedObject) || ceo.getId() == ceo.getLatestVersionId())) {
								Changer changer = (Changer) changersMap.get(selectedObject);
								// Each extracted value is matched and, for anonymization,
								// rewritten on its own.
								List<String> objectValues = changer.extractValues(ceo.getId());

								for (String objectValue : objectValues) {
									// An empty Optional means no rule matched this value;
									// otherwise getData maps each matching rule id to the text it
									// found and getResultString holds the value with all
									// replacements applied.
									Optional<DataCleanerReplaceModel> replaceResult = dataCleanerChangeService.changeFieldByRules(objectValue, selectedObject, rules);
									log.debug(String.format(
											"Extracted field value: %s. Replace result is present: %s.",
											(objectValue.length() > GlobalConstants.MAX_STRING_LENGTH ? "Object value is too long" : objectValue),
											replaceResult.isPresent()));
									if (replaceResult.isPresent()) {
										// The rule names are only used in the debug line, but the
										// lookup runs on every match whatever the log level.
										List<String> ruleNames = dataCleanerRuleService.getRules(new ArrayList<>(replaceResult.get().getData().keySet())).stream().map(DataCleanerRuleModel::getName).collect(Collectors.toList());
										log.debug(String.format("Task: %s. Page %s.  Rules to be applied %s for fields %s.", taskId, ceo.getTitle(), gson.toJson(ruleNames), selectedObject));
										// Positions in savingResultList of the ANONYMIZED entries
										// added for this value, so they can be switched to FAILED
										// if writing the new value throws.
										Set<Integer> anonymizedHistoryIds = new HashSet<>();
										changesFound = true;
										DataCleanerReplaceModel dataCleanerReplaceModel = replaceResult.get();
										proccessedRuleIds.addAll(dataCleanerReplaceModel.getData().keySet());
										for (Integer ruleId : dataCleanerReplaceModel.getData().keySet()) {
											log.debug(String.format("Rule id: %s. Found data: %s", ruleId, dataCleanerReplaceModel.getData().get(ruleId)));
											// Search tasks store the found text with status FOUND;
											// anonymization tasks store the placeholder with
											// status ANONYMIZED; any other task type adds no
											// entry.
											if (taskType == DataCleanerTaskTypeEnum.SEARCH.getType()) {
												savingResultList.add(DataCleanerHistoryModel.builder()
														.jobId(taskId)
														.ceo(ceoMap)
														.space(spaceMap)
														.object(selectedObject)
														.ruleId(ruleId)
														.data(dataCleanerReplaceModel.getData().get(ruleId))
														.status(DataCleanerResultStatusEnum.FOUND.getCode())
														.ceoCreationDate(new Timestamp(changedCeo.getCreationDate().getTime()))
														.build());

											} else if (taskType == DataCleanerTaskTypeEnum.ANONYMIZE.getType()) {
												savingResultList.add(DataCleanerHistoryModel.builder()
														.jobId(taskId)
														.ceo(ceoMap)
														.space(spaceMap)
														.object(selectedObject)
														.ruleId(ruleId)
														.data(ANONYMIZED_STRING)
														.status(DataCleanerResultStatusEnum.ANONYMIZED.getCode())
														.ceoCreationDate(new Timestamp(changedCeo.getCreationDate().getTime()))
														.build());
												// Index of the entry just added; it stays valid
												// because savingResultList is only replaced after
												// the whole page is handled.
												anonymizedHistoryIds.add(savingResultList.size() - 1);
											}
										}
										// One applyNewValues call per extracted value, mapping the
										// old value to a result string that already holds the
										// replacements of every matched rule.
										if (taskType == DataCleanerTaskTypeEnum.ANONYMIZE.getType()) {
											try {
												log.debug(String.format("Trying to apply new values by changer: %s", changer.getType()));
												changer.applyNewValues(ceo.getId(), Maps.getMapData(objectValue, dataCleanerReplaceModel.getResultString()));
												// Counts values written, so one page can add several
												// to this count.
												updateIssueCount++;
											} catch (Exception e) {
												e.printStackTrace();
												log.error(String.format("Task: %s. PageId %s, Page Title %s. Thrown an exception during the applyNewValues process for field: %s, while to set new value. %s",
														taskId, ceo.getId(), ceo.getTitle(), selectedObject, e.getMessage()));
												// Every ANONYMIZED entry of this value becomes
												// FAILED and takes the exception message; when two
												// rules matched and the write throws, two entries
												// change and failedIssueCount grows by 2.
												for (Integer anonymizedHistoryId : anonymizedHistoryIds) {
													DataCleanerHistoryModel anonymizedModel = savingResultList.get(anonymizedHistoryId);
													anonymizedModel.setData(e.getMessage());
													anonymizedModel.setStatus(DataCleanerResultStatusEnum.FAILED.getCode());
													savingResultList.set(anonymizedHistoryId, anonymizedModel);
													failedIssueCount++;
												}
											}
										}
									}
								}
							}
						}

						// Reindexing and post functions run once per page, after all objects, and
						// only for an anonymization task that changed the latest version of a
						// page.
						if (taskType == DataCleanerTaskTypeEnum.ANONYMIZE.getType()) {
							if (changesFound) {
								if (changedCeo != null && (changedCeo.getId() == changedCeo.getLatestVersionId())) {
									changeIndexer.reIndexAllVersions(changedCeo);
									// processedRuleIds holds the rule ids from every object of the
									// page, so a post function tied to any of them fires once
									// here.
									printIssuedPostFunction(templateId, proccessedRuleIds, changedCeo.getId(), serviceUser);
									log.debug(String.format("Task: %s. Page title %s, Page Id %s Updated successfully.", taskId, ceo.getTitle(), ceo.getId()));
								}
							} else {
								log.debug(String.format("Task: %s. Page title %s, Page Id %s No changes applied.", taskId, ceo.getTitle(), ceo.getId()));
							}
						}

						// Counted for both task types, so for a search task it counts pages with
						// matches.
						if (changesFound) {
							foundIssuesCount++;
						}

					} catch (Exception e) {
						log.error(String.format("Task: %s. Page title %s, Page Id %s Thrown an exception: %s", taskId, ceo.getTitle(), ceo.getId(), e.getMessage()));
						e.printStackTrace();
					}
					// Only latest versions advance the progress count; older versions returned by
					// the search are still processed but not counted.
					if (ceo.getId() == ceo.getLatestVersionId()) {
						currentIssueCount++;
					}
					// store data or stop execution if needed
					if (isTimerFinished(timer, 1000) || currentIssueCount >= totalIssuesToSearchCount) {
						eventPublisher.publish(new DataCleanerSaveResultDataEvent(savingResultList));
						publishedResultList += savingResultList.size();
						log.debug("Publishing results : currentSize = " + savingResultList.size() + "; maxSize = " + publishedResultList);

						if (!dataCleanerTaskDao.hasTaskForTemplate(templateId)) {
							return;
						}
						//check limits for task execution
						if (publishedResultList >= executionEntriesCount) {
							// On cancelling, the found count is recorded, old history is trimmed
							// and the method returns, so no third-party events, finish status or
							// summary notification follow.
							dataCleanerTaskDao.setFoundObjectsCount(taskId, publishedResultList);
							fixCountByLimits(templateId);
							dataCleanerTaskDao.cancel(templateId, "Canceled by entities limit per execution " + executionEntriesCount + ". Please check app settings.");
							return;
						}
						savingResultList = Lists.newArrayList();
						timer = System.currentTimeMillis();
					}
				}
			}
			// emit events for 3rd party addons
			if (taskType == DataCleanerTaskTypeEnum.ANONYMIZE.getType()) {
				throwEventsFor3dPartyAddons("Anonymization", taskId, template);
			} else {
				throwEventsFor3dPartyAddons("Search", taskId, template);
			}

			// The found count is read back from the stored history entries rather than from the
			// counters kept in this method.
			fixCountByLimits(templateId);
			dataCleanerTaskDao.setFoundObjectsCount(taskId, dataCleanerHistoryDao.getHistoryEntitiesCountByJobId(taskId));
			dataCleanerTaskDao.finish(templateId, i18n.getText("soy-data-cleaner-excecution-service.rest.finish"));
			// The task is read again after finish, so the summary uses the record as finish left
			// it, including the dates used for the duration.
			printTotalPostFunction(dataCleanerTaskDao.getById(taskId), currentIssueCount, foundIssuesCount);

			long endTask = System.currentTimeMillis();
			// Whole seconds, truncated toward zero.
			long duration = (endTask - startTask) / 1000;

			log.info(String.format("Task: %s. %s Finished: Template %s, %s by %s, started at %s, finished at %s, duration %s. Results: total %s pages, found %s affected objects, updated %s affected issues, failed to update %s pages.",
					taskId, DataCleanerTaskTypeEnum.getValue(taskType).toString(), templateId, template.getName(), currentTask.getCreator(), currentTask.getStartDate(),
					formatter.format(new Date()), duration,
					totalIssuesToSearchCount, foundIssuesCount, updateIssueCount, failedIssueCount));

		} catch (Exception e) {
			dataCleanerTaskDao.failed(templateId, "Task failed because of " + e.getMessage());
			e.printStackTrace();
		} catch (Throwable e) {
			dataCleanerTaskDao.failed(templateId, "Task failed because of " + e.getMessage());
			if (e instanceof OutOfMemoryError) {
				log.error(GlobalConstants.OUT_OF_MEMORY_ERROR_MESSAGE);
				System.gc();
			}
			log.error(e.getMessage(), e);
		}
	}

	//Emit events for 3d party apps
	public void throwEventsFor3dPartyAddons(String type, Integer taskId, DataCleanerTemplateModel template) {
		// The enabled rules are read again here rather than taken from the run that just finished.
		Integer templateId = template.getId();
		String scope = template.getCql();
		List<DataCleanerRuleModel> enabledRules = dataCleanerRuleService.getEnabledRules(templateId);

		// Anonymization data grouped for the events of 3d party apps
		HashMap<String, HashSet<String>> storageUserAnonymizationData = new HashMap<>();
		HashSet<String> storageAnyUserAnonymizationData = new HashSet<>();
		List<DataCleanerRuleModel> storageContentAnonymizationData = Lists.newArrayList();

		// Group the enabled rules by their search type
		for (DataCleanerRuleModel rule : enabledRules) {
			switch (DataCleanerRuleSearchType.getValue(rule.getSearchType())) {
				case USER: // source users grouped by their target user
					String source = rule.getSearchString();
					String target = rule.getReplaceString();

					if (storageUserAnonymizationData.containsKey(target)) {
						HashSet<String> sourceUsers = storageUserAnonymizationData.get(target);
						sourceUsers.add(source);
						storageUserAnonymizationData.replace(target, sourceUsers);
					} else {
						HashSet<String> sourceUsers = new HashSet<>();
						sourceUsers.add(source);
						storageUserAnonymizationData.put(target, sourceUsers);
					}
					break;
				case ANY_USER:
					storageAnyUserAnonymizationData.add(rule.getReplaceString());
					break;
				case PLAIN:
				case REGEX:
					storageContentAnonymizationData.add(rule);
					break;
				default:
					log.warn("Rule type [" + rule.getSearchType() + "] is incorrect, please check rules for template '" + template.getName() + "'");
					break;
			}
		}

		// Generate event with data for 3d party apps
		for (String key : storageUserAnonymizationData.keySet()) {
			// Source users are joined with commas in HashSet order, which is not fixed.
			String sources = StringUtils.join(storageUserAnonymizationData.get(key), ",");
			Map<String, Object> payload = new HashMap<>();
			payload.put("emitter", "User" + type + "Event");
			payload.put("scope", scope);
			payload.put("sourceUsers", sources);
			payload.put("targetUser", key);
			DigestUtils.sha1Hex(payload.toString());
			// taskId is added after the other entries of the payload.
			payload.put("taskId", taskId);
			eventPublisher.publish(new DataCleaner3dPartyAddonsEvent(payload));
		}

		for (String value : storageAnyUserAnonymizationData) {
			Map<String, Object> payload = new HashMap<>();
			payload.put("emitter", "AnyUser" + type + "Event");
			payload.put("scope", scope);
			payload.put("targetUser", value);
			DigestUtils.sha1Hex(payload.toString());
			payload.put("taskId", taskId);
			eventPublisher.publish(new DataCleaner3dPartyAddonsEvent(payload));
		}

		// One event carries every content rule, serialized as a JSON array.
		if (!storageContentAnonymizationData.isEmpty()) {
			Map<String, Object> payload = new HashMap<>();
			payload.put("emitter", "Content" + type + "Event");
			payload.put("scope", scope);
			payload.put("rules", new Gson().toJson(storageContentAnonymizationData));
			DigestUtils.sha1Hex(payload.toString());
			payload.put("taskId", taskId);
			eventPublisher.publish(new DataCleaner3dPartyAddonsEvent(payload));
		}
	}

	/**
	 * When the template's task count reaches the configured history count, the first N tasks
	 * returned by getAllTasksForRemoving are deleted, where N is the list size minus that count.
	 * With a limit of 5 and 7 tasks returned, the first two go; a shorter list gives a negative N
	 * and nothing is deleted.
	 */
	public void fixCountByLimits(int templateId) { //check count by limits and delete if not in range
		if (dataCleanerTaskDao.getTasksCountForTemplate(templateId) >= GDPRSettingsManager.getExecutionHistoryCount()) { //count exceeded
			List<DataCleanerTaskEntity> allTasksForRemoving = dataCleanerTaskDao.getAllTasksForRemoving(templateId);
			int difference = allTasksForRemoving.size() - GDPRSettingsManager.getExecutionHistoryCount();
			for (int i = 0; i < difference; i++) {
				// History entries of a task are deleted before the task itself.
				dataCleanerHistoryDao.deleteAllEntitiesByTaskId(allTasksForRemoving.get(i).getID());
				dataCleanerTaskDao.delete(allTasksForRemoving.get(i).getID());
			}
		}
	}

	/**
	 * Checks which enabled rules of the template match the given page,
	 * without changing the page
	 */
	public List<DataCleanerHistoryModel> checkRulesAndTicketMatches(int templateId, Long ceoId) {
		// Read-only: nothing is written to the page, and any exception yields an empty list, so
		// the caller sees an error the same way as no match.
		try {
			DataCleanerTemplateModel template = dataCleanerTemplateService.getTemplate(templateId);

			List<DataCleanerRuleModel> rules = dataCleanerRuleService.getEnabledRules(templateId);

			Map changersMap = getChangers();
			List<DataCleanerHistoryModel> savingResultList = Lists.newArrayList();
			dataCleanerChangeService.dropPatternCompileMap();

			// Unlike execute, every object with a changer is checked whatever the page version,
			// and the entries carry no job id, version or creation date.
			AbstractPage ceo = (AbstractPage) pageManager.getById(ceoId);

			Map<String, String> pageMap = Maps.getMapData(
					"id", ceo.getIdAsString(),
					"title", ceo.getTitle(),
					"link", ceo.getUrlPath());
			Map<String, String> spaceMap = Maps.getMapData("key", ceo.getSpace().getKey(), "name", ceo.getSpace().getName());

			HashSet<Integer> proccessedRuleIds = new HashSet<>();
			for (String selectedObject : template.getObjects()) {
				if (changersMap.containsKey(selectedObject)) {
					Changer changer = (Changer) changersMap.get(selectedObject);
					List<String> objectValues = changer.extractValues(ceoId);

					for (String objectValue : objectValues) {
						Optional<DataCleanerReplaceModel> replaceResult = dataCleanerChangeService.changeFieldByRules(objectValue, selectedObject, rules);
						if (replaceResult.isPresent()) {
							DataCleanerReplaceModel dataCleanerReplaceModel = replaceResult.get();
							proccessedRuleIds.addAll(dataCleanerReplaceModel.getData().keySet());
							for (Integer ruleId : dataCleanerReplaceModel.getData().keySet()) {
								savingResultList.add(DataCleanerHistoryModel.builder()
										.ceo(pageMap)
										.space(spaceMap)
										.object(selectedObject)
										.ruleId(ruleId)
										.data(dataCleanerReplaceModel.getData().get(ruleId)) // original found value
										.status(DataCleanerResultStatusEnum.FOUND.getCode())
										.build());


							}
						}
					}
				}
			}
			return savingResultList;

		} catch (Exception e) {
			return Lists.newArrayList();
		}
	}

	/**
	 * Rewrites the page value behind one stored history entry using only that entry's rule, then
	 * marks the entry anonymized.
	 */
	public List<DataCleanerHistoryModel> executeCustomAnonymization(int historyModelId) throws Exception {
		// this method should fully update the page for given data
		ConfluenceUser serviceUser = userAccessor.getUserByName(GDPRSettingsManager.getRunTasksFromUser());

		if (serviceUser == null) {
			throw new Exception("Canceled because there is no service user defined");
		}

		// The stored entry supplies the page id, the object name, the rule id and the found text.
		DataCleanerHistoryModel dataCleanerHistoryModel = dataCleanerResultService.getHistoryModelById(historyModelId);
		DataCleanerRuleModel dataCleanerRuleModel = dataCleanerRuleService.getRule(dataCleanerHistoryModel.getRuleId());

		ContentEntityObject ceo = pageManager.getById(Long.parseLong(dataCleanerHistoryModel.getCeo().get("id")));

		Map changersMap = getChangers();
		if (changersMap.containsKey(dataCleanerHistoryModel.getObject())) {
			Changer changer = (Changer) changersMap.get(dataCleanerHistoryModel.getObject());
			List<String> objectValues = changer.extractValues(ceo.getId());
			for (String objectValue : objectValues) {
				// Only values that contain the stored text, ignoring case, are tried; the first
				// such value the rule matches is rewritten and the method returns, so later values
				// stay as they are.
				if (StringUtils.containsIgnoreCase(objectValue, dataCleanerHistoryModel.getData())) {
					Optional<DataCleanerReplaceModel> replaceResult = dataCleanerChangeService.changeFieldByRules(objectValue, dataCleanerHistoryModel.getObject(),
							Lists.newArrayList(dataCleanerRuleModel));
					if (replaceResult.isPresent()) {
						DataCleanerReplaceModel dataCleanerReplaceModel = replaceResult.get();
						changer.applyNewValues(ceo.getId(), Maps.getMapData(objectValue, dataCleanerReplaceModel.getResultString()));
						// The page is saved and all its versions reindexed; the history entry is
						// then overwritten with the placeholder and status ANONYMIZED.
						contentEntityObjectDao.save(ceo);
						changeIndexer.reIndexAllVersions(ceo);
						dataCleanerHistoryModel.setData(ANONYMIZED_STRING);
						dataCleanerHistoryModel.setStatus(DataCleanerResultStatusEnum.ANONYMIZED.getCode());
						dataCleanerResultService.updateHistoryModel(dataCleanerHistoryModel);

						return Lists.newArrayList(dataCleanerHistoryModel);
					}
				}
			}
		}

		// Reached when the object has no changer, no value contains the stored text, or the rule
		// no longer matches any value that does.
		throw new Exception("Nothing to do");
	}


	/**
	 * @param value value of the history model
	 * @return true if the value is about CREATOR_STRING, REPORTER_STRING or ASSIGNEE_STRING
	 * else false
	 */
	private boolean checkObjectUser(String value) {
		// Exact, case-sensitive comparison against the three constants.
		return CREATOR_STRING.equals(value) || REPORTER_STRING.equals(value) || ASSIGNEE_STRING.equals(value);
	}

	/**
	 * Strictly greater, so exactly 1000 ms elapsed does not count as finished.
	 */
	private boolean isTimerFinished(Long startTime, Integer stopPeriodInMilliseconds) {
		Long currentTime = System.currentTimeMillis();
		return currentTime - startTime > stopPeriodInMilliseconds;
	}

	private void printIssuedPostFunction(int templateId, Set<Integer> processedRuleIds, Long ceoId, ConfluenceUser serviceUser) {
		// An enabled post function marked for any rule fires for every changed page; otherwise it
		// fires when one of its comma-separated rule ids is in processedRuleIds, and the break
		// stops a second notification from the same function. A rule id that is not a plain
		// integer, spaces included, makes Integer.parseInt throw, which execute's per-page catch
		// logs.
		List<DataCleanerPostFunctionModel> postFunctions = dataCleanerPostFunctionService.getAllPostFunctions(templateId);
		for (DataCleanerPostFunctionModel postFunction : postFunctions) {
			if (postFunction.isEnabled()) {
				if (postFunction.isAnyRuleEnabled()) {
					//add comment or send email or ...
					sendPostFunctionNotification(postFunction, ceoId, serviceUser);
					log.info("COMMENT SHOULD BE ADDED FOR ISSUE = " + ceoId + " (any rule enabled)");
				} else {
					for (String ruleIdAsString : postFunction.getRules().split(",")) {
						if (processedRuleIds.contains(Integer.parseInt(ruleIdAsString))) {
							//add comment or send email or ...
							sendPostFunctionNotification(postFunction, ceoId, serviceUser);
							log.info("COMMENT SHOULD BE ADDED FOR ISSUE = " + ceoId + " (rule = " + ruleIdAsString + ")");
							break;
						}
					}
				}
			}
		}
	}

	private void printTotalPostFunction(DataCleanerTaskEntity task, int totalIssues, int foundIssues) {
		// Filled in order with task type, template name, history entry count, pages with matches,
		// processed pages, end date and minutes taken.
		String messageTemplate = "\"%s\" task for \"%s\" finished.\nFound %s entities in %s uniq entities. Processed %s entities.\nTask finished at %s. It takes %s minutes.";
		String taskType = "Undefined";
		if (task.getTaskType() == DataCleanerTaskTypeEnum.SEARCH.getType()) {
			taskType = "Search";
		} else if (task.getTaskType() == DataCleanerTaskTypeEnum.ANONYMIZE.getType()) {
			taskType = "Anonymization";
		}
		DataCleanerTemplateModel template = dataCleanerTemplateService.getTemplate(task.getTemplateId());
		// Counts all history entries of the task by loading them as a list.
		int historyEntities = dataCleanerHistoryDao.getHistoryEntitiesByJobId(task.getID()).size();
		// Stays -1 when the dates cannot be read, because the exception below is caught.
		int diffMinutes = -1;
		try {
			long diff = task.getEndDate().getTime() - task.getStartDate().getTime();
			// Truncated to whole minutes: 150000 ms gives 2.
			diffMinutes = (int) (diff / 1000 / 60);
		} catch (Exception e) {
			e.printStackTrace();
		}
		String message = String.format(messageTemplate,
				taskType, template.getName(), historyEntities, foundIssues, totalIssues, task.getEndDate(), diffMinutes);

		// "logging" writes the summary at error level, "email" sends one message to each
		// comma-separated address in the "emails" parameter, and any other type or null sends
		// nothing.
		if (template.getNotificationType() != null) {
			if (template.getNotificationType().equalsIgnoreCase("logging")) {
				log.error(message);
			} else if (template.getNotificationType().equalsIgnoreCase("email")) {
				for (String email : ((String) template.getNotificationParameters().get("emails")).split(",")) {
					emailManager.sendMessage("\"" + taskType + "\" task finished", message, email);
				}
			}
		}
	}

	private void sendPostFunctionNotification(DataCleanerPostFunctionModel postFunction, Long pageId, ConfluenceUser serviceUser) {
		// All changes run in one transaction; the callback returns false and changes nothing when
		// the page is missing or is not its latest version, and the three notification types are
		// checked separately.
		transactionTemplate.execute(() -> {
			ContentEntityObject ceo = pageManager.getById(pageId);
			if (ceo != null && (ceo.getId() == ceo.getLatestVersionId())) {
				if (DataCleanerPostFunctionNotificationTypeEnum.COMMENT.getType().equals(postFunction.getNotificationType())) {
					// The comment is added at the top level, with a null parent, using the
					// "comment" parameter as its text.
					commentManager.addCommentToObject(ceo, null, (String) postFunction.getNotificationParameters().get("comment"));
				}
				if (DataCleanerPostFunctionNotificationTypeEnum.LABEL.getType().equals(postFunction.getNotificationType())) {
					// The "label" parameter is split on commas and each part is added as a
					// separate label.
					List<String> labels = Lists.newArrayList(((String) postFunction.getNotificationParameters().get("label")).split(","));
					for (String label : labels) {
						Label lbl = new Label(label);
						labelManager.addLabel(ceo, lbl);
					}
				}
				if (DataCleanerPostFunctionNotificationTypeEnum.EMAIL.getType().equals(postFunction.getNotificationType())) {
					// Recipients come from a Set, so each address gets one message; the template
					// variables are replaced again for every recipient.
					for (String recipient : getEmailAddressByRecipient(ceo, (String) postFunction.getNotificationParameters().get("recipient"))) {
						String message = (String) postFunction.getNotificationParameters().get("message");
						String resultMessage = replaceEmailTemplatesVariables(message, ceo);
						emailManager.sendMessage((String) postFunction.getNotificationParameters().get("subject"),
								resultMessage, recipient);
					}
				}
				return true;
			}
			return false;
		});
	}


	private String replaceEmailTemplatesVariables(String message, ContentEntityObject ceo) {
		// The page is cast to AbstractPage, and only replacements whose isValid accepts the
		// current message run.
		AbstractPage abstractPage = (AbstractPage) ceo;
		for (EmailTemplatesReplacement replacement : emailTemplatesReplacements) {
			if (replacement.isValid(message)) {
				message = replacement.doAction(message, abstractPage);
			}
		}

		return message;
	}

	/**
	 * @param ceo page
	 * @param recipientName string
	 * @return list of emails to send messages
	 */
	private Set<String> getEmailAddressByRecipient(ContentEntityObject ceo, String recipientName) {
		Set<String> recipients = new HashSet<>();
		if ("assignee".equals(recipientName)) {
			if (ceo.getLastModifier() != null && StringUtils.isNotBlank(ceo.getLastModifier().getEmail())) {
				recipients.add(ceo.getLastModifier().getEmail());
			}
		}

		if ("watchers".equals(recipientName)) {
			List<Notification> notifications = notificationManager.getNotificationsByContent(ceo);
			for (Notification notification : notifications) {
				if (notification.getReceiver() != null && StringUtils.isNotBlank(notification.getReceiver().getEmail())) {
					recipients.add(notification.getReceiver().getEmail());
				}
			}
		}

		return recipients;
	}

	/**
	 * Model of whatever task getCurrentInProgressTask returns.
	 */
	public DataCleanerTaskModel status() {
		return dataCleanerTaskManager.entityToModel(dataCleanerTaskDao.getCurrentInProgressTask());
	}

	/**
	 * Integer percentage, truncated: 37 of 120 gives 3700 / 120 = 30; a size of zero throws
	 * ArithmeticException.
	 */
	private int getPercent(int current, int size) {
		return current * 100 / size;
	}

	/**
	 * Serializes the map as a JSON object with a new Gson instance.
	 */
	private String convertMapToString(Map<String, String> data) {
		return new Gson().toJson(data);
	}
	
}
