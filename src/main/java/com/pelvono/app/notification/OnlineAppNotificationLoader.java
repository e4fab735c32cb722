/*
 * Fetches notifications from the server relative to a notification id, saves each one into the
 * local database and returns the saved ones. The request also sends how many notifications are
 * already stored. Run through execute, the fetch happens in the background and the listener gets
 * the list, or null if the request or the parsing fails, on the main thread.
 * loadRecentAppNotifications runs the same fetch and save on the caller's thread and calls no
 * listener.
 */
package com.pelvono.app.notification;

import android.os.AsyncTask;

import com.pelvono.app.DecodeUrl;
import com.pelvono.app.model.AppNotification;
import com.raizlabs.android.dbflow.sql.language.Method;
import com.raizlabs.android.dbflow.sql.language.Select;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class OnlineAppNotificationLoader extends AsyncTask<String, String, List<AppNotification>> {
    private static final String TAG = "AppNotificationLoader";
    /**
     * Saved notifications in response order; this is the list handed to the listener.
     */
    List<AppNotification> recentAppNotificationList;

    OnlineAppNotificationListener listener;

    public OnlineAppNotificationLoader(OnlineAppNotificationListener listener) {
        this.listener = listener;
        this.recentAppNotificationList = new ArrayList<AppNotification>();
    }

    public void loadRecentAppNotifications(String userId, int recentAppNotificationId) {
        loadLatestAppNotificationsFromServer(userId, String.valueOf(recentAppNotificationId));
    }

    private List<AppNotification> loadLatestAppNotificationsFromServer(String userId, String recentAppNotificationId) {
        try {
            // Counted before this batch is saved, so it covers only the rows stored earlier.
            long appNotificationsCount = new Select(Method.count()).from(AppNotification.class).count();
            DecodeUrl decodeUrl = new DecodeUrl();
            // Query values are joined in as given, without any encoding.
            String url = "https://notifications.example" + APP_NOTIFICATION_URL + "?" +
                    "user_id=" + userId + "&" +
                    "module=APP_NOTIFICATION&" +
                    "recent_app_notification_id=" + recentAppNotificationId + "&" +
                    "app_notifications_count=" + appNotificationsCount;

            // Fetch the JSON response
            String response = decodeUrl.getOnline(url);
            // A response that is not a JSON object, or that lacks the expected key, ends in null.
            try {
                /**
                 * Connection is successful
                 */
                JSONObject jsonObject = new JSONObject(response);
                String latestAppNotifications = jsonObject.getString("latest_app_notifications");

                JSONArray jsonArray = new JSONArray(latestAppNotifications);
                for ( int i = 0; i < jsonArray.length(); i++ ) {
                    JSONObject recentAppNotificationObject = jsonArray.getJSONObject( i );
                    // A non-numeric id throws NumberFormatException, which is not a JSONException,
                    // so the outer catch returns null for the whole batch, while earlier items
                    // stay saved.
                    int id = Integer.parseInt(recentAppNotificationObject.getString("id"));
                    String postedAt = recentAppNotificationObject.getString("posted_at");
                    String description = recentAppNotificationObject.getString("description");
                    String imageUrl = recentAppNotificationObject.getString("image_url");
                    String title = recentAppNotificationObject.getString("title");
                    String notificationImage = recentAppNotificationObject.getString("notification_image_url");

                    AppNotification appNotification = new AppNotification();

                    try {
                        SimpleDateFormat dateParser = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                        // Server times are read as UTC; if one fails to parse, the date keeps the
                        // new object's value and the item is still saved.
                        dateParser.setTimeZone(TimeZone.getTimeZone("UTC"));

                        appNotification.appNotificationDate = dateParser.parse(postedAt);
                    } catch (ParseException e) {
                        // Do nothing
                    }

                    appNotification.appNotificationId = id;
                    appNotification.appNotificationImageUrl = imageUrl;
                    appNotification.appNotificationThumbImageUrl = notificationImage;
                    appNotification.appNotificationTitle = title;
                    appNotification.appNotificationDescription = description;

                    // A failed save drops that item without a trace, and it is not returned.
                    try {
                        appNotification.save();
                        recentAppNotificationList.add(appNotification);
                    } catch (Exception e) {
                    }
                }

                // Empty, not null, when the array is empty or no item saved.
                return recentAppNotificationList;
            } catch (JSONException e) {
                // Connection is not successful
                return null;
            }
        } catch (Exception e) {
            // Any other exception on the way also gives null.
            return null;
        }
    }

    @Override
    protected List<AppNotification> doInBackground(String... strings) {
        String userId = strings[0];
        // The second argument is sent as recent_app_notification_id.
        String appNotificationId = strings[1];

        return loadLatestAppNotificationsFromServer(userId, appNotificationId);
    }

    @Override
    protected void onPostExecute(List<AppNotification> result) {
        super.onPostExecute(result);

        if (listener != null) {
            listener.onAppNotificationReceived(result);
        }
    }

    private static final String APP_NOTIFICATION_URL = "/admin/recent_app_notification_retriever";
}
