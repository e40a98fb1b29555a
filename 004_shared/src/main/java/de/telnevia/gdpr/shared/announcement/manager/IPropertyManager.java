/*
 * Declares a string key-value property store with set and get.
 */
package de.telnevia.gdpr.shared.announcement.manager;

public interface IPropertyManager {

	public void set(String entityKey, String entityValue);

	public String get(String entityKey);

}
