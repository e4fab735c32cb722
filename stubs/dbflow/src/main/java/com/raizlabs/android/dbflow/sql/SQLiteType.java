/*
 * Part of the DBFlow replacement: the SQLite column types a migration can add.
 */
package com.raizlabs.android.dbflow.sql;

public enum SQLiteType {
    INTEGER, REAL, TEXT, BLOB
}
