/*
 * Fetches news feeds newer than a given feed id from the server on a background thread, stores
 * each one through its save method and hands the stored feeds to a listener. loadRecentNewsFeeds
 * turns the id into a string and calls execute. doInBackground passes the two string parameters to
 * the fetch-and-parse method, and onPostExecute forwards its result on the main thread. A network
 * or JSON failure yields null instead of a list. As an AsyncTask, each instance can be executed
 * only once.
 */
package com.pelvono.app;

import android.os.AsyncTask;

import com.pelvono.app.model.NewsFeed;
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

public class OnlineNewsFeedLoader extends AsyncTask<String, String, List<NewsFeed>> {

    private static final String TAG = "OnlineNewsFeedLoader";
    private static final String NEWS_FEED_URL = "/admin/recent_news_feed_retriever";
    OnlineNewsFeedListener listener;
    /**
     * Collects only the feeds whose save succeeded; this is the list returned as the task result.
     */
    List<NewsFeed> recentNewsFeedList;
   public static boolean isHostUnReachable = false;
    public static boolean ReturnHostStatus(){
       return isHostUnReachable;

    }

    public  OnlineNewsFeedLoader onlineNewsFeedLoader;
    public OnlineNewsFeedLoader(OnlineNewsFeedListener listener) {
        this.listener = listener;
        this.recentNewsFeedList = new ArrayList<>();
    }

    @Override
    protected void onPreExecute() {

    }

    /**
     * AsyncTask parameters are strings, so the id is converted first; execute must be called from
     * the main thread and throws if this instance was already started.
     */
    public void loadRecentNewsFeeds(String userId, int mostRecentNewsFeedId) {
        String recentNewsFeedId = String.valueOf(mostRecentNewsFeedId);
        execute(userId, recentNewsFeedId);
    }

    private List<NewsFeed> loadLatestNewsFeedsFromServer(String userId, String recentNewsFeedId) {
        try {


            // Counts the NewsFeed rows already stored locally; the count goes into the request as
            // news_feeds_count.
            long newsFeedCount = new Select(Method.count()).from(NewsFeed.class).count();



                DecodeUrl decodeUrl = new DecodeUrl();
                // Example: user "7", feed id "42" and 10 stored rows give the query
                // ?user_id=7&module=NEWS_FEED&recent_news_feed_id=42&news_feeds_count=10 after the
                // path.
                String url = "https://robotics-portal.example" + NEWS_FEED_URL  +
                        "?user_id=" + userId + "&module=NEWS_FEED" + "&recent_news_feed_id=" + recentNewsFeedId + "&news_feeds_count="+newsFeedCount;

                String response = decodeUrl.getOnline(url);
                JSONObject jsonObject = null;
                try {
                    jsonObject = new JSONObject(response);
                    // A missing latest_news_feeds key throws JSONException, so the method returns
                    // null.
                    String recentNewsFeedString = jsonObject.getString("latest_news_feeds");
                    JSONArray dataJsonArray = new JSONArray(recentNewsFeedString);
                    for (int i = 0; i < dataJsonArray.length(); i++) {

                        JSONObject jsonData = dataJsonArray.getJSONObject(i);


                        // A non-numeric id throws NumberFormatException, which skips the
                        // JSONException handler and reaches the outer catch. The whole batch then
                        // yields null, though feeds saved earlier in the loop stay in the
                        // database.
                        int feedId = Integer.parseInt(jsonData.getString("id"));
                        // Required keys like this one throw JSONException when absent, which ends
                        // the loop and returns null; the optional heading and link keys become
                        // null instead.
                        String feedDateString = jsonData.getString("feed_date");
                        String feedMessage = jsonData.getString("feed_message");
                        String imageUrl = jsonData.getString("image_url");
                        String notificationImageUrl = jsonData.getString("notification_image_url");
                        String feedTitle = jsonData.getString("feed_title");
                        String feedHeading = jsonData.has("feed_heading") ? jsonData.getString("feed_heading") : null;
                        String feedDescription = jsonData.getString("feed_description");
                        String feedCategory = jsonData.getString("feed_category");

                        String feedLink = jsonData.has("feed_link") ? jsonData.getString("feed_link") : null;
                        String feedLinkName = jsonData.has("feed_link_name") ? jsonData.getString("feed_link_name") : null;

                        NewsFeed recentNewsFeed = new NewsFeed();


                        try
                        {
                            // Dates are read as UTC in the form year-month-day hour:minute:second;
                            // a string that does not match leaves feedDate unset, and the feed is
                            // still saved.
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
                        recentNewsFeed.feedCategory = feedCategory;
                        try {

                            // Adding only after save returns keeps the list in step with the
                            // database; a failed save silently drops this feed and the loop
                            // continues.
                            recentNewsFeed.save();
                            recentNewsFeedList.add(recentNewsFeed);
                        } catch (Exception e) {

                        }
                    }
                    // An empty array gives an empty list, not null.
                    return recentNewsFeedList;
                } catch (JSONException e) {
                    return null;
                }
            }
         catch (Exception e) {
            return null;
        }


    }



    @Override
    protected List<NewsFeed> doInBackground(String... params) {
        // params[0] is the user id and params[1] the most recent feed id, in the order
        // loadRecentNewsFeeds passes them.
        return loadLatestNewsFeedsFromServer(params[0], params[1]);
    }

    @Override
    protected void onPostExecute(List<NewsFeed> objects) {
        super.onPostExecute(objects);
        if (listener != null) {
            listener.onNewsFeedReceived(objects);
        }
    }
}
