/*
 * Covers what HomeActivity opens from its menu and what it checks on start, against the test
 * server from StubServerRule: the contact screen's email, website and call actions, feedback
 * sending and its validation, requests that time out and end later, upgrade dialogs driven by the
 * server's version rules, device registration through JobRunner, and the network screen. Helpers
 * click dialog buttons and open menu screens, waiting for the fragment in home_screen_container
 * before a test touches its views.
 */
package com.pelvono.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.JobRunner;
import android.support.v7.app.AlertDialog;
import android.widget.EditText;

import com.google.gson.JsonObject;
import com.pelvono.app.gcm.MessageListenerService;
import com.pelvono.app.gcm.RegistrationIntentService;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.time.Duration;

/** The screens HomeActivity opens, and the checks it runs when it starts. */
@RunWith(RobolectricTestRunner.class)
public class HomeScreensTest {

    @Rule
    public StubServerRule stub = new StubServerRule();

    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Idling the main looper after the click runs whatever the button posted, such as a permission
     * request or a started activity, before the test reads the results.
     */
    private static void click(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * The fragment is placed after the menu click, not during it, so the helper waits until
     * home_screen_container holds one and returns that fragment.
     */
    private static Fragment open(HomeActivity home, int menuItem) {
        shadowOf(home).clickMenuItem(menuItem);
        StubServerRule.waitFor(() -> home.getSupportFragmentManager().findFragmentById(R.id.home_screen_container) != null);
        return home.getSupportFragmentManager().findFragmentById(R.id.home_screen_container);
    }

    @Test
    public void contactUsShowsTheSeededDetailsAndStartsEmailWebsiteAndCall() {
        HomeActivity home = NewsFeedTabsTest.startHome();
        Fragment contactUs = open(home, R.id.menu_contact_us);
        assertTrue(NewsFeedTabsTest.showsText(contactUs.getView(), "info@company.example"));
        assertTrue(NewsFeedTabsTest.showsText(contactUs.getView(), "1800-0000-0000"));
        assertTrue(NewsFeedTabsTest.showsText(contactUs.getView(), "www.company.example"));

        contactUs.getView().findViewById(R.id.emailRelativeLayout).performClick();
        // The email action goes through a chooser, so the address is read from the intent the
        // chooser wraps.
        Intent email = shadowOf(home).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("info@company.example", email.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        contactUs.getView().findViewById(R.id.websiteRelativeLayout).performClick();
        assertEquals(Uri.parse("http://www.company.example"), shadowOf(home).getNextStartedActivity().getData());

        // Without the CALL_PHONE grant the tap only asks: confirming the dialog requests the
        // permission, which Robolectric records and shows as a REQUEST_PERMISSIONS activity. Once
        // granted, the same tap starts ACTION_CALL directly with the landline number.
        contactUs.getView().findViewById(R.id.landlineRelativeLayout).performClick();
        AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
        click(ask, DialogInterface.BUTTON_POSITIVE);
        assertEquals(Manifest.permission.CALL_PHONE, shadowOf(home).getLastRequestedPermission().requestedPermissions[0]);
        assertEquals("android.content.pm.action.REQUEST_PERMISSIONS", shadowOf(home).getNextStartedActivity().getAction());
        shadowOf(app).grantPermissions(Manifest.permission.CALL_PHONE);
        contactUs.getView().findViewById(R.id.landlineRelativeLayout).performClick();
        Intent call = shadowOf(home).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals(Uri.parse("tel:1800-0000-0000"), call.getData());
    }

    /**
     * Fills name, email and comments, then presses submit; a caller passes an empty name to reach
     * the validation.
     */
    private static void submitFeedback(Fragment feedback, String name) {
        ((EditText) feedback.getView().findViewById(R.id.feedback_name)).setText(name);
        ((EditText) feedback.getView().findViewById(R.id.feedback_email)).setText("asha@example.com");
        ((EditText) feedback.getView().findViewById(R.id.feedback_comments)).setText("Great robots");
        feedback.getView().findViewById(R.id.feedback_submit).performClick();
    }

    @Test
    public void feedbackReachesTheServerAndItsOutcomeIsShown() {
        Fragment feedback = open(NewsFeedTabsTest.startHome(), R.id.menu_feedback);

        submitFeedback(feedback, "Asha");
        StubServerRule.waitFor(() -> "Thank you for your feedback!".equals(ShadowToast.getTextOfLatestToast()));
        // The server keeps each feedback as a map of fields; with no user id stored, the request
        // carries -1, as the registration test also sees.
        assertEquals("Asha", stub.server.feedbacks.get(0).get("name"));
        assertEquals("Great robots", stub.server.feedbacks.get(0).get("comments"));
        assertEquals("-1", stub.server.feedbacks.get(0).get("user_id"));

        // An empty name is turned down before any request: the toast names the field and the
        // server still holds one feedback.
        submitFeedback(feedback, "");
        StubServerRule.waitFor(() -> "The field name is empty.".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(1, stub.server.feedbacks.size());
    }

    /** Sends the request to a server that never answers, lets the timeout pass, then drops the connection. */
    private static void unansweredFor(int seconds, Runnable request) throws Exception {
        // Port 0 takes a free port, and a backlog of 1 lets the client's connection queue without
        // any accept or reply, so the request hangs. pelvono.server is set to that port for the
        // request under test, and idleFor moves the main looper's clock far enough for the timeout
        // message to run.
        try (ServerSocket silent = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            System.setProperty("pelvono.server", "http://127.0.0.1:" + silent.getLocalPort());
            request.run();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
        }
        // Closing the socket ends the hanging request; the sleep gives its background thread time
        // to finish and post, and the final idle runs that post, so the caller can check nothing
        // more was shown.
        Thread.sleep(1000);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void aLoginOrFeedbackThatTimedOutReportsNothingMoreWhenTheRequestEnds() throws Exception {
        HomeActivity home = NewsFeedTabsTest.startHome();
        // Waiting for the tab's three rows lets the start's own requests finish before the server
        // address is moved.
        NewsFeedTabsTest.loadedTab(home, 3);

        // The idle lengths, five seconds here and fifty for feedback, are what each request needs
        // to reach its timeout message.
        unansweredFor(5, () -> new UserValidator(home).login("-1"));
        assertEquals("Login Failed. Its taking very long time to connect to the server. Please try again.", ShadowToast.getTextOfLatestToast());
        // One toast only: the late end of the request adds nothing. The count covers the whole
        // test, so the feedback case expects two.
        assertEquals(1, ShadowToast.shownToastCount());

        Fragment feedback = open(home, R.id.menu_feedback);
        unansweredFor(50, () -> submitFeedback(feedback, "Asha"));
        assertEquals("Feedback not sent. Its taking very long time to connect to the server. Please try again.", ShadowToast.getTextOfLatestToast());
        assertEquals(2, ShadowToast.shownToastCount());
    }

    /**
     * Appends a rule for version codes up to 45 with the given action to the server's
     * version_rules; HomeActivity's start then gets it, and each test expects the dialog of that
     * action.
     */
    private void versionRule(String upgradeAction) {
        JsonObject rule = new JsonObject();
        rule.addProperty("max_version_code", 45);
        rule.addProperty("upgrade_action", upgradeAction);
        stub.server.data.getAsJsonArray("version_rules").add(rule);
    }

    private static AlertDialog upgradeDialog(HomeActivity home) {
        StubServerRule.waitFor(() -> shownAlert(home) != null);
        return shownAlert(home);
    }

    /** A showing AlertDialog of this activity (a late answer of an earlier test's may show too). */
    private static AlertDialog shownAlert(HomeActivity home) {
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            Context context = dialog.getContext();
            // A dialog may hold a wrapped context, so base contexts are followed until the chain
            // reaches this activity or a context that wraps nothing more.
            while (context instanceof ContextWrapper && context != home) {
                context = ((ContextWrapper) context).getBaseContext();
            }
            if (dialog instanceof AlertDialog && dialog.isShowing() && context == home) {
                return (AlertDialog) dialog;
            }
        }
        return null;
    }

    @Test
    public void aForcedUpgradeCannotBeCancelledAndOpensTheStore() {
        versionRule("FORCE_UPGRADE");
        HomeActivity home = NewsFeedTabsTest.startHome();

        AlertDialog dialog = upgradeDialog(home);
        // A forced upgrade can't be cancelled and hides its negative button, leaving Update as the
        // only way out, which opens the store app's details page.
        assertFalse(shadowOf(dialog).isCancelable());
        assertEquals("Update", dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        assertFalse(dialog.getButton(DialogInterface.BUTTON_NEGATIVE).isShown());
        click(dialog, DialogInterface.BUTTON_POSITIVE);
        assertEquals(Uri.parse("market://details?id=com.pelvono.app"), shadowOf(home).getNextStartedActivity().getData());
    }

    @Test
    public void aRecommendedUpgradeCanBeDeclinedAndFallsBackToTheWebStore() {
        versionRule("RECOMMENDED_UPGRADE");
        HomeActivity home = NewsFeedTabsTest.startHome();

        AlertDialog dialog = upgradeDialog(home);
        assertEquals("No, Thanks", dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());
        Intent web = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=com.pelvono.app"));
        ResolveInfo browser = new ResolveInfo();
        browser.activityInfo = new ActivityInfo();
        browser.activityInfo.packageName = "browser";
        browser.activityInfo.name = "Browser";
        // Only the web-store intent gets a resolving activity, and with checkActivities on
        // Robolectric throws ActivityNotFoundException for intents nothing resolves, so the
        // store-app intent fails and the web intent is the one started.
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(web, browser);
        shadowOf(app).checkActivities(true);
        click(dialog, DialogInterface.BUTTON_POSITIVE);
        assertEquals(web.getData(), shadowOf(home).getNextStartedActivity().getData());
    }

    @Test
    public void otherVersionAnswersShowNoDialogAndTheServiceCheckFollowsTheRules() throws Exception {
        versionRule("OPTIONAL_UPGRADE");
        HomeActivity home = NewsFeedTabsTest.startHome();
        // Waiting for the loaded tab gives the version check time to answer before the test
        // asserts that no alert shows.
        NewsFeedTabsTest.loadedTab(home, 3);
        assertNull(shownAlert(home));

        // The service's own check is called on a fresh instance: code 40 is expected to force an
        // upgrade, 42 not.
        MessageListenerService service = new MessageListenerService();
        assertTrue(service.forceUpdateRequired(40));
        assertFalse(service.forceUpdateRequired(42));
    }

    @Test
    public void aValidUserHasTheDeviceRegisteredAndAnUnknownOneSeesWhy() {
        // Installed before home starts, the runner records each registration job and runs it on
        // the main looper instead of leaving it pending in Robolectric's JobScheduler.
        JobRunner registration = JobRunner.install(app, RegistrationIntentService.class);
        NewsFeedTabsTest.startHome();
        StubServerRule.waitFor(() -> registration.enqueued.size() == 1);
        assertEquals("REGISTER_GCM_DEVICE", registration.enqueued.get(0).getAction());
        assertEquals("-1", registration.enqueued.get(0).getStringExtra("USER_ID"));

        // An id the server doesn't know: the second start shows the toast with that id and
        // enqueues no further registration job, so the count stays at one.
        app.getSharedPreferences("KIDO_PREFS", Context.MODE_PRIVATE).edit().putString("USER_ID", "stranger").apply();
        NewsFeedTabsTest.startHome();
        StubServerRule.waitFor(() -> "Unknown user: stranger".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(1, registration.enqueued.size());
    }

    @Test
    public void networkConnectivityOpensWithItsToolbar() {
        NetworkConnectivity screen = Robolectric.setupActivity(NetworkConnectivity.class);

        assertNotNull(screen.getSupportActionBar());
        assertTrue(screen.findViewById(R.id.toolbar).isShown());
    }
}
