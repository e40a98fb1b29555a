/*
 * An empty class whose JSON reading skips every property it meets.
 */
package de.telnevia.gdpr.shared.newDC.model.task;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown = true)
public class HistoryTaskDCModel {
}
