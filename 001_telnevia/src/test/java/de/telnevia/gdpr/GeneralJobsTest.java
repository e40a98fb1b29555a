package de.telnevia.gdpr;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.confluence.core.ContentEntityObject;
import com.atlassian.confluence.core.SpaceContentEntityObject;
import com.atlassian.confluence.pages.Comment;
import com.google.gson.JsonObject;

import java.net.CookieManager;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Path;
import java.util.Date;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import de.telnevia.confluence.gdpr.ao.AnnouncingEntity;
import de.telnevia.gdpr.announcement.ao.AnnouncementEntity;
import net.java.ao.DBParam;
import org.junit.jupiter.api.Test;

import standin.Host;

/** The general jobs: settings, entry pages, pickers and intro markers, sessions, test data, upgrade tasks. */
class GeneralJobsTest extends GdprHostTest {
    private static final String CONFIG = "/admin/plugins/telnevia-gdpr/configuration.action";

    @Override
    protected Path seed() {
        return Path.of("src/test/resources/general-jobs-seed.json");
    }

    private Object setting(String namespace, String key) {
        return host.getStore().pluginSettings.get(namespace + "\u0000" + key);
    }

    private String key(String user) {
        return host.getStore().user(user).getKey().getStringValue();
    }

    @Test
    void pluginSettingsAreSavedAndShown() throws Exception {
        assertTrue(call("admin", "GET", CONFIG, null).body().contains("name=\"rowsPerPage\" value=\"20\""));
        // a purge period of 30 days or less and an unknown user are not taken
        String saved = call("admin", "POST", CONFIG, "formAction=save&rowsPerPage=50&purgeAccessStatisticsAfter=10&runTasksFromUser=nobody"
                + "&runGdprGroup=&trackAmplitudeStatistics=on&historyCount=7&executionEntries=100&taskTimeout=3").body();
        assertTrue(saved.contains("value=\"50\"") && saved.contains("value=\"30\""));
        assertEquals("alice", setting("de.telnevia.confluence.gdpr", "RUN_TASKS_FROM_USER"));
        assertTrue(saved.contains("Licence valid: false"));
        assertEquals(403, call("bob", "GET", CONFIG, null).statusCode());

        JsonObject settings = json("admin", "GET", "/plugin-settings", null).getAsJsonObject();
        assertEquals(50, settings.get("rowsPerPage").getAsInt());
        assertEquals(7, settings.get("executionCount").getAsInt());
        assertTrue(settings.get("trackAmplitudeStatistics").getAsBoolean());
        assertEquals(200, call("admin", "POST", "/plugin-settings", "{\"rowsPerPage\":40,\"purgeAccessStatisticsAfter\":60,\"runTasksFromUser\":\""
                + key("carol") + "\",\"allowedGroup\":\"\",\"trackIssueAccessStatistics\":true,\"trackAmplitudeStatistics\":false,"
                + "\"showAnnouncementInRealTime\":false,\"executionCount\":9,\"executionEntries\":99,\"timeout\":4}").statusCode());
        settings = json("admin", "GET", "/plugin-settings", null).getAsJsonObject();
        assertEquals("carol", settings.get("runTasksFromUser").getAsString());
        assertEquals(60, settings.get("purgeAccessStatisticsAfter").getAsInt());
        assertEquals(403, call("alice", "GET", "/plugin-settings", null).statusCode());
        assertEquals(403, call("alice", "POST", "/plugin-settings", "{\"rowsPerPage\":5,\"purgeAccessStatisticsAfter\":60,\"allowedGroup\":\"support\",\"executionCount\":9,\"executionEntries\":99,\"timeout\":4}").statusCode());
        assertEquals("{\"trackIssueAccessStatistics\":true,\"trackAmplitudeStatistics\":false,\"showAnnouncementInRealTime\":false}",
                call("bob", "GET", "/plugin-settings/for-user", null).body());

        JsonObject config = json("bob", "GET", "/general/config", null).getAsJsonObject();
        assertEquals("Unlicensed", config.get("licenseStatus").getAsString());
        assertEquals(key("bob"), config.get("userAccountId").getAsString());
        assertTrue(call("admin", "POST", CONFIG, "formAction=save&rowsPerPage=50&purgeAccessStatisticsAfter=40&runTasksFromUser=bob&historyCount=7&executionEntries=100&taskTimeout=3").body().contains("value=\"bob\""));
        assertEquals("ok", json("admin", "GET", "/data-cleaner-template/status", null).getAsJsonObject().get("status").getAsString());
    }

    @Test
    void entryPagesNeedTheAllowedGroup() throws Exception {
        assertTrue(call("bob", "GET", "/plugins/telnevia-gdpr/default.action", null).body().contains("Rows per page: 20"));
        assertTrue(call("carol", "GET", "/plugins/telnevia-gdpr/user-profile.action", null).body().contains("Licence valid: false"));
        call("admin", "POST", "/plugin-settings", "{\"rowsPerPage\":30,\"purgeAccessStatisticsAfter\":60,\"allowedGroup\":\"support\",\"executionCount\":9,\"executionEntries\":99,\"timeout\":4}");
        assertTrue(call("alice", "GET", "/plugins/telnevia-gdpr/default.action", null).body().contains("Licence valid: false"));
        assertTrue(call("bob", "GET", "/plugins/telnevia-gdpr/default.action", null).body().contains("You are not allowed"));
        assertTrue(call("bob", "GET", "/plugins/telnevia-gdpr/user-profile.action", null).body().contains("You are not allowed"));
        assertTrue(call(null, "GET", "/plugins/telnevia-gdpr/default.action", null).body().contains("You are not allowed"));
    }

    @Test
    void pickersAndIntroMarkers() throws Exception {
        assertEquals(4, json("admin", "GET", "/picker/user?query=a", null).getAsJsonArray().size());
        assertEquals(403, call("bob", "GET", "/picker/user?query=a", null).statusCode());
        assertEquals(400, call("admin", "GET", "/picker/user", null).statusCode());
        assertEquals("[\"confluence-administrators\",\"confluence-users\"]", ids(json("admin", "GET", "/picker/groups?q=conf", null).toString()));
        assertEquals("[\"confluence-administrators\",\"confluence-users\"]", ids(json("admin", "GET", "/picker/gdpr-groups", null).toString()));
        assertEquals(403, call("carol", "GET", "/picker/groups", null).statusCode());
        assertEquals("[\"DS\",\"HR\"]", ids(json("admin", "GET", "/picker/spaces?q=ds,hum", null).toString()));
        assertEquals("[\"1002\",\"1005\"]", ids(json("admin", "GET", "/picker/pages?spaceKey=HR", null).toString()));
        assertEquals("[\"1005\"]", ids(json("admin", "GET", "/picker/pages?spaceKey=HR&q=holi", null).toString()));
        assertEquals(403, call("bob", "GET", "/picker/spaces?q=ds", null).statusCode());

        assertEquals("false", call("bob", "GET", "/intro/announcing/bob", null).body());
        assertEquals("true", call("bob", "GET", "/intro/announcing/bob", null).body());
        assertEquals("false", call("bob", "GET", "/intro/data-rules/bob", null).body());
        assertEquals(200, call("bob", "DELETE", "/intro/announcing/bob", null).statusCode());
        assertEquals("false", call("bob", "GET", "/intro/announcing/bob", null).body());
        assertEquals("true", call("bob", "GET", "/intro/data-rules/bob", null).body());
        assertEquals(500, call("bob", "GET", "/intro/announcing/nobody", null).statusCode());
    }

    private static String ids(String json) {
        return json.replaceAll("\\{\"id\":(\"[^\"]*\")[^}]*}", "$1");
    }

    @Test
    void deletingTheSessionSignsTheUserOut() throws Exception {
        HttpClient bob = loggedIn("bob");
        HttpClient carol = loggedIn("carol");
        assertEquals(200, send(bob, "GET", "/plugin-settings/for-user").statusCode());
        assertEquals(200, send(bob, "DELETE", "/sessions/user").statusCode());
        assertEquals(401, send(bob, "GET", "/plugin-settings/for-user").statusCode());
        assertEquals(401, send(bob, "DELETE", "/sessions/user").statusCode());
        assertEquals(200, send(carol, "GET", "/plugin-settings/for-user").statusCode());
    }

    private HttpClient loggedIn(String user) throws Exception {
        HttpClient browser = HttpClient.newBuilder().cookieHandler(new CookieManager()).build();
        browser.send(HttpRequest.newBuilder(URI.create(host.getBaseUrl() + "/dologin.action"))
                .header("Content-Type", "application/x-www-form-urlencoded")
                .POST(HttpRequest.BodyPublishers.ofString("os_username=" + user + "&os_password=" + user)).build(), HttpResponse.BodyHandlers.discarding());
        return browser;
    }

    private HttpResponse<String> send(HttpClient browser, String method, String path) throws Exception {
        return browser.send(HttpRequest.newBuilder(URI.create(host.getBaseUrl() + REST + path))
                .method(method, HttpRequest.BodyPublishers.noBody()).build(), HttpResponse.BodyHandlers.ofString());
    }

    @Test
    void testDataFillsTheStore() throws Exception {
        List<String> ids = List.of(new com.google.gson.Gson().fromJson(
                call("admin", "GET", "/test-data/?spaceKey=DS&users=dave,erin&pageCount=3&blogCount=2", null).body(), String[].class));
        assertEquals(5, ids.size());
        List<ContentEntityObject> created = ids.stream().map(id -> host.getStore().content(Long.parseLong(id))).collect(Collectors.toList());
        assertEquals("[page, page, page, blogpost, blogpost]", created.stream().map(ContentEntityObject::getType).collect(Collectors.toList()).toString());
        assertTrue(created.stream().allMatch(c -> "DS".equals(((SpaceContentEntityObject) c).getSpaceKey())
                && Set.of("dave", "erin").contains(c.getCreator().getName())));
        assertTrue(host.getStore().contents.values().stream().anyMatch(c -> c instanceof Comment && created.contains(((Comment) c).getContainer())));
        assertEquals("dave@autogenerate", host.getStore().user("dave").getEmail());
        assertTrue(host.getStore().groups.get("confluence-users").contains("erin"));

        assertEquals("[\"frank\",\"gina\"]", call("admin", "GET", "/test-data/create-users?users=frank,gina", null).body());
        assertTrue(host.getStore().groups.get("confluence-users").containsAll(Set.of("frank", "gina")));
        assertEquals(403, call("bob", "GET", "/test-data/?spaceKey=DS&users=zed", null).statusCode());
        assertEquals(403, call("bob", "GET", "/test-data/create-users?users=zed", null).statusCode());
        assertNull(host.getStore().user("zed"));
    }

    @Test
    void upgradeTasksRunOnceOnStart() throws Exception {
        String anonymizer = "de.telnevia.confluence.gdpr.component.service.UserAnonymizerService";
        // 001: the run-tasks user left a name the jobs find; 002: the old hide flags moved to the users' properties; 003: the empty key gone
        assertEquals("alice", setting("de.telnevia.confluence.gdpr", "RUN_TASKS_FROM_USER"));
        assertEquals("true", host.getStore().userProperties.get("bob").get("gdpr-custom-profile-visibility"));
        assertEquals("false", host.getStore().userProperties.get("carol").get("gdpr-custom-profile-visibility"));
        assertNull(setting("de.confluence.confluence.gdpr.service.ProfileVisibility.my.profile", "bob"));
        assertNull(setting(anonymizer, ""));
        assertEquals("5", setting("de.telnevia.confluence.dgpr-tools", "ao-model-version"));
        assertEquals("ok", json("admin", "GET", "/data-cleaner-template/status", null).getAsJsonObject().get("status").getAsString());

        // a store left by model 3 with an announcement of the older generation: a restart runs 004 alone
        host.getHostContext().getBean(ActiveObjects.class).create(AnnouncingEntity.class, new DBParam("NAME", "Privacy"),
                new DBParam("CREATOR", key("admin")), new DBParam("STYLE", "bottom"), new DBParam("IS_PINNED", true), new DBParam("START_DATE", new Date()));
        host.getStore().pluginSettings.put("de.telnevia.confluence.dgpr-tools\u0000ao-model-version", "3");
        host.getStore().pluginSettings.put(anonymizer + "\u0000", "stale");
        try (Host again = new Host(host.getBaseUrl(), host.getStore()).start()) {
            AnnouncementEntity announcement = again.getHostContext().getBean(ActiveObjects.class).find(AnnouncementEntity.class)[0];
            assertEquals(1, announcement.getVersion());
            assertEquals("pin-bottom", announcement.getStyle());
            assertEquals("[\"" + key("admin") + "\"]", announcement.getContributors());
            assertTrue(announcement.getIsShowInPeriod());
            assertEquals("", announcement.getSpaces());
            assertEquals("alice", setting("de.telnevia.confluence.gdpr", "RUN_TASKS_FROM_USER"));
            assertEquals("stale", setting(anonymizer, ""));
            assertEquals("5", setting("de.telnevia.confluence.dgpr-tools", "ao-model-version"));
        }
    }
}
