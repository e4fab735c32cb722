/*
 * Part of the DBFlow replacement: a column of a model's table, used in conditions and ORDER BY.
 */
package com.raizlabs.android.dbflow.sql.language.property;

import com.raizlabs.android.dbflow.sql.QueryBuilder;
import com.raizlabs.android.dbflow.sql.language.Operator;

public abstract class BaseProperty<T> {

    private final String columnName;

    protected BaseProperty(Class<?> table, String columnName) {
        this.columnName = columnName;
    }

    public String getNameQuoted() {
        return QueryBuilder.quoteIfNeeded(columnName);
    }

    public Operator<T> eq(T value) {
        return new Operator<>(getNameQuoted(), " = ", value);
    }

    public Operator<T> is(T value) {
        return eq(value);
    }
}
