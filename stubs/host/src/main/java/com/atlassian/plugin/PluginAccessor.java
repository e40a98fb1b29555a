/* Stand-in of the Confluence host API (stubs/): only the members the plug-ins call. */
package com.atlassian.plugin;

import org.w3c.dom.Element;

import standin.Descriptor;
import standin.Host;
import standin.HostStore;

/** The plug-in the host loaded and the state of its modules (a module with state="disabled" starts disabled). */
public class PluginAccessor {
    private final Descriptor descriptor;
    private final HostStore store;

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
        return new Plugin() {
            public String getKey() {
                return key;
            }

            public ModuleDescriptor<?> getModuleDescriptor(String moduleKey) {
                return descriptor.module(moduleKey) == null ? null : new ModuleDescriptor<>(key + ":" + moduleKey, PluginAccessor.this);
            }
        };
    }

    public boolean isPluginModuleEnabled(String completeKey) {
        String[] keys = completeKey.split(":", 2);
        return keys.length == 2 && keys[0].equals(descriptor.getPluginKey()) && descriptor.module(keys[1]) != null
                && !store.disabledModules.contains(completeKey);
    }
}
