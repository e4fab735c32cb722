/*
 * Part of the DBFlow replacement: a query on one table, with its WHERE conditions (values bound
 * as parameters), ORDER BY, LIMIT and OFFSET, run against the table's database.
 */
package com.raizlabs.android.dbflow.sql.language;

import android.database.Cursor;
import android.database.DatabaseUtils;

import com.raizlabs.android.dbflow.config.FlowManager;
import com.raizlabs.android.dbflow.sql.language.property.BaseProperty;
import com.raizlabs.android.dbflow.structure.ModelAdapter;

import java.util.ArrayList;
import java.util.List;

public class From<T> {

    private final String columns;
    private final Class<T> table;
    private final ConditionGroup conditions = ConditionGroup.clause();
    private boolean hasConditions;
    private String orderBy;
    private Integer limit;
    private Integer offset;

    From(String columns, Class<T> table) {
        this.columns = columns;
        this.table = table;
    }

    /**
     * Returns this From, whereas DBFlow's where() returns a separate Where object that carries the
     * ordering, limit and offset.
     */
    public From<T> where(SQLOperator... operators) {
        for (SQLOperator operator : operators) {
            conditions.and(operator);
            hasConditions = true;
        }
        return this;
    }

    /**
     * A second call replaces the ordering here; DBFlow's Where keeps each orderBy as a further
     * sort key.
     */
    public From<T> orderBy(BaseProperty property, boolean ascending) {
        orderBy = property.getNameQuoted() + (ascending ? " ASC" : " DESC");
        return this;
    }

    public From<T> limit(int limit) {
        this.limit = limit;
        return this;
    }

    public From<T> offset(int offset) {
        this.offset = offset;
        return this;
    }

    public List<T> queryList() {
        List<String> arguments = new ArrayList<>();
        String query = buildQuery(columns, arguments);
        ModelAdapter<T> adapter = FlowManager.getModelAdapter(table);
        List<T> models = new ArrayList<>();
        Cursor cursor = FlowManager.getWritableDatabaseForTable(table).rawQuery(query, arguments.toArray(new String[0]));
        try {
            while (cursor.moveToNext()) {
                T model = adapter.newInstance();
                adapter.loadFromCursor(cursor, model);
                models.add(model);
            }
        } finally {
            cursor.close();
        }
        return models;
    }

    public T querySingle() {
        limit(1);
        List<T> models = queryList();
        return models.isEmpty() ? null : models.get(0);
    }

    public long count() {
        List<String> arguments = new ArrayList<>();
        String query = buildQuery("COUNT(*)", arguments);
        return DatabaseUtils.longForQuery(FlowManager.getWritableDatabaseForTable(table), query, arguments.toArray(new String[0]));
    }

    private String buildQuery(String selection, List<String> arguments) {
        StringBuilder query = new StringBuilder("SELECT ").append(selection)
                .append(" FROM ").append(FlowManager.getModelAdapter(table).getTableName());
        if (hasConditions) {
            query.append(" WHERE ");
            conditions.appendConditionToQuery(query, arguments);
        }
        if (orderBy != null) {
            query.append(" ORDER BY ").append(orderBy);
        }
        if (limit != null || offset != null) {
            query.append(" LIMIT ").append(limit != null ? limit : -1);
        }
        if (offset != null) {
            query.append(" OFFSET ").append(offset);
        }
        return query.toString();
    }
}
