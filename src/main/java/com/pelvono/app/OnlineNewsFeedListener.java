/*
 * Callback the feed loaders call with their saved feeds, or null on failure.
 */
package com.pelvono.app;

import com.pelvono.app.model.NewsFeed;

import java.util.List;

public interface OnlineNewsFeedListener {

    void onNewsFeedReceived(List<NewsFeed> feedList);

}
