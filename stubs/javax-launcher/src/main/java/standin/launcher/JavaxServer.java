/* Stand-in host launcher (stubs/): the host's web layer for javax plug-ins (Jetty 9.4 + Jersey 2). */
package standin.launcher;

import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.plugins.rest.common.security.AnonymousAllowed;
import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.PropertyAccessor;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.security.Principal;
import java.util.EnumSet;

import javax.servlet.DispatcherType;
import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;
import javax.ws.rs.container.DynamicFeature;
import javax.ws.rs.container.ResourceInfo;
import javax.ws.rs.core.FeatureContext;
import javax.ws.rs.core.Response;
import javax.ws.rs.ext.ContextResolver;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.FilterHolder;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.glassfish.jersey.jackson.JacksonFeature;
import org.glassfish.jersey.server.ResourceConfig;
import org.glassfish.jersey.servlet.ServletContainer;
import org.w3c.dom.Element;

import standin.Descriptor;
import standin.Host;
import standin.HttpContext;
import standin.WebResponse;

public class JavaxServer {
    public static final String SESSION_USER = "seraph_defaultauthenticator_user";

    private final Host host;
    private final Server server;

    private JavaxServer(Host host, Server server) {
        this.host = host;
        this.server = server;
    }

    /** Starts the plug-in on the classpath at http://127.0.0.1:port with the given seed file. */
    public static JavaxServer start(int port, Path seed) throws Exception {
        Host host = new Host("http://127.0.0.1:" + port).seed(seed);
        Server server = new Server(new InetSocketAddress("127.0.0.1", port));
        ServletContextHandler context = new ServletContextHandler(ServletContextHandler.SESSIONS);
        context.setContextPath("/");
        context.addFilter(new FilterHolder(new SignInFilter(host)), "/*", EnumSet.of(DispatcherType.REQUEST));
        host.start();
        // Each servlet-filter module's filter is added in descriptor order after the sign-in
        // filter, and any location or weight attribute on the module is never read. In the
        // Atlassian plugin framework, those two attributes decide where a servlet filter sits in
        // the host's filter chain.
        for (Element module : host.getDescriptor().modules("servlet-filter")) {
            Filter filter = (Filter) host.create(host.loadClass(module.getAttribute("class")));
            for (String pattern : Descriptor.texts(module, "url-pattern")) {
                context.addFilter(new FilterHolder(new GlobFilter(pattern, filter)), "/*", EnumSet.of(DispatcherType.REQUEST));
            }
        }
        for (Element module : host.getDescriptor().modules("servlet")) {
            ServletHolder holder = new ServletHolder((javax.servlet.Servlet) host.create(host.loadClass(module.getAttribute("class"))));
            for (String pattern : Descriptor.texts(module, "url-pattern")) {
                context.addServlet(holder, "/plugins/servlet" + pattern);
            }
        }
        for (Element rest : host.getDescriptor().modules("rest")) {
            ResourceConfig config = new ResourceConfig();
            host.restResources(rest, javax.ws.rs.Path.class).forEach(type -> config.register(host.create(type)));
            config.register(JacksonFeature.class);
            ObjectMapper mapper = new ObjectMapper()
                    .setVisibility(PropertyAccessor.FIELD, JsonAutoDetect.Visibility.ANY)
                    .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false)
                    .configure(SerializationFeature.FAIL_ON_EMPTY_BEANS, false);
            config.register(new ContextResolver<ObjectMapper>() {
                @Override
                public ObjectMapper getContext(Class<?> type) {
                    return mapper;
                }
            });
            config.register(new SignInRequired());
            // what a resource flushes reaches the client at once, as the host streams it
            config.property(org.glassfish.jersey.server.ServerProperties.OUTBOUND_CONTENT_LENGTH_BUFFER, 0);
            ServletHolder holder = new ServletHolder(new ServletContainer(config));
            String base = "/rest" + rest.getAttribute("path");
            context.addServlet(holder, base + "/" + rest.getAttribute("version") + "/*");
            context.addServlet(holder, base + "/latest/*");
        }
        context.addServlet(new ServletHolder(new HostPages(host)), "/");
        server.setHandler(context);
        server.start();
        host.onStop(() -> {
            try {
                server.stop();
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        });
        return new JavaxServer(host, server);
    }

    public Host getHost() {
        return host;
    }

    public int getPort() {
        return ((ServerConnector) server.getConnectors()[0]).getLocalPort();
    }

    public void join() throws InterruptedException {
        server.join();
    }

    public void stop() {
        host.close();
    }

    /** Puts the signed-in user (HTTP session first, else HTTP Basic) and the request on the thread. */
    static class SignInFilter implements Filter {
        private final Host host;

        SignInFilter(Host host) {
            this.host = host;
        }

        @Override
        public void init(javax.servlet.FilterConfig config) {
        }

        @Override
        public void destroy() {
        }

        @Override
        public void doFilter(ServletRequest req, ServletResponse res, FilterChain chain) throws IOException, ServletException {
            HttpServletRequest request = (HttpServletRequest) req;
            HttpSession session = request.getSession(false);
            Object principal = session == null ? null : session.getAttribute(SESSION_USER);
            AuthenticatedUserThreadLocal.set(host.signIn(principal instanceof Principal ? (Principal) principal : null,
                    request.getHeader("Authorization")));
            HttpContext.set(request, (HttpServletResponse) res);
            try {
                chain.doFilter(req, res);
            } finally {
                AuthenticatedUserThreadLocal.reset();
                HttpContext.clear();
            }
        }
    }

    /** The host matches a filter's url-pattern as a glob ('*' any characters) against the request path. */
    static class GlobFilter implements Filter {
        private final java.util.regex.Pattern pattern;
        private final Filter filter;

        GlobFilter(String glob, Filter filter) {
            this.pattern = java.util.regex.Pattern.compile(java.util.regex.Pattern.quote(glob).replace("*", "\\E.*\\Q"));
            this.filter = filter;
        }

        @Override
        public void init(javax.servlet.FilterConfig config) throws ServletException {
            filter.init(config);
        }

        @Override
        public void destroy() {
            filter.destroy();
        }

        @Override
        public void doFilter(ServletRequest req, ServletResponse res, FilterChain chain) throws IOException, ServletException {
            HttpServletRequest request = (HttpServletRequest) req;
            if (pattern.matcher(request.getRequestURI().substring(request.getContextPath().length())).matches()) {
                filter.doFilter(req, res, chain);
            } else {
                chain.doFilter(req, res);
            }
        }
    }

    /** As the host's REST layer does: anonymous calls get 401 unless the resource allows them. */
    static class SignInRequired implements DynamicFeature {
        @Override
        public void configure(ResourceInfo info, FeatureContext context) {
            if (!info.getResourceMethod().isAnnotationPresent(AnonymousAllowed.class)
                    && !info.getResourceClass().isAnnotationPresent(AnonymousAllowed.class)) {
                context.register((javax.ws.rs.container.ContainerRequestFilter) request -> {
                    if (AuthenticatedUserThreadLocal.get() == null) {
                        request.abortWith(Response.status(Response.Status.UNAUTHORIZED).build());
                    }
                });
            }
        }
    }

    /** The host's own pages: the plug-in's actions, and what the host core renders itself. */
    static class HostPages extends HttpServlet {
        private final Host host;

        HostPages(Host host) {
            this.host = host;
        }

        @Override
        protected void service(HttpServletRequest request, HttpServletResponse response) throws IOException {
            if ("/dologin.action".equals(request.getRequestURI())) {
                // the host's login form: keeps the signed-in user in the HTTP session
                Principal user = host.getStore().authenticate(request.getParameter("os_username"), request.getParameter("os_password"));
                if (user != null) {
                    request.getSession(true).setAttribute(SESSION_USER, user);
                }
                response.setStatus(user == null ? 401 : 204);
                return;
            }
            WebResponse page = host.runAction(request.getRequestURI(), request.getParameterMap());
            page = page == null ? host.hostPage(request.getRequestURI(), request.getParameterMap()) : page;
            if (page == null) {
                response.sendError(404);
                return;
            }
            if (page.location != null) {
                response.sendRedirect(page.location);
                return;
            }
            response.setStatus(page.status);
            response.setContentType(page.contentType);
            response.getOutputStream().write(page.body.getBytes(StandardCharsets.UTF_8));
        }
    }
}
