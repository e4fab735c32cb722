/*
 * Fetches recent news feeds after a given date for a user and category, paged by offset and limit,
 * from the same endpoint path as OnlineNewsFeedLoader. It saves each one and hands the saved feeds
 * to a listener. Callers execute it with five strings: user id, offset, limit, date and category.
 * doInBackground passes these on in that order, and onPostExecute delivers the list, or null on a
 * failed request or bad JSON, on the main thread.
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

public class OnlineRecentNewsFeedLoader extends AsyncTask<String, String, List<NewsFeed>> {

    private static final String TAG = "OnlineRecentNewsLoader";
    private static final String NEWS_FEED_URL = "/admin/recent_news_feed_retriever";

    /**
     * Separate from OnlineOldNewsFeedLoader's flag of the same name. It starts true, is shared by
     * all instances of this class and is only ever set to false here, on save, JSON or connection
     * failures.
     */
    public static boolean isResponseReceived = true;
    OnlineNewsFeedListener listener;
    List<NewsFeed> recentNewsFeedList;

    public OnlineRecentNewsFeedLoader onlineRecentNewsFeedLoader;

    public OnlineRecentNewsFeedLoader(OnlineNewsFeedListener listener) {
        this.listener = listener;
        this.recentNewsFeedList = new ArrayList<>();
    }

    private List<NewsFeed> loadRecentNewsFeedsFromServer(String userId, String offset, String limit, String date, String feedCategory) {
        try {

            DecodeUrl decodeUrl = new DecodeUrl();
            // Spaces are replaced after the whole URL is built, so a date value with a space
            // between its day and time parts is sent with %20 in its place, as are spaces in any
            // other value; no other character is escaped.
            String url = ("https://robotics-portal.example" + NEWS_FEED_URL +
                    "?user_id=" + userId + "&module=NEWS_FEED" + "&offset=" + offset + "&limit=" + limit + "&recent_news_feed_date=" + date + "&feed_category=" + feedCategory).replace(" ", "%20");

            String response = decodeUrl.getOnline(url);
            JSONObject jsonObject = null;
            try {
                jsonObject = new JSONObject(response);
                // Uses the same latest_news_feeds key as OnlineNewsFeedLoader; a missing key
                // returns null with the flag cleared.
                String recentFeedsString = jsonObject.getString("latest_news_feeds");
                JSONArray dataJsonArray = new JSONArray(recentFeedsString);
                for (int i = 0; i < dataJsonArray.length(); i++) {

                    JSONObject jsonData = dataJsonArray.getJSONObject(i);


                    // A non-numeric id throws NumberFormatException, caught by the outer handler,
                    // so the whole batch yields null and the flag is cleared.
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

                    NewsFeed recentNewsFeed = new NewsFeed();


                    try
                    {
                        // A date that does not match is ignored without logging or touching the
                        // flag; the feed is saved without a date.
                        SimpleDateFormat requiredSDF = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                        requiredSDF.setTimeZone(TimeZone.getTimeZone("UTC"));
                        recentNewsFeed.feedDate = requiredSDF.parse(feedDateString);
                    }
                    catch (ParseException pe) { }
                    recentNewsFeed.feedId = feedId;
                    recentNewsFeed.shortMessage = feedMessage;
                    recentNewsFeed.imageUrl = imageUrl;
                    recentNewsFeed.notificationImageUrl = notificationImageUrl;
                    recentNewsFeed.feedTitle = feedTitle;
                    recentNewsFeed.feedHeading = feedHeading;
                    recentNewsFeed.detailedDescription = feedDescription;
                    recentNewsFeed.feedLink = feedLink;
                    recentNewsFeed.feedLinkName = feedLinkName;
                    recentNewsFeed.feedCategory = feedCategoryString;
                    try {
                        // Only feeds whose save returns are added, so the returned list matches
                        // what was stored in this run.
                        recentNewsFeed.save();
                        recentNewsFeedList.add(recentNewsFeed);
                    } catch (Exception e) {
                        Log.e(TAG, "Error while saving recent newsFeed into the database", e);
                        isResponseReceived = false;
                    }
                }
                return recentNewsFeedList;
            } catch (JSONException e) {
                // Unlike the save failure above, JSON and connection failures are not logged; only
                // the flag and the null result report them.
                isResponseReceived = false;
                return null;
            }
        } catch (Exception e) {
            isResponseReceived = false;
            return null;
        }


    }



    @Override
    protected List<NewsFeed> doInBackground(String... params) {
        // Needs five strings in order; fewer throws ArrayIndexOutOfBoundsException.
        return loadRecentNewsFeedsFromServer(params[0], params[1], params[2], params[3], params[4]);
    }

    @Override
    protected void onPostExecute(List<NewsFeed> objects) {
        super.onPostExecute(objects);
        if (listener != null) {
            listener.onNewsFeedReceived(objects);
        }
    }
}
