/*
 * Declares one static property per ContactUs column and resolves a column name to its property for
 * ContactUs_Adapter.
 */
package com.pelvono.app.model;

import com.raizlabs.android.dbflow.sql.QueryBuilder;
import com.raizlabs.android.dbflow.sql.language.property.BaseProperty;
import com.raizlabs.android.dbflow.sql.language.property.IntProperty;
import com.raizlabs.android.dbflow.sql.language.property.Property;

public final class ContactUs_Table {
  /**
   * IntProperty lets the primary-key clause compare contactId as an int.
   */
  public static final IntProperty contactId = new IntProperty(ContactUs.class, "contactId");

  public static final Property<String> mobile = new Property<>(ContactUs.class, "mobile");

  public static final Property<String> landline = new Property<>(ContactUs.class, "landline");

  public static final Property<String> email = new Property<>(ContactUs.class, "email");

  public static final Property<String> websiteURL = new Property<>(ContactUs.class, "websiteURL");

  /**
   * The name is backquoted first if needed, so "email" and "`email`" both return the email
   * property.
   */
  public static BaseProperty getProperty(String columnName) {
    columnName = QueryBuilder.quoteIfNeeded(columnName);
    switch (columnName) {
      case "`contactId`": {
        return contactId;
      }
      case "`mobile`": {
        return mobile;
      }
      case "`landline`": {
        return landline;
      }
      case "`email`": {
        return email;
      }
      case "`websiteURL`": {
        return websiteURL;
      }
      // Any name outside these five columns throws IllegalArgumentException.
      default: {
        throw new IllegalArgumentException("Invalid column name passed. Ensure you are calling the correct table's column");
      }
    }
  }
}
