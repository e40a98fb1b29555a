/* Stand-in of the Confluence host API (stubs/): only the members the plug-ins call. */
package com.atlassian.audit.api;

/** Where a page of audit records continues; the stand-in pages by offset. */
public final class AuditEntityCursor {
    private AuditEntityCursor() {
    }
}
