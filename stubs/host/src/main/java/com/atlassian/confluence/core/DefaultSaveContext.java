/* Stand-in of the Confluence host API (stubs/): only the members the plug-ins call. */
package com.atlassian.confluence.core;

public class DefaultSaveContext implements SaveContext {
    public static final DefaultSaveContext DEFAULT = new DefaultSaveContext();
    public static final DefaultSaveContext SUPPRESS_NOTIFICATIONS = new DefaultSaveContext();

    private boolean updateLastModifier = true;

    public static Builder builder() {
        return new Builder();
    }

    @Override
    public boolean isUpdateLastModifier() {
        return updateLastModifier;
    }

    /** The host sends no notifications, watches or events on a save, so only updateLastModifier changes what a save does. */
    public static class Builder {
        private final DefaultSaveContext context = new DefaultSaveContext();

        public Builder updateLastModifier(boolean updateLastModifier) {
            context.updateLastModifier = updateLastModifier;
            return this;
        }

        public Builder suppressAutowatch(boolean suppress) {
            return this;
        }

        public Builder suppressNotifications(boolean suppress) {
            return this;
        }

        public Builder suppressEvents(boolean suppress) {
            return this;
        }

        public DefaultSaveContext build() {
            return context;
        }
    }
}
