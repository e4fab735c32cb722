/*
 * Pages through the stored feeds of one category, newest first, on a background thread and hands
 * each non-empty page to the listener. Every getNextNewsfeedsSet call advances offset by limit
 * before querying, so with a limit of 15 successive calls read rows 15 to 29, then 30 to 44,
 * following the fragment's own first page of rows 0 to 14.
 */
package com.pelvono.app;

import android.os.AsyncTask;

import com.pelvono.app.model.NewsFeed;
import com.pelvono.app.model.NewsFeed_Table;
import com.raizlabs.android.dbflow.sql.language.Select;

import java.util.ArrayList;
import java.util.List;

public class NewsFeedsLazyLoader {

    int limit  = 0;
    int offset = 0;
    String category = null;
    OnlineNewsFeedListener listener;
    private List<NewsFeed> newsFeedList;

    public NewsFeedsLazyLoader(OnlineNewsFeedListener listener) {
        this.listener = listener;
        newsFeedList = new ArrayList<>();
    }

    public void getNextNewsfeedsSet(int limit, String category) {
        this.limit = limit;
        // The offset only grows and is never reset, so one instance follows one list.
        this.offset += this.limit;
        this.category = category;

        initData();
    }

    private void initData() {
        new AsyncTask<String, String, List<NewsFeed>>() {

            @Override
            protected void onPreExecute() {
            }

            @Override
            protected List<NewsFeed> doInBackground(String... params) {
                try {
                    // short pause before loading the next set
                    Thread.sleep(1000);

                    // The page was fixed when it was asked for; a later call moves the fields on.
                    newsFeedList = new Select()
                            .from(NewsFeed.class)
                            .where(NewsFeed_Table.feedCategory.eq(params[0]))
                            .orderBy(NewsFeed_Table.feedDate, false)
                            .limit(Integer.parseInt(params[1]))
                            .offset(Integer.parseInt(params[2]))
                            .queryList();
                } catch(InterruptedException e) {
                    e.printStackTrace();
                }
                return newsFeedList;
            }

            @Override
            protected void onPostExecute(List<NewsFeed> newsFeedList) {
                super.onPostExecute(newsFeedList);
                // An empty page, past the last stored row, reaches no listener.
                if(listener != null && newsFeedList.size() > 0) {
                    listener.onNewsFeedReceived(newsFeedList);
                }
            }
        }.execute(category, String.valueOf(limit), String.valueOf(offset));
    }
}
