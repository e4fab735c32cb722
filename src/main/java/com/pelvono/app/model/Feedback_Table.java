/*
 * Declares DBFlow query properties for the feedback table's four columns and maps a column name
 * back to its property, so queries can refer to feedbackId, name, emailId and comments through
 * typed constants.
 */
package com.pelvono.app.model;

import com.raizlabs.android.dbflow.sql.QueryBuilder;
import com.raizlabs.android.dbflow.sql.language.property.BaseProperty;
import com.raizlabs.android.dbflow.sql.language.property.IntProperty;
import com.raizlabs.android.dbflow.sql.language.property.Property;

public final class Feedback_Table {
  public static final IntProperty feedbackId = new IntProperty(Feedback.class, "feedbackId");

  public static final Property<String> name = new Property<>(Feedback.class, "name");

  public static final Property<String> emailId = new Property<>(Feedback.class, "emailId");

  public static final Property<String> comments = new Property<>(Feedback.class, "comments");

  /**
   * The name goes through quoteIfNeeded first, so both "name" and "`name`" reach the "`name`"
   * case. Any other name throws IllegalArgumentException.
   */
  public static BaseProperty getProperty(String columnName) {
    columnName = QueryBuilder.quoteIfNeeded(columnName);
    switch (columnName) {
      case "`feedbackId`":return feedbackId;
      case "`name`":return name;
      case "`emailId`":return emailId;
      case "`comments`":return comments;
      default:throw new IllegalArgumentException("Invalid column name passed. Ensure you are calling the correct table's column");
    }
  }
}
