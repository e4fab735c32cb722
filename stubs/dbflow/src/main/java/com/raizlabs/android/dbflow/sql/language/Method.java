/*
 * Part of the DBFlow replacement: the SQL functions a Select can ask for.
 */
package com.raizlabs.android.dbflow.sql.language;

public class Method {

    private final String sql;

    private Method(String sql) {
        this.sql = sql;
    }

    public static Method count() {
        return new Method("COUNT(*)");
    }

    @Override
    public String toString() {
        return sql;
    }
}
