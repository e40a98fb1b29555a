/*
 * Carries two counts, one for history entities and one for meta entities, built through the nested
 * builder because the constructor is package-private. Counts left unset on the builder come out
 * null, not zero.
 */
package de.telnevia.confluence.gdpr.model.troobleshooting;

public class SensitiveData {
    private Integer historyEntitiesCount;
    private Integer metaEntitiesCount;

    /**
     * Takes history first, then meta; both are Integer, so reversing them at a call site would
     * compile and swap the counts.
     */
    SensitiveData(Integer historyEntitiesCount, Integer metaEntitiesCount) {
        this.historyEntitiesCount = historyEntitiesCount;
        this.metaEntitiesCount = metaEntitiesCount;
    }

    public static SensitiveDataBuilder builder() {
        return new SensitiveDataBuilder();
    }

    public Integer getHistoryEntitiesCount() {
        return this.historyEntitiesCount;
    }

    public Integer getMetaEntitiesCount() {
        return this.metaEntitiesCount;
    }

    public void setHistoryEntitiesCount(Integer historyEntitiesCount) {
        this.historyEntitiesCount = historyEntitiesCount;
    }

    public void setMetaEntitiesCount(Integer metaEntitiesCount) {
        this.metaEntitiesCount = metaEntitiesCount;
    }

    /**
     * Each method stores its value and returns the same builder, and build may be called
     * repeatedly, each call returning a new SensitiveData with the current values.
     */
    public static class SensitiveDataBuilder {
        private Integer historyEntitiesCount;
        private Integer metaEntitiesCount;

        SensitiveDataBuilder() {
        }

        public SensitiveDataBuilder historyEntitiesCount(Integer historyEntitiesCount) {
            this.historyEntitiesCount = historyEntitiesCount;
            return this;
        }

        public SensitiveDataBuilder metaEntitiesCount(Integer metaEntitiesCount) {
            this.metaEntitiesCount = metaEntitiesCount;
            return this;
        }

        public SensitiveData build() {
            return new SensitiveData(historyEntitiesCount, metaEntitiesCount);
        }

        public String toString() {
            return "SensitiveData.SensitiveDataBuilder(historyEntitiesCount=" + this.historyEntitiesCount + ", metaEntitiesCount=" + this.metaEntitiesCount + ")";
        }
    }
}
