/*
 * Maps Feedback objects to the `Feedback` table, whose feedbackId is auto-incremented. The insert
 * paths leave the id out so the database assigns it, and updateAutoIncrement writes the new id
 * back to the model. The content-values and compiled-statement paths add the id in front of the
 * other three columns. exists treats a non-positive id as never saved, and loadFromCursor reads
 * all four columns by name.
 */
package com.pelvono.app.model;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

import com.raizlabs.android.dbflow.config.DatabaseHolder;
import com.raizlabs.android.dbflow.sql.language.ConditionGroup;
import com.raizlabs.android.dbflow.sql.language.Method;
import com.raizlabs.android.dbflow.sql.language.Select;
import com.raizlabs.android.dbflow.sql.language.property.BaseProperty;
import com.raizlabs.android.dbflow.structure.ModelAdapter;

public final class Feedback_Adapter extends ModelAdapter<Feedback> {
  public Feedback_Adapter(DatabaseHolder holder) {
  }

  @Override
  public final Class<Feedback> getModelClass() {
    return Feedback.class;
  }

  @Override
  public final BaseProperty getProperty(String columnName) {
    return Feedback_Table.getProperty(columnName);
  }

  /**
   * feedbackId is not put, so an insert from these values lets the database choose it. Only name,
   * emailId and comments are written, with putNull for null fields.
   */
  @Override
  public final void bindToInsertValues(ContentValues values, Feedback model) {
    if (model.name != null) {
      values.put("`name`", model.name);
    } else {
      values.putNull("`name`");
    }
    if (model.emailId != null) {
      values.put("`emailId`", model.emailId);
    } else {
      values.putNull("`emailId`");
    }
    if (model.comments != null) {
      values.put("`comments`", model.comments);
    } else {
      values.putNull("`comments`");
    }
  }

  /**
   * Adds the id so these values cover all four columns, unlike the insert values.
   */
  @Override
  public final void bindToContentValues(ContentValues values, Feedback model) {
    values.put("`feedbackId`", model.feedbackId);
    bindToInsertValues(values, model);
  }

  /**
   * Binds name, emailId and comments at 1 + start through 3 + start; with start 0 this fills the
   * three placeholders of the insert text.
   */
  @Override
  public final void bindToInsertStatement(SQLiteStatement statement, Feedback model, int start) {
    if (model.name != null) {
      statement.bindString(1 + start, model.name);
    } else {
      statement.bindNull(1 + start);
    }
    if (model.emailId != null) {
      statement.bindString(2 + start, model.emailId);
    } else {
      statement.bindNull(2 + start);
    }
    if (model.comments != null) {
      statement.bindString(3 + start, model.comments);
    } else {
      statement.bindNull(3 + start);
    }
  }

  /**
   * The id takes index 1 and the other columns are shifted by start 1, so name lands at 2 and
   * comments at 4, matching the four placeholders of the compiled query.
   */
  @Override
  public final void bindToStatement(SQLiteStatement statement, Feedback model) {
    statement.bindLong(1, model.feedbackId);
    bindToInsertStatement(statement, model, 1);
  }

  /**
   * An id of 0 or below returns false without running a query, because an unsaved model still
   * holds the default 0.
   */
  @Override
  public final boolean exists(Feedback model) {
    return model.feedbackId > 0
    && new Select(Method.count()).from(Feedback.class).where(getPrimaryConditionClause(model)).count() > 0;
  }

  /**
   * Missing or NULL columns reset the field to 0 or null.
   */
  @Override
  public final void loadFromCursor(Cursor cursor, Feedback model) {
    int index_feedbackId = cursor.getColumnIndex("feedbackId");
    if (index_feedbackId != -1 && !cursor.isNull(index_feedbackId)) {
      model.feedbackId = cursor.getInt(index_feedbackId);
    } else {
      model.feedbackId = 0;
    }
    int index_name = cursor.getColumnIndex("name");
    if (index_name != -1 && !cursor.isNull(index_name)) {
      model.name = cursor.getString(index_name);
    } else {
      model.name = null;
    }
    int index_emailId = cursor.getColumnIndex("emailId");
    if (index_emailId != -1 && !cursor.isNull(index_emailId)) {
      model.emailId = cursor.getString(index_emailId);
    } else {
      model.emailId = null;
    }
    int index_comments = cursor.getColumnIndex("comments");
    if (index_comments != -1 && !cursor.isNull(index_comments)) {
      model.comments = cursor.getString(index_comments);
    } else {
      model.comments = null;
    }
  }

  @Override
  public final ConditionGroup getPrimaryConditionClause(Feedback model) {
    ConditionGroup clause = ConditionGroup.clause();
    clause.and(Feedback_Table.feedbackId.eq(model.feedbackId));
    return clause;
  }

  @Override
  public final String getCreationQuery() {
    return "CREATE TABLE IF NOT EXISTS `Feedback`(`feedbackId` INTEGER,`name` TEXT,`emailId` TEXT,`comments` TEXT, PRIMARY KEY(`feedbackId`));";
  }

  /**
   * Three placeholders without feedbackId, bound by bindToInsertStatement with start 0.
   */
  @Override
  public final String getInsertStatementQuery() {
    return "INSERT INTO `Feedback`(`name`,`emailId`,`comments`) VALUES (?,?,?)";
  }

  /**
   * Four placeholders with feedbackId first, bound by bindToStatement.
   */
  @Override
  public final String getCompiledStatementQuery() {
    return "INSERT INTO `Feedback`(`feedbackId`,`name`,`emailId`,`comments`) VALUES (?,?,?,?)";
  }

  @Override
  public final String getTableName() {
    return "`Feedback`";
  }

  @Override
  public final Feedback newInstance() {
    return new Feedback();
  }

  @Override
  public final String getAutoIncrementingColumnName() {
    return "feedbackId";
  }

  /**
   * The int id is boxed as the Number the base class expects.
   */
  @Override
  public final Number getAutoIncrementingId(Feedback model) {
    return model.feedbackId;
  }

  /**
   * intValue narrows the row id the database assigned to fit the int field.
   */
  @Override
  public final void updateAutoIncrement(Feedback model, Number id) {
    model.feedbackId = id.intValue();
  }
}
