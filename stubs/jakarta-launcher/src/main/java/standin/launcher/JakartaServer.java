/* Stand-in host launcher (stubs/): the host's web layer for jakarta plug-ins (Jersey 3 on the JDK's HTTP server). */
package standin.launcher;

import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.plugins.rest.common.security.AnonymousAllowed;
import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.PropertyAccessor;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import jakarta.ws.rs.container.ContainerRequestFilter;
import jakarta.ws.rs.container.DynamicFeature;
import jakarta.ws.rs.container.ResourceInfo;
import jakarta.ws.rs.core.FeatureContext;
import jakarta.ws.rs.core.Response;
import jakarta.ws.rs.ext.ContextResolver;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.glassfish.jersey.jackson.JacksonFeature;
import org.glassfish.jersey.jdkhttp.JdkHttpHandlerContainer;
import org.glassfish.jersey.server.ContainerFactory;
import org.glassfish.jersey.server.ResourceConfig;
import org.w3c.dom.Element;

import standin.Host;
import standin.Storage;
import standin.WebResponse;

public class JakartaServer {
    private final Host host;

    private JakartaServer(Host host) {
        this.host = host;
    }

    /** Starts the plug-in on the classpath at http://127.0.0.1:port with the given seed file. */
    public static JakartaServer start(int port, Path seed) throws IOException {
        Host host = new Host("http://127.0.0.1:" + port).seed(seed).start();
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        ObjectMapper mapper = new ObjectMapper().setVisibility(PropertyAccessor.FIELD, JsonAutoDetect.Visibility.ANY)
                .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false)
                .configure(SerializationFeature.FAIL_ON_EMPTY_BEANS, false);
        for (Element rest : host.getDescriptor().modules("rest")) {
            ResourceConfig config = new ResourceConfig();
            host.restResources(rest, jakarta.ws.rs.Path.class).forEach(type -> config.register(host.create(type)));
            config.register(JacksonFeature.class);
            config.register(new ContextResolver<ObjectMapper>() {
                public ObjectMapper getContext(Class<?> type) {
                    return mapper;
                }
            });
            config.register(new SignInRequired());
            JdkHttpHandlerContainer container = ContainerFactory.createContainer(JdkHttpHandlerContainer.class, config);
            String base = "/rest" + rest.getAttribute("path");
            server.createContext(base + "/" + rest.getAttribute("version"), signedIn(host, container));
            server.createContext(base + "/latest", signedIn(host, container));
        }
        server.createContext("/", signedIn(host, exchange -> hostPage(host, exchange)));
        ExecutorService executor = Executors.newCachedThreadPool();
        server.setExecutor(executor);
        server.start();
        host.onStop(() -> {
            server.stop(0);
            executor.shutdownNow();
        });
        return new JakartaServer(host);
    }

    public Host getHost() {
        return host;
    }

    public void stop() {
        host.close();
    }

    /** Puts the user of the request's HTTP Basic credentials on the thread while the handler runs. */
    private static HttpHandler signedIn(Host host, HttpHandler handler) {
        return exchange -> {
            // Here only the request's Authorization header is passed to sign in. The host also
            // signs users in by the session cookie of its login page.
            AuthenticatedUserThreadLocal.set(host.signIn(null, exchange.getRequestHeaders().getFirst("Authorization")));
            try {
                handler.handle(exchange);
            } finally {
                AuthenticatedUserThreadLocal.reset();
            }
        };
    }

    /** The host's own pages: its page view and the plug-in's actions. */
    private static void hostPage(Host host, HttpExchange exchange) throws IOException {
        Map<String, String[]> parameters = new HashMap<>();
        String query = exchange.getRequestURI().getRawQuery();
        String form = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        // Query and body pairs go into one map. A repeated name keeps only its last value, and the
        // body is parsed as a form whatever its content type. A servlet container keeps every
        // value of a name and reads form fields only from a form-encoded body.
        for (String pair : ((query == null ? "" : query) + "&" + form).split("&")) {
            String[] nameValue = pair.split("=", 2);
            if (!nameValue[0].isEmpty()) {
                parameters.put(URLDecoder.decode(nameValue[0], StandardCharsets.UTF_8),
                        new String[] {nameValue.length == 2 ? URLDecoder.decode(nameValue[1], StandardCharsets.UTF_8) : ""});
            }
        }
        String path = exchange.getRequestURI().getPath();
        WebResponse page = path.equals("/pages/viewpage.action") && parameters.containsKey("pageId")
                ? Storage.viewPage(host, Long.parseLong(parameters.get("pageId")[0]))
                : host.runAction(path, parameters);
        if (page == null) {
            page = WebResponse.status(404, "not found: " + path);
        }
        if (page.location != null) {
            exchange.getResponseHeaders().set("Location", page.location);
        }
        if (page.contentType != null) {
            exchange.getResponseHeaders().set("Content-Type", page.contentType);
        }
        byte[] body = page.body.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(page.status, body.length == 0 ? -1 : body.length);
        exchange.getResponseBody().write(body);
        exchange.close();
    }

    /** As the host's REST layer does: anonymous calls get 401 unless the resource allows them. */
    static class SignInRequired implements DynamicFeature {
        @Override
        public void configure(ResourceInfo info, FeatureContext context) {
            if (!info.getResourceMethod().isAnnotationPresent(AnonymousAllowed.class)
                    && !info.getResourceClass().isAnnotationPresent(AnonymousAllowed.class)) {
                context.register((ContainerRequestFilter) request -> {
                    if (AuthenticatedUserThreadLocal.get() == null) {
                        request.abortWith(Response.status(Response.Status.UNAUTHORIZED).build());
                    }
                });
            }
        }
    }
}
