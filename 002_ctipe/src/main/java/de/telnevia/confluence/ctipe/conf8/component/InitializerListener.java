/*
 * Turns on three action modules of one specific plugin each time that plugin is enabled. Spring
 * calls afterPropertiesSet once the bean is built, which registers it with the event publisher;
 * only while registered does onPluginEnabled receive events, and destroy removes it. Events for
 * other plugins are ignored, and modules that are missing or already enabled are left as they are.
 */
package de.telnevia.confluence.ctipe.conf8.component;

import com.atlassian.event.api.EventPublisher;
import com.atlassian.plugin.ModuleDescriptor;
import com.atlassian.plugin.Plugin;
import com.atlassian.plugin.PluginController;
import com.atlassian.plugin.event.PluginEventListener;
import com.atlassian.plugin.event.events.PluginEnabledEvent;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;

import java.util.Arrays;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.DisposableBean;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class InitializerListener implements InitializingBean, DisposableBean {

    private static final Logger log = LoggerFactory.getLogger(InitializerListener.class);
    @ComponentImport
    private final EventPublisher eventPublisher;
    @ComponentImport
    private final PluginController pluginController;
    /**
     * Module keys are relative to the plugin; the controller is given each descriptor's complete
     * key instead.
     */
    private final List<String> modulesToEnable = Arrays.asList("ite-actions-admin-c8", "ite-actions-space-c8", "ite-actions-users-c8");

    @Autowired
    public InitializerListener(EventPublisher eventPublisher, PluginController pluginController) {
        this.eventPublisher = eventPublisher;
        this.pluginController = pluginController;
    }

    public void afterPropertiesSet() throws Exception {
        // Without this registration the method marked with PluginEventListener never receives any
        // events.
        eventPublisher.register(this);
    }

    public void destroy() throws Exception {
        // Unregisters so the publisher keeps no reference to this bean after the context closes.
        eventPublisher.unregister(this);
    }

    @PluginEventListener
    public void onPluginEnabled(PluginEnabledEvent event) {
        // The key comparison ignores case, and an event without a plugin is skipped before any key
        // is read.
        if (event.getPlugin() != null && StringUtils.equalsIgnoreCase("de.telnevia.inline-table-editing", event.getPlugin().getKey())) {
            Plugin plugin = event.getPlugin();

            modulesToEnable.forEach(module -> {
                ModuleDescriptor<?> actionModuleDesc = plugin.getModuleDescriptor(module);
                // A null descriptor means the plugin declares no such module; already enabled
                // modules are skipped, so repeated enable events cause no extra controller calls.
                if (actionModuleDesc != null && !actionModuleDesc.isEnabled()) {
                    pluginController.enablePluginModule(actionModuleDesc.getCompleteKey());
                }
            });
        }
    }

}
