/* Stand-in of the Confluence host API (stubs/): only the members the plug-ins call. */
package net.java.ao;

import java.util.function.UnaryOperator;

/** A select over one entity's table; each method changes this query and returns it. */
public class Query {
    private String fields;
    private boolean distinct;
    private String whereClause;
    private Object[] whereParams = new Object[0];
    private String orderClause;
    private int limit = -1;
    private int offset = -1;

    public static Query select() {
        return select("*");
    }

    public static Query select(String fields) {
        Query query = new Query();
        query.fields = fields;
        return query;
    }

    public Query distinct() {
        distinct = true;
        return this;
    }

    public Query where(String clause, Object... params) {
        whereClause = clause;
        whereParams = params;
        return this;
    }

    public Query order(String clause) {
        orderClause = clause;
        return this;
    }

    public void setOrderClause(String orderClause) {
        this.orderClause = orderClause;
    }

    public Query limit(int limit) {
        this.limit = limit;
        return this;
    }

    public Query offset(int offset) {
        this.offset = offset;
        return this;
    }

    public String getWhereClause() {
        return whereClause;
    }

    public void setWhereClause(String whereClause) {
        this.whereClause = whereClause;
    }

    public Object[] getWhereParams() {
        return whereParams;
    }

    public void setWhereParams(Object[] whereParams) {
        this.whereParams = whereParams;
    }

    /** The host's SQL for this query over the table; names (columns) pass through the quoting function. */
    public String toSql(String table, UnaryOperator<String> names) {
        return "SELECT " + (distinct ? "DISTINCT " : "") + names.apply(fields) + " FROM " + table
                + (whereClause == null ? "" : " WHERE " + names.apply(whereClause))
                + (orderClause == null ? "" : " ORDER BY " + names.apply(orderClause))
                + (offset > 0 ? " OFFSET " + offset + " ROWS" : "")
                + (limit >= 0 ? " FETCH FIRST " + limit + " ROWS ONLY" : "");
    }
}
