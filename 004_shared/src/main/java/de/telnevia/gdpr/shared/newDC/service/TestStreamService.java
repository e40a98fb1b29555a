/*
 * Builds a lazily run export of templates. export returns a StreamingOutput whose body runs only
 * when it is written. It then picks the first stream export manager applicable to the extension
 * and type, initialises it with a timestamped file name and the output stream, and streams
 * templates matching an empty template model into it. getExportExtension converts a name to an
 * extension and rejects undefined ones.
 */
package de.telnevia.gdpr.shared.newDC.service;

import de.telnevia.gdpr.shared.general.exception.GDPRNotFoundException;
import de.telnevia.gdpr.shared.general.manager.IGDPRStreamExportManager;
import de.telnevia.gdpr.shared.general.model.GDPRExportExtension;
import de.telnevia.gdpr.shared.general.model.GDPRExportType;
import de.telnevia.gdpr.shared.newDC.manager.ITemplateDCManager;
import de.telnevia.gdpr.shared.newDC.model.template.TemplateDCModel;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Set;

import javax.ws.rs.core.StreamingOutput;

import org.springframework.stereotype.Component;

@Component
public class TestStreamService {

	private final ITemplateDCManager templateManager;
	private final Set<IGDPRStreamExportManager> streamExportManagers;

	public TestStreamService(ITemplateDCManager templateManager, Set<IGDPRStreamExportManager> streamExportManagers) {
		this.templateManager = templateManager;
		this.streamExportManagers = streamExportManagers;
	}

	public <T> StreamingOutput export(GDPRExportType type, GDPRExportExtension extension) {
		// Built once with no fields set, and used by the stream body as the filter for
		// getAllInStream.
		TemplateDCModel templateDCModel = TemplateDCModel.builder().build();
		StreamingOutput stream = os -> {
			// Chosen at write time, so a missing manager throws GDPRNotFoundException while
			// streaming, not when export is called; if several apply, the set's iteration order
			// decides which is used.
			IGDPRStreamExportManager streamExportManager = streamExportManagers.stream()
					.filter(s -> s.isApplicable(extension, type)).findFirst()
					.orElseThrow(() -> new GDPRNotFoundException("Stream export manager, NOT FOUND"));
			// The manager returned by init replaces the selected one and is the one written to and
			// closed.
			streamExportManager = streamExportManager.init(generateExportFileName(), os);
			try {
				templateManager.getAllInStream(streamExportManager, templateDCModel);
			} finally {
				streamExportManager.close();
			}
		};
		return stream;
	}

	public GDPRExportExtension getExportExtension(String extensionName) {
		GDPRExportExtension extension = GDPRExportExtension.fromString(extensionName);
		// Names that map to UNDEFINED are rejected here instead of reaching export.
		if (GDPRExportExtension.UNDEFINED.equals(extension)) {
			throw new GDPRNotFoundException(String.format("Undefined file extension, %s", extensionName));
		}
		return extension;
	}

	private String generateExportFileName() {
		// Dots separate both the date and the time parts, so the file name contains no slashes or
		// colons.
		DateFormat df = new SimpleDateFormat("dd.MM.yyyy-HH.mm.ss");
		Date today = Calendar.getInstance().getTime();
		String reportDate = df.format(today);
		return "export-" + reportDate;
	}

}
