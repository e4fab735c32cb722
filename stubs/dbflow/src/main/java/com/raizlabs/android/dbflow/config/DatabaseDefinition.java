/*
 * Part of the DBFlow replacement: one database file with its model adapters and its migrations by
 * version. A new file gets every adapter's table; an older file gets the missing tables, then the
 * migrations of each version above its own, in the order they were added.
 */
package com.raizlabs.android.dbflow.config;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.raizlabs.android.dbflow.sql.migration.Migration;
import com.raizlabs.android.dbflow.structure.ModelAdapter;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class DatabaseDefinition {

    private static final String TAG = "DatabaseDefinition";
    private final String name;
    private final String fileName;
    private final int version;
    final Map<Class<?>, ModelAdapter<?>> adapters = new LinkedHashMap<>();
    private final TreeMap<Integer, List<Migration>> migrations = new TreeMap<>();
    private SQLiteOpenHelper helper;

    /**
     * Built directly from a name, file name and version, whereas DBFlow's DatabaseDefinition is
     * abstract and subclassed by generated code for each database.
     */
    public DatabaseDefinition(String name, String fileName, int version) {
        this.name = name;
        this.fileName = fileName;
        this.version = version;
    }

    public void addModelAdapter(ModelAdapter<?> adapter) {
        adapters.put(adapter.getModelClass(), adapter);
    }

    public void addMigration(int toVersion, Migration migration) {
        if (!migrations.containsKey(toVersion)) {
            migrations.put(toVersion, new ArrayList<Migration>());
        }
        migrations.get(toVersion).add(migration);
    }

    SQLiteDatabase getWritableDatabase() {
        return helper.getWritableDatabase();
    }

    void open(Context context) {
        helper = new SQLiteOpenHelper(context, fileName, null, version) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                createTables(db);
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
                Log.i(TAG, "Upgrading " + name + " from version " + oldVersion + " to " + newVersion);
                createTables(db);
                for (List<Migration> versionMigrations : migrations.subMap(oldVersion, false, newVersion, true).values()) {
                    for (Migration migration : versionMigrations) {
                        migration.onPreMigrate();
                        migration.migrate(db);
                        migration.onPostMigrate();
                    }
                }
            }
        };
        helper.getWritableDatabase();
    }

    private void createTables(SQLiteDatabase db) {
        for (ModelAdapter<?> adapter : adapters.values()) {
            db.execSQL(adapter.getCreationQuery());
        }
    }
}
