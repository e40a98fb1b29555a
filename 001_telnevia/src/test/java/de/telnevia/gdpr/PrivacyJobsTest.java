package de.telnevia.gdpr;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.atlassian.event.api.EventListener;
import com.atlassian.event.api.EventPublisher;
import com.atlassian.mail.Email;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import org.junit.jupiter.api.Test;

import standin.Jobs;
import standin.PluginEvents;

/** Data rules, data-subject requests and the user anonymizer, on spaces, pages, comments and watchers of the privacy seed. */
class PrivacyJobsTest extends GdprHostTest {
    private static final String DLA = "/data-level-agreement";
    private static final String RMD = "/request-my-data";
    private static final String UA = "/user-anonymizer";
    private static final String CONTENT = "{'sourceUserName':'bob','targetUserName':'ghost','cql':'space = DS','changePageCreator':'true',"
            + "'changeCommentAuthor':'true','changeAttachCreator':'true','changeMentionUser':'true','removeFromWatchers':'true','removePersonalSpace':'true','digitalSignature':'true'}";

    /** Receives what the plug-in publishes, as its own listeners do. */
    public static class Events {
        final List<Properties> got = new ArrayList<>();

        @EventListener
        public void on(Properties event) {
            got.add(event);
        }
    }

    @Override
    protected Path seed() {
        return Path.of("src/test/resources/privacy-seed.json");
    }

    private static String form(String... pairs) {
        StringBuilder form = new StringBuilder();
        for (int i = 0; i < pairs.length; i += 2) {
            form.append(i == 0 ? "" : "&").append(pairs[i]).append('=').append(URLEncoder.encode(pairs[i + 1], StandardCharsets.UTF_8));
        }
        return form.toString();
    }

    private void runTasksFrom(String user) throws Exception {
        call("admin", "POST", "/plugin-settings", ("{'rowsPerPage':20,'purgeAccessStatisticsAfter':30,'runTasksFromUser':'" + user
                + "','executionCount':20,'executionEntries':1000,'timeout':5}").replace('\'', '"'));
    }

    private JsonObject rule(String name, String cron, String cql, String type, String parameters, String notification) throws Exception {
        return json("admin", "PUT", DLA + "/", form("enabled", "true", "name", name, "cron", cron, "cql", cql, "type", type, "parameters", parameters,
                "notificationType", notification, "notificationParameters", "{\"emails\":\"dpo@example.com,admin@example.com\"}")).getAsJsonObject();
    }

    /** The anonymizer's job result once its job on the host's scheduler is done. */
    private JsonObject anonymizerJob() throws Exception {
        for (int i = 0; i < 100; i++) {
            JsonElement result = json("admin", "GET", UA + "/content-changes/job", null);
            if (!result.isJsonNull() && result.getAsString().contains("\"done\"")) {
                return JsonParser.parseString(result.getAsString()).getAsJsonObject();
            }
            Thread.sleep(50);
        }
        throw new AssertionError("the job did not end");
    }

    @Test
    void dataRulesAreManaged() throws Exception {
        assertEquals("error", json("admin", "GET", DLA + "/status", null).getAsJsonObject().get("status").getAsString());
        runTasksFrom("admin");
        assertEquals("ok", json("admin", "GET", DLA + "/status", null).getAsJsonObject().get("status").getAsString());
        int id = rule("Outdated", "0 0 2 * * ?", "label = outdated", "comment", "{\"comment\":\"Review\"}", "logging").get("id").getAsInt();
        int copy = json("admin", "POST", DLA + "/" + id + "/clone", null).getAsJsonObject().get("id").getAsInt();
        assertFalse(json("admin", "POST", DLA + "/" + copy + "/toggle", null).getAsJsonObject().get("enabled").getAsBoolean());
        assertEquals("Renamed", json("admin", "POST", DLA + "/" + copy, form("enabled", "true", "name", "Renamed", "cron", "0 0 3 * * ?", "cql", "type = page",
                "type", "comment", "parameters", "{}", "notificationType", "logging", "notificationParameters", "{}")).getAsJsonObject().get("name").getAsString());
        assertEquals(2, json("admin", "GET", DLA + "/", null).getAsJsonArray().size());
        call("admin", "DELETE", DLA + "/" + copy, null);
        assertEquals(404, call("admin", "GET", DLA + "/" + copy, null).statusCode());
        assertEquals("Outdated", json("admin", "GET", DLA + "/" + id, null).getAsJsonObject().get("name").getAsString());
        // a cron firing more often than hourly and CQL that can't be read are reported
        assertEquals("true false", call("bob", "POST", DLA + "/cron", "cron=0+0+2+*+*+%3F").body() + " " + call("bob", "POST", DLA + "/cron", "cron=*+*+*+*+*+%3F").body());
        assertEquals("null", call("admin", "POST", DLA + "/cql", form("cql", "label = outdated")).body());
        assertTrue(call("admin", "POST", DLA + "/cql", form("cql", "label = = x")).body().contains("Could not parse"));
        assertEquals(403, call("bob", "GET", DLA + "/", null).statusCode());
    }

    @Test
    void dataRulesRunWithTheirActionAndHistory() throws Exception {
        // without the user to run tasks from, the rule is disabled
        int id = rule("Outdated", "0 0 2 * * ?", "label = outdated", "comment", "{\"comment\":\"<p>Please review</p>\"}", "email").get("id").getAsInt();
        assertEquals(2, json("admin", "GET", DLA + "/" + id + "/run", null).getAsJsonObject().get("resultCode").getAsInt());
        runTasksFrom("admin");
        call("admin", "POST", DLA + "/" + id + "/toggle", null);
        assertEquals("Trying to create comment to 2 affected pages. 2002 done. 2003 done. ", json("admin", "GET", DLA + "/" + id + "/run", null).getAsJsonObject().get("details").getAsString());
        assertEquals("Please review", host.getStore().content(2002).getComments().get(1).getBodyAsString().replaceAll("<[^>]+>", ""));
        List<Object> mails = host.getStore().mails;
        assertEquals("admin@example.com", ((Email) mails.get(1)).getTo());
        assertTrue(((Email) mails.get(0)).getBody().contains("Old plan"));

        int restrict = rule("Restrict", "0 0 2 * * ?", "title = \"Old plan\"", "security", "{\"group\":\"confluence-administrators\"}", "logging").get("id").getAsInt();
        json("admin", "GET", DLA + "/" + restrict + "/run", null);
        assertEquals("confluence-administrators", host.getStore().content(2003).getContentPermissionSet("View").iterator().next().getGroupName());
        int remove = rule("Remove", "0 0 2 * * ?", "label = outdated", "delete", "{\"deleteOption\":\"delete-options-and-move-child-to-parents\"}", "logging").get("id").getAsInt();
        json("admin", "GET", DLA + "/" + remove + "/run", null);
        assertEquals(null, host.getStore().content(2003));

        JsonObject history = json("admin", "POST", DLA + "/filter", "page=1&ruleId=0").getAsJsonObject();
        assertEquals(4, history.getAsJsonArray("items").size());
        assertEquals(2, json("admin", "POST", DLA + "/filter", "page=1&ruleId=0&pageId=2002").getAsJsonObject().getAsJsonArray("items").size());
        assertEquals(0, json("admin", "POST", DLA + "/filter", "page=9&ruleId=0").getAsJsonObject().getAsJsonArray("items").size());
        assertTrue(call("admin", "GET", DLA + "/export?ruleId=" + id, null).body().contains("Outdated;Completed successfully;"));
    }

    @Test
    void scheduledRunAppliesFiredRulesAsTheTaskUser() throws Exception {
        runTasksFrom("admin");
        rule("Hourly", "0 0 * * * ?", "title = \"Old plan\"", "trash", "{}", "logging");
        rule("Too often", "* * * * * ?", "label = outdated", "trash", "{}", "logging");
        String job = "de.telnevia.confluence.gdpr.scheduling.DataLevelRulesJob:job";
        Jobs.runNow(host, job);
        host.getStore().pluginSettings.put("de.telnevia.confluence.gdpr.dla.last-run\u00001", "1");
        Jobs.runNow(host, job);
        assertEquals("deleted", host.getStore().content(2003).getContentStatus());
        assertTrue(host.getStore().content(2002).isCurrent());
        JsonObject history = json("admin", "POST", DLA + "/filter", "page=1&ruleId=2").getAsJsonObject();
        assertTrue(history.getAsJsonArray("items").get(0).getAsJsonObject().get("details").getAsString().contains("CRON expression is not valid"));
        assertFalse(json("admin", "GET", DLA + "/2", null).getAsJsonObject().get("enabled").getAsBoolean());
    }

    @Test
    void dataRequestsAreQueuedProcessedAndShown() throws Exception {
        assertEquals("true", call("admin", "POST", RMD + "/request", "user=bob").body());
        assertEquals("false", call("admin", "POST", RMD + "/request", "user=bob").body());
        assertEquals("false", call("admin", "POST", RMD + "/request", "user=nobody").body());
        call("admin", "POST", RMD + "/request", "user=alice");
        assertEquals(2, json("admin", "GET", RMD + "/queue", null).getAsJsonArray().size());
        call("admin", "DELETE", RMD + "/request", "id=2");
        assertEquals("cancel", json("admin", "GET", RMD + "/history", null).getAsJsonArray().get(0).getAsJsonObject().get("status").getAsString());
        assertEquals("Request 1 done", call("admin", "GET", RMD + "/proceed", null).body());
        assertEquals("No requests", call("admin", "GET", RMD + "/proceed", null).body());

        JsonObject general = json("bob", "GET", RMD + "/results/general?user=bob", null).getAsJsonObject();
        assertEquals(9, general.get("total").getAsInt());
        assertEquals("[2,1,1,1,1,1,1,1]", general.get("relations").toString());
        assertEquals(9, json("admin", "GET", RMD + "/results?user=bob&rowsPerPage=20&page=1", null).getAsJsonObject().getAsJsonArray("items").size());
        String csv = call("bob", "GET", RMD + "/export?user=bob", null).body();
        assertTrue(csv.contains("Mentioned in comment,Re: News (entityId:2006),News (entityId:2004),Demo space (DS)"), csv);
        assertEquals(403, call("alice", "GET", RMD + "/export?user=bob", null).statusCode());
    }

    @Test
    void scheduledJobProcessesTheNextRequestAsTheTaskUser() throws Exception {
        call("admin", "POST", RMD + "/request", "user=bob");
        runTasksFrom("admin");
        assertEquals("Request 1 done", Jobs.runNow(host, "requestMyDataJob").getMessage());
        assertEquals("done", json("admin", "GET", RMD + "/request?user=bob", null).getAsJsonObject().get("status").getAsString());
    }

    @Test
    void globalChangesAnonymizeTheUserButNoAdmin() throws Exception {
        Events events = new Events();
        host.getHostContext().getBean(EventPublisher.class).register(events);
        assertTrue(call("admin", "GET", UA + "/check-user/bob", null).body().contains("\"canUpdateUser\":true"));
        assertEquals(204, call("admin", "GET", UA + "/check-user/nobody", null).statusCode());
        assertEquals("{\"digitalSignature\":false}", call("admin", "GET", UA + "/check-additional-addons", null).body());
        assertEquals(403, call("admin", "POST", UA + "/global-changes", form("config", "{\"userName\":\"admin\",\"deleteFromGroups\":\"true\"}")).statusCode());

        String result = json("admin", "POST", UA + "/global-changes", form("config", "{'userName':'bob','target':'ghost','deleteFromGroups':'true',"
                + "'deleteFromGlobalPermissions':'true','clearProfile':'true','disable':'true','event':'true'}")).getAsString();
        assertTrue(result.contains("removed from groups confluence-users, support") && result.contains("User successfully disabled"), result);
        assertTrue(host.getStore().groupsOf("bob").isEmpty() && host.getStore().globalPermissions.isEmpty());
        assertEquals("", host.getStore().userProperties.get("bob").get("phone"));
        assertTrue(host.getStore().deactivated.contains("bob"));
        assertEquals("ghost", events.got.get(0).getProperty("targetUsername"));
    }

    @Test
    void contentChangesFindAndMoveTheUsersTracesAsAJob() throws Exception {
        call("admin", "POST", UA + "/content-changes/affected", form("config", CONTENT));
        String affected = anonymizerJob().toString();
        assertTrue(affected.contains("\"changerName\":\"changeMentionUser\",\"affectedContent\":\"2003, 2004, \""), affected);
        // the signature on 2001 names bobby, not bob
        assertTrue(affected.contains("\"changerName\":\"digitalSignature\",\"affectedContent\":\"2003, \""), affected);
        assertEquals("bob", host.getStore().content(2002).getCreator().getName());

        call("admin", "POST", UA + "/content-changes", form("config", CONTENT));
        assertTrue(anonymizerJob().toString().contains("\"successfullyChanged\":\"2005, \""));
        assertEquals("ghost", host.getStore().content(2002).getCreator().getName());
        assertEquals("ghost", host.getStore().content(2007).getCreator().getName());
        assertTrue(host.getStore().content(2006).getBodyAsString().contains("key-ghost"));
        assertEquals(null, host.getStore().space("~bob"));
        // the job has ended: its worker thread, now idle or running other work, is left alone
        assertEquals("Couldn't stop the task", json("admin", "PUT", UA + "/job", null).getAsString());
        assertEquals("finished", anonymizerJob().get("message").getAsString());
    }

    @Test
    void disablingThePluginStopsTheAnonymizerJob() throws Exception {
        assertEquals("Couldn't stop the task", json("admin", "PUT", UA + "/job", null).getAsString());
        call("admin", "POST", UA + "/content-changes/affected", form("config", CONTENT));
        assertEquals("finished", anonymizerJob().get("message").getAsString());
        PluginEvents.disabling(host);
        assertEquals("execution was stopped", anonymizerJob().get("message").getAsString());
    }
}
