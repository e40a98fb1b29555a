/*
 * Contract for storing an enabled-for setting and reading back the selected spaces as one string.
 */
package de.telnevia.confluence.ctipe.shared.component;

public interface IAppSettingsManager {

	void setEnabledFor(String enabledFor);

	String getSelectedSpaces();
}
