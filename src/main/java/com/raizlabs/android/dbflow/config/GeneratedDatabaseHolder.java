package com.raizlabs.android.dbflow.config;

import com.pelvono.app.model.AppNotification_Adapter;
import com.pelvono.app.model.ContactUs_Adapter;
import com.pelvono.app.model.Feedback_Adapter;
import com.pelvono.app.model.NewsFeed_Adapter;
import com.pelvono.app.model.PelvonoDatabase;
import com.pelvono.app.model.Student_Adapter;
import com.raizlabs.android.dbflow.converter.DateConverter;

import java.util.Date;

/**
 * The app's database definition, as DBFlow's annotation processor would generate it: the Date
 * converter, the five model adapters and PelvonoDatabase's migrations, each registered for the
 * version it brings the database to. FlowManager.init loads this class.
 */
public final class GeneratedDatabaseHolder extends DatabaseHolder {

    public GeneratedDatabaseHolder() {
        putTypeConverter(Date.class, new DateConverter());

        DatabaseDefinition pelvonoDatabase = new DatabaseDefinition(PelvonoDatabase.NAME, PelvonoDatabase.DB_NAME, PelvonoDatabase.VERSION);
        pelvonoDatabase.addModelAdapter(new AppNotification_Adapter(this));
        pelvonoDatabase.addModelAdapter(new ContactUs_Adapter(this));
        pelvonoDatabase.addModelAdapter(new Feedback_Adapter(this));
        pelvonoDatabase.addModelAdapter(new NewsFeed_Adapter(this));
        pelvonoDatabase.addModelAdapter(new Student_Adapter(this));
        pelvonoDatabase.addMigration(3, new PelvonoDatabase.AddCategoryToNewsFeed());
        pelvonoDatabase.addMigration(4, new PelvonoDatabase.AddNotificationImageUrlToNewsFeed());
        pelvonoDatabase.addMigration(5, new PelvonoDatabase.AddNotificationImageUrlToAppNotification());
        putDatabase(pelvonoDatabase);
    }
}
