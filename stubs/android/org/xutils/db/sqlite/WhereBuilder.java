// Small replacement of the xUtils 3 API (own code, written from the app's callers): a WHERE clause whose values are
// bound as SQL parameters.
package org.xutils.db.sqlite;

import java.util.ArrayList;
import java.util.List;

public class WhereBuilder {
    private final StringBuilder sql = new StringBuilder();
    private final List<Object> args = new ArrayList<Object>();

    private WhereBuilder() {
    }

    /** op is one of =, <>, <, <=, >, >=, LIKE, as written by the app. */
    public static WhereBuilder b(String columnName, String op, Object value) {
        WhereBuilder where = new WhereBuilder();
        where.sql.append('"').append(columnName).append("\" ").append(op).append(" ?");
        where.args.add(value);
        return where;
    }

    public String getSql() {
        return sql.toString();
    }

    public Object[] getArgs() {
        return args.toArray();
    }
}
