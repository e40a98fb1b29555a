package de.telnevia.gdpr.general.manager;

import com.atlassian.activeobjects.external.ActiveObjects;

import java.util.Collection;
import java.util.Objects;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import net.java.ao.Query;
import net.java.ao.RawEntity;

/***
 * The GDPRAbstractEntityDao class provides a foundation for implementing Database Access Objects (DAOs)
 * by offering a set of utility methods for executing queries and handling entities using Active Objects.
 */
public class GDPRAbstractEntityDao {

    protected ActiveObjects ao;

    /***
     * Constructs a new GDPRAbstractEntityDao with the given ActiveObjects instance.
     *
     * @param ao the ActiveObjects instance to be used for database operations
     */
    public GDPRAbstractEntityDao(ActiveObjects ao) {
        this.ao = ao;
    }

    /***
     * Retrieves the first entity from the provided entity class that matches the specified field value.
     *
     * @param Entity the entity class type
     * @param fieldName the name of the field to be matched
     * @param fieldValue the value of the field to be matched
     * @param <T> the type of the entity class
     * @param <K> the primary key type of the entity
     * @return the first entity that matches the specified field value, or null if no match is found
     */
    protected <T extends RawEntity<K>, K> T getFirstByField(Class<T> Entity, String fieldName, Object fieldValue) {
        if (fieldValue == null) {
            return null;
        }
        T[] entities = ao.find(Entity, Query.select().where(fieldName + " = ?", fieldValue).order("ID ASC"));
        if (entities.length > 0) {
            return entities[0];
        }
        return null;
    }

    /***
     * Retrieves the last entity from the provided entity class that matches the specified field value.
     *
     * @param Entity the entity class type
     * @param fieldName the name of the field to be matched
     * @param fieldValue the value of the field to be matched
     * @param <T> the type of the entity class
     * @param <K> the primary key type of the entity
     * @return the last entity that matches the specified field value, or null if no match is found
     */
    protected <T extends RawEntity<K>, K> T getLastByField(Class<T> Entity, String fieldName, Object fieldValue) {
        if (fieldValue == null) {
            return null;
        }
        T[] entities = ao.find(Entity, Query.select().where(fieldName + " = ?", fieldValue).order("ID ASC"));
        if (entities.length > 0) {
            return entities[entities.length - 1];
        }
        return null;
    }

    /***
     * Retrieves the first entity from the provided entity class that matches the specified query.
     *
     * @param Entity the entity class type
     * @param query the query to be used for matching entities
     * @param <T> the type of the entity class
     * @param <K> the primary key type of the entity
     * @return the first entity that matches the specified query, or null if no match is found
     */
    protected <T extends RawEntity<K>, K> T getFirstByQuery(Class<T> Entity, Query query) {
        if (query == null) {
            return null;
        }
        T[] entities = ao.find(Entity, query);
        if (entities.length > 0) {
            return entities[0];
        }
        return null;
    }

    /***
     * Retrieves the last entity from the provided entity class that matches the specified query.
     *
     * @param Entity the entity class type
     * @param query the query to be used for matching entities
     * @param <T> the type of the entity class
     * @param <K> the primary key type of the entity
     * @return the last entity that matches the specified query, or null if no match is found
     */
    protected <T extends RawEntity<K>, K> T getLastByQuery(Class<T> Entity, Query query) {
        if (query == null) {
            return null;
        }
        T[] entities = ao.find(Entity, query);
        if (entities.length > 0) {
            return entities[entities.length - 1];
        }
        return null;
    }

    /***
     * Conditionally sets the value of an input parameter if it is not null, using the provided
     * Consumer function.
     *
     * @param inputValue The input value to be set (can be null or non-null).
     * @param setter     The Consumer function responsible for setting the value of the input parameter.
     * @param <V>        The type of the input value.
     */
    public static <V> void setIfNotNull(V inputValue, Consumer<V> setter) {
        if (Objects.nonNull(inputValue)) {
            setter.accept(inputValue);
        }
    }

    /***
     * Conditionally sets a value based on the given boolean condition. If the condition is true,
     * the value is passed to the provided setter function. If the condition is false, the setter
     * function is called with a null value. If the condition is null, nothing is set.
     *
     * @param condition A boolean value determining how the input value should be handled.
     * @param inputValue The value to be potentially set, based on the provided condition.
     * @param setter The Consumer function responsible for setting the value.
     * @param <V> The type of the value to be set.
     */
    public static <V> void setDate(Boolean condition, V inputValue, Consumer<V> setter) {
        if (condition == null)
            return;
        if (condition)
            setter.accept(inputValue);
        else
            setter.accept(null);
    }

    /***
     * Creates a list of "?" placeholders, one for each element of the collection.
     *
     * @param collection The collection of objects.
     * @param delimiters The delimiter to use between the placeholders.
     * @param prefix Prefix to add before the placeholders.
     * @param suffix Suffix to add after the placeholders.
     * @return The placeholder list as a string.
     */
    public static String createWhereClause(Collection<?> collection, String delimiters, String prefix, String suffix) {
        return collection.stream()
                .map(id -> "?")
                .collect(Collectors.joining(delimiters, prefix, suffix));
    }

    /***
     * Appends the given value to the StringBuilder `sql`, preceded by " AND " if `sql` is not empty.
     *
     * @param sql The StringBuilder to which the value will be appended.
     * @param delimiter The value to append.
     */
    public static void appendDelimiter(StringBuilder sql, String delimiter) {
        if (sql.length() > 0) {
            sql.append(" " + "AND" + " ");
        }
        sql.append(delimiter);
    }

}
