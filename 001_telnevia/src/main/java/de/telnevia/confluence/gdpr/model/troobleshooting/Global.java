/*
 * Holds two numeric settings and two flags reporting whether a service user and a restricted group
 * are defined. Outside this package it is created only through builder(), whose build passes the
 * four collected values to the package-private constructor. All fields stay mutable afterwards,
 * and none are checked.
 */
package de.telnevia.confluence.gdpr.model.troobleshooting;

public class Global {
    /**
     * Boxed, so a value the builder never received stays null instead of 0.
     */
    private Integer rowsPerPage;
    private Integer purgeAccessStatisticsAfter;
    /**
     * Boolean rather than boolean, so each flag has three states: true, false, or null when the
     * builder was never given it. Code that tests it with a plain if would throw a
     * NullPointerException on null.
     */
    private Boolean isServiceUserDefined;
    private Boolean isRestrictedGroupDefined;

    Global(Integer rowsPerPage, Integer purgeAccessStatisticsAfter, Boolean isServiceUserDefined, Boolean isRestrictedGroupDefined) {
        this.rowsPerPage = rowsPerPage;
        this.purgeAccessStatisticsAfter = purgeAccessStatisticsAfter;
        this.isServiceUserDefined = isServiceUserDefined;
        this.isRestrictedGroupDefined = isRestrictedGroupDefined;
    }

    public static GlobalBuilder builder() {
        return new GlobalBuilder();
    }

    public Integer getRowsPerPage() {
        return this.rowsPerPage;
    }

    public Integer getPurgeAccessStatisticsAfter() {
        return this.purgeAccessStatisticsAfter;
    }

    /**
     * The getter name keeps the is prefix after get, so bean-style introspection sees properties
     * named isServiceUserDefined and isRestrictedGroupDefined.
     */
    public Boolean getIsServiceUserDefined() {
        return this.isServiceUserDefined;
    }

    public Boolean getIsRestrictedGroupDefined() {
        return this.isRestrictedGroupDefined;
    }

    public void setRowsPerPage(Integer rowsPerPage) {
        this.rowsPerPage = rowsPerPage;
    }

    public void setPurgeAccessStatisticsAfter(Integer purgeAccessStatisticsAfter) {
        this.purgeAccessStatisticsAfter = purgeAccessStatisticsAfter;
    }

    public void setIsServiceUserDefined(Boolean isServiceUserDefined) {
        this.isServiceUserDefined = isServiceUserDefined;
    }

    public void setIsRestrictedGroupDefined(Boolean isRestrictedGroupDefined) {
        this.isRestrictedGroupDefined = isRestrictedGroupDefined;
    }

    public static class GlobalBuilder {
        private Integer rowsPerPage;
        private Integer purgeAccessStatisticsAfter;
        private Boolean isServiceUserDefined;
        private Boolean isRestrictedGroupDefined;

        GlobalBuilder() {
        }

        public GlobalBuilder rowsPerPage(Integer rowsPerPage) {
            this.rowsPerPage = rowsPerPage;
            return this;
        }

        public GlobalBuilder purgeAccessStatisticsAfter(Integer purgeAccessStatisticsAfter) {
            this.purgeAccessStatisticsAfter = purgeAccessStatisticsAfter;
            return this;
        }

        public GlobalBuilder isServiceUserDefined(Boolean isServiceUserDefined) {
            this.isServiceUserDefined = isServiceUserDefined;
            return this;
        }

        public GlobalBuilder isRestrictedGroupDefined(Boolean isRestrictedGroupDefined) {
            this.isRestrictedGroupDefined = isRestrictedGroupDefined;
            return this;
        }

        public Global build() {
            // The argument order must match the constructor; the two Integers are interchangeable
            // by type, as are the two Booleans, so swapping either pair would still compile.
            return new Global(rowsPerPage, purgeAccessStatisticsAfter, isServiceUserDefined, isRestrictedGroupDefined);
        }

        public String toString() {
            return "Global.GlobalBuilder(rowsPerPage=" + this.rowsPerPage + ", purgeAccessStatisticsAfter=" + this.purgeAccessStatisticsAfter + ", isServiceUserDefined=" + this.isServiceUserDefined + ", isRestrictedGroupDefined=" + this.isRestrictedGroupDefined + ")";
        }
    }
}
