/*
 * Handles Firebase Cloud Messaging events. A refreshed registration token is stored in the
 * KIDO_PREFS preferences and queued to RegistrationIntentService for upload. Each data message is
 * routed by its category value to a handler for app notifications or for news-feed items. Each
 * handler parses the payload strings into a model object, inserts or updates it, announces the
 * change with a local broadcast, then posts a system notification whose tap opens an activity over
 * a built back stack. App notifications are always shown, while news items are shown only when
 * display_notification is 1. Separately, forceUpdateRequired asks a version endpoint on a worker
 * thread and reports back through the shared isUpdateRequired and upgradeAction fields.
 */
package com.pelvono.app.gcm;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.TaskStackBuilder;
import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.text.Html;
import android.util.Log;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.pelvono.app.DecodeUrl;
import com.pelvono.app.DetailedMessageActivity;
import com.pelvono.app.HomeActivity;
import com.pelvono.app.R;
import com.pelvono.app.model.AppNotification;
import com.pelvono.app.model.NewsFeed;

import java.io.InputStream;
import java.net.URL;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Map;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

public class MessageListenerService extends FirebaseMessagingService {
    private static final String TAG = "MessageListenerService";
    public Integer appVersionCode = 45;
    boolean isUpdateRequired = false;
    String upgradeAction = null;

    public MessageListenerService() {
    }

    /**
     * Saves the token under REGISTRATION_TOKEN before queueing the upload, so
     * RegistrationIntentService.registerDevice can later read it from the same preferences file.
     * userId is null if none was saved yet, and IS_ADMIN is always sent as "0".
     */
    @Override
    public void onNewToken(String token) {
        super.onNewToken(token);

        Log.e("onNewToken", "Registration token refreshed");

        SharedPreferences preferences = getSharedPreferences("KIDO_PREFS", MODE_PRIVATE);
        String userId = preferences.getString("USER_ID", null);

        preferences.edit().putString("REGISTRATION_TOKEN", token).apply();

        // The explicit component together with the SEND_FCM_REG_TOKEN action sends this work to
        // sendRegistrationToServer in RegistrationIntentService.
        ComponentName comp = new ComponentName(getPackageName(),
                RegistrationIntentService.class.getName());
        Intent serviceIntent = new Intent(this, RegistrationIntentService.class);
        serviceIntent.putExtra("USER_ID", userId);
        serviceIntent.putExtra("REGISTRATION_TOKEN", token);
        serviceIntent.putExtra("IS_ADMIN", "0");
        serviceIntent.setAction("SEND_FCM_REG_TOKEN");
        RegistrationIntentService.enqueueWork(getApplicationContext(), serviceIntent.setComponent(comp));
    }

    /**
     * A message with no data map or no category value is dropped without any logging.
     */
    @Override
    public void onMessageReceived(RemoteMessage message) {
        String from = message.getFrom();
        Map<String, String> data = message.getData();

        // Topic messages are handled the same way as direct ones
        from.startsWith("/topics/");

        String messageCategory;

        if (data == null){
            return;
        }
        if((messageCategory = data.get("category")) == null){
            return;
        }

        // Routing: "test" is handled as an app notification only when app_notification_id is
        // present. "app_notification" and "news_feed" go straight to their handlers. Any other
        // category is handled as a news item only when feed_id is present. Example:
        // {category:"promo", feed_id:"7"} reaches processNewsFeedNotification, while
        // {category:"promo"} is dropped.
        if(messageCategory.equals("test")){
            if(messageCategory.equals("app_notification")) {
                processAppNotification(data);
            }
            else{

                if (data.get("app_notification_id") == null) {
                    return;
                }
                processAppNotification(data);
            }
        }
        else{
            if(messageCategory.equals("app_notification")) {
                processAppNotification(data);
            }
            else if(messageCategory.equals("news_feed")){
                processNewsFeedNotification(data);
            }
            else{
                if (data.get("feed_id") == null) {
                    return;
                }
                processNewsFeedNotification(data);
            }

        }



    }



    /**
     * Requires app_notification_id to be an integer string and action to be present, because
     * parseInt and equals run on them before anything is stored. Action DEACTIVATE deletes the
     * stored item with that id and returns without a broadcast or notification.
     */
    public void processAppNotification(Map<String, String> data){


        AppNotification appNotification = new AppNotification();

        appNotification.appNotificationId = Integer.parseInt(data.get("app_notification_id"));
        int appNotificationId = appNotification.appNotificationId;

        String notificationAction = data.get("action");
        if(notificationAction.equals("DEACTIVATE")){
            appNotification.delete();
            return;
        }

        String appNotificationTitle = data.get("title");

        String appNotificationDescription = data.get("description");

        String appNotificationImageUrl = data.get("image_url");

        String appNotificationDate = data.get("posted_date");

        appNotification.appNotificationTitle = appNotificationTitle;

        appNotification.appNotificationDescription = appNotificationDescription;

        appNotification.appNotificationImageUrl = appNotificationImageUrl;

        String appNotificationThumbImageUrl = data.get("notification_image_url");

        appNotification.appNotificationThumbImageUrl = appNotificationThumbImageUrl;

        SimpleDateFormat sdf;

        try {

            // posted_date is read as UTC in the pattern yyyy-MM-dd HH:mm:ss. If the text cannot be
            // parsed, appNotificationDate stays unset and processing goes on.
            sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
            appNotification.appNotificationDate = sdf.parse(appNotificationDate);

        } catch (ParseException e) {}

        try{
            String action;
            // exists() chooses between save and update. The matching ADD or UPDATE goes out in the
            // ACTION extra, so receivers of APP_NOTIFICATION_RECEIVED can tell which happened to
            // the item named by APP_NOTIFICATION_ID.
            if(!appNotification.exists()) {
                action = "ADD";
                appNotification.save();

            }
            else{
                action = "UPDATE";
                appNotification.update();
            }

            Intent intent = new Intent("APP_NOTIFICATION_RECEIVED");

            intent.putExtra("APP_NOTIFICATION_ID", appNotificationId);
            intent.putExtra("INTENT_FROM", "message_listener_service");
            intent.putExtra("ACTION", action);

            LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
        }
        catch (Exception e) {}

        // Any exception from storing or broadcasting is swallowed above, so the system
        // notification is still posted from the raw payload.
        sendAppNotification(data);

    }

    /**
     * Copies every payload entry into a Bundle. That Bundle fills the NewsFeed here and later
     * becomes the extras of the notification's tap intent. feed_id and display_notification must
     * be integer strings, or parseInt throws before anything is stored.
     */
    public void processNewsFeedNotification(Map<String, String> msgData){

        Bundle bnd = new Bundle();

        for (String key : msgData.keySet()) {
            bnd.putString(key, msgData.get(key));
        }


        int feedId = Integer.parseInt(bnd.getString("feed_id"));

        String feedDate = bnd.getString("feed_date");

        String feedMessage = bnd.getString("feed_message");

        String imageUrl = bnd.getString("image_url");

        String feedTitle = bnd.getString("feed_title");

        String feedHeading = bnd.getString("feed_heading");

        String feedDescription = bnd.getString("feed_description");

        String feedCategory = bnd.getString("feed_category");

        String feedLink = bnd.getString("feed_link");

        String feedLinkName = bnd.getString("feed_link_name");

        String notificationImageUrl = bnd.getString("notification_image_url");

        int displayNotification = Integer.parseInt(bnd.getString("display_notification"));

        NewsFeed newsFeed = new NewsFeed();

        newsFeed.feedId = feedId;
        newsFeed.shortMessage = feedMessage;
        newsFeed.imageUrl = imageUrl;
        newsFeed.feedHeading = feedHeading;
        newsFeed.feedTitle = feedTitle;
        newsFeed.detailedDescription = feedDescription;
        newsFeed.feedCategory = feedCategory;
        newsFeed.feedLink = feedLink;
        newsFeed.feedLinkName = feedLinkName;
        newsFeed.notificationImageUrl = notificationImageUrl;

        SimpleDateFormat sdf;

        try {

            sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
            newsFeed.feedDate = sdf.parse(feedDate);

        } catch (ParseException e) {}

        try {

            String action;
            // Same insert-or-update choice as for app notifications, announced as
            // NEWS_FEED_RECEIVED with FEED_ID and ACTION extras.
            if(!newsFeed.exists()) {
                action = "ADD";
                newsFeed.insert();

            }
            else{
                action = "UPDATE";
                newsFeed.update();
            }


            Log.e(TAG, "Newsfeeds:"+ newsFeed);
            Intent intent = new Intent("NEWS_FEED_RECEIVED");

            intent.putExtra("FEED_ID", feedId);
            intent.putExtra("INTENT_FROM", "message_listener_service");
            intent.putExtra("ACTION", action);

            LocalBroadcastManager.getInstance(this).sendBroadcast(intent);

        }
        catch (Exception e) {
        }

        // Any display_notification value other than 1 stores and broadcasts the item without
        // showing a system notification.
        if(displayNotification == 1) {

            sendNewsFeedNotification(bnd);
        }

    }

    /**
     * Builds a tap target for DetailedMessageActivity placed on top of its declared parent stack.
     * The extras carry every payload string plus a marker that the launch came from this service.
     */
    private void sendNewsFeedNotification(Bundle bnd) {

        int feedId = Integer.parseInt(bnd.getString("feed_id"));

        Intent intent = new Intent(this, DetailedMessageActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

        TaskStackBuilder stackBuilder = TaskStackBuilder.create(this);
        stackBuilder.addParentStack(DetailedMessageActivity.class);

        // FEED_ID is added as an int copy of the string feed_id, so both forms travel in the
        // extras.
        bnd.putInt("FEED_ID", Integer.parseInt(bnd.getString("feed_id")));

        intent.putExtras(bnd);

        intent.putExtra("INTENT_FROM", "message_listener_service");

        stackBuilder.addNextIntent(intent);

        // feedId serves as both the PendingIntent request code and the notification id. Different
        // feeds therefore get separate intents and notification slots, while a repeat of the same
        // feed replaces its earlier notification. FLAG_ONE_SHOT lets the intent be sent only once.
        PendingIntent pendingIntent = stackBuilder.getPendingIntent(feedId, PendingIntent.FLAG_ONE_SHOT);


        Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

        String feedTitle = bnd.getString("feed_title");

        String notificationMessage = bnd.getString("feed_message");

        Bitmap myBitmap = null;

        String notificationImageUrl = bnd.getString("notification_image_url");
        // The image is fetched on the current thread. Any failure, including a null or malformed
        // URL, leaves myBitmap null, so the big-picture style is built with no picture.
        try {
            URL url = new URL(notificationImageUrl);
            try (InputStream imageStream = (InputStream) url.getContent()) {
                myBitmap = BitmapFactory.decodeStream(imageStream);
            }

        } catch (Exception e) {

            myBitmap = null;
            e.printStackTrace();
        }

        BitmapFactory.decodeResource(getResources(), R.drawable.ic_stat_app_notif_large);

        NotificationCompat.BigPictureStyle notificationStyle = new NotificationCompat.BigPictureStyle().bigPicture(myBitmap).setSummaryText(notificationMessage);

        NotificationCompat.Builder notificationBuilder;

        notificationBuilder =  new NotificationCompat.Builder(this, "default")
                .setSmallIcon(R.drawable.ic_stat_app_notif)
                .setColor(ContextCompat.getColor(this, R.color.kidoBlue))
                .setContentTitle(feedTitle)
                .setContentText(notificationMessage)
                .setStyle(notificationStyle)
                .setAutoCancel(true)
                .setSound(defaultSoundUri)
                .setContentIntent(pendingIntent);

        NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

        // From Android O the builder's "default" channel id must name an existing channel, so the
        // channel is created before every post. Creating a channel that already exists does not
        // duplicate it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel("default",getString(R.string.app_name) , NotificationManager.IMPORTANCE_HIGH);

            notificationManager.createNotificationChannel(channel);
        }

        notificationManager.notify(feedId, notificationBuilder.build());

    }

    /**
     * The tap opens HomeActivity over its parent stack, with every payload string in the extras.
     * app_notification_id must be an integer string, since it becomes both the request code and
     * the notification id.
     */
    public void sendAppNotification(Map<String, String> data) {
        Bundle bnd = new Bundle();

        for (String key : data.keySet()) {
            bnd.putString(key, data.get(key));
        }


        int appNotificationId = Integer.parseInt(data.get("app_notification_id"));

        Intent intent = new Intent(this, HomeActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

        TaskStackBuilder stackBuilder = TaskStackBuilder.create(this);
        stackBuilder.addParentStack(HomeActivity.class);


        // Unlike the news-feed path, APP_NOTIFICATION_ID is added here as a String, not an int.
        bnd.putString("APP_NOTIFICATION_ID",data.get("app_notification_id"));

        intent.putExtra("INTENT_FROM", "message_listener_service");
        intent.putExtras(bnd);

        stackBuilder.addNextIntent(intent);

        PendingIntent pendingIntent = stackBuilder.getPendingIntent(appNotificationId, PendingIntent.FLAG_ONE_SHOT);

        Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

        String notificationTitle = data.get("title");

        // &nbsp; becomes a plain space before Html.fromHtml, then the result is flattened to a
        // String. description must be present.
        String notificationMessage = String.valueOf(Html.fromHtml(data.get("description").replace("&nbsp;"," ")));

        Log.e(TAG, "Notification Message:"+notificationMessage);

        Bitmap myBitmap = null;

        String notificationImageUrl = data.get("notification_image_url");


        NotificationCompat.BigPictureStyle notificationStyle = null;

        NotificationCompat.Builder notificationBuilder;

        // Without notification_image_url the plain layout is used. With one, even a failed
        // download still produces a big-picture style, only with a null picture. In both cases the
        // title is rendered as HTML.
        if(notificationImageUrl != null) {
            try {
                URL url = new URL(notificationImageUrl);
                try (InputStream imageStream = (InputStream) url.getContent()) {
                    myBitmap = BitmapFactory.decodeStream(imageStream);
                }

            } catch (Exception e) {

                e.printStackTrace();
            }

            notificationStyle = new NotificationCompat.BigPictureStyle().bigPicture(myBitmap).setSummaryText(notificationMessage);

            notificationBuilder =  new NotificationCompat.Builder(this, "default")
                    .setSmallIcon(R.drawable.ic_stat_app_notif)
                    .setColor(ContextCompat.getColor(this, R.color.kidoBlue))
                    .setContentTitle(Html.fromHtml(notificationTitle))
                    .setContentText(notificationMessage)
                    .setStyle(notificationStyle)
                    .setAutoCancel(true)
                    .setSound(defaultSoundUri)
                    .setContentIntent(pendingIntent);
        }
        else {

            notificationBuilder =  new NotificationCompat.Builder(this, "default")
                    .setSmallIcon(R.drawable.ic_stat_app_notif)
                    .setColor(ContextCompat.getColor(this, R.color.kidoBlue))
                    .setContentTitle(Html.fromHtml(notificationTitle))
                    .setContentText(notificationMessage)
                    .setAutoCancel(true)
                    .setSound(defaultSoundUri)
                    .setContentIntent(pendingIntent);
        }




        NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel("default",getString(R.string.app_name) , NotificationManager.IMPORTANCE_HIGH);

            notificationManager.createNotificationChannel(channel);
        }

        notificationManager.notify(appNotificationId, notificationBuilder.build());

    }

    /**
     * Blocks the caller until the worker thread finishes, and throws InterruptedException if the
     * caller is interrupted while waiting. The result comes back through the fields set on that
     * thread, which join makes visible here.
     */
    public boolean forceUpdateRequired(final Integer currentVersionCode) throws InterruptedException {



        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {

                isUpdateRequired = false;

                DecodeUrl decodeUrl = null;
                try {

                    String url = "https://robotics-app.example/app/version?version_code="+ currentVersionCode;
                    decodeUrl = new DecodeUrl();
                    String jsonData = decodeUrl.getOnline(url);

                    try {

                        JSONObject jObj = new JSONObject(jsonData);

                        if(jObj.get("data") instanceof JSONObject) {

                            JSONObject jobjData = (JSONObject) jObj.get("data");
                            upgradeAction = jobjData.get("upgrade_action").toString();

                            // Only FORCE_UPGRADE gives true. RECOMMENDED_UPGRADE and
                            // OPTIONAL_UPGRADE keep upgradeAction but give false, and any other
                            // value clears it. A network or JSON failure, or a data value that is
                            // not an object, gives false and leaves upgradeAction as it was.
                            if(upgradeAction.equals("FORCE_UPGRADE")){
                                isUpdateRequired = true;
                            }
                            else if(upgradeAction.equals("RECOMMENDED_UPGRADE")){
                                isUpdateRequired = false;
                            }
                            else if(upgradeAction.equals("OPTIONAL_UPGRADE")){
                                isUpdateRequired = false;
                            }
                            else{
                                upgradeAction = null;
                                isUpdateRequired = false;
                            }


                        }
                    } catch (JSONException e) {

                    }

                } catch (Exception e) {

                }


            }
        });


        thread.start();
        thread.join();

        return isUpdateRequired;
    }
}
