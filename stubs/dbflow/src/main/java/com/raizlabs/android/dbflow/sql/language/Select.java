/*
 * Part of the DBFlow replacement: the start of a query, new Select().from(Model.class).
 */
package com.raizlabs.android.dbflow.sql.language;

public class Select {

    private final String columns;

    public Select(Method... methods) {
        StringBuilder builder = new StringBuilder();
        for (Method method : methods) {
            builder.append(builder.length() > 0 ? ", " : "").append(method);
        }
        columns = builder.length() > 0 ? builder.toString() : "*";
    }

    public <T> From<T> from(Class<T> table) {
        return new From<>(columns, table);
    }
}
