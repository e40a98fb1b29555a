/*
 * Writes announcement history to a semicolon-delimited CSV temp file in Excel format, with seven
 * fixed columns and one record per model. It is picked when the requested extension is CSV. Any
 * IOException, from file creation or from printing a record, is turned into
 * GDPRBadRequestException.
 */
package de.telnevia.gdpr.shared.announcement.manager.export;

import de.telnevia.gdpr.shared.announcement.model.AnnouncementHistoryModel;
import de.telnevia.gdpr.shared.general.exception.GDPRBadRequestException;
import de.telnevia.gdpr.shared.general.model.GDPRExportExtension;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.List;

import org.apache.commons.csv.CSVFormat;
import org.apache.commons.csv.CSVPrinter;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component
public class AnnouncementHistoryExportToCSV implements AnnouncementHistoryExportManager {

	private static final Logger log = LoggerFactory.getLogger(AnnouncementHistoryExportToCSV.class);

	@Override
	public File exportAnnouncementHistory(List<AnnouncementHistoryModel> announcementHistoryModels, String tableName) {
		try {

			File file = File.createTempFile(tableName, GDPRExportExtension.CSV.getExtension());

			// The CSVPrinter constructor prints the header record, so it comes before all data
			// rows.
			CSVFormat csvFileFormat = CSVFormat.EXCEL
					.withHeader("Notification name", "Version", "User", "Date", "IP", "Result", "Response message")
					.withDelimiter(';');

			FileWriter fileWriter = new FileWriter(file);
			CSVPrinter csvFilePrinter = new CSVPrinter(fileWriter, csvFileFormat);

			// A Consumer lambda cannot throw the checked IOException. So a failed record is logged
			// and rethrown as the unchecked GDPRBadRequestException, which ends the loop.
			announcementHistoryModels.forEach(historyModel -> {
				try {
					// Values follow the header order. The timestamp is printed in its toString
					// form, not through the formatter the Excel export uses.
					csvFilePrinter.printRecord(historyModel.getName(), historyModel.getVersion(), historyModel.getUserName(),
							historyModel.getTimeStamp(), historyModel.getIp(), historyModel.getAnswer(), historyModel.getResponse());
				} catch (IOException e) {
					log.error(e.getMessage());
					throw new GDPRBadRequestException(e.getMessage());
				}
			});

			fileWriter.flush();
			fileWriter.close();
			csvFilePrinter.close();

			// Nothing here deletes the temp file; it is handed back to the caller.
			return file;
		} catch (IOException e) {
			throw new GDPRBadRequestException(e.getMessage());
		}
	}

	@Override
	public boolean isApplicable(GDPRExportExtension extension) {
		return GDPRExportExtension.CSV.equals(extension);
	}
}
