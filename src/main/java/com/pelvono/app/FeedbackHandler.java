/*
 * Posts a feedback form to the server on a background thread and reports the outcome to a
 * FeedbackHandlerListener. A Handler on the calling thread sends a failure after 50 seconds. The
 * atomic notifiedListener flag lets only the first of the result and the timeout reach the
 * listener. getOnline is a separate blocking GET helper that returns the response body.
 */
package com.pelvono.app;

import android.os.Handler;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONException;
import org.json.JSONObject;

public class FeedbackHandler {
    private static final String TAG = "FeedbackHandler";
    /**
     * Path appended to the fixed server host inside submitFeedback.
     */
    private static final String FEEDBACK_URL = "/admin/submit_feedback";

    private FeedbackHandlerListener listener;
    private Handler handler;
    private boolean statusFlag = false;
    // Set by whichever of the worker and the timeout reports first; the other then stays silent.
    private AtomicBoolean notifiedListener;
    /**
     * Written by the worker before each failure report. The timeout reports whatever it holds when
     * it fires: the default text above unless the worker has already changed it.
     */
    private String errorReason;

    public FeedbackHandler(FeedbackHandlerListener listener){
        this.listener = listener;
        notifiedListener = new AtomicBoolean(false);
        errorReason = "Feedback not sent. Its taking very long time to connect to the server. Please try again.";
    }

    /**
     * Must run on a thread with a Looper, because new Handler() with no argument throws otherwise.
     * Resetting the flag first lets a new submission report again.
     */
    public void submitFeedback(final String email, final String name, final String comments, final String userId){
        notifiedListener.set(false);
        handler = new Handler();
        Thread performStandAlone = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    HttpRequest request = new HttpRequest();
                    request.setHeader("Content-Type", "application/x-www-form-urlencoded");
                    final String url = "https://makers.example" + FEEDBACK_URL;
                    // Form-encoded body with module fixed to FEEDBACK. For example, the name "A B"
                    // is sent as name=A+B.
                    request.doPost(url, "name=" + encode(name) +
                            "&email=" + encode(email) +
                            "&comments=" + encode(comments) +
                            "&user_id=" + encode(userId) +
                            "&module=" + "FEEDBACK"
                    );
                    String response = request.getResponseBody();

                    // A non-200 status becomes an IOException that the outer catch reports, with
                    // the status and body in its message.
                    if (request.getResponseCode() != HttpURLConnection.HTTP_OK) {
                        throw new IOException("Invalid request.\n" +
                                "Status: " + request.getResponseCode() + "\n" +
                                "Response: " + request.getResponseBody());
                    }

                    try {
                        JSONObject jsonobj = new JSONObject(response);
                        // A reply without "status" or, on failure, without "error_message" throws
                        // JSONException, which is reported as an invalid response.
                        String status = jsonobj.getString("status");
                        statusFlag = status.equals("SUCCESS");
                        if (status.equals("SUCCESS")) {
                            if (notifiedListener.compareAndSet(false, true)) {
                                // Called on the worker thread, not the thread that started the
                                // submission.
                                listener.onFeedbackSubmitted();
                            }
                        } else {
                            errorReason = jsonobj.getString("error_message");
                            reportFailure(errorReason);
                        }
                    } catch (JSONException e) {
                        errorReason = "Invalid Response received from Server";
                        reportFailure(errorReason);
                    }
                } catch (Exception e) {
                    // Covers network errors and the non-200 case; getMessage() can be null, and
                    // null is then passed to the listener.
                    errorReason = e.getMessage();
                    reportFailure(errorReason);
                }
            }
        });
        performStandAlone.start();

        // Report a timeout if no result arrived in time
        Handler handler = new Handler();
        // 50000 ms is 50 seconds. This runnable fires even after a success, but by then the flag
        // is set, so it does nothing.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                reportFailure(errorReason);
            }
        }, 50000);
    }

    // Reports a failure unless a result or the timeout was already reported.
    private void reportFailure(String reason) {
        if (notifiedListener.compareAndSet(false, true)) {
            // Runs on the caller's thread: the worker for server errors, the submitting thread's
            // Looper for the timeout.
            listener.onSubmissionFailed(reason);
        }
    }

    // Form-encodes a value; null is sent as "null"
    private static String encode(String value) throws UnsupportedEncodingException {
        return value == null ? "null" : URLEncoder.encode(value, "UTF-8");
    }

    /**
     * Blocking GET that joins the response lines without their line breaks, so "a\nb" returns
     * "ab". The stream is closed by try-with-resources, and errors propagate to the caller.
     */
    public String getOnline(String url) throws Exception {
        URL serverUrl = new URL(url);
        URLConnection serverConnection = serverUrl.openConnection();

        StringBuilder sb = new StringBuilder();
        try (InputStream is = serverConnection.getInputStream()) {
            BufferedReader reader = new BufferedReader(new InputStreamReader(is,"UTF-8"));
            String line;

            while ((line = reader.readLine()) != null) {
                sb.append(line);
            }
        }
        return sb.toString();
    }
}
