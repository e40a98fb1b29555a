/* Stand-in host core (stubs/): publishes the plug-in's enabled and disabling events through the host's event publisher. */
package standin;

import com.atlassian.event.api.EventPublisher;
import com.atlassian.plugin.Plugin;
import com.atlassian.plugin.PluginAccessor;
import com.atlassian.plugin.event.events.PluginDisablingEvent;
import com.atlassian.plugin.event.events.PluginEnabledEvent;

import java.util.function.Function;

/**
 * These events fire only when called here; the host's plug-in system fires them itself on enabling
 * or disabling.
 */
public final class PluginEvents {
    private PluginEvents() {
    }

    public static void enabled(Host host) {
        publish(host, PluginEnabledEvent::new);
    }

    public static void disabling(Host host) {
        publish(host, PluginDisablingEvent::new);
    }

    private static void publish(Host host, Function<Plugin, Object> event) {
        Plugin plugin = host.getHostContext().getBean(PluginAccessor.class).getPlugin(host.getDescriptor().getPluginKey());
        host.getHostContext().getBean(EventPublisher.class).publish(event.apply(plugin));
    }
}
