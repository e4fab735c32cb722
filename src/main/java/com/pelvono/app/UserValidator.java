/*
 * Checks a user id against the server's login endpoint on a worker thread while a five-second
 * timeout runs on a Handler, and reports the outcome to a listener. A SUCCESS status calls
 * onUserLoggedIn. Any other status, a bad response or a failed request calls onLoginFailed with a
 * reason. The worker and the timeout race through notifiedListener, so each login call reports at
 * most once. Worker results arrive on the worker thread, and the timeout arrives on the thread
 * that called login.
 */
package com.pelvono.app;

import android.content.Context;
import android.os.Handler;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URLEncoder;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONException;
import org.json.JSONObject;

public class UserValidator {

    private static final String TAG = "UserValidator";
    private static final String LOGIN_URL = "login_user.php";


    private UserValidationListener listener;
    /**
     * Latest failure text, set by the worker just before reporting it.
     */
    private String errorReason;

    private Handler handler;
    // Set by whichever of the worker and the timeout reports first; the other then stays silent.
    private AtomicBoolean notifiedListener;
    private Context context;

    private boolean flag = false;

    public UserValidator( UserValidationListener listener) {

        this.listener = listener;

        notifiedListener = new AtomicBoolean(false);
        errorReason = "Login Failed!";


    }



    public void login( final String userId) {

        // Cleared so a new attempt can report even after an earlier one did.
        notifiedListener.set(false);
        // The no-argument Handler binds to the calling thread's Looper, so login must run on a
        // thread that has one.
        handler = new Handler();
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {

                    HttpRequest httpRequest = new HttpRequest();
                    httpRequest.setHeader("Content-Type", "application/x-www-form-urlencoded");
                    String path = "https://robotics-portal.example/" + LOGIN_URL;
                    // The id is form-encoded, so "a b&c" is sent as user_id=a+b%26c.
                    String data = "user_id=" + URLEncoder.encode(userId, "UTF-8") + "&module=LOGIN";

                    httpRequest.doPost(path, data);
                    String jsonString = httpRequest.getResponseBody();
                    int responseCode = httpRequest.getResponseCode();

                    // A 200 reply with a null body reports nothing here, leaving the timeout to
                    // report failure.
                    if (responseCode == HttpURLConnection.HTTP_OK) {
                        if (jsonString != null) {
                            JSONObject jsonObject = null;
                            try {
                                jsonObject = new JSONObject(jsonString);
                                String status = jsonObject.getString("status");
                                if (status.equals("SUCCESS")) {

                                    // Fails if the timeout already reported, so a success arriving
                                    // after five seconds is dropped.
                                    if (notifiedListener.compareAndSet(false, true)) {
                                        listener.onUserLoggedIn();
                                    }

                                } else {
                                    // A missing error_message key throws JSONException, and the
                                    // reason becomes the invalid-response text instead.
                                    errorReason = jsonObject.getString("error_message");

                                    reportFailure(errorReason);

                                }
                            } catch (JSONException e) {
                                errorReason = "Invalid Response received from Server";
                                reportFailure(errorReason);
                            }
                        }
                    } else {
                        // Thrown inside the try, so the IOException handler below turns this text,
                        // with the status code and body, into the failure reason.
                        throw new IOException("Invalid request.\nStatus: " + responseCode + "\nResponse: " + httpRequest.getResponseBody());
                    }

                } catch (IOException e) {
                    errorReason = e.getMessage();
                    reportFailure(errorReason);
                } catch (Exception e) {
                    // Any other exception, including runtime ones, gets this fixed message instead
                    // of its own.
                    errorReason = "Network Error! Couldn't contact the Server.";
                    reportFailure(errorReason);
                }
            }
        }).start();

        //After 5 seconds, if there is no response from url, notify the listener
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                reportFailure("Login Failed. Its taking very long time to connect to the server. Please try again.");
            }
        }, 5000);

    }

    // Reports a failure unless a result or the timeout was already reported.
    private void reportFailure(String reason) {
        // compareAndSet checks and sets in one atomic step, so the worker and handler threads
        // cannot both report.
        if (notifiedListener.compareAndSet(false, true)) {
            listener.onLoginFailed(reason);
        }
    }

}
