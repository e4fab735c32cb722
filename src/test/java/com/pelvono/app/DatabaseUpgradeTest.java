/*
 * Rebuilds the tables of an installed version-2 database with plain SQLite, then reruns the
 * application's start so DBFlow upgrades it with the migrations GeneratedDatabaseHolder registers
 * for versions 3 to 5. The test then drives the home tabs and the notifications screen against the
 * test server from StubServerRule, showing that the upgraded tables take the new columns and the
 * screens keep working.
 */
package com.pelvono.app;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.database.sqlite.SQLiteDatabase;

import com.pelvono.app.model.AppNotification;
import com.pelvono.app.model.AppNotification_Table;
import com.pelvono.app.model.ContactUs;
import com.pelvono.app.model.NewsFeed;
import com.pelvono.app.model.NewsFeed_Table;
import com.pelvono.app.model.PelvonoDatabase;
import com.pelvono.app.notification.AppNotificationFragment;
import com.raizlabs.android.dbflow.sql.language.Method;
import com.raizlabs.android.dbflow.sql.language.Select;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.sql.Timestamp;
import java.util.Arrays;

/** An installed database of version 2, upgraded when the new app starts. */
@RunWith(RobolectricTestRunner.class)
public class DatabaseUpgradeTest {

    @Rule
    public StubServerRule stub = new StubServerRule();

    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Deletes any file left under this name, opens a new empty one and stamps its user version as
     * 2, so DBFlow sees an older database and takes the upgrade path instead of creating it.
     */
    private SQLiteDatabase version2(String name) {
        app.deleteDatabase(name);
        SQLiteDatabase database = SQLiteDatabase.openOrCreateDatabase(app.getDatabasePath(name), null);
        database.setVersion(2);
        return database;
    }

    @Test
    public void anOlderDatabaseIsUpgradedAndTheAppKeepsWorking() {
        SQLiteDatabase old = version2(PelvonoDatabase.DB_NAME);
        // Both tables are written in their old shape, without the columns that the migrations for
        // versions 3 to 5 add, such as feedCategory.
        old.execSQL("CREATE TABLE `NewsFeed`(`feedId` INTEGER,`feedTitle` TEXT,`feedHeading` TEXT,`feedDate` INTEGER,`shortMessage` TEXT,`detailedDescription` TEXT,`imageUrl` TEXT,`feedLink` TEXT,`feedLinkName` TEXT, PRIMARY KEY(`feedId`))");
        old.execSQL("CREATE TABLE `AppNotification`(`appNotificationId` INTEGER,`appNotificationTitle` TEXT,`appNotificationDescription` TEXT,`appNotificationImageUrl` TEXT,`appNotificationDate` INTEGER, PRIMARY KEY(`appNotificationId`))");
        // Dates go in as epoch milliseconds, the form the Date converter stores; Timestamp.valueOf
        // reads the text in the default time zone.
        old.execSQL("INSERT INTO `NewsFeed`(`feedId`,`feedTitle`,`feedDate`) VALUES (?,?,?)",
                new Object[]{1, "Old feed", Timestamp.valueOf("2026-11-01 10:00:00").getTime()});
        old.execSQL("INSERT INTO `AppNotification`(`appNotificationId`,`appNotificationTitle`,`appNotificationDescription`,`appNotificationDate`) VALUES (?,?,?,?)",
                new Object[]{24, "Old notice", "Kept", Timestamp.valueOf("2026-11-08 08:00:00").getTime()});
        old.close();
        // A second database under PelvonoDatabase.NAME is also set to version 2 and closed, so
        // both names exist before the start.
        version2(PelvonoDatabase.NAME).close();
        // The stored notice came from the server, which still lists it.
        NotificationsScreenTest.listOnServer(stub, 24, "2026-11-08 08:00:00", "Old notice", "Kept");

        ((SPRWApplication) app).onCreate();

        // Right after the upgrade no news feed is left, not even the inserted feed 1, while the
        // contact row is present.
        assertEquals(0L, new Select(Method.count()).from(NewsFeed.class).count());
        assertEquals("info@company.example", new Select().from(ContactUs.class).querySingle().email);

        HomeActivity home = NewsFeedTabsTest.startHome();
        assertEquals(Arrays.asList(3, 2, 1), NewsFeedTabsTest.shownIds(NewsFeedTabsTest.loadedTab(home, 3)));
        // Feed 3 only comes from the server, so its stored category and image URL show that the
        // added columns exist and get filled.
        NewsFeed stored = new Select().from(NewsFeed.class).where(NewsFeed_Table.feedId.eq(3)).querySingle();
        assertEquals("PELVONO_NEWS", stored.feedCategory);
        assertEquals(stub.server.getUrl() + "/images/feed-3-small.png", stored.notificationImageUrl);

        AppNotificationFragment screen = NotificationsScreenTest.openNotifications(home);
        // Four rows, newest first: notice 24, the stored one the server also lists, ahead of 23,
        // 22 and 21.
        StubServerRule.waitFor(() -> screen.getListAdapter().getCount() == 4);
        assertEquals(Arrays.asList(24, 23, 22, 21), NotificationsScreenTest.shownIds(screen));
        AppNotification notice = new Select().from(AppNotification.class).where(AppNotification_Table.appNotificationId.eq(21)).querySingle();
        // Notice 21's thumbnail URL lands in the column a migration added to AppNotification.
        assertEquals(stub.server.getUrl() + "/images/notification-21-small.png", notice.appNotificationThumbImageUrl);
    }
}
