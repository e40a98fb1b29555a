package de.telnevia.gdpr;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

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

import standin.Host;
import standin.launcher.JavaxServer;

/** Starts the GDPR plug-in in the host stand-in for each test and calls it as a user would. */
public abstract class GdprHostTest {
    protected static final String REST = "/rest/telnevia-gdpr/1.0";
    protected final HttpClient client = HttpClient.newHttpClient();
    protected JavaxServer server;
    protected Host host;

    /** The seed file of the test; the default seed unless a test class needs its own. */
    protected Path seed() {
        return Path.of("../stubs/seed.json");
    }

    @BeforeEach
    void startHost() throws Exception {
        int port;
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        server = JavaxServer.start(port, seed());
        host = server.getHost();
    }

    @AfterEach
    void stopHost() {
        server.stop();
    }

    /** Calls the host as this user (password = name; null is anonymous); a path of the plug-in's REST resources may leave out REST. */
    protected HttpResponse<String> call(String user, String method, String path, String body) throws Exception {
        boolean hostPath = path.startsWith("/rest/") || path.startsWith("/plugins/") || path.startsWith("/admin/") || path.startsWith("/display/") || path.startsWith("/users/");
        HttpRequest.Builder request = HttpRequest.newBuilder(URI.create(host.getBaseUrl() + (hostPath ? path : REST + path)))
                .method(method, body == null ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofString(body));
        if (body != null) {
            request.header("Content-Type", body.startsWith("{") || body.startsWith("[") ? "application/json" : "application/x-www-form-urlencoded");
        }
        if (user != null) {
            request.header("Authorization", "Basic " + Base64.getEncoder().encodeToString((user + ":" + user).getBytes(StandardCharsets.UTF_8)));
        }
        return client.send(request.build(), HttpResponse.BodyHandlers.ofString());
    }

    protected JsonElement json(String user, String method, String path, String body) throws Exception {
        return JsonParser.parseString(call(user, method, path, body).body());
    }
}
