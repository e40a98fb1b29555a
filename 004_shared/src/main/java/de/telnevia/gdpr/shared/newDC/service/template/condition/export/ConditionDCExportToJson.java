/*
 * Writes a list of conditions as JSON into a new temporary file and returns that file;
 * isApplicable limits it to the JSON extension.
 */
package de.telnevia.gdpr.shared.newDC.service.template.condition.export;

import de.telnevia.gdpr.shared.general.exception.GDPRBadRequestException;
import de.telnevia.gdpr.shared.general.model.GDPRExportExtension;
import de.telnevia.gdpr.shared.general.util.GDPRJsonUtils;
import de.telnevia.gdpr.shared.newDC.model.template.ConditionDCModel;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.List;

import org.springframework.stereotype.Component;

@Component
public class ConditionDCExportToJson implements ConditionDCExportManager {

  @Override
  public File exportConditions(List<ConditionDCModel> conditions, String fileName) {
    try {
      // createTempFile uses the name as a prefix plus a generated part, so repeated exports under
      // one name get distinct files; a prefix shorter than three characters throws
      // IllegalArgumentException.
      File file = File.createTempFile(fileName, GDPRExportExtension.JSON.getExtension());
      FileWriter writer = new FileWriter(file);
      writer.write(GDPRJsonUtils.toJson(conditions));
      writer.flush();
      writer.close();
      return file;
    } catch (IOException e) {
      // I/O failures surface as GDPRBadRequestException carrying the original message.
      throw new GDPRBadRequestException(e.getMessage());
    }
  }

  @Override
  public boolean isApplicable(GDPRExportExtension extension) {
    return GDPRExportExtension.JSON.equals(extension);
  }
}
