/*
 * Declares nothing; it acts purely as a type marker.
 */
package de.telnevia.gdpr.shared.datacleanerOLD.manager;

public interface IScheduleManager {
}
