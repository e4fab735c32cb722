/*
 * Part of the DBFlow replacement: what the app's generated *_Adapter classes fill in for each
 * model, and the SQL this replacement runs with it. save() inserts or updates by exists(); insert()
 * uses the adapter's insert statement and hands an auto-increment id back to the model; update()
 * and delete() match the row by the primary-key clause.
 */
package com.raizlabs.android.dbflow.structure;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import com.raizlabs.android.dbflow.config.FlowManager;
import com.raizlabs.android.dbflow.sql.language.ConditionGroup;
import com.raizlabs.android.dbflow.sql.language.property.BaseProperty;

import java.util.ArrayList;
import java.util.List;

public abstract class ModelAdapter<T> {

    public abstract Class<T> getModelClass();

    public abstract BaseProperty getProperty(String columnName);

    public abstract void bindToInsertValues(ContentValues values, T model);

    public abstract void bindToContentValues(ContentValues values, T model);

    public abstract void bindToInsertStatement(SQLiteStatement statement, T model, int start);

    public abstract void bindToStatement(SQLiteStatement statement, T model);

    public abstract boolean exists(T model);

    public abstract void loadFromCursor(Cursor cursor, T model);

    public abstract ConditionGroup getPrimaryConditionClause(T model);

    public abstract String getCreationQuery();

    public abstract String getInsertStatementQuery();

    public abstract String getCompiledStatementQuery();

    public abstract String getTableName();

    public abstract T newInstance();

    /**
     * The name of the column the database numbers on insert, or null when the model sets its own
     * key.
     */
    public String getAutoIncrementingColumnName() {
        return null;
    }

    public Number getAutoIncrementingId(T model) {
        return null;
    }

    public void updateAutoIncrement(T model, Number id) {
    }

    public boolean save(T model) {
        if (exists(model)) {
            return update(model);
        }
        return insert(model) != -1;
    }

    public long insert(T model) {
        SQLiteStatement statement = getDatabase().compileStatement(getInsertStatementQuery());
        try {
            bindToInsertStatement(statement, model, 0);
            long id = statement.executeInsert();
            if (id != -1 && getAutoIncrementingColumnName() != null) {
                updateAutoIncrement(model, id);
            }
            return id;
        } finally {
            statement.close();
        }
    }

    public boolean update(T model) {
        ContentValues values = new ContentValues();
        bindToContentValues(values, model);
        List<String> arguments = new ArrayList<>();
        String where = primaryKeyClause(model, arguments);
        return getDatabase().update(getTableName(), values, where, arguments.toArray(new String[0])) > 0;
    }

    public boolean delete(T model) {
        List<String> arguments = new ArrayList<>();
        String where = primaryKeyClause(model, arguments);
        return getDatabase().delete(getTableName(), where, arguments.toArray(new String[0])) > 0;
    }

    private String primaryKeyClause(T model, List<String> arguments) {
        StringBuilder where = new StringBuilder();
        getPrimaryConditionClause(model).appendConditionToQuery(where, arguments);
        return where.toString();
    }

    private SQLiteDatabase getDatabase() {
        return FlowManager.getWritableDatabaseForTable(getModelClass());
    }
}
