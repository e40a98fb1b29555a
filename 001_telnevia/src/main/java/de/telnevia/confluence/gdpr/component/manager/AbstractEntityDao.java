/*
 * Shared lookup helpers for ActiveObjects DAOs. Each one runs a find inside an ActiveObjects
 * transaction, orders the rows by ID ascending and picks the first or the last row. Each returns
 * null when the value or query is null or when nothing matches.
 */
package de.telnevia.confluence.gdpr.component.manager;

import com.atlassian.activeobjects.external.ActiveObjects;

import net.java.ao.Query;
import net.java.ao.RawEntity;

public abstract class AbstractEntityDao {

    protected ActiveObjects ao;

    public AbstractEntityDao(ActiveObjects ao) {
        this.ao = ao;
    }

    /**
     * The field name is concatenated into the where clause and the value is bound as a parameter.
     * If rows with IDs 3, 7 and 9 match, the row with ID 3 is returned.
     */
    protected <T extends RawEntity<K>, K> T getFirstByField(Class<T> type, String field, Object value) {
        if (value == null) {
            return null;
        }

        T[] result = ao.executeInTransaction(
                () -> ao.find(type, Query.select().where(field + " = ?", value).order("ID ASC")));

        if (result.length > 0) {
            return result[0];
        } else {
            return null;
        }
    }

    /**
     * Loads every matching row and returns the one with the highest ID, for example 9 out of 3, 7
     * and 9.
     */
    protected <T extends RawEntity<K>, K> T getLastByField(Class<T> type, String field, Object value) {
        if (value == null) {
            return null;
        }

        T[] result = ao.executeInTransaction(
                () -> ao.find(type, Query.select().where(field + " = ?", value).order("ID ASC")));

        if (result.length > 0) {
            return result[result.length - 1];
        } else {
            return null;
        }
    }

    protected <T extends RawEntity<K>, K> T getFirstByQuery(Class<T> type, Query query) {
        if (query == null) {
            return null;
        }

        // Query.order replaces any ordering the caller set on the passed query, so the result is
        // always taken in ID order.
        T[] result = ao.executeInTransaction(() -> ao.find(type, query.order("ID ASC")));

        if (result.length > 0) {
            return result[0];
        } else {
            return null;
        }
    }

    protected <T extends RawEntity<K>, K> T getLastByQuery(Class<T> type, Query query) {
        if (query == null) {
            return null;
        }

        T[] result = ao.executeInTransaction(() -> ao.find(type, query.order("ID ASC")));
        if (result.length > 0) {
            return result[result.length - 1];
        } else {
            return null;
        }
    }

}
