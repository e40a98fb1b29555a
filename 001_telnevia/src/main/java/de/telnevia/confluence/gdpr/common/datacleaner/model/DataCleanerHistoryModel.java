/*
 * Data holder with Lombok accessors, builder and constructors. The fields are package-private and
 * boxed, so any of them may be null, and space and ceo are string-to-string maps. Unknown JSON
 * properties are ignored.
 */
package de.telnevia.confluence.gdpr.common.datacleaner.model;

import java.sql.Timestamp;
import java.util.Map;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;
import org.codehaus.jackson.annotate.JsonIgnoreProperties;

@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
@JsonIgnoreProperties(ignoreUnknown = true)
public class DataCleanerHistoryModel {
    Integer id;
    Integer jobId;
    Map<String, String> space;
    Map<String, String> ceo;
    String object;
    Integer ruleId;
    String data;
    Integer status;
    Timestamp ceoCreationDate;
}
