/*
 * Maps NewsFeed objects to and from the SQLite NewsFeed table for DBFlow. Field values go out
 * either into ContentValues or into positional statement parameters, and they come back from a
 * Cursor row. Every path uses the same eleven columns, and feedDate is converted between Date and
 * Long by one DateConverter fetched from the database holder. Rows are identified by feedId alone,
 * which exists and getPrimaryConditionClause rely on. The column order of the insert SQL fixes the
 * parameter positions used when binding.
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

public final class NewsFeed_Adapter extends ModelAdapter<NewsFeed> {
  /**
   * Every write and read path shares this converter, so a Date written here reads back through the
   * same conversion.
   */
  private final DateConverter global_typeConverterDateConverter;

  /**
   * The cast throws ClassCastException if the holder's converter for Date.class is not a
   * DateConverter.
   */
  public NewsFeed_Adapter(DatabaseHolder holder) {
    global_typeConverterDateConverter = (DateConverter) holder.getTypeConverterForClass(Date.class);
  }

  @Override
  public final Class<NewsFeed> getModelClass() {
    return NewsFeed.class;
  }

  @Override
  public final void bindToInsertValues(ContentValues values, NewsFeed model) {
    // feedId is a primitive int, so it is always written, and an unset id goes in as 0.
    values.put("`feedId`", model.feedId);
    if (model.feedTitle != null) {
      values.put("`feedTitle`", model.feedTitle);
    } else {
      values.putNull("`feedTitle`");
    }
    if (model.feedHeading != null) {
      values.put("`feedHeading`", model.feedHeading);
    } else {
      values.putNull("`feedHeading`");
    }
    // A null date skips the converter, stays null, and falls through to putNull below.
    Long refFeedDate = model.feedDate != null ? global_typeConverterDateConverter.getDBValue(model.feedDate) : null;
    if (refFeedDate != null) {
      values.put("`feedDate`", refFeedDate);
    } else {
      values.putNull("`feedDate`");
    }
    if (model.shortMessage != null) {
      values.put("`shortMessage`", model.shortMessage);
    } else {
      values.putNull("`shortMessage`");
    }
    if (model.detailedDescription != null) {
      values.put("`detailedDescription`", model.detailedDescription);
    } else {
      values.putNull("`detailedDescription`");
    }
    if (model.feedCategory != null) {
      values.put("`feedCategory`", model.feedCategory);
    } else {
      values.putNull("`feedCategory`");
    }
    if (model.imageUrl != null) {
      values.put("`imageUrl`", model.imageUrl);
    } else {
      values.putNull("`imageUrl`");
    }
    if (model.feedLink != null) {
      values.put("`feedLink`", model.feedLink);
    } else {
      values.putNull("`feedLink`");
    }
    if (model.feedLinkName != null) {
      values.put("`feedLinkName`", model.feedLinkName);
    } else {
      values.putNull("`feedLinkName`");
    }
    if (model.notificationImageUrl != null) {
      values.put("`notificationImageUrl`", model.notificationImageUrl);
    } else {
      values.putNull("`notificationImageUrl`");
    }
  }

  @Override
  public final void bindToContentValues(ContentValues values, NewsFeed model) {
    // Content values are the same for this table as for inserts, so this reuses the insert
    // binding.
    bindToInsertValues(values, model);
  }

  @Override
  public final void bindToInsertStatement(SQLiteStatement statement, NewsFeed model, int start) {
    statement.bindLong(1 + start, model.feedId);
    if (model.feedTitle != null) {
      statement.bindString(2 + start, model.feedTitle);
    } else {
      statement.bindNull(2 + start);
    }
    if (model.feedHeading != null) {
      statement.bindString(3 + start, model.feedHeading);
    } else {
      statement.bindNull(3 + start);
    }
    // The date gets the same null handling as in bindToInsertValues and is bound as a long.
    Long refFeedDate = model.feedDate != null ? global_typeConverterDateConverter.getDBValue(model.feedDate) : null;
    if (refFeedDate != null) {
      statement.bindLong(4 + start, refFeedDate);
    } else {
      statement.bindNull(4 + start);
    }
    if (model.shortMessage != null) {
      statement.bindString(5 + start, model.shortMessage);
    } else {
      statement.bindNull(5 + start);
    }
    if (model.detailedDescription != null) {
      statement.bindString(6 + start, model.detailedDescription);
    } else {
      statement.bindNull(6 + start);
    }
    if (model.feedCategory != null) {
      statement.bindString(7 + start, model.feedCategory);
    } else {
      statement.bindNull(7 + start);
    }
    if (model.imageUrl != null) {
      statement.bindString(8 + start, model.imageUrl);
    } else {
      statement.bindNull(8 + start);
    }
    if (model.feedLink != null) {
      statement.bindString(9 + start, model.feedLink);
    } else {
      statement.bindNull(9 + start);
    }
    if (model.feedLinkName != null) {
      statement.bindString(10 + start, model.feedLinkName);
    } else {
      statement.bindNull(10 + start);
    }
    if (model.notificationImageUrl != null) {
      statement.bindString(11 + start, model.notificationImageUrl);
    } else {
      statement.bindNull(11 + start);
    }
  }

  @Override
  public final void bindToStatement(SQLiteStatement statement, NewsFeed model) {
    // An offset of 0 fits a statement whose first parameter is feedId.
    bindToInsertStatement(statement, model, 0);
  }

  @Override
  public final void loadFromCursor(Cursor cursor, NewsFeed model) {
    int index_feedId = cursor.getColumnIndex("feedId");
    if(index_feedId != -1 && !cursor.isNull(index_feedId)) {
      model.feedId = cursor.getInt(index_feedId);
    } else {
      model.feedId = 0;
    }
    int index_feedTitle = cursor.getColumnIndex("feedTitle");
    if(index_feedTitle != -1 && !cursor.isNull(index_feedTitle)) {
      model.feedTitle = cursor.getString(index_feedTitle);
    } else {
      model.feedTitle = null;
    }
    int index_feedHeading = cursor.getColumnIndex("feedHeading");
    if(index_feedHeading != -1 && !cursor.isNull(index_feedHeading)) {
      model.feedHeading = cursor.getString(index_feedHeading);
    } else {
      model.feedHeading = null;
    }
    int index_feedDate = cursor.getColumnIndex("feedDate");
    if(index_feedDate != -1 && !cursor.isNull(index_feedDate)) {
      // The stored long goes back through the same converter that wrote it.
      model.feedDate = global_typeConverterDateConverter.getModelValue(cursor.getLong(index_feedDate));
    } else {
      model.feedDate = null;
    }
    int index_shortMessage = cursor.getColumnIndex("shortMessage");
    if(index_shortMessage != -1 && !cursor.isNull(index_shortMessage)) {
      model.shortMessage = cursor.getString(index_shortMessage);
    } else {
      model.shortMessage = null;
    }
    int index_detailedDescription = cursor.getColumnIndex("detailedDescription");
    if(index_detailedDescription != -1 && !cursor.isNull(index_detailedDescription)) {
      model.detailedDescription = cursor.getString(index_detailedDescription);
    } else {
      model.detailedDescription = null;
    }
    int index_feedCategory = cursor.getColumnIndex("feedCategory");
    if(index_feedCategory != -1 && !cursor.isNull(index_feedCategory)) {
      model.feedCategory = cursor.getString(index_feedCategory);
    } else {
      model.feedCategory = null;
    }
    int index_imageUrl = cursor.getColumnIndex("imageUrl");
    if(index_imageUrl != -1 && !cursor.isNull(index_imageUrl)) {
      model.imageUrl = cursor.getString(index_imageUrl);
    } else {
      model.imageUrl = null;
    }
    int index_feedLink = cursor.getColumnIndex("feedLink");
    if(index_feedLink != -1 && !cursor.isNull(index_feedLink)) {
      model.feedLink = cursor.getString(index_feedLink);
    } else {
      model.feedLink = null;
    }
    int index_feedLinkName = cursor.getColumnIndex("feedLinkName");
    if(index_feedLinkName != -1 && !cursor.isNull(index_feedLinkName)) {
      model.feedLinkName = cursor.getString(index_feedLinkName);
    } else {
      model.feedLinkName = null;
    }
    int index_notificationImageUrl = cursor.getColumnIndex("notificationImageUrl");
    if(index_notificationImageUrl != -1 && !cursor.isNull(index_notificationImageUrl)) {
      model.notificationImageUrl = cursor.getString(index_notificationImageUrl);
    } else {
      model.notificationImageUrl = null;
    }
  }

  @Override
  public final boolean exists(NewsFeed model) {
    // Runs a SELECT COUNT(*) limited to this model's feedId and returns true when at least one row
    // matches.
    return new Select(Method.count()).from(NewsFeed.class).where(getPrimaryConditionClause(model)).count() > 0;
  }

  @Override
  public final ConditionGroup getPrimaryConditionClause(NewsFeed model) {
    ConditionGroup clause = ConditionGroup.clause();
    clause.and(NewsFeed_Table.feedId.eq(model.feedId));
    return clause;
  }

  @Override
  public final NewsFeed newInstance() {
    return new NewsFeed();
  }

  @Override
  public final BaseProperty getProperty(String name) {
    return NewsFeed_Table.getProperty(name);
  }

  @Override
  public final String getCompiledStatementQuery() {
    // The parameter order here must match the positions used in bindToInsertStatement.
    return "INSERT INTO `NewsFeed`(`feedId`,`feedTitle`,`feedHeading`,`feedDate`,`shortMessage`,`detailedDescription`,`feedCategory`,`imageUrl`,`feedLink`,`feedLinkName`,`notificationImageUrl`) VALUES (?,?,?,?,?,?,?,?,?,?,?)";
  }

  @Override
  public final String getCreationQuery() {
    // feedDate is declared INTEGER to hold the converter's long. IF NOT EXISTS makes this a no-op
    // when the table is already present.
    return "CREATE TABLE IF NOT EXISTS `NewsFeed`(`feedId` INTEGER,`feedTitle` TEXT,`feedHeading` TEXT,`feedDate` INTEGER,`shortMessage` TEXT,`detailedDescription` TEXT,`feedCategory` TEXT,`imageUrl` TEXT,`feedLink` TEXT,`feedLinkName` TEXT,`notificationImageUrl` TEXT, PRIMARY KEY(`feedId`));";
  }

  @Override
  public final String getInsertStatementQuery() {
    // This is the same text as the compiled statement query, so both go through the same
    // positional binding.
    return "INSERT INTO `NewsFeed`(`feedId`,`feedTitle`,`feedHeading`,`feedDate`,`shortMessage`,`detailedDescription`,`feedCategory`,`imageUrl`,`feedLink`,`feedLinkName`,`notificationImageUrl`) VALUES (?,?,?,?,?,?,?,?,?,?,?)";
  }

  @Override
  public final String getTableName() {
    return "`NewsFeed`";
  }
}
