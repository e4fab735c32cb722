/*
 * Part of the DBFlow replacement: one comparison of a column with a value, bound as a parameter.
 */
package com.raizlabs.android.dbflow.sql.language;

import java.util.List;

public class Operator<T> implements SQLOperator {

    private final String columnName;
    private final String operation;
    private final T value;

    public Operator(String columnName, String operation, T value) {
        this.columnName = columnName;
        this.operation = operation;
        this.value = value;
    }

    @Override
    public void appendConditionToQuery(StringBuilder query, List<String> arguments) {
        if (value == null) {
            query.append(columnName).append(" IS NULL");
            return;
        }
        query.append(columnName).append(operation).append("?");
        arguments.add(value instanceof Boolean ? ((Boolean) value ? "1" : "0") : String.valueOf(value));
    }
}
