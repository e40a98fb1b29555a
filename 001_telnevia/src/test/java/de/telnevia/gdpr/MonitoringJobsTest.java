package de.telnevia.gdpr;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.confluence.core.ContentPermissionManager;
import com.atlassian.confluence.security.ContentPermission;
import com.atlassian.confluence.security.SpacePermissionManager;
import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.google.gson.JsonObject;

import java.net.http.HttpResponse;
import java.nio.file.Path;
import java.util.Collections;
import java.util.Date;

import de.telnevia.confluence.gdpr.ao.AccessStatisticsEntity;
import org.junit.jupiter.api.Test;

import standin.HostStore;
import standin.Jobs;

/** Access statistics and their purge job, profile visibility, permission monitoring, troubleshooting. */
class MonitoringJobsTest extends GdprHostTest {
    @Override
    protected Path seed() {
        return Path.of("src/test/resources/monitoring-seed.json");
    }

    private JsonObject post(String path, String form) throws Exception {
        return json("admin", "POST", path, form).getAsJsonObject();
    }

    @Test
    void pageViewsAreRecordedFilteredAndExported() throws Exception {
        call("alice", "PUT", "/access-statistics/", "pageId=1002");
        assertEquals("{\"id\":\"1002\",\"type\":\"page\",\"status\":\"current\",\"title\":\"Contacts\"}", call("carol", "GET", "/rest/api/content/1002", null).body());
        assertEquals(200, call("carol", "GET", "/rest/api/content/1003", null).statusCode());
        call("bob", "PUT", "/access-statistics/", "pageId=1001");
        // tracking off and one row a page: a later view is not recorded
        call("admin", "POST", "/plugin-settings", "{\"rowsPerPage\":1,\"purgeAccessStatisticsAfter\":40,\"trackIssueAccessStatistics\":false,\"executionCount\":9,\"executionEntries\":99,\"timeout\":4}");
        assertFalse(json("admin", "GET", "/plugin-settings", null).getAsJsonObject().get("trackIssueAccessStatistics").getAsBoolean());
        call("bob", "PUT", "/access-statistics/", "pageId=1002");

        JsonObject hr = post("/access-statistics/", "spaceKey=HR&page=2&orderBy=dateAsc");
        assertEquals(2, hr.get("totalPages").getAsInt());
        assertTrue(hr.get("items").toString().contains("Carol Cole") && hr.get("items").toString().contains("rest"));
        assertEquals(1, post("/access-statistics/", "userName=bob").get("totalPages").getAsInt());
        assertEquals(0, post("/access-statistics/", "pageId=1002&fromDate=" + (System.currentTimeMillis() + 60000)).get("totalPages").getAsInt());
        String csv = call("admin", "GET", "/access-statistics/get-all?pageId=1002", null).body();
        assertTrue(csv.startsWith("Date,Space,Page,User,IP Address,Type") && csv.contains("Human resources,Contacts,Alice Archer,localhost,browser"));
        assertEquals(2, csv.lines().filter(l -> l.contains("Contacts")).count());
        // the service refuses a user outside the admins, and this resource leaves its refusal uncaught
        assertEquals(500, call("bob", "POST", "/access-statistics/", "spaceKey=HR").statusCode());
    }

    @Test
    void purgeJobDeletesRowsOlderThanThePurgeSetting() throws Exception {
        call("alice", "PUT", "/access-statistics/", "pageId=1001");
        call("bob", "PUT", "/access-statistics/", "pageId=1002");
        AccessStatisticsEntity old = host.getComponent(ActiveObjects.class).find(AccessStatisticsEntity.class)[0];
        old.setTimeStamp(new Date(System.currentTimeMillis() - 40L * 24 * 3600 * 1000));
        old.save();
        Jobs.runNow(host, "de.telnevia.confluence.gdpr.scheduling.AccessStatPurgeJob:job");
        AccessStatisticsEntity[] left = host.getComponent(ActiveObjects.class).find(AccessStatisticsEntity.class);
        assertEquals(1, left.length);
        assertEquals(1002L, left[0].getPageId());
    }

    @Test
    void profileVisibilityRulesStateAndFilter() throws Exception {
        // UpgradeTask002 moved the seeded old per-user setting of carol into her profile
        assertEquals("{\"configOwnProfile\":{\"allowConfigOwnProfile\":false,\"hideFromEveryone\":true}}", call("carol", "GET", "/profile-visibility/my", null).body());
        assertNull(host.getStore().pluginSettings.get("de.confluence.confluence.gdpr.service.ProfileVisibility.my.profile\u0000carol"));

        call("admin", "PUT", "/profile-visibility/", "targetGroup=support&visibleGroups=confluence-users");
        call("admin", "PUT", "/profile-visibility/", "targetGroup=confluence-users&visibleGroups=confluence-administrators");
        assertEquals("[{\"targetGroup\":\"support\",\"visibleGroups\":[\"confluence-users\"]}]",
                call("admin", "DELETE", "/profile-visibility/", "targetGroupName=confluence-users").body());
        assertEquals(403, call("alice", "PUT", "/profile-visibility/", "targetGroup=support&visibleGroups=support").statusCode());
        assertEquals("[\"support\"]", json("bob", "GET", "/profile-visibility/", null).getAsJsonObject().get("selectedGroups").toString());

        call("admin", "POST", "/profile-visibility/state", "state=custom");
        assertEquals("{\"state\":\"custom\"}", call("bob", "GET", "/profile-visibility/state", null).body());
        assertEquals(200, call("alice", "GET", "/display/~bob", null).statusCode());
        assertTrue(call("carol", "GET", "/users/viewuserprofile.action?username=bob", null).body().contains("Bob Baker"));
        HttpResponse<String> hidden = call("bob", "GET", "/display/~alice", null);
        assertEquals(302, hidden.statusCode());
        assertTrue(call("bob", "GET", hidden.headers().firstValue("Location").orElseThrow().replace(host.getBaseUrl(), ""), null).body().contains("You are not allowed"));

        call("admin", "POST", "/profile-visibility/state", "state=allowConfigOwnProfile");
        call("bob", "POST", "/profile-visibility/my/hide", null);
        assertEquals(302, call("alice", "GET", "/users/viewuserprofile.action?username=bob", null).statusCode());
        call("bob", "POST", "/profile-visibility/my/show", null);
        assertEquals(200, call("alice", "GET", "/display/~bob", null).statusCode());
        assertTrue(call("bob", "GET", "/profile-visibility/my", null).body().contains("\"allowConfigOwnProfile\":true,\"hideFromEveryone\":false"));
    }

    @Test
    void permissionChangesAndCurrentPermissionsAreMonitored() throws Exception {
        HostStore store = host.getStore();
        AuthenticatedUserThreadLocal.set(store.user("admin"));
        host.getComponent(SpacePermissionManager.class).removePermission(store.space("DS").getPermissions().get(1));
        host.getComponent(ContentPermissionManager.class).addContentPermission(ContentPermission.createUserPermission("View", store.user("bob")), store.content(1002));
        AuthenticatedUserThreadLocal.set(null);

        String bob = post("/permission-monitoring/historical", "eventType=ALL&userName=bob&orderBy=dateAsc").get("items").toString();
        assertTrue(bob.indexOf("Added permission EDITSPACE") < bob.indexOf("Removed permission EDITSPACE")
                && bob.contains("Human resources") && bob.contains("Added permission View"));
        assertTrue(post("/permission-monitoring/historical", "eventType=ALL&groupName=support").toString().contains("User added to group"));
        assertEquals(403, call("bob", "POST", "/permission-monitoring/historical", "eventType=ALL&userName=bob").statusCode());

        String current = post("/permission-monitoring/current", "spaceKey=HR").get("items").toString();
        assertTrue(current.contains("Export space") && current.contains("membersOfGroupTerm=support"));
        assertFalse(post("/permission-monitoring/current", "userName=bob").toString().contains("Add and edit pages"));
        assertTrue(call("admin", "GET", "/permission-monitoring/txt/current?spaceKey=HR", null).body().contains("Human resources,Alice Archer,Direct permission,Export space"));
        String csv = call("admin", "GET", "/permission-monitoring/txt/historical?eventType=ALL&userName=bob", null).body();
        assertEquals(4, csv.lines().count());
        assertEquals(403, call("bob", "GET", "/permission-monitoring/txt/current?spaceKey=HR", null).statusCode());

        store.audit.addAll(Collections.nCopies(10_000, store.audit.get(0)));
        assertEquals(406, call("admin", "GET", "/permission-monitoring/txt/historical?eventType=ALL&userName=bob", null).statusCode());
    }

    @Test
    void troubleshootingShowsExportsAndImports() throws Exception {
        call("admin", "PUT", "/announcing/", "isActive=true&name=Privacy&type=popup&title=T&content=C&accept=OK&decline=No&body=b");
        call("alice", "PUT", "/access-statistics/", "pageId=1001");
        JsonObject data = json("admin", "GET", "/troubleshooting/", null).getAsJsonObject();
        assertEquals(1, data.getAsJsonObject("accessStatistics").get("totalEntitiesCount").getAsInt());
        assertEquals(1, data.getAsJsonObject("announcements").get("totalAnnouncementsCount").getAsInt());

        String export = call("admin", "GET", "/troubleshooting/export", null).body();
        assertTrue(export.contains("\"name\":\"Privacy\"") && export.contains("\"rowsPerPage\":20"));
        HttpResponse<String> imported = call("admin", "PUT", "/troubleshooting/import", export.replace("Privacy", "Cookies")
                .replace("\"rowsPerPage\":20", "\"rowsPerPage\":7").replace("\"runTasksFromUser\":\"\"", "\"runTasksFromUser\":\"bob\""));
        assertEquals(200, imported.statusCode());
        export = call("admin", "GET", "/troubleshooting/export", null).body();
        assertTrue(export.contains("Privacy") && export.contains("Cookies") && export.contains("\"rowsPerPage\":7") && export.contains("\"runTasksFromUser\":\"bob\""));
        assertEquals(403, call("alice", "GET", "/troubleshooting/export", null).statusCode());
    }
}
