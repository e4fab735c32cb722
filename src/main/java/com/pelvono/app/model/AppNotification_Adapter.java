/*
 * Maps AppNotification objects to and from the `AppNotification` SQLite table for DBFlow's
 * ModelAdapter. Writes go through bindToInsertValues or bindToInsertStatement, which put the six
 * columns in the fixed order of the INSERT text. Reads go through loadFromCursor, which looks each
 * column up by name. Only the Date field is converted, through the DateConverter fetched once in
 * the constructor and used in both directions. Rows are identified by appNotificationId alone,
 * which getPrimaryConditionClause turns into the WHERE clause that exists uses.
 */
package com.pelvono.app.model;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

import com.raizlabs.android.dbflow.config.DatabaseHolder;
import com.raizlabs.android.dbflow.converter.DateConverter;
import com.raizlabs.android.dbflow.sql.language.ConditionGroup;
import com.raizlabs.android.dbflow.sql.language.Method;
import com.raizlabs.android.dbflow.sql.language.Select;
import com.raizlabs.android.dbflow.sql.language.property.BaseProperty;
import com.raizlabs.android.dbflow.structure.ModelAdapter;

import java.util.Date;

public final class AppNotification_Adapter extends ModelAdapter<AppNotification> {
  /**
   * Turns a Date into a Long for storage and turns the Long back into a Date when loading.
   */
  private final DateConverter typeConverterDate;

  public AppNotification_Adapter(DatabaseHolder holder) {
    // The cast assumes the holder registers a DateConverter for Date; a converter of any other
    // type would throw ClassCastException here.
    typeConverterDate = (DateConverter)holder.getTypeConverterForClass(Date.class);
  }

  @Override
  public final Class<AppNotification> getModelClass() {
    return AppNotification.class;
  }

  @Override
  public final BaseProperty getProperty(String columnName) {
    return AppNotification_Table.getProperty(columnName);
  }

  /**
   * Keys are backquoted column names, and each nullable field gets an explicit putNull, so the
   * column is written as NULL rather than left out. The int id is always put, so an id that was
   * never set is stored as 0.
   */
  @Override
  public final void bindToInsertValues(ContentValues values, AppNotification model) {
    values.put("`appNotificationId`", model.appNotificationId);
    if (model.appNotificationTitle != null) {
      values.put("`appNotificationTitle`", model.appNotificationTitle);
    } else {
      values.putNull("`appNotificationTitle`");
    }
    if (model.appNotificationDescription != null) {
      values.put("`appNotificationDescription`", model.appNotificationDescription);
    } else {
      values.putNull("`appNotificationDescription`");
    }
    if (model.appNotificationImageUrl != null) {
      values.put("`appNotificationImageUrl`", model.appNotificationImageUrl);
    } else {
      values.putNull("`appNotificationImageUrl`");
    }
    if (model.appNotificationThumbImageUrl != null) {
      values.put("`appNotificationThumbImageUrl`", model.appNotificationThumbImageUrl);
    } else {
      values.putNull("`appNotificationThumbImageUrl`");
    }
    // The Date becomes a Long only when it is non-null; a null Date, or a converter result of
    // null, both lead to putNull below.
    Long refappNotificationDate = model.appNotificationDate != null ? typeConverterDate.getDBValue(model.appNotificationDate) : null;
    if (refappNotificationDate != null) {
      values.put("`appNotificationDate`", refappNotificationDate);
    } else {
      values.putNull("`appNotificationDate`");
    }
  }

  /**
   * Updates and inserts use the same column set, id included, because this table's id is not
   * auto-incremented.
   */
  @Override
  public final void bindToContentValues(ContentValues values, AppNotification model) {
    bindToInsertValues(values, model);
  }

  /**
   * Binds the six placeholders shifted by start. With start 0 the id goes to index 1 and the date
   * to index 6, matching the INSERT column list, where the date comes last even though the class
   * declares it second.
   */
  @Override
  public final void bindToInsertStatement(SQLiteStatement statement, AppNotification model, int start) {
    statement.bindLong(1 + start, model.appNotificationId);
    if (model.appNotificationTitle != null) {
      statement.bindString(2 + start, model.appNotificationTitle);
    } else {
      statement.bindNull(2 + start);
    }
    if (model.appNotificationDescription != null) {
      statement.bindString(3 + start, model.appNotificationDescription);
    } else {
      statement.bindNull(3 + start);
    }
    if (model.appNotificationImageUrl != null) {
      statement.bindString(4 + start, model.appNotificationImageUrl);
    } else {
      statement.bindNull(4 + start);
    }
    if (model.appNotificationThumbImageUrl != null) {
      statement.bindString(5 + start, model.appNotificationThumbImageUrl);
    } else {
      statement.bindNull(5 + start);
    }
    // Same null handling as the ContentValues path, binding NULL at position 6 + start.
    Long refappNotificationDate = model.appNotificationDate != null ? typeConverterDate.getDBValue(model.appNotificationDate) : null;
    if (refappNotificationDate != null) {
      statement.bindLong(6 + start, refappNotificationDate);
    } else {
      statement.bindNull(6 + start);
    }
  }

  /**
   * Uses offset 0 because the compiled statement text is identical to the insert text.
   */
  @Override
  public final void bindToStatement(SQLiteStatement statement, AppNotification model) {
    bindToInsertStatement(statement, model, 0);
  }

  /**
   * Runs a COUNT query filtered on the primary key without checking the id first, so a model with
   * id 0 is still looked up and matches a stored row with id 0.
   */
  @Override
  public final boolean exists(AppNotification model) {
    return new Select(Method.count()).from(AppNotification.class).where(getPrimaryConditionClause(model)).count() > 0;
  }

  /**
   * Each column is resolved by its unquoted name. A column absent from the cursor (-1) or holding
   * NULL resets the field to 0 or null, so every field of a reused model is overwritten.
   */
  @Override
  public final void loadFromCursor(Cursor cursor, AppNotification model) {
    int index_appNotificationId = cursor.getColumnIndex("appNotificationId");
    if (index_appNotificationId != -1 && !cursor.isNull(index_appNotificationId)) {
      model.appNotificationId = cursor.getInt(index_appNotificationId);
    } else {
      model.appNotificationId = 0;
    }
    int index_appNotificationTitle = cursor.getColumnIndex("appNotificationTitle");
    if (index_appNotificationTitle != -1 && !cursor.isNull(index_appNotificationTitle)) {
      model.appNotificationTitle = cursor.getString(index_appNotificationTitle);
    } else {
      model.appNotificationTitle = null;
    }
    int index_appNotificationDescription = cursor.getColumnIndex("appNotificationDescription");
    if (index_appNotificationDescription != -1 && !cursor.isNull(index_appNotificationDescription)) {
      model.appNotificationDescription = cursor.getString(index_appNotificationDescription);
    } else {
      model.appNotificationDescription = null;
    }
    int index_appNotificationImageUrl = cursor.getColumnIndex("appNotificationImageUrl");
    if (index_appNotificationImageUrl != -1 && !cursor.isNull(index_appNotificationImageUrl)) {
      model.appNotificationImageUrl = cursor.getString(index_appNotificationImageUrl);
    } else {
      model.appNotificationImageUrl = null;
    }
    int index_appNotificationThumbImageUrl = cursor.getColumnIndex("appNotificationThumbImageUrl");
    if (index_appNotificationThumbImageUrl != -1 && !cursor.isNull(index_appNotificationThumbImageUrl)) {
      model.appNotificationThumbImageUrl = cursor.getString(index_appNotificationThumbImageUrl);
    } else {
      model.appNotificationThumbImageUrl = null;
    }
    int index_appNotificationDate = cursor.getColumnIndex("appNotificationDate");
    if (index_appNotificationDate != -1 && !cursor.isNull(index_appNotificationDate)) {
      // The stored Long goes back through the same converter that produced it on write.
      model.appNotificationDate = typeConverterDate.getModelValue(cursor.getLong(index_appNotificationDate));
    } else {
      model.appNotificationDate = null;
    }
  }

  /**
   * Single equality on appNotificationId, the only primary key column.
   */
  @Override
  public final ConditionGroup getPrimaryConditionClause(AppNotification model) {
    ConditionGroup clause = ConditionGroup.clause();
    clause.and(AppNotification_Table.appNotificationId.eq(model.appNotificationId));
    return clause;
  }

  /**
   * The date column comes last here, unlike in the field order, just as it does in both insert
   * texts.
   */
  @Override
  public final String getCreationQuery() {
    return "CREATE TABLE IF NOT EXISTS `AppNotification`(`appNotificationId` INTEGER,`appNotificationTitle` TEXT,`appNotificationDescription` TEXT,`appNotificationImageUrl` TEXT,`appNotificationThumbImageUrl` TEXT,`appNotificationDate` INTEGER, PRIMARY KEY(`appNotificationId`));";
  }

  @Override
  public final String getInsertStatementQuery() {
    return "INSERT INTO `AppNotification`(`appNotificationId`,`appNotificationTitle`,`appNotificationDescription`,`appNotificationImageUrl`,`appNotificationThumbImageUrl`,`appNotificationDate`) VALUES (?,?,?,?,?,?)";
  }

  /**
   * Same text as the insert query, because the id is bound on both paths.
   */
  @Override
  public final String getCompiledStatementQuery() {
    return "INSERT INTO `AppNotification`(`appNotificationId`,`appNotificationTitle`,`appNotificationDescription`,`appNotificationImageUrl`,`appNotificationThumbImageUrl`,`appNotificationDate`) VALUES (?,?,?,?,?,?)";
  }

  @Override
  public final String getTableName() {
    return "`AppNotification`";
  }

  @Override
  public final AppNotification newInstance() {
    return new AppNotification();
  }
}
