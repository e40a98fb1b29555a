/*
 * Serves task status, filtered results, project lists, custom anonymization and CSV exports for
 * data cleaner tasks, serializing each answer with Gson. The reading endpoints pass their
 * parameters straight to the task, result and execute services and wrap the output in a map or
 * list. Both export endpoints page through results 5,000 rows at a time into a temporary CSV file.
 * They then return a StreamingOutput that copies the file into the response and deletes it, so
 * cleanup happens only after the method has returned and the container writes the body. The
 * canonical base URL is read once at construction and used only for the Link column of the
 * single-task export.
 */
package de.telnevia.confluence.gdpr.common.datacleaner.rest;

import com.atlassian.sal.api.ApplicationProperties;
import com.atlassian.sal.api.UrlMode;
import com.google.gson.Gson;

import de.telnevia.confluence.gdpr.common.datacleaner.model.DataCleanerHistoryModel;
import de.telnevia.confluence.gdpr.common.datacleaner.model.DataCleanerResultStatusEnum;
import de.telnevia.confluence.gdpr.common.datacleaner.model.DataCleanerTaskModel;
import de.telnevia.confluence.gdpr.common.datacleaner.model.DataCleanerTemplateModel;
import de.telnevia.confluence.gdpr.current.datacleaner.component.service.DataCleanerExecuteService;
import de.telnevia.confluence.gdpr.current.datacleaner.component.service.DataCleanerResultService;
import de.telnevia.confluence.gdpr.current.datacleaner.component.service.DataCleanerTaskService;
import de.telnevia.confluence.gdpr.current.datacleaner.component.service.DataCleanerTemplateService;
import de.telnevia.confluence.gdpr.model.ListPaginationModel;
import de.telnevia.gdpr.shared.util.Maps;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Date;
import java.util.List;
import java.util.Map;

import javax.ws.rs.FormParam;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.StreamingOutput;

import org.apache.commons.csv.CSVFormat;
import org.apache.commons.csv.CSVPrinter;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Data Cleaner result REST API.
 */
@Path("/data-cleaner-result")
@Produces(MediaType.APPLICATION_JSON)
@Component
public class DataCleanerResultRest {
    private static final Logger log = LoggerFactory.getLogger(DataCleanerResultRest.class);
    private final DataCleanerExecuteService dataCleanerExecuteService;
    private final DataCleanerTaskService dataCleanerTaskService;
    private final DataCleanerResultService dataCleanerResultService;
    private final DataCleanerTemplateService dataCleanerTemplateService;
    /**
     * Fixed for the life of this component; the single-task export builds each row's page link
     * from it.
     */
    private final String baseUrl;

    @Autowired
    public DataCleanerResultRest(DataCleanerExecuteService dataCleanerExecuteService,
                                 DataCleanerTaskService dataCleanerTaskService,
                                 DataCleanerResultService dataCleanerResultService,
                                 DataCleanerTemplateService dataCleanerTemplateService,
                                 ApplicationProperties applicationProperties
                                 ) {
        this.dataCleanerExecuteService = dataCleanerExecuteService;
        this.dataCleanerTaskService = dataCleanerTaskService;
        this.dataCleanerResultService = dataCleanerResultService;
        this.dataCleanerTemplateService = dataCleanerTemplateService;
        // Canonical mode is requested so export links use the configured public base URL of the
        // instance.
        this.baseUrl = applicationProperties.getBaseUrl(UrlMode.CANONICAL);
    }

    /**
     * Get current & historical task statuses for given tempate id.
     *
     * @param templateId - template id
     * @return - where {@code activeTask} is the active task of the template,
     * {@code historicalTasks} - is the list of historical tasks
     */
    @GET
    @Path("/{id}")
    public Response getMetaForTemplate(@PathParam("id") int templateId) {
        Gson gson = new Gson();
        // orElse(null) turns a template with no running task into a null activeTask entry; default
        // Gson leaves null values out, so clients then see only historicalTasks.
        return Response.ok(gson.toJson(Maps.getMapData(
                "activeTask", dataCleanerTaskService.getActiveTaskForTemplate(templateId).orElse(null),
                "historicalTasks", dataCleanerTaskService.getHistoricalTasksForTemplate(templateId)))).build();
    }

    /**
     * Get detailed result for given task Id.
     *
     * @param taskId   - task id
     * @param project  - project filter
     * @param object   - object filter
     * @param status   - status
     * @param rules    - rule id
     * @param sortBy   - sort by field
     * @param page     - page
     * @return - where
     * {@code results} - detailed task result objects, each element is an instance of {@link DataCleanerHistoryModel},
     * {@code totalPages} - total pages in detailed result
     * {@code page} - current page number
     */
    @POST
    @Path("/results")
    public Response getTaskResults(@FormParam("taskId") int taskId,
                                   @FormParam("page") int page,
                                   @FormParam("project") String project,
                                   @FormParam("object") String object,
                                   @FormParam("status") String status,
                                   @FormParam("rule") String rules,
                                   @FormParam("sortBy") String sortBy
                                   ) {
        // The page number and all filter strings go to the service unchanged; this overload leaves
        // the page size to the service, unlike the export calls, which pass 5,000.
        ListPaginationModel listPaginationModel = dataCleanerResultService.getFilteredResults(taskId, page, project, object, status, rules, sortBy);
        // The JSON keys are results, totalPages and page; the page value comes from the model
        // rather than echoing the requested page.
        Map resultMap = Maps.getMapData("results", listPaginationModel.getObjList(), "totalPages", listPaginationModel.getTotalPages(), "page", listPaginationModel.getCurrentPageNum());

        return Response.ok().entity(new Gson().toJson(resultMap)).build();
    }


    /**
     * Get the unique projects of given task.
     *
     * @param taskId - task id
     * @return map of the projects as JSON
     */
    @GET
    @Path("/projects/{taskId}")
    public Response getProjectMapByTaskId(@PathParam("taskId") Integer taskId) {
        // The service returns a map keyed by string, which Gson writes as a JSON object rather
        // than an array.
        Map<String, String> map = dataCleanerResultService.getUniqProjectsByTaskId(taskId);
        return Response.ok(new Gson().toJson(map)).build();
    }


    /**
     * Runs custom anonymization for the first of the given item ids.
     *
     * @param templateId - template id
     * @param itemIds    - item ids
     * @return resulting history models, or the error message with {@code BAD_REQUEST}
     */
    @POST
    @Path("/anonymize")
    public Response getTaskResults(@FormParam("templateId") Integer templateId,
                                   @FormParam("itemIds") List<Integer> itemIds) {
        try {
            // Only the first id is executed; any further ids in the form are ignored.
            List<DataCleanerHistoryModel> dataCleanerHistoryModels = dataCleanerExecuteService.executeCustomAnonymization(itemIds.get(0));
            return Response.ok().entity(new Gson().toJson(dataCleanerHistoryModels)).build();
        } catch (Exception e) {
            // Every exception, including the one from get(0) when itemIds is empty, is reported as
            // BAD_REQUEST carrying the exception message under errorMsg.
            return Response.status(Response.Status.BAD_REQUEST).entity(new Gson().toJson(Maps.getMapData("errorMsg", e.getMessage()))).build();
        }
    }

    /**
     * Exports task result to CSV.
     * Adds a link to the page for each row.
     *
     * @param taskId - task id
     * @param project  - project filter
     * @param object   - object filter
     * @param status   - status
     * @param rules    - rule id
     * @param sortBy   - sort by field
     *
     * @return csv for given task id.
     */
    @POST
    @Path("/export")
    @Produces(MediaType.TEXT_PLAIN)
    public Response getTaskExport(@FormParam("taskId") int taskId,
                                  @FormParam("project") String project,
                                  @FormParam("object") String object,
                                  @FormParam("status") String status,
                                  @FormParam("rule") String rules,
                                  @FormParam("sortBy") String sortBy
                                  ) {
        try {
            // Rows are fetched in pages of this size so the whole result never has to sit in
            // memory at once.
            Integer pageResults = 5_000; // 5 thousand rows per page
            // The millisecond timestamp keeps download names distinct, for example task 42 gives
            // data-cleaner-42-<millis>-export.csv. createTempFile adds its own random part, so the
            // file on disk differs from the download name used at 344.
            String fileName = "data-cleaner-" + taskId + "-" + new Date().getTime() + "-export";
            File file = File.createTempFile(fileName, ".csv");
            // Because a header is set, CSVPrinter writes the header row as soon as it is built, so
            // a task with no matching rows still yields a file holding just that row.
            CSVFormat csvFileFormat = CSVFormat.EXCEL.withHeader("Space", "Page/Blogpost", "Field", "Affected Content", "Status", "Rule", "Link");
            try (FileWriter fileWriter = new FileWriter(file);
                 CSVPrinter csvFilePrinter = new CSVPrinter(fileWriter, csvFileFormat)) {

                DataCleanerTaskModel task = dataCleanerTaskService.getTaskById(taskId)
                        .orElse(null);

                // An unknown task id ends the export early; the printer is closed before the file
                // is deleted, and the response body carries the message as a JSON string.
                if (task == null) {
                    csvFilePrinter.close();
                    file.delete();
                    return Response.status(Response.Status.BAD_REQUEST)
                            .entity(new Gson().toJson("Cannot find task with such id = " + taskId)).build();
                }

                // Rule names are stored in the task meta under rules, keyed by the rule id as a
                // string, so rule 7 is looked up with the key "7".
                Map<String, String> rulesMeta = (Map) task.getMeta().get("rules");

                // page is post-incremented in the call, so requests go to pages 1, 2, 3 and so on.
                // The loop ends once the returned model reports a current page number greater than
                // its total page count.
                Integer page = 1;
                ListPaginationModel listPaginationModel;
                do {
                    listPaginationModel = dataCleanerResultService.getFilteredResults(taskId, page++, pageResults, project, object, status, rules, sortBy);
                    List<DataCleanerHistoryModel> histories = listPaginationModel.getObjList();
                    for (DataCleanerHistoryModel history : histories) {
                        try {
                            // Columns follow the header order. Page/Blogpost joins title and
                            // version, for example Payroll (v.3), and Link becomes
                            // baseUrl/display/HR/Payroll for space key HR.
                            csvFilePrinter.printRecord(
                                    history.getSpace()
                                            .get("name"),
                                    history.getCeo().get("title") + " (v." + history.getCeo().get("version") + ")",
                                    history.getObject(),
                                    history.getData(),
                                    DataCleanerResultStatusEnum.getStatus(history.getStatus())
                                            .toString(),
                                    rulesMeta.get("" + history.getRuleId()),
                                    String.format("%s/display/%s/%s", baseUrl, history.getSpace()
                                            .get("key"), history.getCeo()
                                            .get("title"))
                            );
                        } catch (IOException e) {
                            e.printStackTrace();
                            // Rethrowing reaches the catch at 338, which deletes the partly
                            // written file before the outer handler returns a server error.
                            throw e;
                        }

                    }
                } while (listPaginationModel.getCurrentPageNum() <= listPaginationModel.getTotalPages());

                // Flushing and closing here, before the response is built, ensures every row is on
                // disk before streamAndDelete starts copying the file.
                fileWriter.flush();
                fileWriter.close();
                csvFilePrinter.close();
            } catch (IOException | RuntimeException e) {
                // The temp file is removed on any write or runtime failure. An IOException then
                // becomes a server error response at 346, while a RuntimeException propagates out
                // of the method.
                file.delete();
                throw e;
            }

            // The file is not deleted here, because the entity is only written after this method
            // returns; streamAndDelete removes it once it has been copied.
            Response.ResponseBuilder response = Response.ok(streamAndDelete(file));
            response.header("Content-Disposition", "attachment; filename=" + fileName + ".csv");
            return response.build();
        } catch (IOException e) {
            e.printStackTrace();
            return Response.serverError().entity(new Gson().toJson(e.getMessage())).build();
        }
    }

    /**
     * Export result for latest scan for each template to CSV.
     *
     * @return csv with the result of latest scan for each template.
     */
    @POST
    @Path("/export/all")
    @Produces(MediaType.TEXT_PLAIN)
    public Response getExportForLatestTemplateTask() {
        try {
            // Uses the same page size as the single-task export, applied separately to each
            // template's task.
            Integer pageResults = 5_000;
            String fileName = "data-cleaner-whole-" + new Date().getTime() + "-export";
            File file = File.createTempFile(fileName, ".csv");
            CSVFormat csvFileFormat = CSVFormat.EXCEL.withHeader("Template Name", "Space", "Page/Blogpost", "Field", "Affected Content", "Status", "Rule");
            // The writer and printer are opened outside try-with-resources, so only the explicit
            // close calls at 410 to 412 release them.
            FileWriter fileWriter = new FileWriter(file);
            CSVPrinter csvFilePrinter = new CSVPrinter(fileWriter, csvFileFormat);

            // Each template adds rows only from its most recent task, so the export is one
            // snapshot per template, not full history.
            List<DataCleanerTemplateModel> allTemplates = dataCleanerTemplateService.getAllTemplates();

            for (DataCleanerTemplateModel template : allTemplates) {
                // A template with no last task, or whose task cannot be reloaded by id at 375,
                // contributes no rows and raises no error.
                DataCleanerTaskModel lastTask = dataCleanerTaskService.getLastTask(template.getId());
                if (lastTask != null) {
                    Integer taskId = lastTask.getId();
                    DataCleanerTaskModel task = dataCleanerTaskService.getTaskById(taskId).orElse(null);
                    if (task != null) {
                        Map<String, String> rulesMeta = (Map) task.getMeta().get("rules");

                        Integer page = 1;
                        ListPaginationModel listPaginationModel;
                        do {
                            // No project, object, status or rule filter is applied, and the sort
                            // key is passed as "0".
                            listPaginationModel = dataCleanerResultService.getFilteredResults(taskId, page++, pageResults, null, null, null, null, "0");
                            List<DataCleanerHistoryModel> histories = listPaginationModel.getObjList();
                            for (DataCleanerHistoryModel history : histories) {
                                try {
                                    csvFilePrinter.printRecord(
                                            template.getName(),
                                            history.getSpace()
                                                    .get("name"),
                                            history.getCeo().get("title") + " (v." + history.getCeo().get("version") + ")",
                                            history.getObject(),
                                            history.getData(),
                                            DataCleanerResultStatusEnum.getStatus(history.getStatus())
                                                    .toString(),
                                            rulesMeta.get("" + history.getRuleId())
                                    );
                                } catch (IOException e) {
                                    e.printStackTrace();
                                    throw e;
                                }

                            }
                        } while (listPaginationModel.getCurrentPageNum() <= listPaginationModel.getTotalPages());

                    }
                }

            }

            fileWriter.flush();
            fileWriter.close();
            csvFilePrinter.close();

            // The download name is the whole-export name with a timestamp, matching the pattern of
            // the single-task export.
            Response.ResponseBuilder response = Response.ok(streamAndDelete(file));
            response.header("Content-Disposition", "attachment; filename=" + fileName + ".csv");
            return response.build();
        } catch (IOException e) {
            e.printStackTrace();
            return Response.serverError().entity(new Gson().toJson(e.getMessage())).build();
        }
    }

    /** Streams the file to the response, then deletes it. */
    private static StreamingOutput streamAndDelete(File file) {
        // The lambda runs only when the container writes the response body, not when this method
        // is called.
        return output -> {
            try {
                Files.copy(file.toPath(), output);
            } finally {
                // Deleting in finally removes the temp file even when the copy fails partway, for
                // example if the client disconnects.
                file.delete();
            }
        };
    }
}
