/*
 * Fetches one batch of news feeds from the server on a background thread, stores each in the local
 * database and hands the batch to a listener on the main thread. execute takes five strings (user
 * id, limit, category, loader kind such as recent or old, and a UTC date), which become the
 * request's query parameters. The response's news_feeds value is itself JSON array text; each
 * entry is copied into a NewsFeed, saved and added to the batch. A failed request or an
 * unparseable response yields null, which onPostExecute passes on like any batch.
 */
package com.pelvono.app;

import android.os.AsyncTask;

import com.pelvono.app.model.NewsFeed;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NewsFeedLoader extends AsyncTask<String, String, List<NewsFeed>> {

    /**
     * Static, so all instances share it; each save attempt and each failure overwrites it, so it
     * reflects only the latest outcome of any task.
     */
    public static boolean isResponseReceived = false;
    private final static String TAG = "NewsFeedLoader";
    private final static String NEWS_FEED_URL = "/admin/news_feed_retriever_by_date";
    OnlineNewsFeedListener listener;
    List<NewsFeed> updatedNewsFeedList;
    public NewsFeedLoader newsFeedLoader;

    public NewsFeedLoader(OnlineNewsFeedListener listener) {
        this.listener = listener;
        updatedNewsFeedList = new ArrayList<NewsFeed>();
    }

    private List<NewsFeed> loadNewsFeedsFromServer(String userId, String limit, String feedCategory, String newsFeedLoader, String feedDate) {

        String url = "https://newsfeed-server.example" + NEWS_FEED_URL + "?user_id=" + userId + "&module=NEWS_FEED" +
                "&limit=" + limit + "&feed_category=" + feedCategory + "&feed_loader=" + newsFeedLoader + "&feed_date=" + feedDate;

        // The date has the form yyyy-MM-dd HH:mm:ss, so its space must be encoded; other
        // characters are sent as they are.
        url = url.replace(" ", "%20");

        try {
            DecodeUrl decodeUrl = new DecodeUrl();
            String jsTxt = decodeUrl.getOnline(url);

            try {
                JSONObject response = new JSONObject(jsTxt);
                // getString returns the array as text, so it is parsed a second time below.
                String feeds = response.getString("news_feeds");

                JSONArray jsonArray = new JSONArray(feeds);

                /**
                 * Iterating through the received newsfeeds and
                 * inserting/updating them in the database.
                 */
                for(int i = 0; i < jsonArray.length(); i++) {
                    JSONObject feedsObject = jsonArray.getJSONObject(i);

                    int feedId = Integer.parseInt(feedsObject.getString("id"));
                    String feedDateTime = feedsObject.getString("feed_date");
                    String shortMessage = feedsObject.getString("feed_message");
                    String imageUrl = feedsObject.getString("image_url");
                    String notificationImageUrl = feedsObject.getString("notification_image_url");
                    String feedTitle = feedsObject.getString("feed_title");
                    // feed_heading, feed_link and feed_link_name are optional and stay null when
                    // absent. Every other key is required, and a missing one ends the batch with
                    // null, though rows saved before it stay stored.
                    String feedHeading = null;
                    if(feedsObject.has("feed_heading")) {
                        feedHeading = feedsObject.getString("feed_heading");
                    }

                    String feedDescription = feedsObject.getString("feed_description");
                    String receivedFeedCategory = feedsObject.getString("feed_category");

                    String feedLink = null;
                    if(feedsObject.has("feed_link")) {
                        feedLink = feedsObject.getString("feed_link");
                    }
                    String feedLinkName = null;
                    if(feedsObject.has("feed_link_name")) {
                        feedLinkName = feedsObject.getString("feed_link_name");
                    }


                    NewsFeed newsFeed = new NewsFeed();

                    try {
                        // Server dates are read as UTC; an unparseable date is skipped, leaving
                        // feedDate as the new NewsFeed holds it.
                        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                        sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
                        newsFeed.feedDate = sdf.parse(feedDateTime);
                    } catch (ParseException e) {

                    }

                    newsFeed.feedId = feedId;
                    newsFeed.shortMessage = shortMessage;
                    newsFeed.imageUrl = imageUrl;
                    newsFeed.notificationImageUrl = notificationImageUrl;
                    newsFeed.feedTitle = feedTitle;
                    newsFeed.feedHeading = feedHeading;
                    newsFeed.detailedDescription = feedDescription;
                    newsFeed.feedLink = feedLink;
                    newsFeed.feedLinkName = feedLinkName;
                    newsFeed.feedCategory = receivedFeedCategory;

                    try {
                        // DBFlow save() inserts or updates, so a feed already stored is updated in
                        // place; only rows that saved join the returned batch.
                        newsFeed.save();
                        updatedNewsFeedList.add(newsFeed);
                        isResponseReceived = true;
                    } catch (Exception e) {
                        isResponseReceived = false;

                    }
                }

                return updatedNewsFeedList;
            } catch (JSONException e) {
                isResponseReceived = false;
            }
        } catch (Exception e) {
            isResponseReceived = false;
        }

        return null;
    }

    @Override
    protected List<NewsFeed> doInBackground(String... params) {
        return loadNewsFeedsFromServer(params[0], params[1], params[2], params[3], params[4]);
    }

    @Override
    protected void onPostExecute(List<NewsFeed> updatedList) {
        super.onPostExecute(updatedList);
        // Runs on the main thread; a null list tells the listener the load failed.
        if (listener != null) {
            listener.onNewsFeedReceived(updatedList);
        }
    }
}
