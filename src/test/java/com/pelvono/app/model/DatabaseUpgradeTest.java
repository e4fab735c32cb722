package com.pelvono.app.model;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.database.sqlite.SQLiteDatabase;

import com.pelvono.app.SPRWApplication;
import com.raizlabs.android.dbflow.sql.language.Method;
import com.raizlabs.android.dbflow.sql.language.Select;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Date;

/** An installed database of version 2, upgraded when the new app starts. */
@RunWith(RobolectricTestRunner.class)
public class DatabaseUpgradeTest {

    private final Application app = RuntimeEnvironment.getApplication();

    private SQLiteDatabase version2(String name) {
        app.deleteDatabase(name);
        SQLiteDatabase database = SQLiteDatabase.openOrCreateDatabase(app.getDatabasePath(name), null);
        database.setVersion(2);
        return database;
    }

    @Test
    public void anOlderDatabaseIsUpgradedAndTheAppKeepsWorking() {
        SQLiteDatabase old = version2(PelvonoDatabase.DB_NAME);
        old.execSQL("CREATE TABLE `NewsFeed`(`feedId` INTEGER,`feedTitle` TEXT,`feedHeading` TEXT,`feedDate` INTEGER,`shortMessage` TEXT,`detailedDescription` TEXT,`imageUrl` TEXT,`feedLink` TEXT,`feedLinkName` TEXT, PRIMARY KEY(`feedId`))");
        old.execSQL("CREATE TABLE `AppNotification`(`appNotificationId` INTEGER,`appNotificationTitle` TEXT,`appNotificationDescription` TEXT,`appNotificationImageUrl` TEXT,`appNotificationDate` INTEGER, PRIMARY KEY(`appNotificationId`))");
        old.execSQL("INSERT INTO `NewsFeed`(`feedId`,`feedTitle`) VALUES (?,?)", new Object[]{1, "Old feed"});
        old.execSQL("INSERT INTO `AppNotification`(`appNotificationId`,`appNotificationTitle`) VALUES (?,?)", new Object[]{2, "Old notice"});
        old.close();
        version2(PelvonoDatabase.NAME).close();

        ((SPRWApplication) app).onCreate();

        assertEquals(0L, new Select(Method.count()).from(NewsFeed.class).count());
        NewsFeed feed = DbFlowReplacementTest.feed(5, "TECH_UPDATES", 1000L);
        feed.notificationImageUrl = "https://company.example/small.png";
        feed.save();
        NewsFeed stored = new Select().from(NewsFeed.class).where(NewsFeed_Table.feedCategory.eq("TECH_UPDATES")).querySingle();
        assertEquals("https://company.example/small.png", stored.notificationImageUrl);

        AppNotification notice = new Select().from(AppNotification.class).querySingle();
        assertEquals("Old notice", notice.appNotificationTitle);
        notice.appNotificationThumbImageUrl = "https://company.example/thumb.png";
        notice.appNotificationDate = new Date(2000L);
        notice.save();
        assertEquals("https://company.example/thumb.png", new Select().from(AppNotification.class).querySingle().appNotificationThumbImageUrl);
        assertEquals("info@company.example", new Select().from(ContactUs.class).querySingle().email);
    }
}
