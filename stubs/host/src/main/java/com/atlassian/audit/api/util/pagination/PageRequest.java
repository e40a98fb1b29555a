/* Stand-in of the Confluence host API (stubs/): only the members the plug-ins call. */
package com.atlassian.audit.api.util.pagination;

public class PageRequest<C> {
    private final int offset;
    private final int limit;

    private PageRequest(int offset, int limit) {
        this.offset = offset;
        this.limit = limit;
    }

    public int getOffset() {
        return offset;
    }

    public int getLimit() {
        return limit;
    }

    public static class Builder<C> {
        private int offset;
        private int limit = 100;

        public Builder<C> offset(int offset) {
            this.offset = offset;
            return this;
        }

        public Builder<C> limit(int limit) {
            this.limit = limit;
            return this;
        }

        public PageRequest<C> build() {
            return new PageRequest<>(offset, limit);
        }
    }
}
