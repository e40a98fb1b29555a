/* Stand-in host core (stubs/): does the Confluence host's part of loading one plug-in, with no web framework. */
package standin;

import com.atlassian.confluence.core.Beanable;
import com.atlassian.confluence.core.ConfluenceActionSupport;
import com.atlassian.confluence.core.ContentEntityObject;
import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.confluence.user.ConfluenceUser;
import com.atlassian.confluence.xwork.ActionViewData;
import com.atlassian.confluence.xwork.ActionViewDataMappings;
import com.atlassian.sal.api.lifecycle.LifecycleAware;
import com.atlassian.sal.api.message.I18nResolver;
import com.atlassian.sal.api.pluginsettings.PluginSettings;
import com.atlassian.sal.api.pluginsettings.PluginSettingsFactory;
import com.atlassian.sal.api.upgrade.PluginUpgradeTask;
import com.google.gson.Gson;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.io.InputStream;
import java.io.StringWriter;
import java.lang.annotation.Annotation;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.security.Principal;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import org.apache.velocity.VelocityContext;
import org.apache.velocity.app.VelocityEngine;
import org.jsoup.nodes.Entities;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.BeanWrapperImpl;
import org.springframework.beans.factory.config.AutowireCapableBeanFactory;
import org.springframework.beans.factory.config.BeanDefinition;
import org.springframework.context.ApplicationContext;
import org.springframework.context.annotation.ClassPathScanningCandidateComponentProvider;
import org.springframework.context.support.GenericApplicationContext;
import org.springframework.context.support.GenericXmlApplicationContext;
import org.springframework.core.type.filter.AnnotationTypeFilter;
import org.w3c.dom.Element;

/**
 * Loads the plug-in on the classpath: reads its descriptor, creates the host's services (listed in
 * standin/host-beans.properties) in a parent Spring context and the plug-in's own context
 * (META-INF/spring/plugin-context.xml) under it, runs its upgrade tasks and start callbacks, and
 * serves its actions. A launcher puts it on the web.
 */
public class Host implements AutoCloseable {
    private static final Logger log = LoggerFactory.getLogger(Host.class);
    private static volatile Host current;

    private final HostStore store;
    private final Descriptor descriptor;
    private final String baseUrl;
    private final Properties texts = new Properties();
    private final VelocityEngine velocity = new VelocityEngine();
    private final List<Runnable> stopHooks = new ArrayList<>();
    private GenericApplicationContext hostContext;
    private GenericXmlApplicationContext pluginContext;

    public Host(String baseUrl) {
        this(baseUrl, new HostStore());
    }

    /** A host over the store an earlier host kept: a restart of the host with its data. */
    public Host(String baseUrl, HostStore store) {
        this.store = store;
        this.baseUrl = baseUrl;
        this.descriptor = new Descriptor(resource("atlassian-plugin.xml"));
        for (Element resource : descriptor.modules("resource")) {
            if ("i18n".equals(resource.getAttribute("type"))) {
                String location = resource.getAttribute("location").replace('.', '/') + ".properties";
                try (InputStream in = resource(location)) {
                    texts.load(new java.io.InputStreamReader(in, StandardCharsets.UTF_8));
                } catch (IOException e) {
                    throw new IllegalStateException(location, e);
                }
            }
        }
        velocity.setProperty("resource.loaders", "class");
        velocity.setProperty("resource.loader.class.class", "org.apache.velocity.runtime.resource.loader.ClasspathResourceLoader");
        velocity.init();
        current = this;
    }

    /** The host most recently created in this JVM: what the host's static accessors reach. */
    public static Host current() {
        return current;
    }

    public Host seed(Path file) {
        Seed.load(store, file);
        return this;
    }

    /** Creates the host services and the plug-in's beans, then runs its upgrade tasks and start callbacks. */
    public Host start() {
        hostContext = new GenericApplicationContext();
        hostContext.getBeanFactory().registerSingleton("host", this);
        hostContext.getBeanFactory().registerSingleton("hostStore", store);
        Properties beans = new Properties();
        try (InputStream in = resource("standin/host-beans.properties")) {
            beans.load(in);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        for (String name : beans.stringPropertyNames()) {
            try {
                hostContext.registerBean(name, Class.forName(beans.getProperty(name).trim()));
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
        }
        hostContext.refresh();

        pluginContext = new GenericXmlApplicationContext();
        pluginContext.setParent(hostContext);
        pluginContext.load("classpath:META-INF/spring/plugin-context.xml");
        pluginContext.refresh();

        AoSupport.start(this);
        runUpgradeTasks();
        for (LifecycleAware lifecycleAware : pluginContext.getBeansOfType(LifecycleAware.class).values()) {
            lifecycleAware.onStart();
        }
        Jobs.start(this);
        publishPluginEvent("enabled");
        log.info("Plug-in {} started at {}", descriptor.getPluginKey(), baseUrl);
        return this;
    }

    /** Hands a plug-in event (enabled, disabling) to the host's event publisher, where it has one. */
    private void publishPluginEvent(String kind) {
        try {
            Class<?> events = Class.forName("standin.PluginEvents");
            events.getMethod(kind, Host.class).invoke(null, this);
        } catch (ClassNotFoundException e) {
            // no plug-in events in this host
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    private void runUpgradeTasks() {
        PluginSettings settings = hostContext.getBean(PluginSettingsFactory.class).createSettingsForKey(descriptor.getPluginKey());
        Object done = settings.get("build");
        int build = done == null ? 0 : Integer.parseInt(done.toString());
        List<PluginUpgradeTask> tasks = new ArrayList<>(pluginContext.getBeansOfType(PluginUpgradeTask.class).values());
        tasks.sort(Comparator.comparingInt(PluginUpgradeTask::getBuildNumber));
        for (PluginUpgradeTask task : tasks) {
            if (task.getBuildNumber() > build) {
                try {
                    task.doUpgrade();
                } catch (Exception e) {
                    throw new IllegalStateException("upgrade task " + task.getBuildNumber() + " failed", e);
                }
                build = task.getBuildNumber();
                settings.put("build", String.valueOf(build));
            }
        }
    }

    public void onStop(Runnable hook) {
        stopHooks.add(hook);
    }

    @Override
    public void close() {
        publishPluginEvent("disabling");
        stopHooks.forEach(Runnable::run);
        if (pluginContext != null) {
            pluginContext.close();
        }
        if (hostContext != null) {
            hostContext.close();
        }
    }

    public HostStore getStore() {
        return store;
    }

    public Descriptor getDescriptor() {
        return descriptor;
    }

    public String getBaseUrl() {
        return baseUrl;
    }

    public ApplicationContext getHostContext() {
        return hostContext;
    }

    public ApplicationContext getPluginContext() {
        return pluginContext;
    }

    /** A bean of the plug-in or of the host. */
    public <T> T getComponent(Class<T> type) {
        return pluginContext.getBean(type);
    }

    /** Creates an object of the plug-in the way the host does: constructor and setters (by name) autowired. */
    public <T> T create(Class<T> type) {
        AutowireCapableBeanFactory factory = pluginContext.getAutowireCapableBeanFactory();
        String[] names = pluginContext.getBeanNamesForType(type);
        if (names.length == 1 && type.equals(pluginContext.getType(names[0]))) {
            return type.cast(pluginContext.getBean(names[0]));
        }
        @SuppressWarnings("unchecked")
        T bean = (T) factory.createBean(type, AutowireCapableBeanFactory.AUTOWIRE_CONSTRUCTOR, false);
        factory.autowireBeanProperties(bean, AutowireCapableBeanFactory.AUTOWIRE_BY_NAME, false);
        return bean;
    }

    public Class<?> loadClass(String name) {
        try {
            return Class.forName(name.trim(), true, Thread.currentThread().getContextClassLoader());
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The classes under the packages of the descriptor's rest module that carry the given annotation. */
    public Set<Class<?>> restResources(Element rest, Class<? extends Annotation> path) {
        ClassPathScanningCandidateComponentProvider scanner = new ClassPathScanningCandidateComponentProvider(false);
        scanner.addIncludeFilter(new AnnotationTypeFilter(path));
        Set<Class<?>> classes = new LinkedHashSet<>();
        for (String pkg : Descriptor.texts(rest, "package")) {
            for (BeanDefinition definition : scanner.findCandidateComponents(pkg)) {
                classes.add(loadClass(definition.getBeanClassName()));
            }
        }
        return classes;
    }

    public String getText(String key, Object... args) {
        String text = texts.getProperty(key);
        if (text == null) {
            return key;
        }
        return args == null || args.length == 0 ? text : MessageFormat.format(text, args);
    }

    /** Renders a Velocity template of the plug-in's resources. */
    public String render(String template, Map<String, Object> context) {
        VelocityContext velocityContext = new VelocityContext(new HashMap<>(context));
        velocityContext.put("i18n", hostContext.getBean(I18nResolver.class));
        velocityContext.put("baseUrl", baseUrl);
        velocityContext.put("req", HttpContext.request());
        StringWriter writer = new StringWriter();
        velocity.getTemplate(template.startsWith("/") ? template.substring(1) : template, "UTF-8").merge(velocityContext, writer);
        return writer.toString();
    }

    /** Signs in from the principal of the HTTP session, else from HTTP Basic credentials; null is anonymous. */
    public ConfluenceUser signIn(Principal sessionPrincipal, String authorization) {
        if (sessionPrincipal != null) {
            return store.user(sessionPrincipal.getName());
        }
        if (authorization != null && authorization.regionMatches(true, 0, "Basic ", 0, 6)) {
            String[] pair = new String(Base64.getDecoder().decode(authorization.substring(6).trim()), StandardCharsets.UTF_8).split(":", 2);
            return pair.length == 2 ? store.authenticate(pair[0], pair[1]) : null;
        }
        return null;
    }

    /** Runs the action at this path (namespace/name.action) of the descriptor's xwork modules and renders its result. */
    public WebResponse runAction(String path, Map<String, String[]> parameters) {
        for (Element xwork : descriptor.modules("xwork")) {
            if (store.disabledModules.contains(descriptor.getPluginKey() + ":" + xwork.getAttribute("key"))) {
                continue;
            }
            for (Element pkg : Descriptor.children(xwork, "package")) {
                for (Element action : Descriptor.children(pkg, "action")) {
                    if (path.equals(pkg.getAttribute("namespace") + "/" + action.getAttribute("name") + ".action")) {
                        ConfluenceUser user = AuthenticatedUserThreadLocal.get();
                        if (pkg.getAttribute("namespace").startsWith("/admin") && (user == null || !store.isAdmin(user.getName()))) {
                            // the host keeps its /admin pages for administrators
                            return WebResponse.status(user == null ? 401 : 403, "administrators only");
                        }
                        return runAction(action, parameters);
                    }
                }
            }
        }
        return null;
    }

    /** The host's own views: content by its REST API (/rest/api/content/{id}) as plain JSON, and a user's profile (/display/~name, ?username=). */
    public WebResponse hostPage(String path, Map<String, String[]> parameters) {
        // This JSON carries only id, type, status and title, much less than Confluence's REST API,
        // whose content response also holds links and expandable parts.
        if (path.matches("/rest/api/content/\\d+")) {
            ContentEntityObject content = store.content(Long.parseLong(path.substring(18)));
            if (content == null) {
                return WebResponse.status(404, "no content " + path);
            }
            JsonObject json = new JsonObject();
            json.addProperty("id", content.getIdAsString());
            json.addProperty("type", content.getType());
            json.addProperty("status", content.getContentStatus());
            json.addProperty("title", content.getTitle());
            return new WebResponse(200, "application/json;charset=UTF-8", json.toString(), null);
        }
        // The profile page shows only the user's full name and user name, far less than the
        // profile page Confluence renders.
        String[] name = path.startsWith("/display/~") ? new String[] {path.substring(10)} : "/users/viewuserprofile.action".equals(path) ? parameters.get("username") : null;
        ConfluenceUser user = name == null ? null : store.user(name[0]);
        return user == null ? null : WebResponse.html("<html><body><h1>" + Entities.escape(user.getFullName()) + "</h1><p>" + Entities.escape(user.getName()) + "</p></body></html>");
    }

    private WebResponse runAction(Element element, Map<String, String[]> parameters) {
        Object action = create(loadClass(element.getAttribute("class")));
        BeanWrapperImpl wrapper = new BeanWrapperImpl(action);
        parameters.forEach((name, values) -> {
            if (wrapper.isWritableProperty(name)) {
                wrapper.setPropertyValue(name, values.length == 1 ? values[0] : values);
            }
        });
        String result;
        try {
            if (action instanceof ConfluenceActionSupport && !((ConfluenceActionSupport) action).isPermitted()) {
                result = AuthenticatedUserThreadLocal.get() == null ? "login" : "pagenotpermitted";
            } else {
                String method = element.hasAttribute("method") ? element.getAttribute("method") : "execute";
                // The method runs straight after the parameters are set, with no XWork interceptor
                // stack like the one Confluence runs before its actions, so no validation or XSRF
                // token check comes first.
                result = String.valueOf(action.getClass().getMethod(method).invoke(action));
            }
        } catch (java.lang.reflect.InvocationTargetException e) {
            log.error("action failed", e.getCause());
            return WebResponse.status(500, String.valueOf(e.getCause()));
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        for (Element view : Descriptor.children(element, "result")) {
            if (result.equals(view.getAttribute("name"))) {
                String type = view.getAttribute("type");
                if ("json".equals(type)) {
                    return new WebResponse(200, "application/json;charset=UTF-8", new Gson().toJson(((Beanable) action).getBean()), null);
                }
                if ("redirect".equals(type)) {
                    return WebResponse.redirect(view.getTextContent().trim());
                }
                return WebResponse.html(render(view.getTextContent().trim(), viewContext(action)));
            }
        }
        // Confluence maps these two results globally to its login and not-permitted pages; this
        // stub answers with a bare 401 or 403 status instead.
        if ("login".equals(result) || "pagenotpermitted".equals(result)) {
            return WebResponse.status(result.equals("login") ? 401 : 403, result);
        }
        return WebResponse.status(500, "no view for result " + result);
    }

    /** The action itself and what its view-data getters give. */
    private Map<String, Object> viewContext(Object action) {
        Map<String, Object> context = new HashMap<>();
        context.put("action", action);
        for (Method method : action.getClass().getMethods()) {
            try {
                if (method.isAnnotationPresent(ActionViewDataMappings.class)) {
                    Map<?, ?> mappings = (Map<?, ?>) method.invoke(action);
                    if (mappings != null) {
                        mappings.forEach((k, v) -> context.put(String.valueOf(k), v));
                    }
                } else if (method.isAnnotationPresent(ActionViewData.class)) {
                    String name = method.getName().replaceFirst("^(get|is)", "");
                    context.put(Character.toLowerCase(name.charAt(0)) + name.substring(1), method.invoke(action));
                }
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
        }
        return context;
    }

    private static InputStream resource(String name) {
        InputStream in = Thread.currentThread().getContextClassLoader().getResourceAsStream(name);
        if (in == null) {
            throw new IllegalStateException("missing resource " + name);
        }
        return in;
    }
}
