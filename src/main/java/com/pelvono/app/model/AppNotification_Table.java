/*
 * Holds one static DBFlow property per column of the `AppNotification` table and maps a column
 * name back to its property. AppNotification_Adapter uses it for getProperty and for building the
 * primary-key condition.
 */
package com.pelvono.app.model;

import com.raizlabs.android.dbflow.sql.QueryBuilder;
import com.raizlabs.android.dbflow.sql.language.property.BaseProperty;
import com.raizlabs.android.dbflow.sql.language.property.IntProperty;
import com.raizlabs.android.dbflow.sql.language.property.Property;

import java.util.Date;

public final class AppNotification_Table {
  /**
   * Declared as IntProperty so eq takes the int id directly when the primary-key clause is built.
   */
  public static final IntProperty appNotificationId = new IntProperty(AppNotification.class, "appNotificationId");

  public static final Property<String> appNotificationTitle = new Property<>(AppNotification.class, "appNotificationTitle");

  public static final Property<String> appNotificationDescription = new Property<>(AppNotification.class, "appNotificationDescription");

  public static final Property<String> appNotificationImageUrl = new Property<>(AppNotification.class, "appNotificationImageUrl");

  public static final Property<String> appNotificationThumbImageUrl = new Property<>(AppNotification.class, "appNotificationThumbImageUrl");

  public static final Property<Date> appNotificationDate = new Property<>(AppNotification.class, "appNotificationDate");

  /**
   * The name is backquoted first if needed, so the bare and quoted forms both match:
   * "appNotificationTitle" becomes "`appNotificationTitle`" and returns the appNotificationTitle
   * property.
   */
  public static BaseProperty getProperty(String columnName) {
    columnName = QueryBuilder.quoteIfNeeded(columnName);
    switch (columnName) {
      case "`appNotificationId`": {
        return appNotificationId;
      }
      case "`appNotificationTitle`": {
        return appNotificationTitle;
      }
      case "`appNotificationDescription`": {
        return appNotificationDescription;
      }
      case "`appNotificationImageUrl`": {
        return appNotificationImageUrl;
      }
      case "`appNotificationThumbImageUrl`": {
        return appNotificationThumbImageUrl;
      }
      case "`appNotificationDate`": {
        return appNotificationDate;
      }
      // Any name other than the six columns, including another table's column, throws
      // IllegalArgumentException instead of returning null.
      default: {
        throw new IllegalArgumentException("Invalid column name passed. Ensure you are calling the correct table's column");
      }
    }
  }
}
