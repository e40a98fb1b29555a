/*
 * Carries the data rule counts (total and enabled), the history entity counts (total, last hour
 * and last day) and a nested Configuration object, all read together as one model. The
 * all-argument constructor is package-private, so outside this package an instance is made only
 * through builder(), chained calls on the builder, then build(). After creation every field can
 * still be replaced through setters. Nothing checks that the counts agree with each other, for
 * example that the enabled count does not exceed the total.
 */
package de.telnevia.confluence.gdpr.model.troobleshooting;

import de.telnevia.confluence.gdpr.model.troobleshooting.datarules.Configuration;

public class DataRules {
    /**
     * All counts are boxed, so a value never given to the builder is null rather than 0; readers
     * must treat null as unknown before doing arithmetic, since unboxing null throws a
     * NullPointerException.
     */
    private Integer totalDataRulesCount;
    private Integer enabledDataRulesCount;
    private Integer totalHistoryEntitiesCount;
    /**
     * No rule links the windowed counts to the total: for example last hour 5, last day 3 and
     * total 2 are stored exactly as given.
     */
    private Integer lastHourHistoryEntitiesCount;
    private Integer lastDayHistoryEntitiesCount;
    /**
     * Held by reference; the builder, constructor and setter pass the same Configuration object
     * along, so later changes to that object show through this model.
     */
    private Configuration configuration;

    /**
     * Package-private and without a no-argument counterpart, so other packages cannot call new
     * DataRules and must go through the builder.
     */
    DataRules(Integer totalDataRulesCount, Integer enabledDataRulesCount, Integer totalHistoryEntitiesCount, Integer lastHourHistoryEntitiesCount, Integer lastDayHistoryEntitiesCount, Configuration configuration) {
        this.totalDataRulesCount = totalDataRulesCount;
        this.enabledDataRulesCount = enabledDataRulesCount;
        this.totalHistoryEntitiesCount = totalHistoryEntitiesCount;
        this.lastHourHistoryEntitiesCount = lastHourHistoryEntitiesCount;
        this.lastDayHistoryEntitiesCount = lastDayHistoryEntitiesCount;
        this.configuration = configuration;
    }

    public static DataRulesBuilder builder() {
        return new DataRulesBuilder();
    }

    public Integer getTotalDataRulesCount() {
        return this.totalDataRulesCount;
    }

    public Integer getEnabledDataRulesCount() {
        return this.enabledDataRulesCount;
    }

    public Integer getTotalHistoryEntitiesCount() {
        return this.totalHistoryEntitiesCount;
    }

    public Integer getLastHourHistoryEntitiesCount() {
        return this.lastHourHistoryEntitiesCount;
    }

    public Integer getLastDayHistoryEntitiesCount() {
        return this.lastDayHistoryEntitiesCount;
    }

    public Configuration getConfiguration() {
        return this.configuration;
    }

    public void setTotalDataRulesCount(Integer totalDataRulesCount) {
        this.totalDataRulesCount = totalDataRulesCount;
    }

    public void setEnabledDataRulesCount(Integer enabledDataRulesCount) {
        this.enabledDataRulesCount = enabledDataRulesCount;
    }

    public void setTotalHistoryEntitiesCount(Integer totalHistoryEntitiesCount) {
        this.totalHistoryEntitiesCount = totalHistoryEntitiesCount;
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

    /**
     * Mirrors the model's fields; each method stores one value and returns this, so calls can be
     * chained in any order and a repeated call keeps the last value.
     */
    public static class DataRulesBuilder {
        private Integer totalDataRulesCount;
        private Integer enabledDataRulesCount;
        private Integer totalHistoryEntitiesCount;
        private Integer lastHourHistoryEntitiesCount;
        private Integer lastDayHistoryEntitiesCount;
        private Configuration configuration;

        DataRulesBuilder() {
        }

        public DataRulesBuilder totalDataRulesCount(Integer totalDataRulesCount) {
            this.totalDataRulesCount = totalDataRulesCount;
            return this;
        }
        public DataRulesBuilder enabledDataRulesCount(Integer enabledDataRulesCount) {
            this.enabledDataRulesCount = enabledDataRulesCount;
            return this;
        }
        public DataRulesBuilder totalHistoryEntitiesCount(Integer totalHistoryEntitiesCount) {
            this.totalHistoryEntitiesCount = totalHistoryEntitiesCount;
            return this;
        }
        public DataRulesBuilder lastHourHistoryEntitiesCount(Integer lastHourHistoryEntitiesCount) {
            this.lastHourHistoryEntitiesCount = lastHourHistoryEntitiesCount;
            return this;
        }
        public DataRulesBuilder lastDayHistoryEntitiesCount(Integer lastDayHistoryEntitiesCount) {
            this.lastDayHistoryEntitiesCount = lastDayHistoryEntitiesCount;
            return this;
        }

        public DataRulesBuilder configuration(Configuration configuration) {
            this.configuration = configuration;
            return this;
        }

        /**
         * Passes the six values by position, so the order here must match the constructor's
         * parameter order; because five of them are Integer, swapping two counts would compile and
         * silently put them in the wrong fields.
         */
        public DataRules build() {
            return new DataRules(totalDataRulesCount, enabledDataRulesCount, totalHistoryEntitiesCount, lastHourHistoryEntitiesCount, lastDayHistoryEntitiesCount, configuration);
        }

        public String toString() {
            return "DataRules.DataRulesBuilder(totalDataRulesCount=" + this.totalDataRulesCount + ", enabledDataRulesCount=" + this.enabledDataRulesCount + ", totalHistoryEntitiesCount=" + this.totalHistoryEntitiesCount + ", lastHourHistoryEntitiesCount=" + this.lastHourHistoryEntitiesCount + ", lastDayHistoryEntitiesCount=" + this.lastDayHistoryEntitiesCount + ", configuration=" + this.configuration + ")";
        }
    }
}
