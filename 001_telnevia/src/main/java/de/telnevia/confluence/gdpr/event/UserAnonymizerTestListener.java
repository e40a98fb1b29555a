/*
 * Spring component that logs, at debug level, the details of user-anonymization notices published
 * as Properties objects. It registers with the event publisher in its constructor and unregisters
 * on destruction. It receives every Properties event but logs only those whose emitter property
 * equals the expected marker. For each source and target user it logs the username, display name,
 * key and email.
 */
package de.telnevia.confluence.gdpr.event;

import com.atlassian.event.api.EventListener;
import com.atlassian.event.api.EventPublisher;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;

import java.util.Properties;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.DisposableBean;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class UserAnonymizerTestListener implements DisposableBean {
	private static final Logger log = LoggerFactory.getLogger(UserAnonymizerTestListener.class);

	@ComponentImport private final EventPublisher eventPublisher;

	@Autowired
	public UserAnonymizerTestListener(EventPublisher eventPublisher) {
		this.eventPublisher = eventPublisher;
		eventPublisher.register(this);
	}

	public void destroy() throws Exception {
		eventPublisher.unregister(this);
	}

	@EventListener
	public void onUserAnonymizationEvent(Properties event) {
		String emitter = event.getProperty("emitter");
		// StringUtils.equals is null-safe, so a Properties object with no emitter entry is skipped
		// and does not throw.
		if (StringUtils.equals(emitter, "USER_ANONYMIZATION_EVENT")) {
			log.debug("Triggered USER_ANONYMIZATION_EVENT");
			// getProperty returns null for a missing key, and string concatenation prints that as
			// the text null.
			log.debug("source username = " + event.getProperty("sourceUsername"));
			log.debug("source displayName = " + event.getProperty("sourceDisplayName"));
			log.debug("source key = " + event.getProperty("sourceKey"));
			log.debug("source email = " + event.getProperty("sourceEmail"));
			log.debug("target username = " + event.getProperty("targetUsername"));
			log.debug("target displayName = " + event.getProperty("targetDisplayName"));
			log.debug("target key = " + event.getProperty("targetKey"));
			log.debug("target email = " + event.getProperty("targetEmail"));
		}
	}
}
