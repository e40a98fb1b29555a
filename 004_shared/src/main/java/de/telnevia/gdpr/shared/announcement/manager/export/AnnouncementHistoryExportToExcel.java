/*
 * Builds an XLSX workbook with one sheet holding a header row and then one row per history model,
 * and writes it to a temp file. It is picked when the extension is EXEL. fillHeaders and fillRow
 * lay out the same seven columns by fixed index, so a column change must be made in both. Any
 * exception becomes GDPRBadRequestException.
 */
package de.telnevia.gdpr.shared.announcement.manager.export;

import de.telnevia.gdpr.shared.announcement.model.AnnouncementHistoryModel;
import de.telnevia.gdpr.shared.general.exception.GDPRBadRequestException;
import de.telnevia.gdpr.shared.general.model.GDPRExportExtension;
import de.telnevia.gdpr.shared.general.util.GDPRDateTimeUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Iterator;
import java.util.List;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component
public class AnnouncementHistoryExportToExcel implements AnnouncementHistoryExportManager {

	private static final Logger log = LoggerFactory.getLogger(AnnouncementHistoryExportToExcel.class);

	@Override
	public File exportAnnouncementHistory(List<AnnouncementHistoryModel> historyModels, String tableName) {
		try {
			// The try-with-resources block closes the workbook after it is written, or when an
			// error occurs.
			try (XSSFWorkbook workbook = new XSSFWorkbook();) {

				XSSFSheet sheet = workbook.createSheet("Announcement statistic");
				fillHeaders(sheet);
				// Row 0 holds the headers, so data starts at row 1; three models fill rows 1 to 3.
				int rowNum = 1;
				for (AnnouncementHistoryModel historyModel : historyModels) {
					Row row = sheet.createRow(rowNum++);
					fillRow(historyModel, row);
					// After each row, the column of every cell is autosized. Autosizing measures
					// the whole column, so the pass after the last row leaves widths that fit all
					// rows.
					Iterator<Cell> iterator = row.cellIterator();
					while (iterator.hasNext()) {
						Cell c = iterator.next();
						sheet.autoSizeColumn(c.getColumnIndex());
					}
				}

				// The file is created only after the sheet is filled, so a failure while filling
				// leaves no temp file.
				File file = File.createTempFile(tableName, GDPRExportExtension.EXEL.getExtension());

				FileOutputStream outputStream;
				outputStream = new FileOutputStream(file);
				workbook.write(outputStream);
				outputStream.close();

				return file;
			}
		} catch (Exception e) {
			throw new GDPRBadRequestException(e.getMessage());
		}
	}

	private void fillHeaders(XSSFSheet sheet) {
		Row row = sheet.createRow(0);
		Cell cell = row.createCell(0);
		cell.setCellValue("Notification name");

		cell = row.createCell(1);
		cell.setCellValue("Version");

		cell = row.createCell(2);
		cell.setCellValue("User");

		cell = row.createCell(3);
		cell.setCellValue("Date");

		cell = row.createCell(4);
		cell.setCellValue("IP");

		cell = row.createCell(5);
		cell.setCellValue("Result");

		cell = row.createCell(6);
		cell.setCellValue("Response message");
	}

	/**
	 * The date is formatted to text through GDPRDateTimeUtils; the other fields are set as
	 * returned.
	 */
	private static void fillRow(AnnouncementHistoryModel announcementHistory, Row row) {
		Cell cell = row.createCell(0);
		cell.setCellValue(announcementHistory.getName());

		cell = row.createCell(1);
		cell.setCellValue(announcementHistory.getVersion());

		cell = row.createCell(2);
		cell.setCellValue(announcementHistory.getUserName());

		cell = row.createCell(3);
		cell.setCellValue(GDPRDateTimeUtils.parseDateToString(announcementHistory.getTimeStamp()));

		cell = row.createCell(4);
		cell.setCellValue(announcementHistory.getIp());

		cell = row.createCell(5);
		cell.setCellValue(announcementHistory.getAnswer());

		cell = row.createCell(6);
		cell.setCellValue(announcementHistory.getResponse());
	}

	@Override
	public boolean isApplicable(GDPRExportExtension extension) {
		return GDPRExportExtension.EXEL.equals(extension);
	}

}
