package de.telnevia.gdpr.shared.newDC.model.template;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown = true)
public class IgnoredListDCModel {
}
