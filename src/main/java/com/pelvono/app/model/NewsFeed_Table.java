/*
 * Declares one DBFlow query property for each of the eleven NewsFeed columns and maps a column
 * name back to its property. The adapter takes feedId from here to build its primary-key condition
 * and delegates its own getProperty to this lookup.
 */
package com.pelvono.app.model;

import com.raizlabs.android.dbflow.sql.QueryBuilder;
import com.raizlabs.android.dbflow.sql.language.property.BaseProperty;
import com.raizlabs.android.dbflow.sql.language.property.IntProperty;
import com.raizlabs.android.dbflow.sql.language.property.Property;

import java.util.Date;

public final class NewsFeed_Table {
  /**
   * This is an IntProperty, so conditions on the key, such as feedId.eq(5), take an int directly.
   */
  public static final IntProperty feedId = new IntProperty(NewsFeed.class, "feedId");

  public static final Property<String> feedTitle = new Property<>(NewsFeed.class, "feedTitle");

  public static final Property<String> feedHeading = new Property<>(NewsFeed.class, "feedHeading");

  /**
   * Typed as Date in queries, although the column holds an INTEGER written through the adapter's
   * DateConverter.
   */
  public static final Property<Date> feedDate = new Property<>(NewsFeed.class, "feedDate");

  public static final Property<String> shortMessage = new Property<>(NewsFeed.class, "shortMessage");

  public static final Property<String> detailedDescription = new Property<>(NewsFeed.class, "detailedDescription");

  public static final Property<String> feedCategory = new Property<>(NewsFeed.class, "feedCategory");

  public static final Property<String> imageUrl = new Property<>(NewsFeed.class, "imageUrl");

  public static final Property<String> feedLink = new Property<>(NewsFeed.class, "feedLink");

  public static final Property<String> feedLinkName = new Property<>(NewsFeed.class, "feedLinkName");

  public static final Property<String> notificationImageUrl = new Property<>(NewsFeed.class, "notificationImageUrl");

  /**
   * Quotes the name first, so "feedDate" and "`feedDate`" both return feedDate. Matching is exact,
   * so "FeedDate" or a column from another table throws IllegalArgumentException.
   */
  public static BaseProperty getProperty(String name) {
    switch (QueryBuilder.quoteIfNeeded(name)) {
      case "`feedId`": {
        return feedId;
      }
      case "`feedTitle`": {
        return feedTitle;
      }
      case "`feedHeading`": {
        return feedHeading;
      }
      case "`feedDate`": {
        return feedDate;
      }
      case "`shortMessage`": {
        return shortMessage;
      }
      case "`detailedDescription`": {
        return detailedDescription;
      }
      case "`feedCategory`": {
        return feedCategory;
      }
      case "`imageUrl`": {
        return imageUrl;
      }
      case "`feedLink`": {
        return feedLink;
      }
      case "`feedLinkName`": {
        return feedLinkName;
      }
      case "`notificationImageUrl`": {
        return notificationImageUrl;
      }
      default:
        throw new IllegalArgumentException("Invalid column name passed. Ensure you are calling the correct table's column");
    }
  }
}
