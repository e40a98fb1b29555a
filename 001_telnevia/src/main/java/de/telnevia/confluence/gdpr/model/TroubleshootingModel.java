/*
 * Groups five diagnostic sections into one object, built either through the Lombok builder or the
 * all-argument constructor and changed later through setters. No section is checked or defaulted,
 * so any of them may be null.
 */
package de.telnevia.confluence.gdpr.model;

import de.telnevia.confluence.gdpr.model.troobleshooting.AccessStatistics;
import de.telnevia.confluence.gdpr.model.troobleshooting.Announcements;
import de.telnevia.confluence.gdpr.model.troobleshooting.DataRules;
import de.telnevia.confluence.gdpr.model.troobleshooting.Global;
import de.telnevia.confluence.gdpr.model.troobleshooting.SensitiveData;

import lombok.Builder;

/**
 * Builder methods map one to one onto the constructor's five parameters, and sections left unset
 * on the builder are passed as null.
 */
@Builder
public class TroubleshootingModel {

	/**
	 * Global and the other section types come from the troobleshooting package; each is held by
	 * reference, not copied.
	 */
	private Global global;
	private AccessStatistics accessStatistics;
	private Announcements announcements;
	private DataRules dataRules;
	private SensitiveData sensitiveData;

	public TroubleshootingModel(Global global, AccessStatistics accessStatistics, Announcements announcements, DataRules dataRules, SensitiveData sensitiveData) {
		this.global = global;
		this.accessStatistics = accessStatistics;
		this.announcements = announcements;
		this.dataRules = dataRules;
		this.sensitiveData = sensitiveData;
	}

	public Global getGlobal() {
		return global;
	}

	public AccessStatistics getAccessStatistics() {
		return accessStatistics;
	}

	public Announcements getAnnouncements() {
		return announcements;
	}

	public DataRules getDataRules() {
		return dataRules;
	}

	public SensitiveData getSensitiveData() {
		return sensitiveData;
	}

	public void setGlobal(Global global) {
		this.global = global;
	}

	public void setAccessStatistics(AccessStatistics accessStatistics) {
		this.accessStatistics = accessStatistics;
	}

	public void setAnnouncements(Announcements announcements) {
		this.announcements = announcements;
	}

	public void setDataRules(DataRules dataRules) {
		this.dataRules = dataRules;
	}

	public void setSensitiveData(SensitiveData sensitiveData) {
		this.sensitiveData = sensitiveData;
	}
}
