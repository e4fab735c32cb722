/*
 * Maps ContactUs objects to and from the `ContactUs` table. All five columns are plain INTEGER or
 * TEXT and need no conversion. Writes put or bind the fields in the order of the INSERT text, and
 * reads look columns up by name. contactId alone identifies a row for exists and for the
 * primary-key clause.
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

public final class ContactUs_Adapter extends ModelAdapter<ContactUs> {
  /**
   * No type converter is needed, so nothing is taken from the holder.
   */
  public ContactUs_Adapter(DatabaseHolder holder) {
  }

  @Override
  public final Class<ContactUs> getModelClass() {
    return ContactUs.class;
  }

  @Override
  public final BaseProperty getProperty(String columnName) {
    return ContactUs_Table.getProperty(columnName);
  }

  /**
   * contactId is always written. Each string column gets putNull when its field is null, so the
   * column is set rather than skipped.
   */
  @Override
  public final void bindToInsertValues(ContentValues values, ContactUs model) {
    values.put("`contactId`", model.contactId);
    if (model.mobile != null) {
      values.put("`mobile`", model.mobile);
    } else {
      values.putNull("`mobile`");
    }
    if (model.landline != null) {
      values.put("`landline`", model.landline);
    } else {
      values.putNull("`landline`");
    }
    if (model.email != null) {
      values.put("`email`", model.email);
    } else {
      values.putNull("`email`");
    }
    if (model.websiteURL != null) {
      values.put("`websiteURL`", model.websiteURL);
    } else {
      values.putNull("`websiteURL`");
    }
  }

  /**
   * Delegates to the insert binding because contactId is written on both paths.
   */
  @Override
  public final void bindToContentValues(ContentValues values, ContactUs model) {
    bindToInsertValues(values, model);
  }

  /**
   * Positions run from 1 to 5 plus start, in the INSERT column order: contactId, mobile, landline,
   * email, websiteURL.
   */
  @Override
  public final void bindToInsertStatement(SQLiteStatement statement, ContactUs model, int start) {
    statement.bindLong(1 + start, model.contactId);
    if (model.mobile != null) {
      statement.bindString(2 + start, model.mobile);
    } else {
      statement.bindNull(2 + start);
    }
    if (model.landline != null) {
      statement.bindString(3 + start, model.landline);
    } else {
      statement.bindNull(3 + start);
    }
    if (model.email != null) {
      statement.bindString(4 + start, model.email);
    } else {
      statement.bindNull(4 + start);
    }
    if (model.websiteURL != null) {
      statement.bindString(5 + start, model.websiteURL);
    } else {
      statement.bindNull(5 + start);
    }
  }

  @Override
  public final void bindToStatement(SQLiteStatement statement, ContactUs model) {
    bindToInsertStatement(statement, model, 0);
  }

  /**
   * Counts rows that match contactId; the id is not checked first, so 0 is queried like any other
   * value.
   */
  @Override
  public final boolean exists(ContactUs model) {
    return new Select(Method.count()).from(ContactUs.class).where(getPrimaryConditionClause(model)).count() > 0;
  }

  /**
   * A column missing from the cursor or holding NULL resets its field to 0 or null, so every field
   * is overwritten on each load.
   */
  @Override
  public final void loadFromCursor(Cursor cursor, ContactUs model) {
    int index_contactId = cursor.getColumnIndex("contactId");
    if (index_contactId != -1 && !cursor.isNull(index_contactId)) {
      model.contactId = cursor.getInt(index_contactId);
    } else {
      model.contactId = 0;
    }
    int index_mobile = cursor.getColumnIndex("mobile");
    if (index_mobile != -1 && !cursor.isNull(index_mobile)) {
      model.mobile = cursor.getString(index_mobile);
    } else {
      model.mobile = null;
    }
    int index_landline = cursor.getColumnIndex("landline");
    if (index_landline != -1 && !cursor.isNull(index_landline)) {
      model.landline = cursor.getString(index_landline);
    } else {
      model.landline = null;
    }
    int index_email = cursor.getColumnIndex("email");
    if (index_email != -1 && !cursor.isNull(index_email)) {
      model.email = cursor.getString(index_email);
    } else {
      model.email = null;
    }
    int index_websiteURL = cursor.getColumnIndex("websiteURL");
    if (index_websiteURL != -1 && !cursor.isNull(index_websiteURL)) {
      model.websiteURL = cursor.getString(index_websiteURL);
    } else {
      model.websiteURL = null;
    }
  }

  /**
   * WHERE clause on contactId only. DataLoader always saves with contactId 1, so its row is found
   * through this clause.
   */
  @Override
  public final ConditionGroup getPrimaryConditionClause(ContactUs model) {
    ConditionGroup clause = ConditionGroup.clause();
    clause.and(ContactUs_Table.contactId.eq(model.contactId));
    return clause;
  }

  /**
   * contactId is the primary key but is not auto-incremented, so callers must set it before
   * saving.
   */
  @Override
  public final String getCreationQuery() {
    return "CREATE TABLE IF NOT EXISTS `ContactUs`(`contactId` INTEGER,`mobile` TEXT,`landline` TEXT,`email` TEXT,`websiteURL` TEXT, PRIMARY KEY(`contactId`));";
  }

  @Override
  public final String getInsertStatementQuery() {
    return "INSERT INTO `ContactUs`(`contactId`,`mobile`,`landline`,`email`,`websiteURL`) VALUES (?,?,?,?,?)";
  }

  /**
   * Identical to the insert text because the id is bound on both paths.
   */
  @Override
  public final String getCompiledStatementQuery() {
    return "INSERT INTO `ContactUs`(`contactId`,`mobile`,`landline`,`email`,`websiteURL`) VALUES (?,?,?,?,?)";
  }

  @Override
  public final String getTableName() {
    return "`ContactUs`";
  }

  @Override
  public final ContactUs newInstance() {
    return new ContactUs();
  }
}
