/*
 * Fetches a page of older news feeds for a user and category from the server on a background
 * thread, saves each one and hands the saved feeds to a listener. Callers execute it with four
 * strings: user id, offset, limit and category. doInBackground passes these straight to the
 * fetch-and-parse method, and onPostExecute delivers the result on the main thread. Every failure
 * it catches is logged and clears the static isResponseReceived flag, which all instances share.
 */
package com.pelvono.app;

import android.os.AsyncTask;
import android.util.Log;

import com.pelvono.app.model.NewsFeed;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class OnlineOldNewsFeedLoader extends AsyncTask<String, String, List<NewsFeed>> {

    private static final String TAG = "OnlineOldNewsFeedLoader";
    private static final String NEWS_FEED_URL = "/admin/old_news_feed_retriever";

    /**
     * Starts true, and this class only ever sets it to false, on a date parse, save, JSON or
     * connection failure in any instance. A list can still be returned after per-feed failures, so
     * this flag is the only sign of them.
     */
    public static boolean isResponseReceived = true;
    OnlineNewsFeedListener listener;
    List<NewsFeed> oldNewsFeedList;

    public OnlineOldNewsFeedLoader onlineOldNewsFeedLoader;

    public OnlineOldNewsFeedLoader(OnlineNewsFeedListener listener) {
        this.listener = listener;
        this.oldNewsFeedList = new ArrayList<>();
    }

    /**
     * All four values are pasted into the query as given; offset "20" and limit "10" add
     * &offset=20&limit=10 before &feed_category.
     */
    private List<NewsFeed> loadOldNewsFeedsFromServer(String userId, String offset, String limit, String feedCategory) {
        try {

            DecodeUrl decodeUrl = new DecodeUrl();
            String url = "https://robotics-portal.example" + NEWS_FEED_URL +
                    "?user_id=" + userId + "&module=NEWS_FEED" + "&offset=" + offset + "&limit=" + limit + "&feed_category=" + feedCategory;

            String response = decodeUrl.getOnline(url);
            // Logged only after getOnline returns, so a URL whose request throws is not logged
            // here.
            Log.e(TAG, "Old Newsfeed URL:" + url);
            JSONObject jsonObject = null;
            try {
                jsonObject = new JSONObject(response);
                // Older feeds come under old_news_feeds; a missing key throws JSONException, which
                // logs, clears the flag and returns null.
                String oldFeedsString = jsonObject.getString("old_news_feeds");
                JSONArray dataJsonArray = new JSONArray(oldFeedsString);
                for (int i = 0; i < dataJsonArray.length(); i++) {

                    JSONObject jsonData = dataJsonArray.getJSONObject(i);


                    // A non-numeric id throws NumberFormatException, which falls through to the
                    // outer catch and ends the whole batch with null.
                    int feedId = Integer.parseInt(jsonData.getString("id"));
                    String feedDateString = jsonData.getString("feed_date");
                    String feedMessage = jsonData.getString("feed_message");
                    String imageUrl = jsonData.getString("image_url");
                    String notificationImageUrl = jsonData.getString("notification_image_url");
                    String feedTitle = jsonData.getString("feed_title");
                    String feedHeading = jsonData.has("feed_heading") ? jsonData.getString("feed_heading") : null;
                    String feedDescription = jsonData.getString("feed_description");
                    String feedCategoryString = jsonData.getString("feed_category");
                    String feedLink = jsonData.has("feed_link") ? jsonData.getString("feed_link") : null;
                    String feedLinkName = jsonData.has("feed_link_name") ? jsonData.getString("feed_link_name") : null;

                    NewsFeed oldNewsFeed = new NewsFeed();


                    try
                    {
                        // A date that fails to parse is logged and clears the flag, but the feed
                        // is still saved and returned without a date.
                        SimpleDateFormat requiredSDF = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                        requiredSDF.setTimeZone(TimeZone.getTimeZone("UTC"));
                        oldNewsFeed.feedDate = requiredSDF.parse(feedDateString);
                    }
                    catch (ParseException pe) {
                        Log.e(TAG, "PARSE EXCEPTION", pe);
                        isResponseReceived = false;
                    }
                    oldNewsFeed.feedId = feedId;
                    oldNewsFeed.shortMessage = feedMessage;
                    oldNewsFeed.imageUrl = imageUrl;
                    oldNewsFeed.notificationImageUrl = notificationImageUrl;
                    oldNewsFeed.feedTitle = feedTitle;
                    oldNewsFeed.feedHeading = feedHeading;
                    oldNewsFeed.detailedDescription = feedDescription;
                    oldNewsFeed.feedLink = feedLink;
                    oldNewsFeed.feedLinkName = feedLinkName;
                    oldNewsFeed.feedCategory = feedCategoryString;

                    // A failed save is logged, clears the flag and leaves the feed out of the
                    // list; the loop goes on with the next feed.
                    try {
                        oldNewsFeed.save();
                        oldNewsFeedList.add(oldNewsFeed);
                    } catch (Exception e) {
                        Log.e(TAG, "Error while saving old newsFeed into the database", e);
                        isResponseReceived = false;
                    }
                }
                return oldNewsFeedList;
            } catch (JSONException e) {
                Log.e(TAG, "JSON EXCEPTION", e);
                isResponseReceived = false;
                return null;
            }
        } catch (Exception e) {
            Log.e(TAG, "URL CONNECTION EXCEPTION : ", e);
            isResponseReceived = false;
            return null;
        }


    }



    @Override
    protected List<NewsFeed> doInBackground(String... params) {
        // Parameter order is user id, offset, limit, category; fewer than four strings throws
        // ArrayIndexOutOfBoundsException.
        return loadOldNewsFeedsFromServer(params[0], params[1], params[2], params[3]);
    }

    @Override
    protected void onPostExecute(List<NewsFeed> objects) {
        super.onPostExecute(objects);
        if (listener != null) {
            listener.onNewsFeedReceived(objects);
        }
    }
}
