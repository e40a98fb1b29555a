/* Stand-in host core (stubs/): the ActiveObjects store, entity interfaces as proxies over an in-memory H2 database per host. */
package standin;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.activeobjects.external.ActiveObjectsUpgradeTask;
import com.atlassian.activeobjects.external.ModelVersion;
import com.atlassian.sal.api.pluginsettings.PluginSettings;
import com.atlassian.sal.api.pluginsettings.PluginSettingsFactory;

import java.lang.reflect.Array;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Supplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import net.java.ao.DBParam;
import net.java.ao.OneToMany;
import net.java.ao.Query;
import net.java.ao.RawEntity;
import net.java.ao.schema.StringLength;
import org.h2.jdbcx.JdbcConnectionPool;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Element;

/**
 * Table "AO_" + UPPER_SNAKE of {@code @Table} (or of the interface name); column UPPER_SNAKE of each getter/setter
 * property (getUserKey -> USER_KEY, isEnds -> ENDS, a getter returning an entity -> TEMPLATE_ID), ID the
 * auto-increment key. Entities of one table give it the union of their columns. Names of the table's columns in
 * the code's where/order clauses are quoted before they reach H2, so USER or GROUP name columns as written.
 */
public class AoSupport {
    private static final Logger log = LoggerFactory.getLogger(AoSupport.class);
    /** The database lives with the host's store, so a restart of the host over that store finds its rows. */
    private static final Map<HostStore, AoSupport> STORES = new ConcurrentHashMap<>();
    private static final Pattern TOKENS = Pattern.compile("'(?:[^']|'')*'|\"[^\"]*\"|\\b[A-Za-z_]\\w*\\b(?!\\s*\\()");
    private static final Map<Class<?>, Object> DEFAULTS = Map.<Class<?>, Object>of(boolean.class, false, int.class, 0, long.class, 0L, double.class, 0d);

    /**
     * Each host store gets its own in-memory H2 database, whereas ActiveObjects keeps its tables
     * in the product's configured database.
     */
    private final JdbcConnectionPool pool = JdbcConnectionPool.create("jdbc:h2:mem:" + UUID.randomUUID()
            + ";DB_CLOSE_DELAY=-1;CASE_INSENSITIVE_IDENTIFIERS=TRUE;NON_KEYWORDS=USER,GROUP,VALUE,KEY", "sa", "");
    private final ThreadLocal<Connection> transaction = new ThreadLocal<>();
    private final Map<Class<?>, Table> tables = new ConcurrentHashMap<>();
    private final Map<String, Set<String>> columns = new ConcurrentHashMap<>();

    private AoSupport() {
        pool.setMaxConnections(64);
    }

    public static AoSupport of(Host host) {
        return STORES.computeIfAbsent(host.getStore(), h -> new AoSupport());
    }

    /** Runs the upgrade tasks of the descriptor's ao module above the model version the store keeps, and creates the tables of its entities. */
    public static void start(Host host) {
        AoSupport db = of(host);
        ActiveObjects ao = host.getHostContext().getBean(ActiveObjects.class);
        List<Class<?>> entities = new ArrayList<>();
        List<ActiveObjectsUpgradeTask> tasks = new ArrayList<>();
        for (Element module : host.getDescriptor().modules("ao")) {
            Descriptor.texts(module, "entity").forEach(name -> entities.add(host.loadClass(name)));
            Descriptor.texts(module, "upgradeTask").forEach(name -> tasks.add((ActiveObjectsUpgradeTask) host.create(host.loadClass(name))));
        }
        tasks.sort(Comparator.comparingInt(task -> version(task.getModelVersion())));
        PluginSettings settings = host.getHostContext().getBean(PluginSettingsFactory.class).createSettingsForKey(host.getDescriptor().getPluginKey());
        Object kept = settings.get("ao-model-version");
        ModelVersion current = ModelVersion.valueOf(kept == null ? "0" : kept.toString());
        for (ActiveObjectsUpgradeTask task : tasks) {
            if (version(task.getModelVersion()) > version(current)) {
                log.info("AO upgrade task {} to model version {}", task.getClass().getName(), task.getModelVersion());
                task.upgrade(current, ao);
                current = task.getModelVersion();
                settings.put("ao-model-version", current.toString());
            }
        }
        entities.forEach(db::migrate);
        host.onStop(() -> {
            if (STORES.remove(host.getStore(), db)) {
                db.close();
            }
        });
    }

    private static int version(ModelVersion version) {
        return Integer.parseInt(version.toString());
    }

    /** Creates the entity's table, or adds the columns it lacks. */
    public void migrate(Class<?> type) {
        Table table = tables.computeIfAbsent(type, Table::new);
        jdbc(c -> {
            try (Statement s = c.createStatement()) {
                s.execute("CREATE TABLE IF NOT EXISTS " + table.name + " (\"ID\" INTEGER GENERATED BY DEFAULT AS IDENTITY PRIMARY KEY)");
                for (Map.Entry<String, String> column : table.sqlTypes.entrySet()) {
                    s.execute("ALTER TABLE " + table.name + " ADD COLUMN IF NOT EXISTS \"" + column.getKey() + "\" " + column.getValue());
                }
            }
            return null;
        });
        Set<String> known = columns.computeIfAbsent(table.name, name -> ConcurrentHashMap.newKeySet());
        known.add("ID");
        known.addAll(table.sqlTypes.keySet());
    }

    private Table known(Class<?> type) {
        Table table = tables.computeIfAbsent(type, Table::new);
        if (!columns.containsKey(table.name)) {
            throw new IllegalStateException(type.getName() + " is not an entity of the plug-in's <ao> module");
        }
        return table;
    }

    public <T> T create(Class<T> type, DBParam... params) {
        Table table = known(type);
        String sql = params.length == 0 ? "INSERT INTO " + table.name + " DEFAULT VALUES"
                : "INSERT INTO " + table.name + " (" + Arrays.stream(params).map(p -> quote(p.getField())).collect(Collectors.joining(", "))
                + ") VALUES (" + Arrays.stream(params).map(p -> "?").collect(Collectors.joining(", ")) + ")";
        int id = jdbc(c -> {
            try (PreparedStatement s = c.prepareStatement(sql, new String[] {"ID"})) {
                bind(s, Arrays.stream(params).map(DBParam::getValue).toArray());
                s.executeUpdate();
                ResultSet keys = s.getGeneratedKeys();
                keys.next();
                return keys.getInt(1);
            }
        });
        return get(type, id);
    }

    /** The entity with this ID, or null when there is no such row. */
    public <T> T get(Class<T> type, Object id) {
        Table table = known(type);
        Map<String, Object> values = load(table, ((Number) id).intValue());
        return values.isEmpty() ? null : entity(type, table, values);
    }

    @SuppressWarnings("unchecked")
    public <T> T[] find(Class<T> type, Query query) {
        Table table = known(type);
        List<T> result = jdbc(c -> {
            try (PreparedStatement s = c.prepareStatement(query.toSql(table.name, sql -> names(table.name, sql)))) {
                bind(s, query.getWhereParams());
                return rows(s.executeQuery()).stream().map(values -> entity(type, table, values)).collect(Collectors.toList());
            }
        });
        return result.toArray((T[]) Array.newInstance(type, 0));
    }

    public int count(Class<?> type, Query query) {
        Table table = known(type);
        String where = query.getWhereClause();
        return jdbc(c -> {
            try (PreparedStatement s = c.prepareStatement("SELECT COUNT(*) FROM " + table.name + (where == null ? "" : " WHERE " + names(table.name, where)))) {
                bind(s, query.getWhereParams());
                ResultSet rs = s.executeQuery();
                rs.next();
                return rs.getInt(1);
            }
        });
    }

    public void delete(Object entity) {
        Row row = (Row) Proxy.getInvocationHandler(entity);
        update("DELETE FROM " + row.table.name + " WHERE \"ID\" = ?", row.id);
    }

    public int deleteWhere(Class<?> type, String criteria, Object... params) {
        Table table = known(type);
        return update("DELETE FROM " + table.name + " WHERE " + names(table.name, criteria), params);
    }

    /** Runs the work in one transaction (joining the thread's open one); a runtime exception rolls it back. */
    public <T> T inTransaction(Supplier<T> work) {
        if (transaction.get() != null) {
            return work.get();
        }
        try (Connection c = pool.getConnection()) {
            c.setAutoCommit(false);
            transaction.set(c);
            try {
                T result = work.get();
                c.commit();
                return result;
            } catch (RuntimeException | Error e) {
                c.rollback();
                throw e;
            } finally {
                transaction.remove();
                c.setAutoCommit(true);
            }
        } catch (SQLException e) {
            throw new IllegalStateException(e.getMessage(), e);
        }
    }

    private void close() {
        try (Connection c = pool.getConnection(); Statement s = c.createStatement()) {
            s.execute("SHUTDOWN");
        } catch (SQLException e) {
            log.warn("AO database shutdown: {}", e.getMessage());
        }
        pool.dispose();
    }

    private interface Work<R> {
        R run(Connection connection) throws SQLException;
    }

    private <R> R jdbc(Work<R> work) {
        try {
            Connection open = transaction.get();
            if (open != null) {
                return work.run(open);
            }
            try (Connection c = pool.getConnection()) {
                return work.run(c);
            }
        } catch (SQLException e) {
            throw new IllegalStateException(e.getMessage(), e);
        }
    }

    private int update(String sql, Object... params) {
        return jdbc(c -> {
            try (PreparedStatement s = c.prepareStatement(sql)) {
                bind(s, params);
                return s.executeUpdate();
            }
        });
    }

    private Map<String, Object> load(Table table, int id) {
        return jdbc(c -> {
            try (PreparedStatement s = c.prepareStatement("SELECT * FROM " + table.name + " WHERE \"ID\" = ?")) {
                s.setInt(1, id);
                List<Map<String, Object>> rows = rows(s.executeQuery());
                return rows.isEmpty() ? new HashMap<>() : rows.get(0);
            }
        });
    }

    private static List<Map<String, Object>> rows(ResultSet rs) throws SQLException {
        List<Map<String, Object>> rows = new ArrayList<>();
        ResultSetMetaData meta = rs.getMetaData();
        while (rs.next()) {
            Map<String, Object> values = new HashMap<>();
            for (int i = 1; i <= meta.getColumnCount(); i++) {
                values.put(meta.getColumnLabel(i).toUpperCase(Locale.ROOT), rs.getObject(i));
            }
            rows.add(values);
        }
        return rows;
    }

    private static void bind(PreparedStatement s, Object[] params) throws SQLException {
        for (int i = 0; i < params.length; i++) {
            s.setObject(i + 1, toDb(params[i]));
        }
    }

    private static Object toDb(Object value) {
        if (value instanceof Date && !(value instanceof Timestamp)) {
            return new Timestamp(((Date) value).getTime());
        }
        if (value instanceof Enum) {
            return ((Enum<?>) value).name();
        }
        if (value instanceof RawEntity) {
            return ((Row) Proxy.getInvocationHandler(value)).id;
        }
        return value;
    }

    private static String quote(String name) {
        return "\"" + name.toUpperCase(Locale.ROOT) + "\"";
    }

    /** Quotes the names of the table's columns in a clause of the code (outside string literals and function calls). */
    private String names(String table, String clause) {
        Set<String> known = columns.getOrDefault(table, Set.of());
        Matcher m = TOKENS.matcher(clause);
        StringBuilder out = new StringBuilder();
        while (m.find()) {
            String token = m.group();
            m.appendReplacement(out, Matcher.quoteReplacement(known.contains(token.toUpperCase(Locale.ROOT)) ? quote(token) : token));
        }
        return m.appendTail(out).toString();
    }

    private static String snake(String name) {
        return name.replaceAll("([a-z0-9])([A-Z])", "$1_$2").replaceAll("([A-Z])([A-Z][a-z])", "$1_$2").toUpperCase(Locale.ROOT);
    }

    private <T> T entity(Class<T> type, Table table, Map<String, Object> values) {
        return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type}, new Row(table, ((Number) values.get("ID")).intValue(), values)));
    }

    /** An entity interface's table and the column of each of its getters and setters. */
    private static final class Table {
        final Class<?> type;
        final String name;
        final Map<Method, String> columns = new HashMap<>();
        final Map<String, String> sqlTypes = new LinkedHashMap<>();

        Table(Class<?> type) {
            this.type = type;
            net.java.ao.schema.Table table = type.getAnnotation(net.java.ao.schema.Table.class);
            // The table name here is only AO_ followed by the snake-cased name, whereas
            // ActiveObjects puts a hash of the plug-in key between AO_ and the name.
            name = "AO_" + snake(table != null ? table.value() : type.getSimpleName());
            for (Method method : type.getMethods()) {
                String n = method.getName();
                int prefix = n.startsWith("get") || n.startsWith("set") ? 3 : n.startsWith("is") ? 2 : 0;
                boolean setter = n.startsWith("set") && method.getParameterCount() == 1;
                boolean getter = !n.startsWith("set") && method.getParameterCount() == 0 && method.getReturnType() != void.class;
                if (prefix == 0 || n.length() == prefix || !(getter || setter) || method.isAnnotationPresent(OneToMany.class)) {
                    continue;
                }
                Class<?> javaType = getter ? method.getReturnType() : method.getParameterTypes()[0];
                String column = snake(n.substring(prefix)) + (RawEntity.class.isAssignableFrom(javaType) ? "_ID" : "");
                columns.put(method, column);
                if (!"ID".equals(column)) {
                    // @NotNull is never read here, so every column accepts null and create inserts
                    // rows that lack those values, whereas ActiveObjects makes such columns NOT
                    // NULL.
                    sqlTypes.merge(column, sqlType(javaType, method.getAnnotation(StringLength.class)), Table::wider);
                }
            }
        }

        private static String sqlType(Class<?> type, StringLength length) {
            if (type == String.class || type.isEnum()) {
                // An UNLIMITED length gives a plain VARCHAR column here, whereas ActiveObjects
                // stores unlimited strings in a CLOB-type text column.
                return length == null ? "VARCHAR(255)" : length.value() == StringLength.UNLIMITED ? "VARCHAR" : "VARCHAR(" + length.value() + ")";
            }
            if (type == int.class || type == Integer.class || RawEntity.class.isAssignableFrom(type)) {
                return "INTEGER";
            }
            if (type == long.class || type == Long.class) {
                return "BIGINT";
            }
            if (type == boolean.class || type == Boolean.class) {
                return "BOOLEAN";
            }
            if (type == double.class || type == Double.class) {
                return "DOUBLE PRECISION";
            }
            if (Date.class.isAssignableFrom(type)) {
                return "TIMESTAMP";
            }
            throw new IllegalArgumentException("no column type for " + type);
        }

        /** Of two string types given to one column (getter and setter, or two entities), the longer. */
        private static String wider(String a, String b) {
            return a.startsWith("VARCHAR") && b.startsWith("VARCHAR") && length(b) > length(a) ? b : a;
        }

        private static int length(String varchar) {
            return varchar.equals("VARCHAR") ? Integer.MAX_VALUE : Integer.parseInt(varchar.replaceAll("\\D", ""));
        }
    }

    /** One entity: its row's values as read, and the values set but not yet saved. */
    private final class Row implements InvocationHandler {
        final Table table;
        final int id;
        final Map<String, Object> values;
        final Map<String, Object> changed = new LinkedHashMap<>();

        Row(Table table, int id, Map<String, Object> values) {
            this.table = table;
            this.id = id;
            this.values = values;
        }

        @Override
        public Object invoke(Object proxy, Method method, Object[] args) {
            switch (method.getName()) {
                case "equals":
                    return args[0] != null && Proxy.isProxyClass(args[0].getClass()) && Proxy.getInvocationHandler(args[0]) instanceof Row other
                            && other.table.name.equals(table.name) && other.id == id;
                case "hashCode":
                    return table.name.hashCode() * 31 + id;
                case "toString":
                    return table.type.getSimpleName() + "[ID=" + id + "]";
                case "getID":
                    return id;
                case "save":
                    save();
                    return null;
                default:
            }
            if (method.isAnnotationPresent(OneToMany.class)) {
                return many(method.getReturnType().getComponentType());
            }
            String column = table.columns.get(method);
            if (column == null) {
                throw new UnsupportedOperationException(method.toString());
            }
            if (method.getParameterCount() == 1) {
                changed.put(column, toDb(args[0]));
                return null;
            }
            if (!changed.containsKey(column) && !values.containsKey(column)) {
                values.putAll(load(table, id));
            }
            return fromDb(changed.containsKey(column) ? changed.get(column) : values.get(column), method.getReturnType());
        }

        private void save() {
            if (changed.isEmpty()) {
                return;
            }
            List<Object> params = new ArrayList<>(changed.values());
            params.add(id);
            update("UPDATE " + table.name + " SET " + changed.keySet().stream().map(c -> quote(c) + " = ?").collect(Collectors.joining(", "))
                    + " WHERE \"ID\" = ?", params.toArray());
            values.putAll(changed);
            changed.clear();
        }

        /** The entities of the other type whose foreign key (a getter returning this entity's type) is this ID. */
        private Object many(Class<?> other) {
            Table target = tables.computeIfAbsent(other, Table::new);
            String key = target.columns.entrySet().stream()
                    .filter(e -> e.getKey().getParameterCount() == 0 && RawEntity.class.isAssignableFrom(e.getKey().getReturnType())
                            && e.getKey().getReturnType().isAssignableFrom(table.type))
                    .map(Map.Entry::getValue).findFirst().orElseThrow(() -> new IllegalStateException("no key to " + table.type + " in " + other));
            return find(other, Query.select().where(quote(key) + " = ?", id));
        }

        @SuppressWarnings({"unchecked", "rawtypes"})
        private Object fromDb(Object value, Class<?> type) {
            if (value == null) {
                return DEFAULTS.get(type);
            }
            if (RawEntity.class.isAssignableFrom(type)) {
                return get(type, value);
            }
            if (type == int.class || type == Integer.class) {
                return ((Number) value).intValue();
            }
            if (type == long.class || type == Long.class) {
                return ((Number) value).longValue();
            }
            if (type == double.class || type == Double.class) {
                return ((Number) value).doubleValue();
            }
            if (type == Date.class) {
                return new Date(((Date) value).getTime());
            }
            if (type.isEnum()) {
                return Enum.valueOf((Class) type, value.toString());
            }
            return value;
        }
    }
}
