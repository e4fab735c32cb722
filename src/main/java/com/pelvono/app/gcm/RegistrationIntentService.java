/*
 * Runs registration work queued through JobIntentService and dispatches on the intent action.
 * SEND_FCM_REG_TOKEN posts the token carried in the intent to the server's registration endpoint.
 * REGISTER_GCM_DEVICE reads the token that MessageListenerService saved in KIDO_PREFS, posts it,
 * then subscribes to each topic in TOPICS. Outcomes are kept as flags and a timestamp in that same
 * preferences file.
 */
package com.pelvono.app.gcm;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.support.annotation.NonNull;
import android.support.v4.app.JobIntentService;
import android.util.Log;

import com.google.firebase.messaging.FirebaseMessaging;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.pelvono.app.HttpRequest;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.HashMap;
import java.util.Map;

public class RegistrationIntentService extends JobIntentService {
    static final int SERVICE_JOB_ID = 50;

    private int tokenRegistrationAttemptCount = 0;

    private static final String TAG = "RegIntentService";

    private static final String[] TOPICS = {"global"};

    private static final String USER_REGISTRATION_URL = "/admin/register_user";

    /**
     * Every enqueue uses SERVICE_JOB_ID, because JobIntentService needs one fixed job id for all
     * work sent to the same service class.
     */
    public static void enqueueWork(Context context, Intent work) {
        enqueueWork(context, RegistrationIntentService.class, SERVICE_JOB_ID, work);
    }

    @Override
    protected void onHandleWork(@NonNull Intent intent) {
        onHandleIntent(intent);
    }

    private void onHandleIntent(Intent intent) {
        // Extract the extras
        final String userId = intent.getStringExtra("USER_ID");

        tokenRegistrationAttemptCount = 0;
        Log.d(TAG, "onHandleIntent");
        // Actions other than the two cases are ignored, and a SEND_FCM_REG_TOKEN intent without a
        // token does nothing.
        switch (intent.getAction()) {
            case "REGISTER_GCM_DEVICE":
                registerDevice(userId);
                break;
            case "SEND_FCM_REG_TOKEN":
                String fcmRegToken = intent.getStringExtra("REGISTRATION_TOKEN");
                String isAdmin = intent.getStringExtra("IS_ADMIN");
                if(fcmRegToken != null) {
                    sendRegistrationToServer(userId, fcmRegToken, isAdmin);
                }
                break;
        }

    }

    /**
     * Builds a form body by joining key=value pairs with &. Values are appended as given, in
     * HashMap iteration order, for example user_id=12&is_admin=0&device_os=ANDROID&device_reg_id=…
     * in whatever order the map yields.
     */
    private void sendRegistrationToServer(String userId, String gcmToken, String isAdmin) {

        SharedPreferences preferences = getSharedPreferences("KIDO_PREFS", Context.MODE_PRIVATE);
        Map<String, String> params = new HashMap<>();
        params.put("user_id", userId);
        params.put("device_reg_id", gcmToken);
        params.put("is_admin", isAdmin);
        params.put("device_os", "ANDROID");

        StringBuilder stringBuilder = new StringBuilder();

        boolean first = true;

        for (Map.Entry<String, String> entry : params.entrySet()) {
            if (first)
                first = false;
            else
                stringBuilder.append("&");

            stringBuilder.append(entry.getKey()).append("=")
                    .append(entry.getValue());
        }

        String requestParams = stringBuilder.toString();

        HttpRequest request  = new HttpRequest();
        request.setHeader("Content-Type","application/x-www-form-urlencoded");
        String path = "https://robotics-app.example" + USER_REGISTRATION_URL;

        Map<String, String> statusMap = null;

        try {
            request.doPost(path,requestParams);
            // Only an HTTP 200 reply is parsed as JSON. Status FAILED or INVALID clears
            // TOKEN_RECEIVED_BY_SERVER, any other status sets it, and LAST_TOKEN_SENT_TIME is
            // stamped either way. A non-200 code is turned into an IOException so it reaches the
            // same catch that clears the flag.
            if(request.getResponseCode() == HttpURLConnection.HTTP_OK) {
                Gson gson = new Gson();
                java.lang.reflect.Type type = new TypeToken<Map<String, String>>() {
                }.getType();
                statusMap = gson.fromJson(request.getResponseBody(), type);

                String status = statusMap.get("status");

                if(status.equals("FAILED")){
                    preferences.edit().putBoolean("TOKEN_RECEIVED_BY_SERVER", false).apply();
                }
                else if(status.equals("INVALID")){
                    preferences.edit().putBoolean("TOKEN_RECEIVED_BY_SERVER", false).apply();
                }
                else{
                    preferences.edit().putBoolean("TOKEN_RECEIVED_BY_SERVER", true).apply();
                }

                preferences.edit().putLong("LAST_TOKEN_SENT_TIME", System.currentTimeMillis()).apply();

            }else{
                throw new IOException("Invalid request.\nStatus: "+request.getResponseCode()+"\nResponse: "+request.getResponseBody());
            }
        } catch (IOException e) {
            preferences.edit().putBoolean("TOKEN_RECEIVED_BY_SERVER", false).apply();
        }
    }

    /**
     * subscribeToTopic only starts the subscription and returns, so returning from here does not
     * mean the subscription took effect.
     */
    private void subscribeTopics(String topic) throws IOException {
        FirebaseMessaging.getInstance().subscribeToTopic(topic);
    }

    /**
     * Register the device to receive push notifications
     *
     * @param userId the Id of the user
     *
     */
    private void registerDevice(String userId) {
        SharedPreferences preferences = getSharedPreferences("KIDO_PREFS", Context.MODE_PRIVATE);
        String token = preferences.getString("REGISTRATION_TOKEN", null);
        // Until Firebase hands over a token there is nothing to send; onNewToken sends it then.
        if (token == null) {
            return;
        }
        sendRegistrationToServer(userId, token, "0");
        try {
            for (String topic : TOPICS) {
                subscribeTopics(topic);
            }
            // TOKEN_SENT_TO_SERVER is set once the subscription loop finishes without an
            // exception, whatever sendRegistrationToServer recorded in TOKEN_RECEIVED_BY_SERVER.
            preferences.edit().putBoolean("TOKEN_SENT_TO_SERVER", true).apply();
        } catch (IOException e) {
            Log.e(TAG, "Topic subscription failed", e);
            preferences.edit().putBoolean("TOKEN_SENT_TO_SERVER", false).apply();
        }
    }
}
