/*
 * Part of the DBFlow replacement: a change to an existing database, run once when its file is
 * upgraded past the version the migration is registered for.
 */
package com.raizlabs.android.dbflow.sql.migration;

import android.database.sqlite.SQLiteDatabase;

public interface Migration {

    void onPreMigrate();

    void migrate(SQLiteDatabase database);

    void onPostMigrate();
}
