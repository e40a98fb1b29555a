/*
 * Serializes announcement history to a JSON temp file, picked when the extension is JSON. Each
 * model becomes a map keyed by the same seven labels as the other exports. The list of maps is
 * turned into one JSON string by GDPRJsonUtils, and that string is written to the file. An
 * IOException becomes GDPRBadRequestException.
 */
package de.telnevia.gdpr.shared.announcement.manager.export;

import de.telnevia.gdpr.shared.announcement.model.AnnouncementHistoryModel;
import de.telnevia.gdpr.shared.general.exception.GDPRBadRequestException;
import de.telnevia.gdpr.shared.general.model.GDPRExportExtension;
import de.telnevia.gdpr.shared.general.util.GDPRJsonUtils;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class AnnouncementHistoryExportToJson implements AnnouncementHistoryExportManager {

	@Autowired
	public AnnouncementHistoryExportToJson() {

	}

	@Override
	public File exportAnnouncementHistory(List<AnnouncementHistoryModel> historyModels, String tableName) {
		try {
			List<Map<String, Object>> result = historyModels.stream().map(model -> {
				// A HashMap keeps no insertion order, so fields may not appear in the order they
				// are put.
				Map<String, Object> map = new HashMap<String, Object>();

				map.put("Notification name", model.getName());
				map.put("User", model.getUserName());
				map.put("Result", model.getAnswer());
				// The timestamp is stored as the raw object, and GDPRJsonUtils decides its JSON
				// form.
				map.put("Date", model.getTimeStamp());
				map.put("IP", model.getIp());
				map.put("Response message", model.getResponse());
				map.put("Version", model.getVersion());

				return map;
			}).collect(Collectors.toList());

			File file = File.createTempFile(tableName, GDPRExportExtension.JSON.getExtension());

			FileWriter writer = new FileWriter(file);
			// The whole list is serialized into one string in memory before anything is written to
			// the file.
			writer.write(GDPRJsonUtils.toJson(result));
			writer.flush();

			writer.close();
			return file;

		} catch (IOException e) {
			throw new GDPRBadRequestException(e.getMessage());
		}
	}

	@Override
	public boolean isApplicable(GDPRExportExtension extension) {
		return GDPRExportExtension.JSON.equals(extension);
	}

}
