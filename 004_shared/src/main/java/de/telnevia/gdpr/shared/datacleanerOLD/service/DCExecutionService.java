/*
 * Registers an empty Spring component that holds no state and defines no behaviour.
 */
package de.telnevia.gdpr.shared.datacleanerOLD.service;

import org.springframework.stereotype.Component;

@Component
public class DCExecutionService {
}
