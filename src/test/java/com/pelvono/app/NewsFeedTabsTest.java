/*
 * Exercises the news tabs that HomeActivity shows, one NewsFeedFragment per feed category, against
 * the test server and feeds saved straight into the database. Static helpers start the home
 * screen, find a tab by category, wait for its row count, read shown ids in adapter order and
 * search visible text; other test classes reuse them. The tests cover first load, saved rows shown
 * offline, merging of received feeds, pull to refresh, paging at the list end, the download
 * dialog, recreation, the lazy loader and UTC date formatting.
 */
package com.pelvono.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.pelvono.app.model.DbFlowReplacementTest;
import com.pelvono.app.model.NewsFeed;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.sql.Timestamp;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

/** The news tabs of HomeActivity against the stub server. */
@RunWith(RobolectricTestRunner.class)
public class NewsFeedTabsTest {

    @Rule
    public StubServerRule stub = new StubServerRule();

    /**
     * Runs the activity through create, start and resume, so the tabs and their first requests are
     * under way on return.
     */
    static HomeActivity startHome() {
        return Robolectric.buildActivity(HomeActivity.class).setup().get();
    }

    /**
     * Tabs are told apart by their feedCategory field, not by position; no match fails with an
     * AssertionError naming the category rather than a null later.
     */
    static NewsFeedFragment tab(HomeActivity home, String category) {
        for (Fragment fragment : home.getSupportFragmentManager().getFragments()) {
            if (fragment instanceof NewsFeedFragment && category.equals(((NewsFeedFragment) fragment).feedCategory)) {
                return (NewsFeedFragment) fragment;
            }
        }
        throw new AssertionError("No tab for " + category);
    }

    /**
     * Ids come in adapter order, which is the order the list shows, so assertions check sorting as
     * well as content.
     */
    static List<Integer> shownIds(NewsFeedFragment tab) {
        ListAdapter adapter = tab.getListAdapter();
        List<Integer> ids = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++) {
            ids.add(((NewsFeed) adapter.getItem(i)).feedId);
        }
        return ids;
    }

    /**
     * Waits, through StubServerRule.waitFor, until the PELVONO_NEWS tab's adapter holds exactly
     * count rows; any other final count keeps it waiting.
     */
    static NewsFeedFragment loadedTab(HomeActivity home, int count) {
        NewsFeedFragment tab = tab(home, "PELVONO_NEWS");
        StubServerRule.waitFor(() -> tab.getListAdapter().getCount() == count);
        return tab;
    }

    /**
     * Depth-first search for a shown TextView whose whole text equals the argument; hidden views
     * and partial matches don't count.
     */
    static boolean showsText(View view, String text) {
        if (view instanceof TextView && view.isShown() && text.equals(((TextView) view).getText().toString())) {
            return true;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (showsText(((ViewGroup) view).getChildAt(i), text)) {
                    return true;
                }
            }
        }
        return false;
    }

    static NewsFeed feed(int id, String category, String date) {
        // Timestamp.valueOf reads the text in the default time zone and getTime turns it into
        // epoch milliseconds.
        return DbFlowReplacementTest.feed(id, category, Timestamp.valueOf(date).getTime());
    }

    /**
     * Saves the row with its title into the database before any screen starts, as an earlier
     * session would have.
     */
    private static void storedFeed(int id, String title, String date) {
        NewsFeed feed = feed(id, "PELVONO_NEWS", date);
        feed.feedTitle = title;
        feed.save();
    }

    /**
     * SwipeRefreshLayout calls its listener for a user's pull but not for setRefreshing(true), so
     * the private mListener is read by reflection and called by hand after the spinner is turned
     * on.
     */
    static void pullToRefresh(SwipeRefreshListFragment fragment) throws ReflectiveOperationException {
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        fragment.getSwipeRefreshLayout().setRefreshing(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(fragment.getSwipeRefreshLayout())).onRefresh();
    }

    @Test
    public void firstStartListsEachCategoryNewestFirstAndClosesTheDownloadDialog() {
        HomeActivity home = startHome();

        // Three PELVONO_NEWS rows newest first, one TECH_UPDATES row, and every dialog the start
        // showed, the download dialog among them, has been closed.
        assertEquals(Arrays.asList(3, 2, 1), shownIds(loadedTab(home, 3)));
        NewsFeedFragment techTab = tab(home, "TECH_UPDATES");
        StubServerRule.waitFor(() -> techTab.getListAdapter().getCount() == 1);
        assertEquals(Arrays.asList(4), shownIds(techTab));
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            assertFalse(dialog.isShowing());
        }
    }

    @Test
    public void storedFeedsAreListedAtOnceWithoutTheServer() {
        // With the server stopped, the two saved rows must appear without any waiting, newest
        // first.
        stub.server.stop();
        storedFeed(1, "Stored one", "2026-11-01 10:00:00");
        storedFeed(2, "Stored two", "2026-11-05 10:00:00");

        assertEquals(Arrays.asList(2, 1), shownIds(tab(startHome(), "PELVONO_NEWS")));
    }

    @Test
    public void withStoredFeedsOnlyRecentOnesAreAskedForAndMergedIn() {
        storedFeed(1, "Stored one", "2026-11-01 10:00:00");
        storedFeed(2, "Stored two", "2026-11-05 10:00:00");

        NewsFeedFragment tab = loadedTab(startHome(), 3);

        // Feed 2 keeps its saved title, so it was not fetched again; only feed 3 came from the
        // server and was merged above the saved ones.
        assertEquals(Arrays.asList(3, 2, 1), shownIds(tab));
        assertEquals("Stored two", ((NewsFeed) tab.getListAdapter().getItem(1)).feedTitle);
    }

    @Test
    public void receivedFeedsReplaceTheirRowAddNewOnesAndLeaveOtherCategoriesOut() {
        NewsFeedFragment tab = loadedTab(startHome(), 3);
        NewsFeed updated = feed(2, "PELVONO_NEWS", "2026-11-05 10:00:00");
        updated.feedTitle = "Updated";
        NewsFeed added = feed(5, "PELVONO_NEWS", "2026-11-03 10:00:00");
        NewsFeed otherCategory = feed(6, "TECH_UPDATES", "2026-11-30 10:00:00");

        // The received list mixes an update of feed 2, a new feed 5 and a TECH_UPDATES feed. Feed
        // 2 is replaced in place, feed 5 sorts by its date between feeds 2 and 1, and feed 6 is
        // left out, giving 3, 2, 5, 1.
        tab.onNewsFeedReceived(Arrays.asList(updated, added, otherCategory));

        assertEquals(Arrays.asList(3, 2, 5, 1), shownIds(tab));
        assertEquals("Updated", ((NewsFeed) tab.getListAdapter().getItem(1)).feedTitle);
    }

    @Test
    public void pullToRefreshBringsTheNewFeedsToTheTop() throws Exception {
        NewsFeedFragment tab = loadedTab(startHome(), 3);
        JsonObject newFeed = new JsonObject();
        newFeed.addProperty("id", 7);
        newFeed.addProperty("feed_date", "2026-11-20 10:00:00");
        newFeed.addProperty("feed_category", "PELVONO_NEWS");
        newFeed.addProperty("feed_title", "Fresh news");
        newFeed.addProperty("feed_message", "Fresh");
        newFeed.addProperty("feed_description", "Fresh description");
        // The new feed reaches the server's data only after the first load, so only a refresh can
        // bring it; its date puts it on top.
        stub.server.data.getAsJsonArray("news_feeds").add(newFeed);

        pullToRefresh(tab);
        StubServerRule.waitFor(() -> tab.getListAdapter().getCount() == 4);

        assertEquals(Arrays.asList(7, 3, 2, 1), shownIds(tab));
        assertFalse(tab.getSwipeRefreshLayout().isRefreshing());
    }

    @Test
    public void theEndOfTheListPagesTheDatabaseAndAsksTheServerForOlderFeeds() {
        // Twenty saved feeds, ids 100 to 119, each on day id minus 90 of the month: id 100 on day
        // 10, id 119 on day 29, so higher ids are newer.
        for (int id = 100; id < 120; id++) {
            storedFeed(id, "Stored " + id, "2026-12-" + (id - 90) + " 10:00:00");
        }
        // At first only a page of 15 saved rows shows, topped by 119.
        NewsFeedFragment tab = loadedTab(startHome(), 15);
        assertEquals(119, (int) shownIds(tab).get(0));

        // Selecting row 14, the last one shown, reaches the list end: the other five saved rows
        // and the server's three older feeds follow, 15 + 5 + 3 = 23.
        tab.getListView().setSelection(14);
        StubServerRule.waitFor(() -> tab.getListAdapter().getCount() == 23);

        List<Integer> expected = new ArrayList<>();
        for (int id = 119; id >= 100; id--) {
            expected.add(id);
        }
        expected.addAll(Arrays.asList(3, 2, 1));
        assertEquals(expected, shownIds(tab));
    }

    @Test
    public void offlineWithNothingStoredShowsTheMessageAndPullingRetries() throws Exception {
        stub.server.stop();
        ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network makes the app see no connection, on top of the stopped server.
        shadowOf(connectivity).setActiveNetworkInfo(null);

        NewsFeedFragment tab = tab(startHome(), "PELVONO_NEWS");

        assertTrue(showsText(tab.getView(), "No internet connection! Please try again later."));
        pullToRefresh(tab);
        StubServerRule.waitFor(() -> !tab.getSwipeRefreshLayout().isRefreshing());
        assertTrue(showsText(tab.getView(), "No internet connection! Please try again later."));

        // A scroll at the top of the empty list has no newest feed to date from: it asks for older ones.
        AbsListView.OnScrollListener scroll = shadowOf(tab.getListView()).getOnScrollListener();
        // The empty list can't be scrolled, so the listener is driven by hand: a touch scroll,
        // then onScroll with first visible, visible count and total all zero.
        scroll.onScrollStateChanged(tab.getListView(), AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL);
        scroll.onScroll(tab.getListView(), 0, 0, 0);
        assertTrue(tab.recentCalled);
    }

    @Test
    public void theDownloadDialogClosesWhenTheServerHasNothing() {
        // JsonObject.add replaces the news_feeds member with an empty array, so the first load
        // gets nothing.
        stub.server.data.add("news_feeds", new JsonArray());
        startHome();

        // At least one shown dialog proves the download dialog appeared; none still showing proves
        // it closed despite the empty answer.
        StubServerRule.waitFor(() -> !ShadowDialog.getShownDialogs().isEmpty()
                && ShadowDialog.getShownDialogs().stream().noneMatch(Dialog::isShowing));
    }

    @Test
    public void aRecreatedHomeScreenKeepsTheCategoryOfEachTab() {
        ActivityController<HomeActivity> controller = Robolectric.buildActivity(HomeActivity.class).setup();
        loadedTab(controller.get(), 3);

        // recreate destroys the activity and builds a new one, so the tabs come back through the
        // fragment manager and each must still hold its category.
        controller.recreate();
        assertEquals(Arrays.asList(3, 2, 1), shownIds(loadedTab(controller.get(), 3)));
    }

    @Test
    public void quickCallsOfTheLazyLoaderEachGetTheirOwnPage() {
        // Six saved feeds, ids 1 to 6 on days 1 to 6, so higher ids are newer.
        for (int id = 1; id <= 6; id++) {
            storedFeed(id, "Stored " + id, "2026-11-0" + id + " 10:00:00");
        }
        List<List<NewsFeed>> pages = new ArrayList<>();
        // The callback collects each page; the two calls are made back to back, without waiting
        // for the first answer.
        NewsFeedsLazyLoader lazyLoader = new NewsFeedsLazyLoader(pages::add);

        lazyLoader.getNextNewsfeedsSet(2, "PELVONO_NEWS");
        lazyLoader.getNextNewsfeedsSet(2, "PELVONO_NEWS");
        StubServerRule.waitFor(() -> pages.size() == 2);

        // The first page starts at feed 4 and the second at feed 2: each call moves on by the page
        // size of 2 instead of both reading the same rows.
        assertEquals(4, pages.get(0).get(0).feedId);
        assertEquals(2, pages.get(1).get(0).feedId);
    }

    @Test
    public void datesGoToTheServerInUtcWhateverTheDevicesLanguageAndZone() {
        Locale locale = Locale.getDefault();
        TimeZone zone = TimeZone.getDefault();
        // The default locale and time zone are global to the JVM, so finally restores them for the
        // tests that follow.
        try {
            Locale.setDefault(Locale.GERMANY);
            TimeZone.setDefault(TimeZone.getTimeZone("Asia/Tokyo"));
            // Date.toString prints in the default zone with English names whatever the locale,
            // here 23:30 with the JST zone name; formattedDate must parse that and give back 14:30
            // in UTC.
            Date date = Date.from(Instant.parse("2026-11-05T14:30:00Z"));

            assertEquals("2026-11-05 14:30:00", new NewsFeedFragment().formattedDate(date.toString()));
        } finally {
            Locale.setDefault(locale);
            TimeZone.setDefault(zone);
        }
    }
}
