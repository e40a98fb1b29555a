/*
 * Names the kinds of export as plain constants without attached values.
 */
package de.telnevia.gdpr.shared.general.model;

public enum GDPRExportType {
    ANNOUNCEMENT,
    DC_CONDITIONS,
    DC
}
