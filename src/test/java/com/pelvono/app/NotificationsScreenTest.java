/*
 * Drives the notifications list fragment inside HomeActivity under Robolectric, with
 * StubServerRule serving notification rows that each test can replace or extend. Helpers open the
 * screen through the options menu, wait for the fragment to sit in the home container, read the
 * adapter's ids in display order, build AppNotification rows for the local database, and find a
 * showing alert by its message. Tests mix stored rows, server rows and the fragment's recent and
 * old loaders. Because loads finish in the background, most checks first wait with
 * StubServerRule.waitFor until the adapter count, a dialog or a loader status has settled.
 */
package com.pelvono.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.AsyncTask;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.pelvono.app.model.AppNotification;
import com.pelvono.app.notification.AppNotificationFragment;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/** The notifications screen, opened from HomeActivity, against the stub server. */
@RunWith(RobolectricTestRunner.class)
public class NotificationsScreenTest {

    /**
     * Tests read stub.server.requests and edit stub.server.data through this rule. An edit made
     * after the screen has loaded reaches the list only on a later load, such as a pull to
     * refresh.
     */
    @Rule
    public StubServerRule stub = new StubServerRule();

    /**
     * The fragment may not be attached yet when the activity starts or the menu click returns, so
     * this waits for the container to hold one. The cast fails if a different fragment type is
     * there.
     */
    static AppNotificationFragment screen(HomeActivity home) {
        StubServerRule.waitFor(() -> home.getSupportFragmentManager().findFragmentById(R.id.home_screen_container) != null);
        return (AppNotificationFragment) home.getSupportFragmentManager().findFragmentById(R.id.home_screen_container);
    }

    static AppNotificationFragment openNotifications(HomeActivity home) {
        // Dispatches the menu item to the activity the way a user's tap on it would.
        shadowOf(home).clickMenuItem(R.id.menu_notifications);
        return screen(home);
    }

    /**
     * Reads rows from position 0 upward, so the returned list is top to bottom as shown. Every
     * item must be an AppNotification, or the cast throws.
     */
    static List<Integer> shownIds(AppNotificationFragment screen) {
        ListAdapter adapter = screen.getListAdapter();
        List<Integer> ids = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++) {
            ids.add(((AppNotification) adapter.getItem(i)).appNotificationId);
        }
        return ids;
    }

    /**
     * getShownDialogs also keeps dialogs that were later dismissed, so isShowing filters down to
     * the one that is up now. String.valueOf turns a null message into "null", so equals never
     * throws. A null return means no match yet, which waitFor callers keep polling on.
     */
    static AlertDialog dialogWithMessage(String message) {
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog instanceof AlertDialog && dialog.isShowing()
                    && message.equals(String.valueOf(shadowOf((AlertDialog) dialog).getMessage()))) {
                return (AlertDialog) dialog;
            }
        }
        return null;
    }

    /**
     * Builds an unsaved row with title "Notice <id>" and description "About <id>". Callers call
     * save() on it to seed the database. postedAt must be in Timestamp.valueOf's "yyyy-mm-dd
     * hh:mm:ss" form, or an IllegalArgumentException is thrown.
     */
    static AppNotification notification(int id, String postedAt) {
        AppNotification notification = new AppNotification();
        notification.appNotificationId = id;
        notification.appNotificationTitle = "Notice " + id;
        notification.appNotificationDescription = "About " + id;
        notification.appNotificationDate = Timestamp.valueOf(postedAt);
        return notification;
    }

    /** Adds a notification to those the stub server lists. */
    static void listOnServer(StubServerRule stub, int id, String postedAt, String title, String description) {
        // Appends to the existing app_notifications array. Tests that want only their own rows
        // first replace that array with an empty one.
        JsonObject row = new JsonObject();
        row.addProperty("id", id);
        row.addProperty("posted_at", postedAt);
        row.addProperty("title", title);
        row.addProperty("description", description);
        stub.server.data.getAsJsonArray("app_notifications").add(row);
    }

    @Test
    public void theScreenListsTheServersNotificationsNewestFirst() {
        AppNotificationFragment screen = openNotifications(NewsFeedTabsTest.startHome());
        // With the rule's default data the server lists three notifications, and the checks below
        // depend on exactly those three.
        StubServerRule.waitFor(() -> screen.getListAdapter().getCount() == 3);

        assertEquals(Arrays.asList(23, 22, 21), shownIds(screen));
        assertTrue(NewsFeedTabsTest.showsText(screen.getView(), "Third notice"));
        assertEquals("Notifications", screen.getActivity().getTitle());
        // Only a user's scroll at the top asks for recent ones, not the list's own layout passes.
        assertNull(screen.recentAppNotificationLoader);
    }

    @Test
    public void aNotificationTapOpensTheScreenFromStart() {
        // INTENT_FROM makes HomeActivity put the notifications fragment in its container at start,
        // with no menu click. Without it, screen() would wait for a fragment that never comes or
        // would fail the cast.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), HomeActivity.class)
                .putExtra("INTENT_FROM", "message_listener_service");

        AppNotificationFragment screen = screen(Robolectric.buildActivity(HomeActivity.class, intent).setup().get());

        StubServerRule.waitFor(() -> screen.getListAdapter().getCount() == 3);
    }

    @Test
    public void receivedNotificationsReplaceTheirRowAndNewOnesAreAddedInDateOrder() {
        AppNotificationFragment screen = openNotifications(NewsFeedTabsTest.startHome());
        StubServerRule.waitFor(() -> screen.getListAdapter().getCount() == 3);
        // Id 22 is already shown and must be replaced in its own row. Id 24 is new, and the
        // expected order 23, 24, 22, 21 places it by its date rather than at the top.
        AppNotification updated = notification(22, "2026-11-04 08:00:00");
        updated.appNotificationTitle = "Changed";

        screen.onAppNotificationReceived(Arrays.asList(updated, notification(24, "2026-11-05 08:00:00")));

        assertEquals(Arrays.asList(23, 24, 22, 21), shownIds(screen));
        // The date sent for recent ones is on the server's 24-hour clock, whatever the device's language.
        assertEquals("2026-11-05 14:30:00", screen.formattedDate(new Date(Timestamp.valueOf("2026-11-05 14:30:00").getTime()).toString()));
        // The default locale is global to the JVM. The finally block restores it so that later
        // tests do not run under German formatting.
        Locale locale = Locale.getDefault();
        Locale.setDefault(Locale.GERMANY);
        try {
            assertEquals("2026-11-05 14:30:00", screen.formattedDate(new Date(Timestamp.valueOf("2026-11-05 14:30:00").getTime()).toString()));
        } finally {
            Locale.setDefault(locale);
        }
        // In the new order, index 2 holds id 22. Its title shows that the replacement took the
        // received copy and did not keep the old row.
        assertEquals("Changed", ((AppNotification) screen.getListAdapter().getItem(2)).appNotificationTitle);
    }

    @Test
    public void storedNotificationsAskOnlyForRecentOnesAndPullingRefreshes() throws Exception {
        // Rows 21 and 22 come from the database. Id 23 is not stored, so reaching a count of three
        // proves the screen still asked the server for the newer ones.
        notification(21, "2026-11-02 08:00:00").save();
        notification(22, "2026-11-04 08:00:00").save();
        AppNotificationFragment screen = openNotifications(NewsFeedTabsTest.startHome());
        StubServerRule.waitFor(() -> screen.getListAdapter().getCount() == 3);
        // Added only after the first load has finished, so id 25 can reach the list only through
        // the refresh below.
        listOnServer(stub, 25, "2026-11-20 08:00:00", "Fresh notice", "Fresh");

        // The refresh must fetch id 25 and put it above everything else, which makes four rows.
        NewsFeedTabsTest.pullToRefresh(screen);
        StubServerRule.waitFor(() -> screen.getListAdapter().getCount() == 4);

        assertEquals(Arrays.asList(25, 23, 22, 21), shownIds(screen));
    }

    @Test
    public void aSingleStoredNotificationAsksForThoseAfterItsDate() {
        // With one stored row, its posted time becomes the lower bound of the request. The
        // expected URL carries that time with its space percent-encoded, offset 0, limit 15 and
        // user_id -1.
        notification(22, "2026-11-04 08:00:00").save();
        AppNotificationFragment screen = openNotifications(NewsFeedTabsTest.startHome());

        StubServerRule.waitFor(() -> screen.getListAdapter().getCount() == 3);
        assertTrue(stub.server.requests.contains("/admin/recent_app_notification_retriever?user_id=-1&module=APP_NOTIFICATION"
                + "&offset=0&limit=15&recent_app_notification_date=2026-11-04%2008:00:00"));
    }

    @Test
    public void theDownloadDialogClosesWhenTheServerHasNothing() {
        // Replacing the array with an empty one leaves the server with nothing to list.
        stub.server.data.add("app_notifications", new JsonArray());
        AppNotificationFragment screen = openNotifications(NewsFeedTabsTest.startHome());

        // Both conditions are needed. noneMatch alone would already hold before any dialog had
        // appeared, so the wait also requires that a dialog was shown at some point and has since
        // closed.
        StubServerRule.waitFor(() -> !ShadowDialog.getShownDialogs().isEmpty()
                && ShadowDialog.getShownDialogs().stream().noneMatch(Dialog::isShowing));
        assertEquals(0, screen.getListAdapter().getCount());
    }

    /**
     * A null loader counts as done, so a wait does not hang when the fragment never started that
     * load.
     */
    static boolean loaded(AsyncTask<?, ?, ?> loader) {
        return loader == null || loader.getStatus() == AsyncTask.Status.FINISHED;
    }

    /** Scrolls to the top, then to the last row, as a user does, and waits for the server's older ones. */
    static void scrollToTheEnd(AppNotificationFragment screen) {
        // Jumping to the top first makes the following jump to the last row a fresh scroll, which
        // the list's scroll handling sees as reaching the end. Layout runs on the looper, which is
        // why each position is waited for rather than assumed.
        ListView list = screen.getListView();
        list.setSelection(0);
        StubServerRule.waitFor(() -> list.getFirstVisiblePosition() == 0);
        // Computed only after the list is back at the top, from the count as it is at that moment.
        int last = list.getCount() - 1;
        list.setSelection(last);
        StubServerRule.waitFor(() -> list.getLastVisiblePosition() == last && loaded(screen.oldAppNotificationLoader));
    }

    @Test
    public void withMoreThanAPageStoredScrollingToTheEndShowsEveryRow() {
        // Server ids 1 to 35 sit at minutes 01 to 35 of one hour, so a higher id is newer. Ids 6
        // to 35 are also stored, giving 30 local rows; ids 1 to 5 exist only on the server.
        stub.server.data.add("app_notifications", new JsonArray());
        for (int id = 1; id <= 35; id++) {
            String postedAt = String.format("2026-10-01 08:%02d:00", id);
            listOnServer(stub, id, postedAt, "Notice " + id, "About " + id);
            if (id > 5) {
                notification(id, postedAt).save();
            }
        }
        AppNotificationFragment screen = openNotifications(NewsFeedTabsTest.startHome());
        // The first page holds 15 rows.
        StubServerRule.waitFor(() -> screen.getListAdapter().getCount() == 15);

        // Selecting row 14, the last of the first page, loads the next page, which brings the
        // count to 30.
        screen.getListView().setSelection(14);
        StubServerRule.waitFor(() -> screen.getListAdapter().getCount() == 30);
        // Scrolls to the end at most three times to fetch the five server-only rows. The loop
        // stops early once all 35 rows are shown.
        for (int scroll = 0; scroll < 3 && screen.getListAdapter().getCount() < 35; scroll++) {
            scrollToTheEnd(screen);
        }

        assertEquals(35, screen.getListAdapter().getCount());
        // The oldest id, 1, must land in the last position, index 34.
        assertEquals(Integer.valueOf(1), shownIds(screen).get(34));
    }

    @Test
    public void withMoreThanAPageOfNewerOnesOnTheServerScrollingToTheEndShowsEveryNotice() {
        stub.server.data.add("app_notifications", new JsonArray());
        // The server has 20 rows: ids 1, 2 and 3 newest, then 117 down to 102 (days 17 to 2), then
        // 29 oldest. Only 29 is stored, so 19 newer rows, more than one 15-row page, must all come
        // from the server.
        List<Integer> serverIds = new ArrayList<>(Arrays.asList(1, 2, 3));
        listOnServer(stub, 1, "2026-12-15 09:00:00", "Lab closed Friday", "Lab");
        listOnServer(stub, 2, "2026-12-10 09:00:00", "New mentors", "Mentors");
        listOnServer(stub, 3, "2026-12-01 09:00:00", "Exam week", "Exams");
        for (int day = 17; day >= 2; day--) {
            serverIds.add(100 + day);
            listOnServer(stub, 100 + day, "2026-11-" + String.format("%02d", day) + " 12:00:00", "Reminder " + (day - 1), "Soon");
        }
        serverIds.add(29);
        listOnServer(stub, 29, "2025-12-06 05:46:40", "Kept old notice", "Old");
        notification(29, "2025-12-06 05:46:40").save();
        AppNotificationFragment screen = openNotifications(NewsFeedTabsTest.startHome());
        // Waits for more than one page (16 or more rows) and for both loaders to be idle, so the
        // scroll starts from a settled list.
        StubServerRule.waitFor(() -> screen.getListAdapter().getCount() >= 16 && loaded(screen.recentAppNotificationLoader) && loaded(screen.oldAppNotificationLoader));

        scrollToTheEnd(screen);

        // All 20 ids must be shown newest first, with no row missing or repeated.
        assertEquals(serverIds, shownIds(screen));
    }

    @Test
    public void theEndOfTheListPagesTheDatabaseAndTheServer() {
        // The stored ids 101 to 115 get day-of-month id minus 90, that is days 11 to 25, so a
        // higher id is newer. The server ids 31 to 45 fall on days 11 to 25 of an earlier month,
        // so every server row is older than every stored one.
        for (int id = 101; id <= 115; id++) {
            notification(id, "2026-12-" + (id - 90) + " 08:00:00").save();
        }
        for (int id = 31; id <= 45; id++) {
            listOnServer(stub, id, "2026-10-" + (id - 20) + " 08:00:00", "Old notice", "Old");
        }
        AppNotificationFragment screen = openNotifications(NewsFeedTabsTest.startHome());
        // The first page consists only of the 15 stored rows.
        StubServerRule.waitFor(() -> screen.getListAdapter().getCount() == 15);

        // The end of the first page is also the end of the database, so this load has to page into
        // the server. Only three rows arrive, and they must follow the 15 stored ones as 33, 32,
        // 31.
        screen.getListView().setSelection(14);
        StubServerRule.waitFor(() -> screen.getListAdapter().getCount() == 18);

        assertEquals(Arrays.asList(33, 32, 31), shownIds(screen).subList(15, 18));
    }

    @Test
    public void offlineWithNothingStoredShowsTheMessage() {
        // Stops the server and also reports no active network. The screen must then show the
        // offline text at once, without trying a request.
        stub.server.stop();
        ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(connectivity).setActiveNetworkInfo(null);

        AppNotificationFragment screen = openNotifications(NewsFeedTabsTest.startHome());

        assertTrue(NewsFeedTabsTest.showsText(screen.getView(), "No network connection! Please try again later."));
    }

    @Test
    public void aFailedLoadShowsTheSlowNetworkAlert() {
        // The server is down but the network is still reported as up, so the request is tried and
        // fails. The test expects the alert, a click on its OK button, and then the
        // slow-connection text in the view.
        stub.server.stop();
        AppNotificationFragment screen = openNotifications(NewsFeedTabsTest.startHome());

        String message = "Your internet connection is slow. Please try again later.";
        StubServerRule.waitFor(() -> dialogWithMessage(message) != null);
        dialogWithMessage(message).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs the click's posted work on the main looper before the view is checked.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertTrue(NewsFeedTabsTest.showsText(screen.getView(), "Slow internet connection. Please try again later."));
    }
}
