/*
 * Drives the version-3 data-cleaner REST endpoints of the GDPR plug-in on the test host, using the
 * inherited call and json helpers to send requests as a user. The template helper creates an empty
 * template and then writes its draft, so each test must publish before the published listings show
 * that draft. The tests cover the template lifecycle, the draft's actions and conditions, the
 * ignored lists, tasks and the CSV export. Tasks end asynchronously, so their results are read
 * from TaskDCManager by polling in endedTasks.
 */
package de.telnevia.gdpr;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import de.telnevia.gdpr.newDC.manager.TaskDCManager;
import de.telnevia.gdpr.shared.newDC.model.task.TaskDCModel;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.URI;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.Base64;
import java.util.List;

import org.junit.jupiter.api.Test;

/** Data-cleaner templates v3 (newDC): templates, actions, conditions, ignored lists, tasks, CSV stream. */
class NewDataCleanerJobsTest extends GdprHostTest {

    /** A published template with a draft of the given body (without "id"); returns its id. */
    private int template(String name, String draft) throws Exception {
        // POST with an empty body creates the template; its id is needed in both the path and the
        // body of the following PUT.
        int id = json("admin", "POST", "/templates/", "{}").getAsJsonObject().get("id").getAsInt();
        // The draft text is appended right after the name, so it must start with a comma or be
        // empty; for example, id 5 with ",\"fields\":[]" sends
        // {"id":5,"name":"People","fields":[]}.
        call("admin", "PUT", "/templates/" + id, "{\"id\":" + id + ",\"name\":\"" + name + "\"" + draft + "}");
        return id;
    }

    @Test
    void templatesAreDraftedPublishedTrashedAndRestored() throws Exception {
        int a = template("Phones", "");
        int b = template("Mails", "");
        // The draft is readable before any publish.
        assertEquals("Phones", json("admin", "GET", "/templates/" + a + "/draft", null).getAsJsonObject().get("name").getAsString());
        JsonObject published = json("admin", "POST", "/templates/" + a + "/publish", "{\"comment\":\"first\"}").getAsJsonObject();
        assertEquals("current", published.get("templateType").getAsString());
        assertEquals("first", published.get("comment").getAsString());
        call("admin", "POST", "/templates/" + b + "/publish", "{\"comment\":\"x\"}");
        // The filter "pho" matches Phones but not Mails, so only one item comes back.
        JsonArray found = json("admin", "GET", "/templates?name=pho", null).getAsJsonObject().getAsJsonArray("items");
        assertEquals(1, found.size());
        assertEquals(a, found.get(0).getAsJsonObject().get("id").getAsInt());

        call("admin", "PUT", "/templates/" + a, "{\"id\":" + a + "}");
        // The draft holds whatever the last PUT sent, here the new name.
        call("admin", "PUT", "/templates/" + a, "{\"id\":" + a + ",\"name\":\"Renamed\"}");
        assertEquals("Renamed", json("admin", "GET", "/templates/" + a + "/draft", null).getAsJsonObject().get("name").getAsString());
        call("admin", "POST", "/templates/" + a + "/revert", null);
        // After a revert there is no draft left, and the body is the literal JSON null.
        assertEquals("null", call("admin", "GET", "/templates/" + a + "/draft", null).body());

        call("admin", "DELETE", "/templates/" + a, null);
        call("admin", "DELETE", "/templates/" + b, null);
        assertEquals(2, json("admin", "GET", "/templates?templateType=trash", null).getAsJsonObject().get("count").getAsInt());
        // Restoring one template leaves only the other in the trash, so restoreAll returns an
        // array of one.
        assertEquals("current", json("admin", "POST", "/templates/" + a + "/restore", null).getAsJsonObject().get("templateType").getAsString());
        assertEquals(1, json("admin", "POST", "/templates/restoreAll", null).getAsJsonArray().size());
        assertEquals(2, json("admin", "GET", "/templates", null).getAsJsonObject().get("count").getAsInt());
        // The published name is still Phones, because the Renamed draft was reverted before the
        // delete.
        assertEquals("Phones", json("admin", "GET", "/templates/" + a, null).getAsJsonObject().get("name").getAsString());
    }

    @Test
    void actionsOfTheDraftAreAddedUpdatedAndDeleted() throws Exception {
        int id = template("Acts", "");
        call("admin", "POST", "/templates/" + id + "/actions", "{\"name\":\"Comment\",\"actionType\":\"addComment\"}");
        // Each POST returns the draft's whole action list in insertion order, so index 0 is the
        // Comment action and index 1 is the Label action.
        JsonArray actions = json("admin", "POST", "/templates/" + id + "/actions", "{\"name\":\"Label\",\"actionType\":\"addLabel\"}").getAsJsonArray();
        assertEquals(2, actions.size());
        String actionId = actions.get(0).getAsJsonObject().get("id").getAsString();
        assertEquals("Comment", json("admin", "GET", "/templates/" + id + "/actions/" + actionId, null).getAsJsonObject().get("name").getAsString());
        call("admin", "PUT", "/templates/" + id + "/actions/" + actionId, "{\"id\":\"" + actionId + "\",\"name\":\"Mail\",\"actionType\":\"sendEmail\"}");
        call("admin", "DELETE", "/templates/" + id + "/actions/" + actions.get(1).getAsJsonObject().get("id").getAsString(), null);
        call("admin", "POST", "/templates/" + id + "/publish", "{\"comment\":\"c\"}");
        // The listing reflects the published template: the renamed sendEmail action stays and the
        // deleted Label is gone.
        JsonArray left = json("admin", "GET", "/templates/" + id + "/actions", null).getAsJsonArray();
        assertEquals(1, left.size());
        assertEquals("sendEmail", left.get(0).getAsJsonObject().get("actionType").getAsString());
    }

    @Test
    void conditionsAreFilteredByNameStatusAndType() throws Exception {
        int id = template("Conds", "");
        // The doubled escaping yields JSON "\\d+", which decodes to the regex \d+.
        call("admin", "POST", "/templates/" + id + "/conditions", "{\"name\":\"Phone\",\"conditionType\":\"regex\",\"searchString\":\"\\\\d+\",\"status\":true}");
        call("admin", "POST", "/templates/" + id + "/conditions", "{\"name\":\"Name\",\"conditionType\":\"text\",\"searchString\":\"Alice\",\"status\":false}");
        JsonArray all = json("admin", "POST", "/templates/" + id + "/conditions", "{\"name\":\"People\",\"conditionType\":\"anyUser\",\"status\":true}").getAsJsonArray();
        // Index 1 is the Name condition, the second one added.
        String nameId = all.get(1).getAsJsonObject().get("id").getAsString();
        assertEquals("Alice", json("admin", "GET", "/templates/" + id + "/conditions/" + nameId, null).getAsJsonObject().get("searchString").getAsString());
        call("admin", "PUT", "/templates/" + id + "/conditions/" + nameId, "{\"id\":\"" + nameId + "\",\"name\":\"Name\",\"conditionType\":\"text\",\"searchString\":\"Bob\",\"status\":true}");
        call("admin", "DELETE", "/templates/" + id + "/conditions/" + all.get(2).getAsJsonObject().get("id").getAsString(), null);
        call("admin", "POST", "/templates/" + id + "/publish", "{\"comment\":\"c\"}");
        // Phone and the updated Name have status true, and People was deleted, so the count is 2.
        assertEquals(2, json("admin", "GET", "/templates/" + id + "/conditions?status=true", null).getAsJsonObject().get("count").getAsInt());
        // The name and type filters combine: "nam" with type text leaves only Name, which now
        // searches Bob.
        JsonArray byName = json("admin", "GET", "/templates/" + id + "/conditions?name=nam&type=text", null).getAsJsonObject().getAsJsonArray("items");
        assertEquals(1, byName.size());
        assertEquals("Bob", byName.get(0).getAsJsonObject().get("searchString").getAsString());
        // No condition of type user was added, so the count is 0.
        assertEquals(0, json("admin", "GET", "/templates/" + id + "/conditions?type=user", null).getAsJsonObject().get("count").getAsInt());
    }

    @Test
    void ignoredListIsStoredForAdminsOnly() throws Exception {
        JsonObject list = json("admin", "POST", "/templates/ignoredList/", "{\"templateId\":1,\"type\":\"text\",\"value\":\"alice\"}").getAsJsonObject();
        assertEquals("alice", list.get("value").getAsString());
        assertTrue(list.get("id").getAsInt() > 0);
        // A non-admin user gets 403 for the same request.
        assertEquals(403, call("bob", "POST", "/templates/ignoredList/", "{\"templateId\":1,\"type\":\"text\",\"value\":\"x\"}").statusCode());
    }

    /** The template's ended tasks, once there are at least the given number of them. */
    private List<TaskDCModel> endedTasks(int templateId, int count) throws InterruptedException {
        // Reads the ended tasks through the manager component rather than over REST.
        TaskDCManager tasks = host.getComponent(TaskDCManager.class);
        List<TaskDCModel> done = tasks.getHistoricalTasksForTemplate(templateId);
        // Polls up to 100 times at 100 ms, about 10 seconds, refetching the history each round. If
        // the count is not reached it returns what it has, so the caller's get may throw instead
        // of failing an assertion.
        for (int i = 0; i < 100 && done.size() < count; i++, done = tasks.getHistoricalTasksForTemplate(templateId)) {
            Thread.sleep(100);
        }
        return done;
    }

    @Test
    void taskFindsMatchesOutsideTheIgnoredLists() throws Exception {
        // The only occurrence of "1000" is executionEntries, which the second run replaces with 1.
        // runTasksFromUser names the user tasks run as.
        String settings = "{\"rowsPerPage\":20,\"purgeAccessStatisticsAfter\":30,\"runTasksFromUser\":\"admin\",\"allowedGroup\":\"\","
                + "\"trackIssueAccessStatistics\":true,\"trackAmplitudeStatistics\":false,\"showAnnouncementInRealTime\":true,\"executionCount\":20,\"executionEntries\":1000,\"timeout\":5}";
        call("admin", "POST", "/plugin-settings", settings);
        // The draft restricts the search to the author and body fields of content found by the CQL
        // "space = DS".
        int id = template("People", ",\"fields\":[\"author\",\"body\"],\"scopeType\":{\"scopeType\":\"cql\",\"scopeValue\":\"space = DS\"}");
        // After Java and JSON unescaping, the regex condition becomes \+49 [0-9 ]+.
        String[][] conditions = {{"regex", "\\\\+49 [0-9 ]+"}, {"anyUser", ""}, {"text", "Hello"}, {"user", "bob"}};
        for (String[] c : conditions) {
            call("admin", "POST", "/templates/" + id + "/conditions", "{\"name\":\"" + c[0] + "\",\"conditionType\":\"" + c[0] + "\",\"searchString\":\"" + c[1] + "\"}");
        }
        // lastModifier in the publish response is the admin's key, which the second ignored entry
        // below uses as its text value.
        String adminKey = json("admin", "POST", "/templates/" + id + "/publish", "{\"comment\":\"go\"}").getAsJsonObject().get("lastModifier").getAsString();
        // the admin's page 1001 matches only by its phone number and its author: both are ignored
        call("admin", "POST", "/templates/ignoredList/", "{\"templateId\":" + id + ",\"type\":\"regex\",\"value\":\"\\\\+49.*\"}");
        call("admin", "POST", "/templates/ignoredList/", "{\"templateId\":" + id + ",\"type\":\"text\",\"value\":\"" + adminKey + "\"}");

        // There is no template 99, so the task request is answered with 404.
        assertEquals(404, call("admin", "POST", "/tasks", "{\"templateId\":99}").statusCode());
        assertEquals(0, json("admin", "POST", "/tasks", "{\"templateId\":" + id + "}").getAsJsonObject().get("status").getAsInt());
        call("admin", "GET", "/tasks", null);
        TaskDCModel task = endedTasks(id, 1).get(0);
        assertEquals("END", task.getTaskMessage());
        // Exactly one entity matched outside the ignored lists.
        assertEquals(1, task.getTaskAffectedNum());

        // one entry per execution: the same search is cancelled once it has found the page
        call("admin", "POST", "/plugin-settings", settings.replace("1000", "1"));
        json("admin", "POST", "/tasks", "{\"templateId\":" + id + "}");
        call("admin", "GET", "/tasks", null);
        // The second ended task, index 1, stopped at the new per-execution limit of 1, and its
        // message names that limit.
        assertEquals("Canceled by entities limit per execution 1. Please check app settings.", endedTasks(id, 2).get(1).getTaskMessage());
    }

    @Test
    void templatesStreamAsCsv() throws Exception {
        for (String name : new String[] {"Phones", "Mails"}) {
            // Each template is published as soon as it is created.
            call("admin", "POST", "/templates/" + template(name, "") + "/publish", "{\"comment\":\"x\"}");
        }
        // the export pauses after each row it streams: read the rows as they come
        HttpRequest request = HttpRequest.newBuilder(URI.create(host.getBaseUrl() + REST + "/tasks22"))
                .header("Authorization", "Basic " + Base64.getEncoder().encodeToString("admin:admin".getBytes())).build();
        // The body is read as a stream, so rows can be checked as they arrive rather than after
        // the whole export.
        try (BufferedReader rows = new BufferedReader(new InputStreamReader(client.send(request, HttpResponse.BodyHandlers.ofInputStream()).body()))) {
            // Rows are separated by semicolons, and the header comes first.
            assertEquals("Name;Last modifier", rows.readLine());
            assertTrue(rows.readLine().startsWith("Phones;"));
        }
    }
}
