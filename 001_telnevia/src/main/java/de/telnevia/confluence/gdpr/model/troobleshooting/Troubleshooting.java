/*
 * Wraps one count, enitiesAfterExpireDate, built through the nested builder because the
 * constructor is package-private; the count stays null until the builder or the setter gives it a
 * value.
 */
package de.telnevia.confluence.gdpr.model.troobleshooting;

public class Troubleshooting {
    private Integer enitiesAfterExpireDate;

    Troubleshooting(Integer enitiesAfterExpireDate) {
        this.enitiesAfterExpireDate = enitiesAfterExpireDate;
    }

    public static TroubleshootingBuilder builder() {
        return new TroubleshootingBuilder();
    }

    public Integer getEnitiesAfterExpireDate() {
        return this.enitiesAfterExpireDate;
    }

    public void setEnitiesAfterExpireDate(Integer enitiesAfterExpireDate) {
        this.enitiesAfterExpireDate = enitiesAfterExpireDate;
    }

    /**
     * Holds the pending count between the chained call and build; calling build without setting it
     * yields a Troubleshooting whose count is null, so readers must not unbox it blindly.
     */
    public static class TroubleshootingBuilder {
        private Integer enitiesAfterExpireDate;

        TroubleshootingBuilder() {
        }

        public TroubleshootingBuilder enitiesAfterExpireDate(Integer enitiesAfterExpireDate) {
            this.enitiesAfterExpireDate = enitiesAfterExpireDate;
            return this;
        }

        public Troubleshooting build() {
            return new Troubleshooting(enitiesAfterExpireDate);
        }

        public String toString() {
            return "Troubleshooting.TroubleshootingBuilder(enitiesAfterExpireDate=" + this.enitiesAfterExpireDate + ")";
        }
    }
}
