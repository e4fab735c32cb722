/*
 * Hands hand-built RemoteMessage bundles to MessageListenerService, then checks what DBFlow
 * stored, how an open list changed, and which system notification was posted with which tap
 * intent. push() turns key/value pairs into a bundle and idles the main looper so UI work the
 * service posted has run before any assertion. pushAppNotification and pushNewsFeed fill in the
 * fields for the two kinds of message. posted() and tapped() read the results back through
 * Robolectric's NotificationManager and PendingIntent shadows.
 */
package com.pelvono.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;

import com.google.firebase.messaging.RemoteMessage;
import com.pelvono.app.gcm.MessageListenerService;
import com.pelvono.app.model.AppNotification;
import com.pelvono.app.model.AppNotification_Table;
import com.pelvono.app.model.NewsFeed;
import com.pelvono.app.model.NewsFeed_Table;
import com.pelvono.app.notification.AppNotificationFragment;
import com.raizlabs.android.dbflow.sql.language.Method;
import com.raizlabs.android.dbflow.sql.language.Select;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.List;

/** Push messages through MessageListenerService, as Firebase would deliver them. */
@RunWith(RobolectricTestRunner.class)
public class PushMessagesTest {

    /**
     * Serves the notification image URL and the list data for the screens opened in these tests.
     */
    @Rule
    public StubServerRule stub = new StubServerRule();

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * JUnit creates a new instance of this class for each test, so every test gets its own service
     * instance.
     */
    private final MessageListenerService service = Robolectric.setupService(MessageListenerService.class);

    /**
     * Arguments alternate key, value, key, value. An odd count throws
     * ArrayIndexOutOfBoundsException on the last key.
     */
    private void push(String... keysAndValues) {
        Bundle bundle = new Bundle();
        bundle.putString("from", "/topics/global");
        for (int i = 0; i < keysAndValues.length; i += 2) {
            bundle.putString(keysAndValues[i], keysAndValues[i + 1]);
        }
        service.onMessageReceived(new RemoteMessage(bundle));
        // Without this idle, list updates the service posts to the main thread would not have
        // happened when the checks run.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void pushAppNotification(String category, int id, String action, String title) {
        // The description carries an HTML entity, and the image URL points at the stub server, so
        // loading the image makes a real request to it.
        push("category", category, "app_notification_id", String.valueOf(id), "action", action, "title", title,
                "description", "About&nbsp;" + id, "posted_date", "2026-11-08 08:00:00",
                "notification_image_url", stub.server.getUrl() + "/images/small.png");
    }

    /**
     * displayNotification is "1" or "0". The tests use it to check whether a system notification
     * gets posted.
     */
    private void pushNewsFeed(String category, int id, String title, String displayNotification) {
        push("category", category, "feed_id", String.valueOf(id), "feed_title", title, "feed_message", "Pushed " + id,
                "feed_description", "Pushed description", "feed_category", "PELVONO_NEWS",
                "feed_date", "2026-11-10 10:00:00", "display_notification", displayNotification,
                "notification_image_url", stub.server.getUrl() + "/images/small.png");
    }

    /**
     * Looks up the notification by the id it was posted under; the result is null when none was
     * posted.
     */
    private Notification posted(int id) {
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(id);
    }

    /**
     * The PendingIntent shadow keeps either one intent (getActivity) or an array (getActivities).
     * For an array, the last entry is the activity that ends up on top, so that is the one
     * returned.
     */
    private static Intent tapped(Notification notification) {
        List<Intent> intents = shadowOf(notification.contentIntent).getSavedIntents() == null
                ? Arrays.asList(shadowOf(notification.contentIntent).getSavedIntent())
                : Arrays.asList(shadowOf(notification.contentIntent).getSavedIntents());
        return intents.get(intents.size() - 1);
    }

    private static AppNotification storedNotification(int id) {
        // querySingle returns null when no row has this id.
        return new Select().from(AppNotification.class).where(AppNotification_Table.appNotificationId.is(id)).querySingle();
    }

    @Test
    public void anAppNotificationIsStoredShownInTheOpenListAndPostedWithItsTap() {
        HomeActivity home = NewsFeedTabsTest.startHome();
        AppNotificationFragment screen = NotificationsScreenTest.openNotifications(home);
        StubServerRule.waitFor(() -> screen.getListAdapter().getCount() == 3);

        pushAppNotification("app_notification", 30, "ADD", "Pushed notice");

        // Reaching this point means the push was stored, was inserted at the top of the open list,
        // and was posted on the "default" channel, which must also exist.
        assertEquals("Pushed notice", storedNotification(30).appNotificationTitle);
        assertEquals(Arrays.asList(30, 23, 22, 21), NotificationsScreenTest.shownIds(screen));
        Notification notification = posted(30);
        assertEquals("default", notification.getChannelId());
        assertNotNull(((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotificationChannel("default"));
        assertEquals("Pushed notice", notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        Intent tap = tapped(notification);
        assertEquals(HomeActivity.class.getName(), tap.getComponent().getClassName());
        assertEquals("30", tap.getStringExtra("APP_NOTIFICATION_ID"));
        // Opening HomeActivity with the tap intent must land on the notifications fragment;
        // screen() would fail on any other fragment.
        NotificationsScreenTest.screen(Robolectric.buildActivity(HomeActivity.class, tap).setup().get());
    }

    @Test
    public void anUpdateReplacesTheShownNotificationAndDeactivateDeletesIt() {
        AppNotificationFragment screen = NotificationsScreenTest.openNotifications(NewsFeedTabsTest.startHome());
        StubServerRule.waitFor(() -> screen.getListAdapter().getCount() == 3);

        pushAppNotification("app_notification", 22, "UPDATE", "Changed notice");
        // UPDATE replaces row 22 at index 1, and the count stays at 3, so no duplicate row is
        // added.
        assertEquals("Changed notice", ((AppNotification) screen.getListAdapter().getItem(1)).appNotificationTitle);
        assertEquals(3, screen.getListAdapter().getCount());

        // DEACTIVATE deletes the row, so the lookup by id finds nothing.
        pushAppNotification("app_notification", 22, "DEACTIVATE", "Changed notice");
        assertNull(storedNotification(22));
    }

    @Test
    public void aNewsFeedIsStoredShownInItsTabAndNotifiedOnlyWhenAsked() {
        HomeActivity home = NewsFeedTabsTest.startHome();
        NewsFeedFragment tab = NewsFeedTabsTest.loadedTab(home, 3);

        // With "1" the feed is posted and tapping it opens DetailedMessageActivity with FEED_ID 8.
        // With "0" the stored and shown feed 2 is renamed and nothing is posted.
        pushNewsFeed("news_feed", 8, "Pushed news", "1");
        assertEquals(Arrays.asList(8, 3, 2, 1), NewsFeedTabsTest.shownIds(tab));
        Intent tap = tapped(posted(8));
        assertEquals(DetailedMessageActivity.class.getName(), tap.getComponent().getClassName());
        assertEquals(8, tap.getIntExtra("FEED_ID", 0));

        pushNewsFeed("news_feed", 2, "Renamed news", "0");
        // Index 2 holds feed 2 because feed 8 now sits above 3.
        assertEquals("Renamed news", ((NewsFeed) tab.getListAdapter().getItem(2)).feedTitle);
        assertNull(posted(2));
    }

    @Test
    public void eachCategoryBranchTakesOnlyItsMessages() {
        // Of the five pushes, only the two with a category and an id are stored, one in each
        // table. The checks for one row per table fail if the service also took messages without a
        // category or without an id.
        push("title", "No category");
        pushAppNotification("test", 40, "ADD", "Test notice");
        push("category", "test", "title", "Test without id");
        pushNewsFeed("offers", 9, "Other category news", "0");
        push("category", "offers", "title", "Other category without id");

        assertEquals(1L, new Select(Method.count()).from(AppNotification.class).count());
        assertEquals("Test notice", storedNotification(40).appNotificationTitle);
        assertEquals(1L, new Select(Method.count()).from(NewsFeed.class).count());
        assertEquals("Other category news", new Select().from(NewsFeed.class).where(NewsFeed_Table.feedId.is(9)).querySingle().feedTitle);
    }
}
