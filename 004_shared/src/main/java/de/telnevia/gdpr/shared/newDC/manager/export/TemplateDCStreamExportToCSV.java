/*
 * Exports data-cleaner templates for the DC export type in CSV form, as semicolon-delimited rows
 * headed "Name" and "Last modifier". The Spring bean acts only as a factory: init returns a new
 * instance with its own printer, and the caller passes each template to flush on that instance and
 * ends with close. Every IOException is rethrown as GDPRBadRequestException with the same message.
 */
package de.telnevia.gdpr.shared.newDC.manager.export;

import de.telnevia.gdpr.shared.general.exception.GDPRBadRequestException;
import de.telnevia.gdpr.shared.general.manager.IGDPRStreamExportManager;
import de.telnevia.gdpr.shared.general.model.GDPRExportExtension;
import de.telnevia.gdpr.shared.general.model.GDPRExportType;
import de.telnevia.gdpr.shared.newDC.model.template.TemplateDCModel;

import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;

import org.apache.commons.csv.CSVFormat;
import org.apache.commons.csv.CSVPrinter;
import org.springframework.stereotype.Component;

/** Streams data-cleaner templates as CSV rows; init opens a new printer on the stream. */
@Component
public class TemplateDCStreamExportToCSV implements IGDPRStreamExportManager {

	/**
	 * Set only on instances returned by init, so flush and close must be called on such an
	 * instance and not on the bean itself.
	 */
	private CSVPrinter printer;

	@Override
	public IGDPRStreamExportManager init(String fileName, OutputStream outputStream) {
		TemplateDCStreamExportToCSV export = new TemplateDCStreamExportToCSV();
		try {
			// With a header in the format, the printer writes the header row when it is created,
			// before any record; text is encoded as UTF-8.
			export.printer = new CSVPrinter(new OutputStreamWriter(outputStream, StandardCharsets.UTF_8),
					CSVFormat.EXCEL.withHeader("Name", "Last modifier").withDelimiter(';'));
		} catch (IOException e) {
			throw new GDPRBadRequestException(e.getMessage());
		}
		return export;
	}

	@Override
	public void flush(Object object) {
		// Any object other than a TemplateDCModel fails here with ClassCastException.
		TemplateDCModel template = (TemplateDCModel) object;
		try {
			printer.printRecord(template.getName(), template.getLastModifier());
			// Flushing after each record pushes every row through the writer to the output stream
			// at once, instead of leaving it in the writer's buffer.
			printer.flush();
		} catch (IOException e) {
			throw new GDPRBadRequestException(e.getMessage());
		}
	}

	@Override
	public boolean isApplicable(GDPRExportExtension extension, GDPRExportType type) {
		// Calling equals on the constants makes a null type or extension give false instead of
		// throwing.
		return GDPRExportType.DC.equals(type) && GDPRExportExtension.CSV.equals(extension);
	}

	@Override
	public void close() {
		try {
			// Closing the printer closes the underlying writer, which also closes the output
			// stream passed to init.
			printer.close();
		} catch (IOException e) {
			throw new GDPRBadRequestException(e.getMessage());
		}
	}
}
