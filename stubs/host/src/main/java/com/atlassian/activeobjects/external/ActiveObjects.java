/* Stand-in of the Confluence host API (stubs/): only the members the plug-ins call. */
package com.atlassian.activeobjects.external;

import com.atlassian.sal.api.transaction.TransactionCallback;

import net.java.ao.DBParam;
import net.java.ao.EntityStreamCallback;
import net.java.ao.Query;
import net.java.ao.RawEntity;
import standin.AoSupport;
import standin.Host;

/** The plug-in's entities over the host's in-memory database (standin.AoSupport does the SQL). */
public class ActiveObjects {
    private final AoSupport db;

    public ActiveObjects(Host host) {
        this.db = AoSupport.of(host);
    }

    @SafeVarargs
    public final void migrate(Class<? extends RawEntity<?>>... entities) {
        for (Class<?> entity : entities) {
            db.migrate(entity);
        }
    }

    public <T extends RawEntity<K>, K> T create(Class<T> type, DBParam... params) {
        return db.create(type, params);
    }

    public <T extends RawEntity<K>, K> T get(Class<T> type, K key) {
        return db.get(type, key);
    }

    public <T extends RawEntity<K>, K> T[] find(Class<T> type) {
        return db.find(type, Query.select());
    }

    public <T extends RawEntity<K>, K> T[] find(Class<T> type, Query query) {
        return db.find(type, query);
    }

    public <T extends RawEntity<K>, K> T[] find(Class<T> type, String criteria, Object... params) {
        return db.find(type, Query.select().where(criteria, params));
    }

    public <K> int count(Class<? extends RawEntity<K>> type) {
        return db.count(type, Query.select());
    }

    public <K> int count(Class<? extends RawEntity<K>> type, Query query) {
        return db.count(type, query);
    }

    public void delete(RawEntity<?>... entities) {
        for (RawEntity<?> entity : entities) {
            db.delete(entity);
        }
    }

    public <K> int deleteWithSQL(Class<? extends RawEntity<K>> type, String criteria, Object... params) {
        return db.deleteWhere(type, criteria, params);
    }

    public <T extends RawEntity<K>, K> void stream(Class<T> type, EntityStreamCallback<T, K> callback) {
        stream(type, Query.select(), callback);
    }

    /**
     * This stub loads every matching row into an array with find before the first callback,
     * whereas Active Objects streams the rows to the callback as they are read.
     */
    public <T extends RawEntity<K>, K> void stream(Class<T> type, Query query, EntityStreamCallback<T, K> callback) {
        for (T entity : db.find(type, query)) {
            callback.onRowRead(entity);
        }
    }

    public <T> T executeInTransaction(TransactionCallback<T> callback) {
        return db.inTransaction(callback::doInTransaction);
    }
}
