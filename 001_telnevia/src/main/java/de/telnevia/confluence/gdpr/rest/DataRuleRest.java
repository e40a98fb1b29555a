/*
 * Serves the data-rule REST API under /data-level-agreement: listing, fetching, creating (PUT),
 * updating (POST), toggling, cloning, deleting and running rules, checking cron and CQL input, and
 * reading rule run history either as paginated JSON or as a CSV download. Each endpoint passes its
 * work to DataRuleService, DataRuleHistoryService, CronManager or CqlManager and turns the result
 * into JSON with Gson. A GDPRException becomes a response through GDPRExceptionHandler. Only the
 * status, filter and export endpoints check the caller through userManager here. Filter and export
 * share filterResults, so both apply the same query and sort before they page or write the CSV.
 */
package de.telnevia.confluence.gdpr.rest;

import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.confluence.user.ConfluenceUser;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.sal.api.message.I18nResolver;
import com.google.gson.Gson;

import de.telnevia.confluence.gdpr.component.manager.CqlManager;
import de.telnevia.confluence.gdpr.component.manager.CronManager;
import de.telnevia.confluence.gdpr.component.service.DataRuleHistoryService;
import de.telnevia.confluence.gdpr.component.service.DataRuleService;
import de.telnevia.confluence.gdpr.model.DataRuleHistoryModel;
import de.telnevia.confluence.gdpr.model.DataRuleModel;
import de.telnevia.gdpr.shared.util.Maps;
import de.telnevia.gdpr.general.manager.GDPRSettingsManager;
import de.telnevia.gdpr.shared.general.exception.GDPRException;
import de.telnevia.gdpr.shared.general.exception.GDPRExceptionHandler;
import de.telnevia.gdpr.shared.general.manager.IGDPRUserManager;
import de.telnevia.gdpr.shared.general.model.GDPRUserModel;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.file.Files;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import javax.ws.rs.DELETE;
import javax.ws.rs.FormParam;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.apache.commons.csv.CSVFormat;
import org.apache.commons.csv.CSVPrinter;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
@Path("/data-level-agreement")
@Produces(MediaType.APPLICATION_JSON)
public class DataRuleRest {
	private static final Logger log = LoggerFactory.getLogger(DataRuleRest.class);
	/**
	 * This field has the same name as its type, so a call such as
	 * GDPRSettingsManager.getRowsPerPage() in this class goes to this injected instance, because
	 * Java gives a variable precedence over a type with the same name.
	 */
	private final GDPRSettingsManager GDPRSettingsManager;
	private final DataRuleService dataRuleService;
	private final DataRuleHistoryService dataRuleHistoryService;
	private final CronManager cronManager;
	private final CqlManager cqlManager;
	private final IGDPRUserManager userManager;
	/**
	 * Marks the resolver as a service imported from the host application, not a bean that the
	 * plugin itself defines.
	 */
	@ComponentImport
	private final I18nResolver i18n;

	@Autowired
	public DataRuleRest(GDPRSettingsManager GDPRSettingsManager, DataRuleService dataRuleService,
			DataRuleHistoryService dataRuleHistoryService, CronManager cronManager, CqlManager cqlManager,
			IGDPRUserManager userManager, I18nResolver i18n) {
		this.GDPRSettingsManager = GDPRSettingsManager;
		this.dataRuleService = dataRuleService;
		this.dataRuleHistoryService = dataRuleHistoryService;
		this.cronManager = cronManager;
		this.cqlManager = cqlManager;
		this.userManager = userManager;
		this.i18n = i18n;
	}

	/**
	 * Builds "export-" plus the current local time in the form day.month.year-hour.minute.second.
	 * The export endpoint uses this name both as the temp-file prefix and as the download name.
	 */
	private static String generateExportFileName() {
		DateFormat df = new SimpleDateFormat("dd.MM.yyyy-HH.mm.ss");
		Date today = Calendar.getInstance().getTime();
		String reportDate = df.format(today);
		String fileNamePattern = "export-" + reportDate;
		return fileNamePattern;
	}

	@GET
	@Path("/")
	@Produces(MediaType.APPLICATION_JSON)
	public Response getAllRules() {
		try {
			List<DataRuleModel> items = dataRuleService.getItems();
			// A new Gson instance is made for each request. The list goes out as a JSON array.
			return Response.ok(new Gson().toJson(items)).build();
		} catch (GDPRException e) {
			return GDPRExceptionHandler.handler(e);
		}
	}

	@GET
	@Path("/status")
	@Produces(MediaType.APPLICATION_JSON)
	public Response getDataRulesConfigurationStatus() {
		try {
			// This runs before anything else, so a rejected caller never reaches the settings
			// lookup.
			userManager.ifNotAdminAndNotInAllowedGroupThrowException(i18n.getText("java-forbidden-exception-message"));
			String serviceUserKeyOrName = GDPRSettingsManager.getRunTasksFromUser();
			// When no service user is configured, the reply is still HTTP 200. The client must
			// read the "status" field to see that it is "error".
			if (StringUtils.isBlank(serviceUserKeyOrName)) {
				return Response.ok(new Gson().toJson(Maps.getMapData("status", "error", "message", i18n.getText("soy-data-rule.rest.service-user-key.empty.error")))).build();
			}
			// The setting may hold either a user key or a user name. A null result means no such
			// user exists, and the message then ends with the configured value.
			GDPRUserModel user = userManager.getUserByKeyOrName(serviceUserKeyOrName);
			if (user == null) {
				return Response.ok(new Gson().toJson(Maps.getMapData("status", "error", "message", i18n.getText("soy-data-rule.rest.application-user.null.error") + " " + serviceUserKeyOrName))).build();
			} else {
				return Response.ok(new Gson().toJson(Maps.getMapData("status", "ok", "message", ""))).build();
			}
		} catch (GDPRException e) {
			return GDPRExceptionHandler.handler(e);
		}
	}

	@GET
	@Path("/{id}/run")
	@Produces(MediaType.APPLICATION_JSON)
	public Response run(@PathParam("id") int id) {
		try {
			// The service returns a history model for this run, and the endpoint sends it back to
			// the caller.
			DataRuleHistoryModel dataRuleHistoryModel = dataRuleService.runDataRule(id);
			return Response.ok(new Gson().toJson(dataRuleHistoryModel)).build();
		} catch (GDPRException e) {
			return GDPRExceptionHandler.handler(e);
		}
		catch (Exception e) {
			log.error("Running data rule " + id + " failed", e);
			return Response.serverError().build();
		}
	}

	@GET
	@Path("/{id}")
	@Produces(MediaType.APPLICATION_JSON)
	public Response getRule(@PathParam("id") int id) {
		try {
			DataRuleModel item = dataRuleService.getItem(id);
			return Response.ok(new Gson().toJson(item)).build();
		} catch (GDPRException e) {
			return GDPRExceptionHandler.handler(e);
		}
	}

	@DELETE
	@Path("/{id}")
	@Produces(MediaType.APPLICATION_JSON)
	public Response deleteRule(@PathParam("id") int id) {
		try {
			dataRuleService.deleteItem(id);
			return Response.ok().build();
		} catch (GDPRException e) {
			return GDPRExceptionHandler.handler(e);
		}
	}

	@PUT
	@Path("/")
	@Produces(MediaType.APPLICATION_JSON)
	public Response createRule(@FormParam("enabled") Boolean enabled, @FormParam("name") String name,
			@FormParam("cron") String cron, @FormParam("cql") String cql, @FormParam("type") String type,
			@FormParam("notificationType") String notificationType, @FormParam("parameters") String parameters,
			@FormParam("notificationParameters") String notificationParameters) {
		try {
			ConfluenceUser applicationUser = AuthenticatedUserThreadLocal.get();
			// The service takes parameters before notificationType, which is the reverse of the
			// form-field order, so keep that in mind when adding arguments.
			DataRuleModel item = dataRuleService.createItem(applicationUser, enabled, name, cron, cql, type, parameters,
					notificationType, notificationParameters);
			return Response.ok(new Gson().toJson(item)).build();
		} catch (GDPRException e) {
			return GDPRExceptionHandler.handler(e);
		}
	}

	@POST
	@Path("/{id}")
	@Produces(MediaType.APPLICATION_JSON)
	public Response updateRule(@FormParam("enabled") Boolean enabled, @PathParam("id") int id,
			@FormParam("name") String name, @FormParam("cron") String cron, @FormParam("cql") String cql,
			@FormParam("type") String type, @FormParam("notificationType") String notificationType,
			@FormParam("parameters") String parameters,
			@FormParam("notificationParameters") String notificationParameters) {
		try {
			ConfluenceUser applicationUser = AuthenticatedUserThreadLocal.get();
			// Same argument order as createItem, with the id first.
			DataRuleModel item = dataRuleService.updateItem(id, applicationUser, enabled, name, cron, cql, type,
					parameters, notificationType, notificationParameters);
			return Response.ok(new Gson().toJson(item)).build();
		} catch (GDPRException e) {
			return GDPRExceptionHandler.handler(e);
		}
	}

	@POST
	@Path("/{id}/toggle")
	@Produces(MediaType.APPLICATION_JSON)
	public Response toggleRule(@PathParam("id") int id) {
		try {
			ConfluenceUser applicationUser = AuthenticatedUserThreadLocal.get();
			DataRuleModel item = dataRuleService.toggleItem(id, applicationUser);
			return Response.ok(new Gson().toJson(item)).build();
		} catch (GDPRException e) {
			return GDPRExceptionHandler.handler(e);
		}
	}

	@POST
	@Path("/{id}/clone")
	@Produces(MediaType.APPLICATION_JSON)
	public Response cloneRule(@PathParam("id") int id) {
		try {
			ConfluenceUser applicationUser = AuthenticatedUserThreadLocal.get();
			DataRuleModel item = dataRuleService.cloneItem(id, applicationUser);
			return Response.ok(new Gson().toJson(item)).build();
		} catch (GDPRException e) {
			return GDPRExceptionHandler.handler(e);
		}
	}

	@POST
	@Path("/cron")
	@Produces(MediaType.APPLICATION_JSON)
	public Response checkCron(@FormParam("cron") String cron) {
		// The && short-circuits, so the duration check runs only for a cron string that is
		// syntactically valid. The body is a bare JSON true or false.
		boolean isValid = cronManager.isCronValid(cron) && cronManager.isCronDurationValid(cron);

		return Response.ok(new Gson().toJson(isValid)).build();
	}

	@POST
	@Path("/cql")
	@Produces(MediaType.APPLICATION_JSON)
	public Response checkCql(@FormParam("cql") String cql) {
		Optional<String> cqlValidationStatusModel = cqlManager.isCqlValid(cql);
		// An empty Optional is serialised as the JSON literal null. Otherwise the body is the
		// contained string as a JSON string.
		return Response.ok(new Gson().toJson(cqlValidationStatusModel.orElse(null))).build();
	}

	@POST
	@Path("/filter")
	public Response filterEvents(@FormParam("page") Integer page, @FormParam("pageId") String pageId,
			@FormParam("ruleId") int ruleId, @FormParam("fromDate") long fromDate,
			@FormParam("toDate") long toDate, @FormParam("orderBy") String orderBy) {
		try {
			userManager.ifNotAdminAndNotInAllowedGroupThrowException(i18n.getText("java-forbidden-exception-message"));
			List<DataRuleHistoryModel> ruleHistoryModels = filterResults(ruleId, pageId, fromDate, toDate, orderBy);
			if (page == null) {
				// A missing page becomes 0, and it is clamped below exactly like page 1. The
				// response then still reports page 0.
				page = 0;
			}
			int offset = GDPRSettingsManager.getRowsPerPage();
			// Pages are 1-based. With rowsPerPage 10 and page 3, start is 20.
			int start = (page - 1) * offset;
			if (start < 0) {
				start = 0;
			}
			// With 25 items, page 3 gives end 30, which is clamped to 25 and yields 5 rows. Page 5
			// gives start 40 and end 25, so start is pulled down to 25 and the slice is empty, not
			// an exception.
			int end = start + offset;
			if (end > ruleHistoryModels.size()) {
				end = ruleHistoryModels.size();
			}
			if (start > end) {
				start = end;
			}
			// The page count comes from the whole filtered list before slicing: 25 items at 10 per
			// page give ceil(2.5) = 3.
			int totalPages = (int) Math.ceil((double) ruleHistoryModels.size() / offset);
			// subList returns a view of the filtered list. Gson serialises it right away.
			ruleHistoryModels = ruleHistoryModels.subList(start, end);
			Map resultMap = new HashMap();
			resultMap.put("items", ruleHistoryModels);
			resultMap.put("totalPages", totalPages);
			resultMap.put("page", page);
			return Response.ok().entity(new Gson().toJson(resultMap)).build();
		} catch (GDPRException e) {
			return GDPRExceptionHandler.handler(e);
		}
	}

	/**
	 * A ruleId of 0 means no rule filter, and a blank pageId means no page filter. Exactly one
	 * query result is kept: when both filters are given, the page query runs after the rule query
	 * and replaces it. When neither is given, all history within the date range is used.
	 */
	private List<DataRuleHistoryModel> filterResults(int ruleId, String pageId, long fromDate,
			long toDate, String orderBy) {
		List <DataRuleHistoryModel> announcingHistoryModels = new ArrayList <>();
		if (ruleId != 0) {
			announcingHistoryModels = dataRuleHistoryService.filterItemsByRule(ruleId, fromDate,
					toDate);
		}
		if (StringUtils.isNotBlank(pageId)) {
			announcingHistoryModels = dataRuleHistoryService.filterItemsByPageId(pageId, fromDate,
					toDate);
		}
		if (ruleId == 0 && StringUtils.isBlank(pageId)) {
			announcingHistoryModels = dataRuleHistoryService.getHistoryItems(fromDate, toDate);
		}
		// The return value of sortEvents is not used, so the list passed in is what this method
		// returns.
		dataRuleHistoryService.sortEvents(announcingHistoryModels, orderBy);
		return announcingHistoryModels;
	}

	@GET
	@Path("/export")
	@Produces(MediaType.TEXT_PLAIN)
	public Response export(@QueryParam("pageId") String pageId, @QueryParam("ruleId") int ruleId,
			@QueryParam("fromDate") long fromDate, @QueryParam("toDate") long toDate,
			@QueryParam("orderBy") String orderBy) {
		try {
			userManager.ifNotAdminAndNotInAllowedGroupThrowException(i18n.getText("java-forbidden-exception-message"));
			List <DataRuleHistoryModel> ruleHistoryModels = filterResults(ruleId, pageId, fromDate, toDate,
					orderBy);
			String fileName = generateExportFileName();
			// The suffix has no leading dot, and createTempFile adds random characters to the
			// name. The download name gets ".csv" separately.
			File file = File.createTempFile(fileName, "csv");
			try {
				// Excel-style CSV with a header row and ';' as the field separator.
				CSVFormat csvFileFormat = CSVFormat.EXCEL.withHeader("Date", "Rule Name", "Result", "Details",
						"Affected Issues").withDelimiter(';');
				try (FileWriter fileWriter = new FileWriter(file);
						CSVPrinter csvFilePrinter = new CSVPrinter(fileWriter, csvFileFormat)) {

					for (DataRuleHistoryModel ruleHistoryModel : ruleHistoryModels) {
						// One record per history entry. The result code is turned into text, and
						// the page ids take the column headed "Affected Issues".
						csvFilePrinter.printRecord(ruleHistoryModel.getTimeStamp(), ruleHistoryModel.getRuleName(), this.convertResult(ruleHistoryModel.getResultCode()), ruleHistoryModel.getDetails(), ruleHistoryModel.getPageIds());
					}

					// Flushing here and closing at the end of the try-with-resources block both
					// happen before readAllBytes, so the file is complete when it is read.
					csvFilePrinter.flush();
					fileWriter.flush();
				}
				// The whole file is read into memory, so the temp file can be deleted before the
				// response is sent.
				Response.ResponseBuilder response = Response.ok(Files.readAllBytes(file.toPath()));
				response.header("Content-Disposition", "attachment; filename=\"" + fileName + ".csv\"");
				return response.build();
			} finally {
				// Runs on success and on failure, so no temp file is left behind once its bytes
				// are read.
				file.delete();
			}
		} catch (IOException e) {
			e.printStackTrace();
			return Response.serverError().entity(new Gson().toJson(e.getMessage())).build();
		} catch (GDPRException e) {
			return GDPRExceptionHandler.handler(e);
		}
	}

	/**
	 * Maps 0, 1 and 2 to fixed English texts. Any other code leaves result null.
	 */
	private String convertResult(int code) {
		String result = null;
		switch (code) {
		case 0:
			result = "Completed successfully";
			break;
		case 1:
			result = "Completed with some errors";
			break;
		case 2:
			result = "Error. Cannot be executed";
			break;
		}
		return result;
	}
}
