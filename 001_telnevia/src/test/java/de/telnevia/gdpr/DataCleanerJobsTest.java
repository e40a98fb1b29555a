package de.telnevia.gdpr;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.net.http.HttpResponse;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;

import standin.Jobs;

/** The data cleaner: templates, rules, post-functions, schedules, tasks, results and ignore lists, on pages holding personal data. */
class DataCleanerJobsTest extends GdprHostTest {
    private static final String T = "/data-cleaner-template";
    private static final String PII = "{\"name\":\"PII\",\"enabled\":true,\"cql\":\"type = page\",\"cqlType\":\"cql\",\"objects\":[\"body\"],\"notificationType\":\"log\"}";

    @Override
    protected Path seed() {
        return Path.of("src/test/resources/datacleaner-seed.json");
    }

    private JsonObject template() throws Exception {
        return json("admin", "PUT", T + "/", PII).getAsJsonObject();
    }

    @Test
    void templatesAreCreatedChangedClonedAndDeleted() throws Exception {
        assertEquals(1, template().get("id").getAsInt());
        assertEquals("2", call("admin", "PUT", T + "/draft", "{}").body());
        assertEquals(2, json("admin", "GET", T + "/", null).getAsJsonArray().size());
        assertEquals("space = HR", json("admin", "POST", T + "/1", PII.replace("type = page", "space = HR")).getAsJsonObject().get("cql").getAsString());
        assertEquals("[CLONED] PII", json("admin", "PUT", T + "/clone/1", null).getAsJsonObject().get("name").getAsString());
        assertEquals(200, call("admin", "DELETE", T + "/2", null).statusCode());
        assertEquals("[CLONED] PII", json("admin", "GET", T + "/", null).getAsJsonArray().get(1).getAsJsonObject().get("name").getAsString());
        assertEquals("{}", call("admin", "POST", T + "/check-cql", "cql=space+%3D+HR").body());
        assertTrue(call("admin", "POST", T + "/check-cql", "cql=type+%3D%3D%3D+%28").body().contains("Could not parse cql"));
        assertEquals("Service user is empty", json("admin", "GET", T + "/status", null).getAsJsonObject().get("message").getAsString());
    }

    @Test
    void rulesAndBuiltInRulesAreKeptPerTemplate() throws Exception {
        template();
        JsonArray builtIn = json("admin", "GET", T + "/build-in", null).getAsJsonArray();
        assertEquals("[phone-international, ssn-us, email]", builtIn.asList().stream().map(r -> r.getAsJsonObject().get("id").getAsString()).toList().toString());
        call("admin", "PUT", T + "/rules/", "{\"templateId\":1,\"enabled\":true,\"name\":\"Alice\",\"searchType\":\"plain\",\"searchString\":\"Alice\",\"replaceType\":\"plain-text\",\"replaceString\":\"XXX\"}");
        assertEquals("\"success\"", call("admin", "POST", T + "/build-in", "{\"templateId\":1,\"selections\":\"ssn-us, email\"}").body());
        assertEquals("Bob", json("admin", "POST", T + "/rules/1", "{\"templateId\":1,\"enabled\":true,\"name\":\"Bob\",\"searchType\":\"plain\",\"searchString\":\"Bob\"}")
                .getAsJsonObject().get("name").getAsString());
        call("admin", "POST", T + "/rules/state", "id=2&state=false");
        assertEquals(false, json("admin", "GET", T + "/rules/2", null).getAsJsonObject().get("enabled").getAsBoolean());
        call("admin", "DELETE", T + "/rules/3", null);
        JsonArray rules = json("admin", "GET", T + "/rules/template/1", null).getAsJsonArray();
        assertEquals("Bob,US social security number", rules.get(0).getAsJsonObject().get("name").getAsString() + "," + rules.get(1).getAsJsonObject().get("name").getAsString());
        assertEquals(2, rules.size());
        assertEquals(200, call("admin", "POST", T + "/rules/regex", "regex=%5Cd%7B3%7D").statusCode());
        HttpResponse<String> bad = call("admin", "POST", T + "/rules/regex", "regex=a(b");
        assertEquals(400, bad.statusCode());
        assertTrue(bad.body().contains("Unclosed group"));
    }

    @Test
    void postFunctionsAreCreatedSwitchedAndDeleted() throws Exception {
        template();
        call("admin", "POST", T + "/post-function/", "{\"templateId\":1,\"name\":\"Comment\",\"enabled\":true,\"rules\":\"1\",\"notificationType\":\"comment\",\"notificationParameters\":{\"comment\":\"Cleaned\"}}");
        call("admin", "POST", T + "/post-function/", "{\"templateId\":1,\"name\":\"Mail\",\"enabled\":true,\"anyRuleEnabled\":true,\"notificationType\":\"notification\",\"notificationParameters\":{\"to\":\"admin\"}}");
        call("admin", "PUT", T + "/post-function/", "{\"id\":2,\"templateId\":1,\"name\":\"Label\",\"enabled\":true,\"anyRuleEnabled\":true,\"notificationType\":\"label\",\"notificationParameters\":{\"label\":\"pii\"}}");
        call("admin", "PUT", T + "/post-function/1/false", null);
        JsonArray functions = json("admin", "GET", T + "/post-function/1", null).getAsJsonArray();
        assertEquals(false, functions.get(0).getAsJsonObject().get("isEnabled").getAsBoolean());
        assertEquals("pii", functions.get(1).getAsJsonObject().getAsJsonObject("notificationParameters").get("label").getAsString());
        call("admin", "DELETE", T + "/post-function/1", null);
        assertEquals("Label", json("admin", "GET", T + "/post-function/1", null).getAsJsonArray().get(0).getAsJsonObject().get("name").getAsString());
    }

    @Test
    void schedulesAreKeptAndCronsDescribed() throws Exception {
        template();
        assertEquals("at 12:00", json("admin", "POST", T + "/scheduler/", "{\"templateId\":1,\"enabled\":true,\"cron\":\"0 0 12 * * ?\",\"taskType\":0}").getAsJsonObject().get("humanReadable").getAsString());
        call("admin", "POST", T + "/scheduler/", "{\"templateId\":1,\"enabled\":false,\"cron\":\"0 0 6 * * ?\",\"taskType\":1}");
        call("admin", "PUT", T + "/scheduler/2", "{\"templateId\":1,\"enabled\":true,\"cron\":\"0 0 6 ? * MON\",\"taskType\":1}");
        assertTrue(json("admin", "GET", T + "/scheduler/2", null).getAsJsonObject().get("enabled").getAsBoolean());
        assertEquals(2, json("admin", "GET", T + "/scheduler/cronsForTemplate/1", null).getAsJsonArray().size());
        assertEquals(404, call("admin", "GET", T + "/scheduler/9", null).statusCode());
        assertEquals("{\"isValid\":true,\"humanReadable\":\"at 06:00 at Monday day\"}", call("admin", "GET", T + "/scheduler/cron?cron=0+0+6+%3F+*+MON", null).body());
        assertEquals("{\"isValid\":false,\"humanReadable\":\"\"}", call("admin", "GET", T + "/scheduler/cron?cron=daily", null).body());
    }

    @Test
    void tasksAreRefusedWithoutLicenceAlsoWhenTheCronIsDue() throws Exception {
        template();
        assertEquals("The license is not valid", call("admin", "PUT", T + "/task/", "{\"templateId\":1,\"type\":0}").body());
        assertEquals("The license is not valid", call("admin", "PUT", T + "/task/", "{\"templateId\":1,\"type\":1}").body());
        assertEquals("[]", call("admin", "GET", T + "/task/tasks", null).body());
        assertEquals("null", call("admin", "GET", T + "/task/1", null).body());
        assertEquals("Task with such templateId not found. Nothing cancel.", call("admin", "DELETE", T + "/task/1", null).body());
        assertEquals("Canceled by request '0' tasks", call("admin", "GET", T + "/task/flush", null).body());

        HttpResponse<String> quick = call("admin", "POST", T + "/task/quick-user-anonymize", "{\"templateType\":\"user\",\"sourceUsers\":\"alice\",\"targetUser\":\"bob\"}");
        assertEquals("The license is not valid", quick.body());
        assertEquals("Quick user anonymization (alice->bob)", json("admin", "GET", T + "/-1", null).getAsJsonObject().get("name").getAsString());
        assertEquals("bob@example.com", json("admin", "GET", T + "/rules/template/-1", null).getAsJsonArray().get(2).getAsJsonObject().get("replaceString").getAsString());

        // the 10 s job: a due cron asks for a task, which the licence check refuses
        call("admin", "POST", T + "/scheduler/", "{\"templateId\":1,\"enabled\":true,\"cron\":\"* * * * * ?\",\"taskType\":0}");
        String job = "de.telnevia.confluence.gdpr.common.datacleaner.scheduling.DataCleanerTaskJobStarter:job";
        String lastRun = "de.telnevia.confluence.gdpr.datacleaner.last-run\u0000template-1";
        Jobs.runNow(host, job);
        Object first = host.getStore().pluginSettings.get(lastRun);
        Thread.sleep(1100);
        Jobs.runNow(host, job);
        assertTrue(Long.parseLong((String) host.getStore().pluginSettings.get(lastRun)) > Long.parseLong((String) first));
        assertEquals("{\"historicalTasks\":[]}", call("admin", "GET", "/data-cleaner-result/1", null).body());
    }

    @Test
    void resultsAnswerOnTheStoreAndRulesMatchOnePage() throws Exception {
        template();
        call("admin", "POST", T + "/build-in", "{\"templateId\":1,\"selections\":\"phone-international,ssn-us,email\"}");
        JsonArray found = json("admin", "POST", T + "/check-match", "templateId=1&ceo=2001").getAsJsonArray();
        assertEquals("+49 30 1234567<br>|123-45-6789<br>|alice@example.com<br>",
                String.join("|", found.asList().stream().map(f -> f.getAsJsonObject().get("data").getAsString()).toList()));
        assertEquals("bob@example.com<br>", json("admin", "POST", T + "/check-match", "templateId=1&ceo=2002").getAsJsonArray().get(2).getAsJsonObject().get("data").getAsString());

        assertEquals("{\"results\":[],\"totalPages\":0,\"page\":1}", call("admin", "POST", "/data-cleaner-result/results", "taskId=1&page=1&sortBy=0").body());
        assertEquals("{}", call("admin", "GET", "/data-cleaner-result/projects/1", null).body());
        assertEquals(400, call("admin", "POST", "/data-cleaner-result/export", "taskId=1").statusCode());
        assertEquals("Template Name,Space,Page/Blogpost,Field,Affected Content,Status,Rule", call("admin", "POST", "/data-cleaner-result/export/all", "").body().trim());
        assertTrue(call("admin", "POST", "/data-cleaner-result/anonymize", "templateId=1&itemIds=1").body().contains("no service user defined"));
    }

    @Test
    void ignoreListsArePagedImportedAndExported() throws Exception {
        for (String value : new String[] {"admin@example.com", "2003", "bob"}) {
            call("admin", "POST", "/data-cleaner/ignore/", "{\"templateId\":1,\"type\":\"text\",\"value\":\"" + value + "\",\"description\":\"keep\"}");
        }
        JsonObject page = json("admin", "GET", "/data-cleaner/ignore/?page=1&limit=2", null).getAsJsonObject();
        assertEquals("bob", page.getAsJsonArray("items").get(0).getAsJsonObject().get("value").getAsString());
        assertEquals(2, page.get("total").getAsInt());
        assertEquals(0, json("admin", "GET", "/data-cleaner/ignore/?page=3&limit=2", null).getAsJsonObject().getAsJsonArray("items").size());
        assertEquals("2002", json("admin", "PUT", "/data-cleaner/ignore/2", "{\"templateId\":1,\"type\":\"page\",\"value\":\"2002\"}").getAsJsonObject().get("value").getAsString());
        call("admin", "DELETE", "/data-cleaner/ignore/3", null);
        String export = call("admin", "GET", "/data-cleaner/ignore/export", null).body();
        assertTrue(export.contains("2002") && !export.contains("bob"));
        call("admin", "POST", "/data-cleaner/ignore/import", "{\"items\":[{\"templateId\":2,\"type\":\"text\",\"value\":\"x@example.com\"}]}");
        assertEquals(3, json("admin", "GET", "/data-cleaner/ignore/", null).getAsJsonObject().getAsJsonArray("items").size());
    }
}
