/*
 * Contract for a plain key-value store of plugin settings.
 */
package de.telnevia.gdpr.shared.general.manager;

public interface IGPDRPluginSettings {
    Object get(String key);
    void put(String key, Object value);
}
