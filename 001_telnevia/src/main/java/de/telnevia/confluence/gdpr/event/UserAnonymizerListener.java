/*
 * Spring component that stops the user anonymizer when this app itself is being disabled. It
 * registers with the event publisher in its constructor and unregisters when the bean is
 * destroyed. On a plugin-disabling event it ignores every other plugin. For this app, it asks the
 * service to stop its thread and then records the job as done with a stopped message.
 */
package de.telnevia.confluence.gdpr.event;

import com.atlassian.event.api.EventListener;
import com.atlassian.event.api.EventPublisher;
import com.atlassian.plugin.event.events.PluginDisablingEvent;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;

import de.telnevia.confluence.gdpr.component.service.UserAnonymizerService;
import de.telnevia.gdpr.general.GlobalConstants;

import java.util.HashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.DisposableBean;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class UserAnonymizerListener implements DisposableBean {
	private static final Logger log = LoggerFactory.getLogger(UserAnonymizerListener.class);

	@ComponentImport private final EventPublisher eventPublisher;
	private final UserAnonymizerService userAnonymizerService;

	@Autowired
	public UserAnonymizerListener(EventPublisher eventPublisher, UserAnonymizerService userAnonymizerService) {
		this.eventPublisher = eventPublisher;
		this.userAnonymizerService = userAnonymizerService;
		eventPublisher.register(this);
	}

	public void destroy() throws Exception {
		eventPublisher.unregister(this);
	}

	@EventListener
	public void onPluginDisabling(PluginDisablingEvent event) {
		log.debug("UserAnonymizerListener PluginDisablingEvent event");

		// Disabling events arrive for every plugin, and only the one whose key equals this app's
		// constant goes on. The constant is the receiver of equals, so a null plugin key compares
		// false.
		if (!GlobalConstants.PLUGIN_ADDON_KEY.equals(event.getPlugin().getKey())) {
			return;
		}

		userAnonymizerService.tryStopUserAnonymizerServiceThread();

		// The result is written after the stop request. It passes an empty map and an empty string
		// as the last two arguments.
		userAnonymizerService.updateJobResults("done", "execution was stopped", new HashMap<>(), "");
	}
}
