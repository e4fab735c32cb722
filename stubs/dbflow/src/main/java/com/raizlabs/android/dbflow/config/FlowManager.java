/*
 * Small working replacement for DBFlow's FlowManager (DBFlow is not served here). init() loads the
 * app's generated GeneratedDatabaseHolder, opens each database it defines (creating or upgrading
 * its tables) and then serves the model adapters and open databases to the rest of this package.
 */
package com.raizlabs.android.dbflow.config;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.raizlabs.android.dbflow.structure.ModelAdapter;

public final class FlowManager {

    private static final String GENERATED_HOLDER = "com.raizlabs.android.dbflow.config.GeneratedDatabaseHolder";
    private static DatabaseHolder holder;

    private FlowManager() {
    }

    public static synchronized void init(Context context) {
        try {
            holder = (DatabaseHolder) Class.forName(GENERATED_HOLDER).getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("No generated database holder found", e);
        }
        for (DatabaseDefinition database : holder.databases) {
            database.open(context.getApplicationContext());
        }
    }

    @SuppressWarnings("unchecked")
    public static <T> ModelAdapter<T> getModelAdapter(Class<T> table) {
        return (ModelAdapter<T>) getDatabaseForTable(table).adapters.get(table);
    }

    public static SQLiteDatabase getWritableDatabaseForTable(Class<?> table) {
        return getDatabaseForTable(table).getWritableDatabase();
    }

    private static DatabaseDefinition getDatabaseForTable(Class<?> table) {
        if (holder == null) {
            throw new IllegalStateException("FlowManager.init() was not called");
        }
        for (DatabaseDefinition database : holder.databases) {
            if (database.adapters.containsKey(table)) {
                return database;
            }
        }
        throw new IllegalArgumentException("No database holds the table " + table.getName());
    }
}
