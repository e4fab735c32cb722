/*
 * Runs the app's AsyncTask loaders directly against the stub server. Each loader's callback adds
 * its list to a collecting list, and the test waits until that list holds the expected number of
 * callbacks. The checks then look at the ids handed on and at what DBFlow stored, including a null
 * result and empty tables when the server is down.
 */
package com.pelvono.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.pelvono.app.model.AppNotification;
import com.pelvono.app.model.NewsFeed;
import com.pelvono.app.notification.OnlineOldAppNotificationLoader;
import com.raizlabs.android.dbflow.sql.language.Method;
import com.raizlabs.android.dbflow.sql.language.Select;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

/** The app's loaders against the stub server: what it computed is stored and handed on. */
@RunWith(RobolectricTestRunner.class)
public class ServerLoadersTest {

    /**
     * Each loader fetches from this rule's server. Stopping that server is how the failure case is
     * made.
     */
    @Rule
    public StubServerRule stub = new StubServerRule();

    /**
     * Waits count the callbacks in this list, so a test must start exactly as many loads as the
     * size it waits for.
     */
    private final List<List<NewsFeed>> received = new ArrayList<>();

    private List<NewsFeed> loadNewsFeeds(String loader, String date) {
        // The arguments are user id, page size, category, the direction "old" or "recent", and the
        // boundary date. The method returns the list from the first callback, which may be null.
        new NewsFeedLoader(received::add).execute("-1", "15", "PELVONO_NEWS", loader, date);
        StubServerRule.waitFor(() -> received.size() == 1);
        return received.get(0);
    }

    private static List<Integer> ids(List<NewsFeed> feeds) {
        List<Integer> ids = new ArrayList<>();
        for (NewsFeed feed : feeds) {
            ids.add(feed.feedId);
        }
        return ids;
    }

    @Test
    public void newsFeedLoaderStoresAndHandsOnOlderFeedsOfTheCategory() {
        List<NewsFeed> feeds = loadNewsFeeds("old", "2026-11-08 00:00:00");

        // Given an older-than date, the loader hands on feeds 2 and 1, newest first, including
        // their link name and their image URL on the stub server.
        assertEquals(List.of(2, 1), ids(feeds));
        assertEquals("Second link", feeds.get(0).feedLinkName);
        assertEquals(stub.server.getUrl() + "/images/feed-2.png", feeds.get(0).imageUrl);
        assertEquals(2L, new Select(Method.count()).from(NewsFeed.class).count());
    }

    @Test
    public void newsFeedLoaderStoresAndHandsOnRecentFeeds() {
        List<NewsFeed> feeds = loadNewsFeeds("recent", "2026-11-04 00:00:00");

        assertEquals(List.of(3, 2), ids(feeds));
        // Feed 3 was loaded as a recent feed and must now be readable from the database.
        assertEquals("Newest news", new Select().from(NewsFeed.class).where(com.pelvono.app.model.NewsFeed_Table.feedId.eq(3)).querySingle().feedTitle);
    }

    @Test
    public void onlineNewsFeedLoadersStoreAndHandOnWhatTheyFetch() {
        new OnlineNewsFeedLoader(received::add).execute("-1", "2");
        new OnlineRecentNewsFeedLoader(received::add).execute("-1", "0", "15", "2026-11-04 00:00:00", "PELVONO_NEWS");
        new OnlineOldNewsFeedLoader(received::add).execute("-1", "1", "1", "PELVONO_NEWS");
        // The three loads run concurrently, but each callback adds to its own index only in
        // completion order. The checks below therefore expect each load's result at a fixed index.
        StubServerRule.waitFor(() -> received.size() == 3);

        assertEquals(List.of(3, 4), ids(received.get(0)));
        assertEquals(List.of(3, 2), ids(received.get(1)));
        assertEquals(List.of(2), ids(received.get(2)));
        // Ids 3, 4, 3, 2 and 2 were handed on, yet only three rows exist, so a repeated id updates
        // its row instead of adding another.
        assertEquals(3L, new Select(Method.count()).from(NewsFeed.class).count());
    }

    @Test
    public void loadRecentNewsFeedsHandsOnWhatItFetches() {
        new OnlineNewsFeedLoader(received::add).loadRecentNewsFeeds("-1", 2);
        StubServerRule.waitFor(() -> received.size() == 1);

        assertEquals(List.of(3, 4), ids(received.get(0)));
    }

    @Test
    public void oldAppNotificationLoaderStoresThePageTheServerComputed() {
        List<List<AppNotification>> notifications = new ArrayList<>();
        // Arguments are user id, offset and limit. Offset 1 with limit 2 yields ids 22 and 21, and
        // both are stored.
        new OnlineOldAppNotificationLoader(notifications::add).execute("-1", "1", "2");
        StubServerRule.waitFor(() -> notifications.size() == 1);

        assertEquals(2, notifications.get(0).size());
        assertEquals(22, notifications.get(0).get(0).appNotificationId);
        assertEquals(21, notifications.get(0).get(1).appNotificationId);
        assertEquals(2L, new Select(Method.count()).from(AppNotification.class).count());
    }

    @Test
    public void onlineAppNotificationLoaderStoresTheNotificationsAfterTheGivenId() {
        List<List<AppNotification>> notifications = new ArrayList<>();
        // Asks for notifications after id 21, which yields 23 and then 22; only those two are
        // stored.
        new com.pelvono.app.notification.OnlineAppNotificationLoader(notifications::add).execute("-1", "21");
        StubServerRule.waitFor(() -> notifications.size() == 1);

        assertEquals(23, notifications.get(0).get(0).appNotificationId);
        assertEquals(22, notifications.get(0).get(1).appNotificationId);
        assertEquals(2L, new Select(Method.count()).from(AppNotification.class).count());
    }

    @Test
    public void appVersionValidatorPassesOnTheUpgradeActionOfTheVersionRules() {
        List<String> actions = new ArrayList<>();
        // Version 42 gets RECOMMENDED_UPGRADE and version 45 gets an empty string. The empty
        // string, not null, is handed on when no upgrade applies.
        new AppVersionValidator(actions::add).execute(42);
        new AppVersionValidator(actions::add).execute(45);
        StubServerRule.waitFor(() -> actions.size() == 2);

        assertEquals(List.of("RECOMMENDED_UPGRADE", ""), actions);
    }

    @Test
    public void aLoaderHandsOnNullAndStoresNothingWhenTheServerIsDown() {
        stub.server.stop();

        // With the server stopped, the callback still runs and receives null, so the wait in
        // loadNewsFeeds does not hang.
        assertNull(loadNewsFeeds("old", "2026-11-08 00:00:00"));
        assertEquals(0L, new Select(Method.count()).from(NewsFeed.class).count());
    }
}
