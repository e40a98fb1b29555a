/*
 * Exercises the announcement REST resources end to end through the base class's json and call
 * helpers, acting as admin, as the ordinary users alice, bob and carol, and with a null user.
 * Older-generation tests send form-encoded bodies built on OLD. Newer-generation tests send JSON
 * and go through publish, which creates, fills and publishes an announcement in three calls.
 * Assertions check replies, status codes such as 403 for users without rights, and answer counts
 * after users accept or decline. The last test backdates a trashed announcement through
 * ActiveObjects and runs the recycle-bin job directly to see what it removes.
 */
package de.telnevia.gdpr;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import de.telnevia.gdpr.announcement.ao.AnnouncementEntity;
import de.telnevia.gdpr.announcement.ao.AnnouncementHistoryEntity;

import java.io.ByteArrayInputStream;
import java.net.URI;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.Date;

import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.Test;

import standin.Jobs;

/** Announcements of both generations: the older /announcing and the newer /announcements* resources. */
class AnnouncementJobsTest extends GdprHostTest {
    /**
     * Form fields every older announcement starts from; oldCreate appends the caller's fields
     * after an ampersand, and updates resend them with changed values.
     */
    private static final String OLD = "isActive=true&type=optional&style=center&windowSize=medium&accept=OK&decline=No&title=T&content=announcing-editor";

    /**
     * Returns the id from admin's create reply, which the tests then use in paths.
     */
    private int oldCreate(String form) throws Exception {
        return json("admin", "PUT", "/announcing/", OLD + "&" + form).getAsJsonObject().get("id").getAsInt();
    }

    /** Creates a new-generation announcement, fills its draft and publishes it. */
    private int publish(String fields) throws Exception {
        // An empty POST creates the announcement; its id is needed for the draft and publish paths
        // below.
        int id = json("admin", "POST", "/announcements/", null).getAsJsonObject().get("id").getAsInt();
        // The caller's fields must be comma-joined JSON members without braces, such as
        // "name":"Notice", because they are spliced in after the fixed type, style and enabled
        // members.
        call("admin", "PUT", "/announcements/" + id, "{\"type\":\"optional\",\"style\":\"center\",\"enabled\":true," + fields + "}");
        // This publish with comment c1 is what newerGenerationManages later finds as the only
        // earlier version.
        call("admin", "POST", "/announcements/" + id + "/publish", "{\"comment\":\"c1\"}");
        return id;
    }

    /**
     * Sends a GET with only the given cookie and no credentials, and returns the body; the tests
     * pass the anonymous-answer cookie naming an announcement id.
     */
    private String withCookie(String path, String cookie) throws Exception {
        return client.send(HttpRequest.newBuilder(URI.create(host.getBaseUrl() + REST + path)).header("Cookie", cookie).build(),
                HttpResponse.BodyHandlers.ofString()).body();
    }

    @Test
    void olderGenerationManages() throws Exception {
        int welcome = oldCreate("name=Welcome&body=<p>Hi<script>x</script></p>");
        oldCreate("name=Other&body=<p>B</p>");
        // The script element in the created body is expected to be stripped, leaving <p>Hi</p>.
        assertEquals("<p>Hi</p>", json("admin", "GET", "/announcing/" + welcome, null).getAsJsonObject().get("body").getAsString());
        // The lower-case prefix welc must find Welcome and not Other.
        assertEquals(1, json("admin", "GET", "/announcing/?query=welc", null).getAsJsonArray().size());
        // An update resends the whole form, and the new group support must come back in the reply.
        JsonObject updated = json("admin", "POST", "/announcing/" + welcome, OLD + "&name=Hello&group=support&body=x").getAsJsonObject();
        assertEquals("support", updated.get("group").getAsString());
        assertEquals(false, json("admin", "PUT", "/announcing/status/" + welcome, "isActive=false").getAsJsonObject().get("isActive").getAsBoolean());
        // Template ids 1 and 2 are built in: 1 carries the personal-data text and 2 is the cookie
        // policy.
        JsonObject privacy = json("admin", "GET", "/announcing/template/1", null).getAsJsonObject();
        assertTrue(privacy.get("body").getAsString().contains("personal data"));
        assertEquals("Cookie policy", json("admin", "GET", "/announcing/template/2", null).getAsJsonObject().get("name").getAsString());
        // Clearing resets the answer statistics, so accepted reads 0 in extraFields.
        assertEquals(0, json("admin", "POST", "/announcing/clear/" + welcome, null).getAsJsonObject().getAsJsonObject("extraFields").get("accepted").getAsInt());
        // The form value + decodes to a single space, which the check rejects with status false.
        assertEquals("{\"status\":false}", call("admin", "POST", "/announcing/html", "html=+").body());
        assertEquals(200, call("admin", "DELETE", "/announcing/" + welcome, null).statusCode());
        // Of the two announcements made here only Other survives, so the expected 3 includes two
        // announcements that were present before the test.
        assertEquals(3, json("admin", "GET", "/announcing/?query=", null).getAsJsonArray().size());
        assertEquals(404, call("admin", "GET", "/announcing/" + welcome, null).statusCode());
        // User bob lacks the right to create and gets 403.
        assertEquals(403, call("bob", "PUT", "/announcing/", OLD + "&name=X&body=x").statusCode());
    }

    @Test
    void olderGenerationShowsAndRecordsAnswers() throws Exception {
        int support = oldCreate("name=Support&group=support&isQuestionnaire=true&body=s");
        int anon = oldCreate("name=Anon&isAnonymous=true&isPinned=true&body=a");
        // Expects alice, as a member of group support, to get the support announcement first,
        // while bob, outside that group, gets the literal null.
        assertEquals(support, json("alice", "GET", "/announcing/next", null).getAsJsonObject().get("id").getAsInt());
        assertEquals("null", call("bob", "GET", "/announcing/next", null).body());
        // A null user gets the anonymous announcement, and sending cookie
        // gdpr-anonymous-announcing with its id hides it again.
        assertEquals(anon, json(null, "GET", "/announcing/next", null).getAsJsonObject().get("id").getAsInt());
        assertEquals("null", withCookie("/announcing/next", "gdpr-anonymous-announcing=" + anon));
        // Three answers: alice accepts, carol declines through cancel, and the null user accepts
        // the anonymous one with an empty response.
        call("alice", "POST", "/announcing/accept/" + support, "questionnaire=yes");
        call("carol", "POST", "/announcing/cancel/" + support, "questionnaire=no");
        call(null, "POST", "/announcing/accept/" + anon, "questionnaire=");
        // Once alice has answered, nothing is left to show her.
        assertEquals("null", call("alice", "GET", "/announcing/next", null).body());
        assertEquals(anon, json(null, "GET", "/announcing/pinned", null).getAsJsonArray().get(0).getAsJsonObject().get("id").getAsInt());
        // Alice switches her answer to declined; the same call without a user is refused with 403.
        assertEquals("{\"success\":true}", call("alice", "PUT", "/announcing/declined/" + support, "questionnaire=changed").body());
        assertEquals(403, call(null, "PUT", "/announcing/declined/" + support, "questionnaire=x").statusCode());
        JsonObject own = json("alice", "GET", "/announcing/" + support, null).getAsJsonObject().getAsJsonObject("extraFields");
        // Counts for support: carol's decline plus alice's changed answer give declined 2, and
        // alice's earlier accept no longer counts, so accepted is 0.
        assertEquals(0, own.get("accepted").getAsInt());
        assertEquals(2, own.get("declined").getAsInt());
        // The profile-visibility path lets carol change her own answer to accepted with response
        // ok, which her own list then shows.
        call("carol", "POST", "/profile-visibility/update-answer/" + support + "/accepted", "questionnaire=ok");
        JsonArray mine = json("carol", "GET", "/profile-visibility/announcing", null).getAsJsonArray();
        assertTrue(mine.toString().contains("\"status\":\"accepted\",\"response\":\"ok\""), mine.toString());
    }

    @Test
    void olderGenerationAnswerStatistics() throws Exception {
        int first = oldCreate("name=First&body=f");
        int second = oldCreate("name=Second&body=s");
        call("alice", "POST", "/announcing/accept/" + first, "questionnaire=a1");
        call("bob", "POST", "/announcing/cancel/" + first, "questionnaire=b1");
        call("bob", "POST", "/announcing/accept/" + second, "questionnaire=b2");
        // For announcement first, ordered by answer, alice's accept and bob's decline give two
        // items with accepted first.
        JsonObject page = json("admin", "POST", "/announcing/filter", "page=1&announcing=" + first + "&orderBy=answer").getAsJsonObject();
        assertEquals(2, page.getAsJsonArray("items").size());
        assertEquals("accepted", page.getAsJsonArray("items").get(0).getAsJsonObject().get("answer").getAsString());
        // Filtering by alice finds only her one answer; page 9 is past the end and comes back
        // empty.
        assertEquals(1, json("admin", "POST", "/announcing/filter", "userName=alice").getAsJsonObject().getAsJsonArray("items").size());
        assertEquals(0, json("admin", "POST", "/announcing/filter", "page=9").getAsJsonObject().getAsJsonArray("items").size());
        // The export filtered by bob and first holds only his decline with response b1, not
        // alice's a1 nor bob's b2 on second.
        String bobsFirst = call("admin", "GET", "/announcing/export?userName=bob&announcing=" + first, null).body();
        assertTrue(bobsFirst.contains(",declined,b1") && !bobsFirst.contains("a1") && !bobsFirst.contains("b2"), bobsFirst);
        // The export for bob alone spans both announcements: a header row, his accept on Second
        // under his display name, and his decline.
        String csv = call("admin", "GET", "/announcing/export?userName=bob", null).body();
        assertTrue(csv.startsWith("Name,User,Date,IP,Result,Response") && csv.contains("Second,Bob Baker,") && csv.contains(",127.0.0.1,declined,b1"), csv);
        // Export is refused to a non-admin user.
        assertEquals(403, call("alice", "GET", "/announcing/export", null).statusCode());
    }

    @Test
    void newerGenerationManages() throws Exception {
        // Published as v1 with comment c1; the edit below changes only the draft, which is read
        // back as v2.
        int id = publish("\"name\":\"Notice\",\"title\":\"v1\"");
        call("admin", "PUT", "/announcements/" + id, "{\"name\":\"Notice\",\"title\":\"v2\"}");
        assertEquals("v2", json("admin", "GET", "/announcements/" + id + "/draft", null).getAsJsonObject().get("title").getAsString());
        // A second publish with comment c2 returns the new published state.
        assertEquals("c2", json("admin", "POST", "/announcements/" + id + "/publish", "{\"comment\":\"c2\"}").getAsJsonObject().get("comment").getAsString());
        // One earlier version, the c1 publish, is kept after the second publish.
        assertEquals("1", call("admin", "GET", "/announcements/" + id + "/versions/count", null).body());
        assertEquals("c1", json("admin", "GET", "/announcements/" + id + "/versions", null).getAsJsonArray().get(0).getAsJsonObject().get("comment").getAsString());
        // Revert drops the unpublished v3 draft and returns the published v2, after which the
        // draft reads null.
        call("admin", "PUT", "/announcements/" + id, "{\"title\":\"v3\"}");
        assertEquals("v2", json("admin", "POST", "/announcements/" + id + "/revert", null).getAsJsonObject().get("title").getAsString());
        assertEquals("null", call("admin", "GET", "/announcements/" + id + "/draft", null).body());
        // Deactivation through the query parameter comes back as enabled false.
        assertEquals(false, json("admin", "PUT", "/announcements/" + id + "/status?isActive=false", null).getAsJsonObject().get("enabled").getAsBoolean());
        // Importing the exported JSON while Notice still exists gives the copy the name Notice
        // (1).
        String exported = call("admin", "GET", "/announcements/export/" + id, null).body();
        assertEquals("[\"Notice (1)\"]", call("admin", "POST", "/announcements/import", "[" + exported + "]").body());
        int other = publish("\"name\":\"Other\"");
        // Deleting puts both in the trash, where they are counted as 2; restoring id brings it
        // back as current and leaves one for restoreAll.
        call("admin", "DELETE", "/announcements/" + id, null);
        call("admin", "DELETE", "/announcements/" + other, null);
        assertEquals(2, json("admin", "GET", "/announcements/?page=0&limit=5&announcementType=trash", null).getAsJsonObject().get("count").getAsInt());
        assertEquals("current", json("admin", "POST", "/announcements/" + id + "/restore", null).getAsJsonObject().get("announcementType").getAsString());
        assertEquals(1, json("admin", "POST", "/announcements/restoreAll", null).getAsJsonArray().size());
        // The name filter Notice matches both the original and the imported Notice (1), so count
        // is 2.
        JsonObject list = json("admin", "GET", "/announcements/?page=0&limit=2&name=Notice", null).getAsJsonObject();
        assertEquals(2, list.get("count").getAsInt());
        // Unknown id 99 gives 404, and bob is refused restoreAll and listing with 403.
        assertEquals(404, call("admin", "POST", "/announcements/99/restore", null).statusCode());
        assertEquals(403, call("bob", "POST", "/announcements/restoreAll", null).statusCode());
        assertEquals(403, call("bob", "GET", "/announcements/?page=0&style=center", null).statusCode());
    }

    @Test
    void newerGenerationTemplatesAndPickers() throws Exception {
        // There are two templates of type policy; newer template 2 is the privacy policy, unlike
        // older template 2, which is the cookie policy.
        assertEquals(2, json("admin", "GET", "/announcements/template/collection?type=policy", null).getAsJsonObject().get("count").getAsInt());
        assertEquals("Privacy policy", json("admin", "GET", "/announcements/template/2", null).getAsJsonObject().get("name").getAsString());
        // Expects template 2, read on the line above, at the head of the recent list.
        assertEquals(2, json("admin", "GET", "/announcements/template/recent", null).getAsJsonArray().get(0).getAsJsonObject().get("id").getAsInt());
        // Previewing from template 1 gives a body that mentions cookies; creating from template 2
        // returns a new announcement id.
        assertTrue(json("admin", "GET", "/announcements/from-template/1/preview", null).getAsJsonObject().get("body").getAsString().contains("cookies"));
        int created = json("admin", "POST", "/announcements/from-template/2", null).getAsJsonObject().get("id").getAsInt();
        assertEquals(404, call("admin", "GET", "/announcements/template/9", null).statusCode());
        // Pickers match partial names regardless of case: sup finds group support, and human finds
        // the Human resources content, mapped to HR.
        assertEquals("[\"support\"]", call("admin", "GET", "/announcements/groups?name=sup", null).body());
        assertEquals("{\"Human resources\":\"HR\"}", call("admin", "GET", "/announcements/parent-content?name=human", null).body());
        assertEquals(7, json("admin", "GET", "/announcements/types", null).getAsJsonArray().size());
        int group = publish("\"name\":\"Group\",\"group\":\"support\"");
        String check = "/announcement-permission-check/";
        // In the permission check alice, in group support, gets no errors and bob gets one; bob
        // may not call the check himself.
        assertEquals(0, json("admin", "POST", check, "{\"userName\":\"alice\",\"announcementId\":" + group + "}").getAsJsonObject().getAsJsonArray("error").size());
        assertEquals(1, json("admin", "POST", check, "{\"userName\":\"bob\",\"announcementId\":" + group + "}").getAsJsonObject().getAsJsonArray("error").size());
        assertEquals(403, call("bob", "POST", check, "{\"userName\":\"bob\",\"announcementId\":" + created + "}").statusCode());
    }

    @Test
    void newerGenerationShowsToUsersAndRecordsAnswers() throws Exception {
        int group = publish("\"name\":\"Group\",\"group\":\"support\"");
        int anon = publish("\"name\":\"Anon\",\"anonymous\":true");
        // In the window-type list alice gets the group announcement first, bob outside the group
        // gets an empty array, and a null user gets the anonymous one.
        assertEquals(group, json("alice", "GET", "/announcements-for-user/?type=window", null).getAsJsonArray().get(0).getAsJsonObject().get("id").getAsInt());
        assertEquals("[]", call("bob", "GET", "/announcements-for-user/?type=window", null).body());
        assertEquals(anon, json(null, "GET", "/announcements-for-user/?type=window", null).getAsJsonArray().get(0).getAsJsonObject().get("id").getAsInt());
        // The anonymous-answer cookie naming anon empties the list for a caller without a user.
        assertEquals("[]", withCookie("/announcements-for-user/?type=window", "gdpr-anonymous-announcing=" + anon));
        // Answers here are JSON with an answer and an optional questionnaire; after alice accepts,
        // her window list is empty.
        call("alice", "PUT", "/announcements-for-user/" + group, "{\"answer\":\"accepted\",\"questionnaire\":\"yes\"}");
        call(null, "PUT", "/announcements-for-user/" + anon, "{\"answer\":\"declined\"}");
        assertEquals("[]", call("alice", "GET", "/announcements-for-user/?type=window", null).body());
        // An older-generation announcement is added before the already-shown check, which must
        // still return the answered group announcement first.
        oldCreate("name=Older&body=x");
        assertEquals(group, json("alice", "GET", "/announcements-for-user/?type=already-shown", null).getAsJsonArray().get(0).getAsJsonObject().get("id").getAsInt());
        // The settings are readable with no user.
        assertEquals("{\"showAnnouncementInRealTime\":true}", call(null, "GET", "/announcements-settings/", null).body());
        // Under the plugin's servlet path, the preview page and the downloadable script are open
        // to a null user, the dashboard serves admin, and bob is redirected with 302.
        String servlet = "/plugins/servlet/telnevia-gdpr/";
        assertTrue(call(null, "GET", servlet + "announcement-preview", null).body().contains("announcer.js"));
        assertTrue(call("admin", "GET", servlet + "announcer", null).body().contains("announcements-dashboard"));
        assertEquals(302, call("bob", "GET", servlet + "announcer", null).statusCode());
        assertTrue(call(null, "GET", servlet + "resources/download/announcer.js", null).body().contains("data-rest"));
    }

    @Test
    void newerGenerationStatistics() throws Exception {
        int first = publish("\"name\":\"First\"");
        int second = publish("\"name\":\"Second\"");
        call("alice", "PUT", "/announcements-for-user/" + first, "{\"answer\":\"accepted\",\"questionnaire\":\"a\"}");
        call("bob", "PUT", "/announcements-for-user/" + first, "{\"answer\":\"declined\"}");
        call("carol", "PUT", "/announcements-for-user/" + second, "{\"answer\":\"accepted\"}");
        // Statistics for first: alice's accept and bob's decline give count 2 and acceptedCount 1.
        JsonObject stats = json("admin", "GET", "/announcements-statistics/?page=0&limit=10&announcingId=" + first, null).getAsJsonObject();
        assertEquals(2, stats.get("count").getAsInt());
        assertEquals(1, stats.get("acceptedCount").getAsInt());
        // The CSV export is semicolon-separated and holds carol's row for Second; the JSON export
        // lists all 3 answers.
        assertTrue(call("admin", "POST", "/announcements-statistics/export", "{\"extension\":\"csv\"}").body().contains("Second;1;carol;"));
        assertEquals(3, json("admin", "POST", "/announcements-statistics/export", "{\"extension\":\"json\"}").getAsJsonArray().size());
        // Sent directly with its own Basic authorization and JSON content type, because the
        // workbook must be read as bytes rather than as text.
        HttpResponse<byte[]> xlsx = client.send(HttpRequest.newBuilder(URI.create(host.getBaseUrl() + REST + "/announcements-statistics/export"))
                .header("Authorization", "Basic YWRtaW46YWRtaW4=").header("Content-Type", "application/json")
                .POST(HttpRequest.BodyPublishers.ofString("{\"extension\":\"xlsx\"}")).build(), HttpResponse.BodyHandlers.ofByteArray());
        try (XSSFWorkbook book = new XSSFWorkbook(new ByteArrayInputStream(xlsx.body()))) {
            // Expects 4 rows in the first sheet: the 3 answers plus one more row.
            assertEquals(4, book.getSheetAt(0).getPhysicalNumberOfRows());
        }
        assertEquals(2, json("admin", "GET", "/announcements-statistics/user", null).getAsJsonArray().size());
        // Deleting first's statistics leaves only carol's answer on second, so count is 1; unknown
        // id 99 gives 404 and bob gets 403.
        call("admin", "DELETE", "/announcements-statistics/" + first, null);
        assertEquals(1, json("admin", "GET", "/announcements-statistics/?page=0", null).getAsJsonObject().get("count").getAsInt());
        assertEquals(404, call("admin", "DELETE", "/announcements-statistics/99", null).statusCode());
        assertEquals(403, call("bob", "GET", "/announcements-statistics/", null).statusCode());
    }

    @Test
    void recycleBinJobEmptiesOldTrash() throws Exception {
        // Reads the current plugin settings, sets runTasksFromUser to admin and posts them all
        // back, so the other settings keep their values.
        JsonObject settings = json("admin", "GET", "/plugin-settings", null).getAsJsonObject();
        settings.addProperty("runTasksFromUser", "admin");
        call("admin", "POST", "/plugin-settings", settings.toString());
        int old = publish("\"name\":\"Old\"");
        int recent = publish("\"name\":\"Recent\"");
        // Alice answers old before it is trashed, so data tied to old exists when the job runs.
        call("alice", "PUT", "/announcements-for-user/" + old, "{\"answer\":\"accepted\"}");
        call("admin", "DELETE", "/announcements/" + old, null);
        call("admin", "DELETE", "/announcements/" + recent, null);
        // Backdates old's modification date by 31 days through ActiveObjects; the L makes the
        // product a long, 2,678,400,000 ms, which would overflow an int.
        ActiveObjects ao = host.getComponent(ActiveObjects.class);
        AnnouncementEntity entity = ao.get(AnnouncementEntity.class, old);
        entity.setModificationDate(new Date(System.currentTimeMillis() - 31L * 24 * 3600 * 1000));
        entity.save();
        // Runs the recycle-bin job now instead of waiting for its schedule.
        Jobs.runNow(host, "de.telnevia.gdpr.announcement.scheduling.CleanAnnouncementRecycleBinJob");
        // Only recent, trashed just now, stays in the trash, and no AnnouncementHistoryEntity rows
        // remain.
        JsonArray trash = json("admin", "GET", "/announcements/?page=0&announcementType=trash", null).getAsJsonObject().getAsJsonArray("items");
        assertEquals(1, trash.size());
        assertEquals(recent, trash.get(0).getAsJsonObject().get("id").getAsInt());
        assertEquals(0, ao.count(AnnouncementHistoryEntity.class));
    }
}
