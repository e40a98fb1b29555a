/*
 * Carries five global settings values: two Integers (rowsPerPage and purgeAccessStatisticsAfter),
 * two names (runTasksFromUser and runGdprGroup) and the trackPageAccessStatistics flag. An
 * instance is filled either through the no-argument constructor and setters or through the nested
 * builder, whose build hands every collected value to the all-argument constructor in one step.
 * The object stays mutable after creation and does no validation, so any range or non-null rule
 * must be enforced by whoever fills it.
 */
package de.telnevia.confluence.gdpr.model.troobleshooting;

/**
 * Container for global GDPR Plugin settings
 */
public class ConfigurationModel {

    /**
     * Boxed, like the purge value below, so an unset value stays null rather than defaulting to 0.
     */
    private Integer rowsPerPage;
    private Integer purgeAccessStatisticsAfter;
    private String runTasksFromUser;
    private String runGdprGroup;

    /**
     * Primitive, so it reads false when never set, whether the object came from the no-argument
     * constructor or from a builder whose flag method was not called.
     */
    private boolean trackPageAccessStatistics;

    /**
     * Entry point for the fluent path; the builder's constructor is package-private, so code
     * outside this package gets a builder only through here.
     */
    public static ConfigurationModelBuilder builder() {
        return new ConfigurationModelBuilder();
    }

    /**
     * ExportModel's no-argument constructor uses this, so its configuration starts with all
     * reference fields null and the flag false.
     */
    public ConfigurationModel() {
    }

    /**
     * Stores the arguments as given, with no null or range check; for example a rowsPerPage of 0
     * or -5 is kept unchanged.
     */
    public ConfigurationModel(
            Integer rowsPerPage,
            Integer purgeAccessStatisticsAfter,
            String runTasksFromUser,
            String runGdprGroup,
            boolean trackPageAccessStatistics)
    {
        this.rowsPerPage = rowsPerPage;
        this.purgeAccessStatisticsAfter = purgeAccessStatisticsAfter;
        this.runTasksFromUser = runTasksFromUser;
        this.runGdprGroup = runGdprGroup;
        this.trackPageAccessStatistics = trackPageAccessStatistics;
    }

    public Integer getRowsPerPage() {
        return this.rowsPerPage;
    }

    public Integer getPurgeAccessStatisticsAfter() {
        return this.purgeAccessStatisticsAfter;
    }

    public String getRunTasksFromUser() {
        return this.runTasksFromUser;
    }

    public String getRunGdprGroup() {
        return this.runGdprGroup;
    }

    public boolean isTrackPageAccessStatistics() {
        return this.trackPageAccessStatistics;
    }

    public void setRowsPerPage(Integer rowsPerPage) {
        this.rowsPerPage = rowsPerPage;
    }

    public void setPurgeAccessStatisticsAfter(Integer purgeAccessStatisticsAfter) {
        this.purgeAccessStatisticsAfter = purgeAccessStatisticsAfter;
    }

    public void setRunTasksFromUser(String runTasksFromUser) {
        this.runTasksFromUser = runTasksFromUser;
    }

    public void setRunGdprGroup(String runGdprGroup) {
        this.runGdprGroup = runGdprGroup;
    }

    public void setTrackPageAccessStatistics(boolean trackPageAccessStatistics) {
        this.trackPageAccessStatistics = trackPageAccessStatistics;
    }

    /**
     * Collects values across chained calls, each returning the same builder, so a repeated call
     * keeps the last value. A value never set reaches build as null, or false for the flag, and
     * each build call returns a new ConfigurationModel from the current values.
     */
    public static class ConfigurationModelBuilder {
        private Integer rowsPerPage;
        private Integer purgeAccessStatisticsAfter;
        private String runTasksFromUser;
        private String runGdprGroup;
		private boolean trackPageAccessStatistics;

        ConfigurationModelBuilder() {
        }

        public ConfigurationModelBuilder rowsPerPage(Integer rowsPerPage) {
            this.rowsPerPage = rowsPerPage;
            return this;
        }

        public ConfigurationModelBuilder purgeAccessStatisticsAfter(Integer purgeAccessStatisticsAfter) {
            this.purgeAccessStatisticsAfter = purgeAccessStatisticsAfter;
            return this;
        }

        public ConfigurationModelBuilder runTasksFromUser(String runTasksFromUser) {
            this.runTasksFromUser = runTasksFromUser;
            return this;
        }

        public ConfigurationModelBuilder runGdprGroup(String runGdprGroup) {
            this.runGdprGroup = runGdprGroup;
            return this;
        }
        
        public ConfigurationModelBuilder trackPageAccessStatistics(boolean trackPageAccessStatistics){
        	this.trackPageAccessStatistics = trackPageAccessStatistics;
        	return this;
        }

        public ConfigurationModel build() {
            return new ConfigurationModel(
            		rowsPerPage,
            		purgeAccessStatisticsAfter,
            		runTasksFromUser,
            		runGdprGroup,
            		trackPageAccessStatistics
            	);
        }

        /**
         * Describes only the builder's pending values; ConfigurationModel itself has no toString,
         * so printing a built instance shows the default class-name-and-hash form.
         */
        public String toString() {
            return "ConfigurationModel.ConfigurationModelBuilder(rowsPerPage=" + this.rowsPerPage +
            		", purgeAccessStatisticsAfter=" + this.purgeAccessStatisticsAfter +
            		", runTasksFromUser=" + this.runTasksFromUser +
            		", runGdprGroup=" + this.runGdprGroup +
            		", trackPageAccessStatistics=" + this.trackPageAccessStatistics + ")";
        }
    }
}
