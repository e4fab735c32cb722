package com.pelvono.app.model;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.raizlabs.android.dbflow.sql.SQLiteType;
import com.raizlabs.android.dbflow.sql.language.Delete;
import com.raizlabs.android.dbflow.sql.migration.AlterTableMigration;

public class PelvonoDatabase extends SQLiteOpenHelper {

    /**
     * SQLiteOpenHelper compares this with the version stored on the device, and raising it
     * triggers onUpgrade.
     */
    public static final int VERSION = 5;
    public static final String NAME = "Pelvono_app";
    public static final String DB_NAME = NAME + ".db";
    public static final String COLUMN_NEWSFEED_CATEGORY = "feedCategory";
    public static final String COLUMN_NEWSFEED_NOTIFICATION_IMAGE_URL = "notificationImageUrl";
    public static final String COLUMN_APPNOTIF_NOTIFICATION_IMAGE_URL = "appNotificationThumbImageUrl";


    private static final String TAG = PelvonoDatabase.class.getName();

    public PelvonoDatabase(Context context) {
        // The file opened is named by NAME, not by DB_NAME with its ".db" suffix.
        super(context, NAME, null, VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase sqLiteDatabase) {

    }

    @Override
    public void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion) {
        // We will write our migration code in this section that will run sequentially and then increment the variable to the newVersion
        for (int versionCounter = oldVersion; versionCounter < newVersion; versionCounter++){
            switch (versionCounter){
                case 1:
                    // Removes the NewsFeed rows; the table and its columns stay as they are.
                    Delete.table(NewsFeed.class);
                    break;
                case 2:
                    // On upgrading to version 3.
                    Delete.table(NewsFeed.class);
                    // Instead of deleting we can migrate to add a new column
                    /*
                    See the migration classes below to see how it works
                     */
                    break;
            }
        }

    }

    // Adding a column for category in newsfeed
    public static class AddCategoryToNewsFeed extends AlterTableMigration<NewsFeed> {

        public AddCategoryToNewsFeed() {
            super(NewsFeed.class);
        }

        public AddCategoryToNewsFeed(Class<NewsFeed> table) {
            super(table);
        }

        /**
         * Adds a TEXT column named feedCategory. The name must match the one NewsFeed_Adapter
         * reads, or loads leave the field null.
         */
        @Override
        public void onPreMigrate() {
            super.onPreMigrate();
            addColumn(SQLiteType.TEXT,COLUMN_NEWSFEED_CATEGORY);
        }
    }

    // Adding a column for image url to be shown in notification in newsFeed
    public static class AddNotificationImageUrlToNewsFeed extends AlterTableMigration<NewsFeed> {

        public AddNotificationImageUrlToNewsFeed() {
            super(NewsFeed.class);
        }

        public AddNotificationImageUrlToNewsFeed(Class<NewsFeed> table) {
            super(table);
        }

        /**
         * Adds notificationImageUrl as TEXT, and its name must match the adapter column read on
         * load.
         */
        @Override
        public void onPreMigrate() {
            super.onPreMigrate();
            addColumn(SQLiteType.TEXT,COLUMN_NEWSFEED_NOTIFICATION_IMAGE_URL);
        }
    }

    // Adding a column for image url to be shown in notification in AppNotification
    public static class AddNotificationImageUrlToAppNotification extends AlterTableMigration<AppNotification> {

        public AddNotificationImageUrlToAppNotification() {
            super(AppNotification.class);
        }

        public AddNotificationImageUrlToAppNotification(Class<AppNotification> table) {
            super(table);
        }

        /**
         * Adds a TEXT column to AppNotification; existing rows get NULL in it.
         */
        @Override
        public void onPreMigrate() {
            super.onPreMigrate();
            addColumn(SQLiteType.TEXT,COLUMN_APPNOTIF_NOTIFICATION_IMAGE_URL);
        }
    }
}
