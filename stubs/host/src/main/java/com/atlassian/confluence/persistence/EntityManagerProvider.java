/* Stand-in of the Confluence host API (stubs/): only the members the plug-ins call. */
package com.atlassian.confluence.persistence;

import com.atlassian.confluence.internal.relations.dao.User2ContentRelationEntity;

import java.lang.reflect.Proxy;
import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.Deque;
import java.util.HashMap;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Objects;
import java.util.function.BiFunction;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import javax.persistence.EntityManager;
import javax.persistence.Query;

import standin.HostStore;

/**
 * A JPA entity manager over the store's user-to-content relations: JPQL of the form
 * {@code select re[.field] from User2ContentRelationEntity re where re.field = :param [and|or ...]}, the
 * host's named queries, and remove.
 */
public class EntityManagerProvider {
    private static final Map<String, String> NAMED_QUERIES = Map.of("confluence.relation.user2content.get.simple",
            "select re from User2ContentRelationEntity re where re.sourceContent = :source and re.targetContent = :target and re.relationName = :relationName");
    private static final Map<String, Function<User2ContentRelationEntity, Object>> FIELDS = Map.of(
            "sourceContent", User2ContentRelationEntity::getSourceContent,
            "targetContent", User2ContentRelationEntity::getTargetContent,
            "relationName", User2ContentRelationEntity::getRelationName);
    private static final Pattern SELECT = Pattern.compile("select (\\w+)(?:\\.(\\w+))? from User2ContentRelationEntity (\\w+) where (.+)", Pattern.CASE_INSENSITIVE);

    private final HostStore store;

    public EntityManagerProvider(HostStore store) {
        this.store = store;
    }

    /**
     * Only createNamedQuery, createQuery and remove work here; any other method, such as persist
     * or find, throws UnsupportedOperationException, unlike a JPA entity manager.
     */
    public EntityManager getEntityManager() {
        return proxy(EntityManager.class, (method, args) -> {
            switch (method) {
                case "createNamedQuery":
                    if (!NAMED_QUERIES.containsKey(args[0])) {
                        throw new IllegalArgumentException("No query defined for that name [" + args[0] + "]");
                    }
                    return query(NAMED_QUERIES.get(args[0]));
                case "createQuery":
                    return query((String) args[0]);
                case "remove":
                    store.relations.remove(args[0]);
                    return null;
                default:
                    throw new UnsupportedOperationException(method);
            }
        });
    }

    /**
     * Accepts only a select of the alias or one of its three fields, with a where clause of
     * equality tests on named parameters joined by and, or and parentheses; other JPQL that a JPA
     * provider would run throws IllegalArgumentException here.
     */
    private Query query(String jpql) {
        Matcher select = SELECT.matcher(jpql.trim());
        if (!select.matches() || !select.group(1).equals(select.group(3))) {
            throw new IllegalArgumentException("can't run " + jpql);
        }
        Map<String, Object> parameters = new HashMap<>();
        Deque<String> tokens = new ArrayDeque<>(Arrays.asList(select.group(4).replace("(", " ( ").replace(")", " ) ").replace("=", " = ").trim().split("\\s+")));
        Predicate<User2ContentRelationEntity> where;
        try {
            where = or(tokens, select.group(1) + ".", parameters);
        } catch (NoSuchElementException e) {
            throw new IllegalArgumentException("can't run " + jpql);
        }
        Function<User2ContentRelationEntity, Object> projection = select.group(2) == null ? r -> r : field(select.group(2));
        Query[] query = new Query[1];
        // The query answers only setParameter and getResultList; setParameter takes any name
        // without the check JPA makes, and a parameter never set compares as null instead of
        // failing.
        query[0] = proxy(Query.class, (method, args) -> {
            if (method.equals("setParameter")) {
                parameters.put((String) args[0], args[1]);
                return query[0];
            }
            if (method.equals("getResultList")) {
                synchronized (store.relations) {
                    return store.relations.stream().map(User2ContentRelationEntity.class::cast).filter(where).map(projection).collect(Collectors.toList());
                }
            }
            throw new UnsupportedOperationException(method);
        });
        return query[0];
    }

    private static Predicate<User2ContentRelationEntity> or(Deque<String> tokens, String alias, Map<String, Object> parameters) {
        Predicate<User2ContentRelationEntity> predicate = and(tokens, alias, parameters);
        while ("or".equalsIgnoreCase(tokens.peek())) {
            tokens.pop();
            predicate = predicate.or(and(tokens, alias, parameters));
        }
        return predicate;
    }

    private static Predicate<User2ContentRelationEntity> and(Deque<String> tokens, String alias, Map<String, Object> parameters) {
        Predicate<User2ContentRelationEntity> predicate = term(tokens, alias, parameters);
        while ("and".equalsIgnoreCase(tokens.peek())) {
            tokens.pop();
            predicate = predicate.and(term(tokens, alias, parameters));
        }
        return predicate;
    }

    private static Predicate<User2ContentRelationEntity> term(Deque<String> tokens, String alias, Map<String, Object> parameters) {
        if ("(".equals(tokens.peek())) {
            tokens.pop();
            Predicate<User2ContentRelationEntity> predicate = or(tokens, alias, parameters);
            expect(tokens, ")");
            return predicate;
        }
        String path = tokens.pop();
        expect(tokens, "=");
        String parameter = tokens.pop();
        if (!path.startsWith(alias) || !parameter.startsWith(":")) {
            throw new IllegalArgumentException("can't compare " + path + " with " + parameter);
        }
        Function<User2ContentRelationEntity, Object> field = field(path.substring(alias.length()));
        return relation -> Objects.equals(field.apply(relation), parameters.get(parameter.substring(1)));
    }

    private static Function<User2ContentRelationEntity, Object> field(String name) {
        if (!FIELDS.containsKey(name)) {
            throw new IllegalArgumentException("no field " + name);
        }
        return FIELDS.get(name);
    }

    private static void expect(Deque<String> tokens, String token) {
        if (!token.equals(tokens.pop())) {
            throw new IllegalArgumentException("expected " + token);
        }
    }

    private static <T> T proxy(Class<T> type, BiFunction<String, Object[], Object> handler) {
        return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type}, (proxy, method, args) ->
                method.getDeclaringClass() == Object.class ? method.invoke(handler, args) : handler.apply(method.getName(), args)));
    }
}
