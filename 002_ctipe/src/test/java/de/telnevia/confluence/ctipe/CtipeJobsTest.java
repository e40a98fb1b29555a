package de.telnevia.confluence.ctipe;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.atlassian.plugin.PluginAccessor;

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

import standin.launcher.JakartaServer;

/** The inline-table-editing jobs, through the plug-in as the host stand-in serves it. */
class CtipeJobsTest {
    private static final String REST = "/rest/ite/1.0/";
    private JakartaServer server;

    @BeforeEach
    void start() throws Exception {
        int port;
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        server = JakartaServer.start(port, Path.of("src/test/resources/ctipe-seed.json"));
    }

    @AfterEach
    void stop() {
        server.stop();
    }

    private HttpResponse<String> call(String user, String method, String path, String body) throws Exception {
        HttpRequest.Builder request = HttpRequest.newBuilder(URI.create(server.getHost().getBaseUrl() + path))
                .method(method, body == null ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofString(body))
                .header("Accept", "application/json");
        if (body != null) {
            request.header("Content-Type", body.startsWith("{") ? "application/json" : "application/x-www-form-urlencoded");
        }
        if (user != null) {
            request.header("Authorization", "Basic " + Base64.getEncoder().encodeToString((user + ":" + user).getBytes(StandardCharsets.UTF_8)));
        }
        return HttpClient.newHttpClient().send(request.build(), HttpResponse.BodyHandlers.ofString());
    }

    private String edit(String method, String path, String update) throws Exception {
        return call("alice", method, REST + path, "{\"pageId\":2001,\"pageVersion\":1,\"uuidv4\":\"u1\",\"tableNumber\":0," + update + "}").body();
    }

    @Test
    void tableIsEditedInline() throws Exception {
        assertEquals("{\"pageVersion\":2}", edit("POST", "page", "\"trNumber\":1,\"tdNumber\":1,\"newRow\":false,\"newData\":[\"<b>Carol</b>\"]"));
        edit("POST", "page", "\"trNumber\":4,\"newRow\":true,\"newData\":[\"<td>Docs</td>\",\"<td>Bob</td>\"]");
        edit("DELETE", "page", "\"trNumber\":2");
        edit("PUT", "move/row", "\"fromTrNumber\":3,\"toTrNumber\":1");
        edit("PUT", "move/column", "\"fromColumnNumber\":1,\"toColumnNumber\":0");
        edit("POST", "merge", "\"trNumber\":1,\"tdNumber\":0,\"colspan\":2");
        edit("POST", "split", "\"trNumber\":1,\"tdNumber\":0");
        edit("POST", "paint/cell", "\"trNumber\":2,\"tdNumber\":1,\"tdColor\":\"red\"");
        assertEquals("{\"pageVersion\":10}", edit("POST", "bulkUpdate", "\"updates\":[{\"tableNumber\":0,\"trNumber\":3,\"tdNumber\":0,\"remove\":true},"
                + "{\"tableNumber\":0,\"trNumber\":3,\"tdNumber\":1,\"insertBefore\":false,\"newData\":[\"<td>new</td>\"]}]"));
        assertEquals("<p>Plan</p><table><thead><tr><th>Owner</th><th>Item</th></tr></thead><tbody>"
                + "<tr><td colspan=\"1\">BobDocs</td><td colspan=\"1\"></td></tr>"
                + "<tr><td><b>Carol</b></td><td data-highlight-colour=\"red\" class=\"highlight-red\">Build</td></tr>"
                + "<tr><td>Ship</td><td>new</td></tr></tbody></table>", server.getHost().getStore().content(2001).getBodyAsString());
        assertEquals(9, server.getHost().getStore().contents.values().stream().filter(c -> Long.valueOf(2001).equals(c.getOriginalVersionId())).count());
        // another editor's change, made on version 1, is stale now
        assertEquals(409, call("bob", "POST", REST + "merge", "{\"pageId\":2001,\"pageVersion\":1,\"uuidv4\":\"u2\",\"tableNumber\":0,\"trNumber\":1,\"tdNumber\":0,\"colspan\":2}").statusCode());
        assertEquals(403, call("alice", "GET", REST + "page/2001", null).statusCode());
    }

    @Test
    void tableMacroIsRenderedAndItsSaveIsLicenceGated() throws Exception {
        String view = call("bob", "GET", "/pages/viewpage.action?pageId=2002", null).body();
        assertTrue(view.contains("<p>Before</p><div class=\"ite-table\" data-macro-id=\"m-1\" data-inline-edit=\"true\""), view);
        assertTrue(view.contains("data-sorting=\"false\"") && view.contains("data-table-height=\"30\""), view);
        assertTrue(view.contains("<table><tbody><tr><td>A1</td><td>B1</td></tr></tbody></table>\n<template"), view);
        assertEquals(403, call("alice", "POST", REST + "new-ite/save", "pageId=2002&macroId=m-1&table=%3Ctable%3E%3C%2Ftable%3E").statusCode());
        assertEquals("{\"hasEditPermission\":false}", call("alice", "GET", REST + "new-ite/edit-permissions/2002", null).body());
    }

    @Test
    void restrictionsAreManagedPerPageAndSpace() throws Exception {
        String added = call("admin", "POST", REST + "restrictions/", "{\"spaceKey\":\"DEV\",\"pageId\":2001,\"users\":\"bob\"}").body();
        String id = added.replaceAll(".*\"id\":(-?\\d+).*", "$1");
        call("admin", "POST", REST + "restrictions/", "{\"spaceKey\":\"DEV\",\"groups\":\"editors\"}");
        assertEquals(500, call("admin", "POST", REST + "restrictions/", "{\"spaceKey\":\"DEV\",\"pageId\":2001,\"users\":\"bob\"}").statusCode());
        call("admin", "PUT", REST + "restrictions/" + id, "{\"pageId\":2001,\"users\":\"alice\"}");
        String listed = call("admin", "GET", REST + "restrictions/DEV/2001", null).body();
        assertTrue(listed.matches("\\[\\{\"id\":" + id + ",\"entityType\":1,\"users\":\"alice\"},\\{\"id\":-?\\d+,\"entityType\":2,\"groups\":\"editors\"}]"), listed);
        call("admin", "DELETE", REST + "restrictions/DEV/2001/" + id, null);
        call("admin", "DELETE", REST + "restrictions/space/DEV", null);
        assertEquals("[]", call("admin", "GET", REST + "restrictions/DEV/2001", null).body());

        assertTrue(call("alice", "GET", "/spaces/plugins/ite/restrictions.action?key=DEV", null).body().contains("Licence valid: false"));
        assertEquals(403, call("bob", "GET", "/spaces/plugins/ite/restrictions.action?key=DEV", null).statusCode());
        assertEquals("[{\"id\":\"alice\",\"text\":\"Alice Archer\"}]", call("bob", "GET", REST + "picker/users?q=ali", null).body());
        assertEquals("[{\"id\":\"editors\",\"text\":\"editors\"}]", call("bob", "GET", REST + "picker/groups?query=EDIT&maxResults=5", null).body());
    }

    @Test
    void adminsConfigureThePlugin() throws Exception {
        assertEquals("allSpaces", server.getHost().getStore().pluginSettings.get("package de.telnevia.confluence.ctipe.conf10.component\u0000enable-for"));
        String settings = "{\"btnLayout\":\"right\",\"enabledFor\":\"selectedSpaces\",\"selectedSpaces\":\"DEV\",\"enableDraftChecking\":false,"
                + "\"enableErrorTracking\":true,\"alwaysShowIcons\":true,\"macroIconVisibility\":false,\"amplitudeStatistics\":false}";
        assertEquals(403, call("bob", "POST", REST + "settings", settings).statusCode());
        assertEquals(200, call("admin", "POST", REST + "settings", settings).statusCode());
        assertEquals("{\"alwaysShowIcons\":true,\"enableDraftChecking\":false,\"enableErrorTracking\":true,\"onEachPage\":true,\"byDoubleClicking\":true,"
                + "\"btnLayout\":\"right\",\"enabledFor\":\"selectedSpaces\",\"selectedSpaces\":\"DEV\",\"macroIconVisibility\":false,\"amplitudeStatistics\":false}",
                call("bob", "GET", REST + "settings", null).body());
        assertEquals(401, call(null, "GET", REST + "settings", null).statusCode());
        assertEquals("[{\"id\":\"OPS\",\"text\":\"Operations\"}]", call("admin", "GET", REST + "picker/spaces?q=ops", null).body());
        assertEquals(403, call("bob", "GET", REST + "picker/spaces", null).statusCode());
        assertTrue(call("admin", "GET", "/admin/plugins/ite/configure.action", null).body().contains("Inline table editing configuration"));
    }

    @Test
    void usersKeepTheirPreferences() throws Exception {
        assertEquals("{\"onEachPage\":true,\"byDoubleClicking\":true,\"selectedSpaces\":\"\"}", call("bob", "GET", REST + "userprofilepanel/settings", null).body());
        call("bob", "POST", REST + "userprofilepanel/settings", "{\"onEachPage\":false,\"byDoubleClicking\":true}");
        assertEquals("{\"onEachPage\":false,\"byDoubleClicking\":true,\"selectedSpaces\":\"\"}", call("bob", "GET", REST + "userprofilepanel/settings", null).body());
        assertTrue(call("alice", "GET", REST + "userprofilepanel/settings", null).body().contains("\"onEachPage\":true"));
        assertTrue(call("bob", "GET", "/users/plugins/ite/settings.action", null).body().contains("Bob Baker"));
        assertEquals(401, call(null, "GET", "/users/plugins/ite/settings.action", null).statusCode());
    }

    @Test
    void licenceIsReportedMissing() throws Exception {
        assertEquals("{\"licenseValid\":false}", call("bob", "GET", REST + "new-ite/license", null).body());
    }

    @Test
    void actionModulesAreEnabledOnStart() {
        PluginAccessor plugins = server.getHost().getHostContext().getBean(PluginAccessor.class);
        for (String module : new String[] {"tie-actions-admin-c10", "ite-actions-space-c10", "ite-actions-users-c10"}) {
            assertEquals("disabled", server.getHost().getDescriptor().module(module).getAttribute("state"));
            assertTrue(plugins.isPluginModuleEnabled("de.telnevia.inline-table-editing:" + module));
        }
    }
}
