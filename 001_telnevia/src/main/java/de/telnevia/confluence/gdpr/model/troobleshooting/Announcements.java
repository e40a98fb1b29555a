/*
 * Carries announcement figures: how many announcements exist and how many are enabled, history
 * entity counts in total and for the last minute, hour and day, and the announcement
 * configuration. Instances come from the Lombok builder because the constructor is
 * package-private, and setters can replace any field later.
 */
package de.telnevia.confluence.gdpr.model.troobleshooting;

import de.telnevia.confluence.gdpr.model.troobleshooting.announcing.Configuration;

import lombok.Builder;

@Builder
public class Announcements {

	/**
	 * All counts are boxed Integer and stay null when not set on the builder; no relation between
	 * them is checked here.
	 */
	private Integer totalAnnouncementsCount;
	private Integer enabledAnnouncementsCount;
	private Integer totalHistoryEntitiesCount;
	private Integer lastMinuteHistoryEntitiesCount;
	private Integer lastHourHistoryEntitiesCount;
	private Integer lastDayHistoryEntitiesCount;

	/**
	 * Configuration from the announcing subpackage, a different type from the one AccessStatistics
	 * holds despite the same simple name.
	 */
	private Configuration configuration;

	/**
	 * Package-private constructor that the builder calls with all seven values in declaration
	 * order; code outside this package uses builder().
	 */
	Announcements(Integer totalAnnouncementsCount,
						 Integer enabledAnnouncementsCount,
						 Integer totalHistoryEntitiesCount,
						 Integer lastMinuteHistoryEntitiesCount,
						 Integer lastHourHistoryEntitiesCount,
						 Integer lastDayHistoryEntitiesCount,
						 Configuration configuration) {
		this.totalAnnouncementsCount = totalAnnouncementsCount;
		this.enabledAnnouncementsCount = enabledAnnouncementsCount;
		this.totalHistoryEntitiesCount = totalHistoryEntitiesCount;
		this.lastMinuteHistoryEntitiesCount = lastMinuteHistoryEntitiesCount;
		this.lastHourHistoryEntitiesCount = lastHourHistoryEntitiesCount;
		this.lastDayHistoryEntitiesCount = lastDayHistoryEntitiesCount;
		this.configuration = configuration;
	}

	public Integer getTotalAnnouncementsCount() {
		return totalAnnouncementsCount;
	}

	public Integer getEnabledAnnouncementsCount() {
		return enabledAnnouncementsCount;
	}

	public Integer getTotalHistoryEntitiesCount() {
		return totalHistoryEntitiesCount;
	}

	public Integer getLastMinuteHistoryEntitiesCount() {
		return lastMinuteHistoryEntitiesCount;
	}

	public Integer getLastHourHistoryEntitiesCount() {
		return lastHourHistoryEntitiesCount;
	}

	public Integer getLastDayHistoryEntitiesCount() {
		return lastDayHistoryEntitiesCount;
	}

	/**
	 * Returns the held configuration object itself, so changes made through it affect this
	 * instance.
	 */
	public Configuration getConfiguration() {
		return configuration;
	}

	public void setTotalAnnouncementsCount(Integer totalAnnouncementsCount) {
		this.totalAnnouncementsCount = totalAnnouncementsCount;
	}

	public void setEnabledAnnouncementsCount(Integer enabledAnnouncementsCount) {
		this.enabledAnnouncementsCount = enabledAnnouncementsCount;
	}

	public void setTotalHistoryEntitiesCount(Integer totalHistoryEntitiesCount) {
		this.totalHistoryEntitiesCount = totalHistoryEntitiesCount;
	}

	public void setLastMinuteHistoryEntitiesCount(Integer lastMinuteHistoryEntitiesCount) {
		this.lastMinuteHistoryEntitiesCount = lastMinuteHistoryEntitiesCount;
	}

	public void setLastHourHistoryEntitiesCount(Integer lastHourHistoryEntitiesCount) {
		this.lastHourHistoryEntitiesCount = lastHourHistoryEntitiesCount;
	}

	public void setLastDayHistoryEntitiesCount(Integer lastDayHistoryEntitiesCount) {
		this.lastDayHistoryEntitiesCount = lastDayHistoryEntitiesCount;
	}

	public void setConfiguration(Configuration configuration) {
		this.configuration = configuration;
	}
}
