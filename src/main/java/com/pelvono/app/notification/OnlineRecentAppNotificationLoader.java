/*
 * Requests notifications from the server with an offset, a limit and, when one is given, the date
 * of the fragment's newest notification, in UTC as yyyy-MM-dd HH:mm:ss. Each returned item is
 * saved into the local database, and the saved ones go to the listener on the main thread. Parse
 * failures and other exceptions give null and clear the static isResponseReceived flag, which this
 * class never sets back to true. The fragment always passes offset "0" and its page size.
 */
package com.pelvono.app.notification;

import android.os.AsyncTask;
import android.util.Log;

import com.pelvono.app.DecodeUrl;
import com.pelvono.app.model.AppNotification;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class OnlineRecentAppNotificationLoader extends AsyncTask<String, String, List<AppNotification>> {
    private static final String TAG = "OnlynRecentNotifLoader";
    List<AppNotification> recentAppNotificationList;

    /**
     * Static and shared by every instance; it is a separate field from the older-page loader's
     * flag of the same name.
     */
    public static boolean isResponseReceived = true;

    OnlineAppNotificationListener listener;

    public OnlineRecentAppNotificationLoader(OnlineAppNotificationListener listener) {
        this.listener = listener;
        this.recentAppNotificationList = new ArrayList<AppNotification>();
    }

    private List<AppNotification> loadRecentAppNotificationFromServer(String userId, String offset, String count, String recentAppNotificationDate) {
        try {
            DecodeUrl decodeUrl = new DecodeUrl();
            // With a null date the query ends after limit; otherwise the date is appended as the
            // last parameter.
            String url = "https://notifications.example" + APP_NOTIFICATION_URL + "?" +
                    "user_id=" + userId + "&" +
                    "module=APP_NOTIFICATION&" +
                    "offset=" + offset + "&" +
                    "limit=" + count +
                    (recentAppNotificationDate == null ? "" : "&recent_app_notification_date=" + recentAppNotificationDate);
            // The formatted date has a space between its date and time parts, and URLs may not
            // contain spaces, so every space, including any in the user id, becomes %20.
            url = url.replace(" ", "%20");

            // Fetch the JSON response
            String response = decodeUrl.getOnline(url);
            try {
                /**
                 * Connection is successful
                 */
                JSONObject jsonObject = new JSONObject(response);
                // Reads the same key as the id-based loader, not the older-page key.
                String recentAppNotifications = jsonObject.getString("latest_app_notifications");

                JSONArray jsonArray = new JSONArray(recentAppNotifications);
                for ( int i = 0; i < jsonArray.length(); i++ ) {
                    JSONObject appNotificationObject = jsonArray.getJSONObject( i );
                    // A non-numeric id throws NumberFormatException, which the outer catch turns
                    // into a null result, while earlier items stay saved.
                    int id = Integer.parseInt(appNotificationObject.getString("id"));
                    String postedAt = appNotificationObject.getString("posted_at");
                    String description = appNotificationObject.getString("description");
                    String imageUrl = appNotificationObject.getString("image_url");
                    String title = appNotificationObject.getString("title");
                    String notificationImage = appNotificationObject.getString("notification_image_url");

                    AppNotification appNotification = new AppNotification();

                    try {
                        SimpleDateFormat dateParser = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                        // UTC on both sides: a saved date, formatted back by the fragment, gives
                        // the same string it sends as the recent date.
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

                        recentAppNotificationList.add(appNotification);
                    } catch (Exception e) {
                        Log.e(TAG, "Error while saving recent app notification into the database", e);
                        // A failed save clears the flag, but the batch is still returned without
                        // that item.
                        isResponseReceived = false;
                    }
                }

                // Empty, not null, when the array is empty or no item saved.
                return recentAppNotificationList;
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
        String count = strings[2];
        // Expects four arguments: user id, offset, limit and the recent date string, which may be
        // null and is then left out of the request.
        String recentAppNotificationDate = strings[3];

        return loadRecentAppNotificationFromServer(userId, offset, count, recentAppNotificationDate);
    }

    @Override
    protected void onPostExecute(List<AppNotification> result) {
        super.onPostExecute(result);

        if (listener != null) {
            // A null result is passed on too, so the fragment ends its spinner and shows the error
            // alert.
            listener.onAppNotificationReceived(result);
        }
    }

    private static final String APP_NOTIFICATION_URL = "/admin/recent_app_notification_retriever";
    public OnlineRecentAppNotificationLoader onlineRecentAppNotificationLoader;
}
