/*
 * Checks that a push token reaches the stub server's register_user records, and what the app keeps
 * in the KIDO_PREFS preferences. A token comes in either through MessageListenerService.onNewToken
 * or through a package-replaced broadcast. After each step the test waits until
 * registration.enqueued, the intents sent to RegistrationIntentService in order, has grown. It
 * then runs the main looper once, so the work posted back is done before the assertions.
 */
package com.pelvono.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.support.v4.app.JobRunner;

import com.google.firebase.provider.FirebaseInitProvider;
import com.pelvono.app.gcm.MessageListenerService;
import com.pelvono.app.gcm.RegistrationIntentService;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Map;

/** The token's way to register_user: onNewToken, and the re-registration after an app update. */
@RunWith(RobolectricTestRunner.class)
public class TokenRegistrationTest {

    @Rule
    public StubServerRule stub = new StubServerRule();

    private final Application app = RuntimeEnvironment.getApplication();
    private final SharedPreferences preferences = app.getSharedPreferences("KIDO_PREFS", Context.MODE_PRIVATE);
    /**
     * Built anew for each test instance, so every test starts from an empty enqueued list and
     * indexes it from 0.
     */
    private final JobRunner registration = JobRunner.install(app, RegistrationIntentService.class);

    /** On a device the system creates the manifest's providers, FirebaseInitProvider among them. */
    @Before
    public void startFirebase() {
        Robolectric.setupContentProvider(FirebaseInitProvider.class, "com.pelvono.app.firebaseinitprovider");
    }

    private void newToken(String token) {
        // Counting first lets one test send several tokens and wait for exactly one more enqueued
        // intent each time.
        int sent = registration.enqueued.size();
        Robolectric.setupService(MessageListenerService.class).onNewToken(token);
        StubServerRule.waitFor(() -> registration.enqueued.size() == sent + 1);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void aNewTokenReachesTheServer() {
        newToken("token-1");

        assertEquals("token-1", preferences.getString("REGISTRATION_TOKEN", null));
        assertEquals("SEND_FCM_REG_TOKEN", registration.enqueued.get(0).getAction());
        Map<String, String> received = stub.server.registrations.get(0);
        assertEquals("token-1", received.get("device_reg_id"));
        // No USER_ID is stored in this test, so "-1" is what goes out as the user id.
        assertEquals("-1", received.get("user_id"));
        assertEquals("0", received.get("is_admin"));
        assertEquals("ANDROID", received.get("device_os"));
        assertTrue(preferences.getBoolean("TOKEN_RECEIVED_BY_SERVER", false));
        assertTrue(preferences.getLong("LAST_TOKEN_SENT_TIME", 0) > 0);
    }

    @Test
    public void onlyAStatusOtherThanFailedOrInvalidMarksTheTokenReceived() {
        // All three tokens below share one preference file, so a USER_ID set here stays in place
        // for the following calls.
        preferences.edit().putString("USER_ID", "stranger").apply();
        newToken("token-2");
        assertFalse(preferences.getBoolean("TOKEN_RECEIVED_BY_SERVER", true));

        preferences.edit().putString("USER_ID", "-1").apply();
        newToken("token-3");
        assertTrue(preferences.getBoolean("TOKEN_RECEIVED_BY_SERVER", false));

        newToken("");
        assertFalse(preferences.getBoolean("TOKEN_RECEIVED_BY_SERVER", true));
        // Three tokens were sent, yet the stub holds one registration, so only one of these
        // requests was recorded by it.
        assertEquals(1, stub.server.registrations.size());
    }

    @Test
    public void anAppUpdateRegistersTheStoredTokenAgain() {
        Intent replaced = new Intent(Intent.ACTION_MY_PACKAGE_REPLACED);
        app.sendBroadcast(replaced);
        StubServerRule.waitFor(() -> registration.enqueued.size() == 1);
        shadowOf(Looper.getMainLooper()).idle();
        // No token is stored yet, so the broadcast still enqueues an intent but nothing reaches
        // the server.
        assertEquals(0, stub.server.registrations.size());

        preferences.edit().putString("REGISTRATION_TOKEN", "token-9").apply();
        app.sendBroadcast(replaced);
        StubServerRule.waitFor(() -> registration.enqueued.size() == 2);
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals("REGISTER_GCM_DEVICE", registration.enqueued.get(1).getAction());
        assertEquals("-1", registration.enqueued.get(1).getStringExtra("USER_ID"));
        // Index 0, because the first broadcast sent nothing and token-9 is the server's first
        // record.
        assertEquals("token-9", stub.server.registrations.get(0).get("device_reg_id"));
        assertTrue(preferences.getBoolean("TOKEN_SENT_TO_SERVER", false));
        assertTrue(preferences.getBoolean("TOKEN_RECEIVED_BY_SERVER", false));
    }
}
