package com.pelvono.app;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

import com.pelvono.app.gcm.RegistrationIntentService;

/**
 * Triggered by this app's broadcast. It clears both token flags and restarts registration so the
 * token is sent to the server again.
 */
public class AppUpdateBroadcastReceiver extends BroadcastReceiver {

    private static final String TAG = "AppUpdateBrtReceiver";

    @Override
    public void onReceive(Context context, Intent intent) {
        StringBuilder sb = new StringBuilder();
        sb.append("Action: " + intent.getAction() + "\n");
        sb.append("URI: " + intent.toUri(Intent.URI_INTENT_SCHEME) + "\n");
        String log = sb.toString();
        Log.d(TAG, log);

        // Both flags are written before the service starts. apply() updates the in-memory values
        // at once, so the service already sees false.
        SharedPreferences sharedPreferences = context.getSharedPreferences("KIDO_PREFS", Context.MODE_PRIVATE);
        // Reset the token flags so the token is sent to the server again.
        sharedPreferences.edit().putBoolean("TOKEN_SENT_TO_SERVER",false).apply();
        sharedPreferences.edit().putBoolean("TOKEN_RECEIVED_BY_SERVER",false).apply();

        // RegistrationIntentService is a JobIntentService: its work comes through enqueueWork, and
        // the action picks the work.
        Intent registrationIntent = new Intent(context, RegistrationIntentService.class)
                .setAction("REGISTER_GCM_DEVICE")
                .putExtra("USER_ID", sharedPreferences.getString("USER_ID", null));
        RegistrationIntentService.enqueueWork(context, registrationIntent);


    }
}
