/* Stand-in of the Confluence host API (stubs/): only the members the plug-ins call. */
package com.atlassian.plugin;

import com.atlassian.plugin.osgi.factory.OsgiPlugin;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.List;

import org.osgi.framework.Bundle;
import org.springframework.core.io.Resource;
import org.springframework.core.io.support.PathMatchingResourcePatternResolver;
import org.w3c.dom.Element;

import standin.Descriptor;
import standin.Host;
import standin.HostStore;

/** The plug-in the host loaded and the state of its modules (a module with state="disabled" starts disabled). */
public class PluginAccessor {
    private final Descriptor descriptor;
    private final HostStore store;
    private final Date installed = new Date();

    public PluginAccessor(Host host, HostStore store) {
        this.descriptor = host.getDescriptor();
        this.store = store;
        for (Element module : descriptor.modules(null)) {
            if ("disabled".equals(module.getAttribute("state"))) {
                store.disabledModules.add(descriptor.getPluginKey() + ":" + module.getAttribute("key"));
            }
        }
    }

    public Plugin getPlugin(String key) {
        if (!descriptor.getPluginKey().equals(key)) {
            return null;
        }
        // A new plug-in object is built on each call, and only for the loaded descriptor's key;
        // the host's accessor covers each installed plug-in.
        return new OsgiPlugin() {
            public String getKey() {
                return key;
            }

            public ModuleDescriptor<?> getModuleDescriptor(String moduleKey) {
                return descriptor.module(moduleKey) == null ? null : new ModuleDescriptor<>(key + ":" + moduleKey, PluginAccessor.this);
            }

            public PluginInformation getPluginInformation() {
                List<Element> info = descriptor.modules("plugin-info");
                return new PluginInformation(info.isEmpty() ? null : Descriptor.text(info.get(0), "version"));
            }

            public Date getDateInstalled() {
                return installed;
            }

            public Bundle getBundle() {
                return PluginAccessor::entryPaths;
            }
        };
    }

    /** The plug-in is the one the host loaded; it is enabled while the host runs. */
    public Plugin getEnabledPlugin(String key) {
        return getPlugin(key);
    }

    public boolean isPluginEnabled(String key) {
        return getEnabledPlugin(key) != null;
    }

    /** The files in this folder (e.g. "assets/x/") of the plug-in's resources, as paths from the resource root. */
    private static Enumeration<String> entryPaths(String path) {
        List<String> paths = new ArrayList<>();
        try {
            // Searches the whole class path of the context class loader, not one bundle, and gives
            // an empty enumeration where OSGi's getEntryPaths gives null.
            for (Resource resource : new PathMatchingResourcePatternResolver(Thread.currentThread().getContextClassLoader()).getResources("classpath*:" + path + "*")) {
                if (resource.isReadable()) {
                    paths.add(path.replaceFirst("^/", "") + resource.getFilename());
                }
            }
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return Collections.enumeration(paths);
    }

    public boolean isPluginModuleEnabled(String completeKey) {
        String[] keys = completeKey.split(":", 2);
        return keys.length == 2 && keys[0].equals(descriptor.getPluginKey()) && descriptor.module(keys[1]) != null
                && !store.disabledModules.contains(completeKey);
    }
}
