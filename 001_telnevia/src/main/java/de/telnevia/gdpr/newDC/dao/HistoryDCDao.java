/*
 * Empty Spring component that declares no fields or methods.
 */
package de.telnevia.gdpr.newDC.dao;

import org.springframework.stereotype.Component;

@Component
public class HistoryDCDao {
}
