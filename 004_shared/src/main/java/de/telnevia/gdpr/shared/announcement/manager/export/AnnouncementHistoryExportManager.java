/*
 * Adapts the generic export contract to announcement history. export casts each element to
 * AnnouncementHistoryModel and delegates to exportAnnouncementHistory. The two-argument
 * isApplicable accepts only the ANNOUNCEMENT export type and leaves the file-format check to the
 * one-argument overload that each implementation supplies.
 */
package de.telnevia.gdpr.shared.announcement.manager.export;

import de.telnevia.gdpr.shared.announcement.model.AnnouncementHistoryModel;
import de.telnevia.gdpr.shared.general.manager.IGDPRExportManager;
import de.telnevia.gdpr.shared.general.model.GDPRExportExtension;
import de.telnevia.gdpr.shared.general.model.GDPRExportType;

import java.io.File;
import java.util.List;
import java.util.stream.Collectors;

public interface AnnouncementHistoryExportManager extends IGDPRExportManager {

	public File exportAnnouncementHistory(List<AnnouncementHistoryModel> entities, String tableName);

	public boolean isApplicable(GDPRExportExtension extension);

	@Override
	public default <T> File export(List<T> entities, String tableName) {
		// An element of another type throws ClassCastException while the stream is collected,
		// before any file is created.
		List<AnnouncementHistoryModel> announcementHistoryModels = entities.stream()
				.map(entity -> (AnnouncementHistoryModel) entity).collect(Collectors.toList());
		return exportAnnouncementHistory(announcementHistoryModels, tableName);
	}

	@Override
	public default boolean isApplicable(GDPRExportExtension extension, GDPRExportType exportType) {
		// Calling equals on the enum constant makes a null exportType yield false instead of
		// throwing.
		return GDPRExportType.ANNOUNCEMENT.equals(exportType) && isApplicable(extension);
	}
}
