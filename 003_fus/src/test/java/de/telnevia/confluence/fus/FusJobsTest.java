/*
 * Drives the plug-in's switch-user REST endpoints and actions end to end over HTTP against a host
 * server started before each test from a seed file and stopped after it. Each test builds
 * cookie-keeping clients, so a switch made by one request carries over to later requests of the
 * same client. The tests then check response bodies, status codes and the audit entries the host
 * store collects.
 */
package de.telnevia.confluence.fus;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.atlassian.audit.entity.AuditEntity;
import com.google.gson.JsonParser;

import java.net.CookieManager;
import java.net.ServerSocket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.Base64;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import standin.launcher.JavaxServer;

/** The switch-user jobs, through the plug-in as the host stand-in serves it. */
class FusJobsTest {
    private JavaxServer server;
    private String base;

    @BeforeEach
    void start() throws Exception {
        int port;
        // Binding port 0 lets the operating system choose a free port; the try block closes the
        // socket before the server binds that same port.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        server = JavaxServer.start(port, Path.of("../stubs/seed.json"));
        // Kept so that every request URI and the expected unsudo redirect can be built from it.
        base = server.getHost().getBaseUrl();
    }

    @AfterEach
    void stop() {
        server.stop();
    }

    /**
     * Sends the form as a URL-encoded body, or no body when form is null. With a user, Basic
     * credentials use the name as both user and password; with null, no Authorization header is
     * sent, and the second test relies on that to get 401.
     */
    private HttpResponse<String> call(HttpClient client, String user, String method, String path, String form) throws Exception {
        HttpRequest.Builder request = HttpRequest.newBuilder(URI.create(base + path))
                .method(method, form == null ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofString(form))
                .header("Content-Type", "application/x-www-form-urlencoded");
        if (user != null) {
            request.header("Authorization", "Basic " + Base64.getEncoder().encodeToString((user + ":" + user).getBytes(StandardCharsets.UTF_8)));
        }
        return client.send(request.build(), HttpResponse.BodyHandlers.ofString());
    }

    /**
     * Each client has its own cookie store and acts as one browser session, so the session set up
     * by a sudo call applies to that client's later calls.
     */
    private static HttpClient browser() {
        return HttpClient.newBuilder().cookieHandler(new CookieManager()).build();
    }

    @Test
    void adminSwitchesToAnotherUserAndBack() throws Exception {
        HttpClient admin = browser();
        assertTrue(call(admin, "admin", "GET", "/plugins/fus/sudo-form.action", null).body().contains("Switch to another user"));
        assertEquals("[{\"name\":\"alice\",\"displayName\":\"Alice Archer\"}]", call(admin, "admin", "GET", "/rest/fus/1.0/users/search?query=ali", null).body());
        assertEquals("true", call(admin, "admin", "GET", "/rest/fus/1.0/can-use?user=admin", null).body());
        // The switch endpoint refuses admin with 403 even though can-use reports true; the switch
        // itself is made through sudo below.
        assertEquals(403, call(admin, "admin", "POST", "/rest/fus/1.0/switch", "targetUser=alice").statusCode());

        // With pageId 1001, the sudo answer's redirect points to the view page of that id.
        HttpResponse<String> sudo = call(admin, "admin", "POST", "/rest/fus/1.0/sudo", "targetUser=bob&pageId=1001");
        assertEquals("/pages/viewpage.action?pageId=1001", JsonParser.parseString(sudo.body()).getAsJsonObject().get("redirect").getAsString());
        // the same session now acts as bob: the search leaves out the current user
        assertEquals("[]", call(admin, "admin", "GET", "/rest/fus/1.0/users/search?query=bob", null).body());
        // After the switch, can-use answers "sudo-session" instead of "true", although the Basic
        // credentials still name admin.
        assertEquals("sudo-session", call(admin, "admin", "GET", "/rest/fus/1.0/can-use?user=admin", null).body());
        assertTrue(call(admin, "admin", "GET", "/rest/fus/1.0/last-users", null).body().contains("\"bob\":\"Bob Baker\""));

        // Unsudo with an empty form redirects to the base URL, and bob shows up in search again,
        // so the session is back to admin.
        assertEquals("{\"redirect\":\"" + base + "\"}", call(admin, "admin", "POST", "/rest/fus/1.0/unsudo", "").body());
        assertTrue(call(admin, "admin", "GET", "/rest/fus/1.0/users/search?query=bob", null).body().contains("bob"));
        assertTrue(call(admin, "admin", "GET", "/plugins/fus/unsudo.action", null).body().contains(base));
        // The index checks assume the store keeps entries in the order they were made: the switch
        // to bob first, then the unswitch.
        AuditEntity[] audit = server.getHost().getStore().audit.toArray(new AuditEntity[0]);
        assertEquals("User switch", audit[0].getAuditType().getActionI18nKey());
        assertEquals("User unswitch", audit[1].getAuditType().getActionI18nKey());
        assertEquals("bob", audit[0].getChangedValues().get(0).getTo());
    }

    @Test
    void plainUsersAndUnknownTargetsCannotSwitch() throws Exception {
        HttpClient alice = browser();
        assertEquals(403, call(alice, "alice", "POST", "/rest/fus/1.0/sudo", "targetUser=bob").statusCode());
        assertTrue(call(alice, "alice", "GET", "/plugins/fus/sudo-form.action", null).body().contains("not allowed"));
        assertEquals("false", call(alice, "alice", "GET", "/rest/fus/1.0/can-use?user=alice", null).body());
        // Without credentials the endpoint answers 401.
        assertEquals(401, call(alice, null, "GET", "/rest/fus/1.0/last-users", null).statusCode());

        HttpClient admin = browser();
        // The response is not checked here; the failed switch shows as can-use staying "true" and
        // no audit entry being written.
        call(admin, "admin", "POST", "/rest/fus/1.0/sudo", "targetUser=nobody");
        assertEquals("true", call(admin, "admin", "GET", "/rest/fus/1.0/can-use?user=admin", null).body());
        assertTrue(server.getHost().getStore().audit.isEmpty());
    }

    @Test
    void groupAllowedToSwitchIsConfigured() throws Exception {
        HttpClient admin = browser();
        // A group search for "supp" returns the support group as an id/text pair, with the group
        // name in both fields.
        assertEquals("[{\"id\":\"support\",\"text\":\"support\"}]", call(admin, "admin", "GET", "/rest/fus/1.0/user-groups?q=supp", null).body());
        assertEquals(403, call(browser(), "alice", "POST", "/rest/fus/1.0/save-group", "group=confluence-users").statusCode());
        call(admin, "admin", "POST", "/rest/fus/1.0/save-group", "group=support");
        assertTrue(call(admin, "admin", "GET", "/admin/plugins/fus/configuration.action", null).body().contains("value=\"support\""));
        // The request goes through admin's client but carries alice's credentials, and the page
        // still answers 403.
        assertEquals(403, call(admin, "alice", "GET", "/admin/plugins/fus/configuration.action", null).statusCode());
        // admin is not in the group: no switching any more
        assertEquals("false", call(admin, "admin", "GET", "/rest/fus/1.0/can-use?user=admin", null).body());
        assertEquals("ok", call(admin, "admin", "GET", "/rest/fus/1.0/check-group", null).body());
        // Adding admin to the configured group directly in the store makes can-use true again
        // without saving anything.
        server.getHost().getStore().addMember("support", "admin");
        assertEquals("true", call(admin, "admin", "GET", "/rest/fus/1.0/can-use?user=admin", null).body());
        server.getHost().getStore().groups.remove("support");
        assertEquals("missed", call(admin, "admin", "GET", "/rest/fus/1.0/check-group", null).body());
    }

    @Test
    void licenceIsReportedMissing() throws Exception {
        // With no licence, a fresh client as bob gets false, and the call writes no audit entry.
        assertEquals("{\"license\":false}", call(browser(), "bob", "GET", "/rest/fus/1.0/license", null).body());
        assertFalse(server.getHost().getStore().audit.iterator().hasNext());
    }
}
