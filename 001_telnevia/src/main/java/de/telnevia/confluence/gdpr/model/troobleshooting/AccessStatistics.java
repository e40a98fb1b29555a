/*
 * Carries access-tracking figures for a troubleshooting view: a total entity count, entity and
 * unique-user counts for the last minute, hour and day, plus a configuration and a nested
 * troubleshooting section. Objects come from the Lombok builder because the constructor is
 * package-private, and every field can be replaced later by its setter. Nothing here computes or
 * checks the counts; they are only carried.
 */
package de.telnevia.confluence.gdpr.model.troobleshooting;

import de.telnevia.confluence.gdpr.model.troobleshooting.access.Configuration;

import lombok.Builder;

@Builder
public class AccessStatistics {

	/**
	 * Boxed Integer, so a count not given to the builder stays null rather than zero, and callers
	 * that unbox it must check for null first.
	 */
	private Integer totalEntitiesCount;
	private Integer lastMinuteEntitiesCount;
	private Integer lastHourEntitiesCount;
	private Integer lastDayEntitiesCount;
	private Integer lastMinuteUniqueUserCount;
	private Integer lastHourUniqueUserCount;
	private Integer lastDayUniqueUserCount;

	/**
	 * This Configuration is the one in the access subpackage, not the announcing one used by
	 * Announcements, although both share a simple name.
	 */
	private Configuration configuration;
	/**
	 * Troubleshooting has no import, so it resolves to the class of that name in this same
	 * package.
	 */
	private Troubleshooting troubleshooting;

	/**
	 * Package-private, so code outside this package cannot call it and must go through builder();
	 * arguments are stored in the order given.
	 */
	AccessStatistics(Integer totalEntitiesCount,
							Integer lastMinuteEntitiesCount,
							Integer lastHourEntitiesCount,
							Integer lastDayEntitiesCount,
							Integer lastMinuteUniqueUserCount,
							Integer lastHourUniqueUserCount,
							Integer lastDayUniqueUserCount,
							Configuration configuration,
							Troubleshooting troubleshooting) {
		this.totalEntitiesCount = totalEntitiesCount;
		this.lastMinuteEntitiesCount = lastMinuteEntitiesCount;
		this.lastHourEntitiesCount = lastHourEntitiesCount;
		this.lastDayEntitiesCount = lastDayEntitiesCount;
		this.lastMinuteUniqueUserCount = lastMinuteUniqueUserCount;
		this.lastHourUniqueUserCount = lastHourUniqueUserCount;
		this.lastDayUniqueUserCount = lastDayUniqueUserCount;
		this.configuration = configuration;
		this.troubleshooting = troubleshooting;
	}

	public Integer getTotalEntitiesCount() {
		return totalEntitiesCount;
	}

	public Integer getLastMinuteEntitiesCount() {
		return lastMinuteEntitiesCount;
	}

	public Integer getLastHourEntitiesCount() {
		return lastHourEntitiesCount;
	}

	public Integer getLastDayEntitiesCount() {
		return lastDayEntitiesCount;
	}

	public Integer getLastMinuteUniqueUserCount() {
		return lastMinuteUniqueUserCount;
	}

	public Integer getLastHourUniqueUserCount() {
		return lastHourUniqueUserCount;
	}

	public Integer getLastDayUniqueUserCount() {
		return lastDayUniqueUserCount;
	}

	public Configuration getConfiguration() {
		return configuration;
	}

	public Troubleshooting getTroubleshooting() {
		return troubleshooting;
	}

	public void setTotalEntitiesCount(Integer totalEntitiesCount) {
		this.totalEntitiesCount = totalEntitiesCount;
	}

	public void setLastMinuteEntitiesCount(Integer lastMinuteEntitiesCount) {
		this.lastMinuteEntitiesCount = lastMinuteEntitiesCount;
	}

	public void setLastHourEntitiesCount(Integer lastHourEntitiesCount) {
		this.lastHourEntitiesCount = lastHourEntitiesCount;
	}

	public void setLastDayEntitiesCount(Integer lastDayEntitiesCount) {
		this.lastDayEntitiesCount = lastDayEntitiesCount;
	}

	public void setLastMinuteUniqueUserCount(Integer lastMinuteUniqueUserCount) {
		this.lastMinuteUniqueUserCount = lastMinuteUniqueUserCount;
	}

	public void setLastHourUniqueUserCount(Integer lastHourUniqueUserCount) {
		this.lastHourUniqueUserCount = lastHourUniqueUserCount;
	}

	public void setLastDayUniqueUserCount(Integer lastDayUniqueUserCount) {
		this.lastDayUniqueUserCount = lastDayUniqueUserCount;
	}

	public void setConfiguration(Configuration configuration) {
		this.configuration = configuration;
	}

	public void setTroubleshooting(Troubleshooting troubleshooting) {
		this.troubleshooting = troubleshooting;
	}
}
