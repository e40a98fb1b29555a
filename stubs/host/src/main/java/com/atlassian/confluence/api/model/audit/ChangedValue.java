/* Stand-in of the Confluence host API (stubs/): only the members the plug-ins call. */
package com.atlassian.confluence.api.model.audit;

public class ChangedValue {
    private final String name;
    private final String oldValue;
    private final String newValue;

    private ChangedValue(String name, String oldValue, String newValue) {
        this.name = name;
        this.oldValue = oldValue;
        this.newValue = newValue;
    }

    public static Builder builder() {
        return new Builder();
    }

    public static class Builder {
        private String name;
        private String oldValue;
        private String newValue;

        public Builder name(String name) {
            this.name = name;
            return this;
        }

        public Builder oldValue(String oldValue) {
            this.oldValue = oldValue;
            return this;
        }

        public Builder newValue(String newValue) {
            this.newValue = newValue;
            return this;
        }

        public ChangedValue build() {
            return new ChangedValue(name, oldValue, newValue);
        }
    }
}
