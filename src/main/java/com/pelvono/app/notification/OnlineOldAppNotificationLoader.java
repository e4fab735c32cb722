/*
 * Fetches a page of older notifications from the server by offset and limit, saves each one into
 * the local database and hands the saved ones to the listener on the main thread. A response that
 * fails to parse, or any other exception, gives null. Each failure path also clears the static
 * isResponseReceived flag, which is shared by every instance and which this class never sets back
 * to true. The fragment passes the offset and the limit as strings.
 */
package com.pelvono.app.notification;

import android.os.AsyncTask;
import android.util.Log;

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

/**
 * Loads a set of older notifications from the server.
 */
public class OnlineOldAppNotificationLoader extends AsyncTask<String, String, List<AppNotification>> {
    private static final String TAG = "AppNotificationLoader";
    List<AppNotification> oldAppNotificationList;

    /**
     * Static, so a failure in one run leaves it false for every later instance too.
     */
    public static boolean isResponseReceived = true;

    OnlineAppNotificationListener listener;

    public OnlineOldAppNotificationLoader(OnlineAppNotificationListener listener) {
        this.listener = listener;
        this.oldAppNotificationList = new ArrayList<AppNotification>();
    }

    private List<AppNotification> loadOldAppNotificationsFromServer(String userId, String offset, String count) {
        try {
            long appNotificationsCount = new Select(Method.count()).from(AppNotification.class).count();
            DecodeUrl decodeUrl = new DecodeUrl();
            // The offset and limit strings go in unencoded; with the fragment's values after one
            // end-of-list fetch the query reads offset=15&limit=15.
            String url = "https://notifications.example" + APP_NOTIFICATION_URL + "?" +
                    "user_id=" + userId + "&" +
                    "module=APP_NOTIFICATION&" +
                    "offset=" + offset + "&" +
                    "limit=" + count;

            // Fetch the JSON response
            String response = decodeUrl.getOnline(url);
            try {
                /**
                 * Connection is successful
                 */
                JSONObject jsonObject = new JSONObject(response);
                // The value is read as a string and then parsed again as an array.
                String oldAppNotifications = jsonObject.getString("old_app_notifications");

                JSONArray jsonArray = new JSONArray(oldAppNotifications);
                for ( int i = 0; i < jsonArray.length(); i++ ) {
                    JSONObject appNotificationObject = jsonArray.getJSONObject( i );
                    // A non-numeric id throws NumberFormatException, which skips the JSONException
                    // catch, so the outer catch returns null while earlier items stay saved.
                    int id = Integer.parseInt(appNotificationObject.getString("id"));
                    String postedAt = appNotificationObject.getString("posted_at");
                    String description = appNotificationObject.getString("description");
                    String imageUrl = appNotificationObject.getString("image_url");
                    String title = appNotificationObject.getString("title");
                    String notificationImage = appNotificationObject.getString("notification_image_url");

                    AppNotification appNotification = new AppNotification();

                    try {
                        SimpleDateFormat dateParser = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                        // Parsed as UTC, which matches the UTC pattern the fragment's
                        // formattedDate writes, so stored dates and request dates agree.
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

                    try {
                        // An item that fails to save is logged and skipped. Only saved items are
                        // returned.
                        appNotification.save();

                        oldAppNotificationList.add(appNotification);
                    } catch (Exception e) {
                        Log.e(TAG, "Error while saving old app notification into the database", e);
                        // A failed save clears the flag, but the other saved items are still
                        // returned.
                        isResponseReceived = false;
                    }
                }

                // Empty, not null, when nothing was saved; the fragment changes nothing for an
                // empty list.
                return oldAppNotificationList;
            } catch (JSONException e) {
                // Connection is not successful
                isResponseReceived = false;
                return null;
            }
        } catch (Exception e) {
            isResponseReceived = false;
            return null;
        }
    }

    @Override
    protected List<AppNotification> doInBackground(String... strings) {
        String userId = strings[0];
        String offset = strings[1];
        // The third argument is the page size, sent as limit.
        String count = strings[2];

        return loadOldAppNotificationsFromServer(userId, offset, count);
    }

    @Override
    protected void onPostExecute(List<AppNotification> result) {
        super.onPostExecute(result);

        if (listener != null) {
            // Null is passed on as well, and the fragment shows its error alert for it.
            listener.onAppNotificationReceived(result);
        }
    }

    private static final String APP_NOTIFICATION_URL = "/admin/old_app_notification_retriever";
}
