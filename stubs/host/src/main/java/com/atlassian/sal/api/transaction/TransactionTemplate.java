/* Stand-in of the Confluence host API (stubs/): only the members the plug-ins call. */
package com.atlassian.sal.api.transaction;

import standin.AoSupport;
import standin.Host;

/** Runs the callback in one transaction of the host's database (the ActiveObjects store). */
public class TransactionTemplate {
    private final AoSupport db;

    public TransactionTemplate(Host host) {
        this.db = AoSupport.of(host);
    }

    public <T> T execute(TransactionCallback<T> callback) {
        return db.inTransaction(callback::doInTransaction);
    }
}
