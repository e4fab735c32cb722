/*
 * Shows one category of news feeds, PELVONO_NEWS or TECH_UPDATES, in a swipe-to-refresh list that
 * fills first from the local DBFlow store and then asks the server for more. onCreate reads the
 * newest 15 stored rows of the category into kidoNewsList or techUpdatesList, wraps that list in
 * the adapter and starts a NewsFeedLoader, either for feeds newer than the top row or for older
 * ones. Swipe refresh and a user scroll to the top request newer feeds. Reaching the end of the
 * list requests older ones from the server and the next stored page from NewsFeedsLazyLoader.
 * Loader results and new pushed feeds arrive at onNewsFeedReceived, which merges them into the
 * category list by feed id and re-sorts it newest first, while pushed updates replace their row
 * through updateNewsFeed.
 */
package com.pelvono.app;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.widget.AbsListView;
import android.widget.ListView;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.pelvono.app.model.NewsFeed;
import com.pelvono.app.model.NewsFeed_Table;
import com.raizlabs.android.dbflow.sql.language.Method;
import com.raizlabs.android.dbflow.sql.language.Select;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

public class NewsFeedFragment extends SwipeRefreshListFragment implements OnlineNewsFeedListener {

    static final String TAG = "NewsFeedFragment";
    /**
     * Built over the category list; the code edits that list directly and then calls
     * notifyDataSetChanged to redraw.
     */
    private NewsFeedAdapter adapter;
    NewsFeedsLazyLoader newsFeedsLazyLoader = null;
    LayoutInflater inflater = null;
    boolean inEndOfList = false;
    boolean isNewsFeedEmpty = false;
    /**
     * Holds the first stored page across every category; onViewCreated uses only its size to
     * choose between the offline text, the download dialog and nothing.
     */
    private List<NewsFeed> newsFeedList = null;
    /**
     * Page size for the local queries and the server limit, and the most received entries
     * onNewsFeedReceived merges per call.
     */
    private int newsFeedsLimit = 15;
    /**
     * Never changes in this class, so onCreate always reads the newest stored page.
     */
    private int newsFeedsOffset = 0;
    /**
     * Sent as the request offset by callOnlineRecentNewsFeedLoader, as offset is by
     * callOnlineOldNewsFeedLoader; neither changes in this class.
     */
    private int recentOffset = 0;

    private String userId;
    private ProgressDialog progressDialogue = null;

    public OnlineOldNewsFeedLoader oldNewsFeedLoader = null;
    public OnlineRecentNewsFeedLoader recentNewsFeedLoader = null;
    public NewsFeedLoader newsFeedLoader = null;
    public long requestTime = 0L;
    public String recentNewsFeedDateTime = null;
    /**
     * Server-form UTC date of the row at index 0, set before each recent request.
     */
    public String formatedRecentDate = null;
    /**
     * Cutoff for old requests: the date of the last visible row once the end is reached, or the
     * current UTC time while it is still null.
     */
    public String formatedOldDate = null;
    /**
     * Scratch flag for one received entry in onNewsFeedReceived, reset after each entry.
     */
    public boolean isMatchFound = false;
    private int offset = 0;
    public boolean isScrolledTop = false;
    /**
     * Net count from merges: plus one per received entry that replaced a row, minus one per entry
     * that did not.
     */
    public int feedUpdated = 0;
    /**
     * Set after the first top-of-list load and not cleared anywhere in this class, so a scroll to
     * the top triggers a recent load at most once per instance; swipe refresh is not limited by
     * it.
     */
    public boolean recentCalled = false;
    AlertDialog alertDialog;
    String feedCategory = null;
    private List<NewsFeed> techUpdatesList = null;
    private List<NewsFeed> kidoNewsList = null;
    private Tracker mTracker;

    // Sorts newest first and remembers the most recent date seen.
    public Comparator newsFeedComparator = new Comparator<NewsFeed>() {

        @Override
        public int compare(NewsFeed lhs, NewsFeed rhs) {

            // Each unequal comparison overwrites recentNewsFeedDateTime with the later date of the
            // pair as Date.toString() text; equal dates leave it unchanged.
            if (lhs.feedDate.before(rhs.feedDate)) {
                recentNewsFeedDateTime = rhs.feedDate.toString();
                return 1;
            } else if (lhs.feedDate.after(rhs.feedDate)) {
                recentNewsFeedDateTime = lhs.feedDate.toString();
                return -1;
            } else {
                return 0;
            }
        }
    };

    public Comparator newsFeedSearchComparator = new Comparator<NewsFeed>() {

        @Override
        public int compare(NewsFeed lhs, NewsFeed rhs) {
            if (lhs.feedId == rhs.feedId) {
                return 0;
            } else {
                return -1;
            }
        }
    };

    public NewsFeedFragment() {
    }

    /**
     * The category also goes into the arguments, which the system hands back when it recreates
     * this fragment through the no-argument constructor.
     */
    @SuppressLint("ValidFragment")
    public NewsFeedFragment(String category) {
        this.feedCategory = category;
        Bundle arguments = new Bundle();
        arguments.putString("FEED_CATEGORY", category);
        setArguments(arguments);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            feedCategory = getArguments().getString("FEED_CATEGORY");
        }

        SPRWApplication application = (SPRWApplication) getActivity().getApplication();
        mTracker = application.getDefaultTracker();

        progressDialogue = new ProgressDialog(getActivity());
        // Passing false makes the DBFlow order descending, so this is the newest page of 15 rows
        // at offset 0.
        newsFeedList = new Select().from(NewsFeed.class)
                .orderBy(NewsFeed_Table.feedDate, false)
                .limit(newsFeedsLimit)
                .offset(newsFeedsOffset)
                .queryList();

        // Only these two category values build a list and an adapter; the branches differ only in
        // the category and the analytics label.
        if (feedCategory != null && feedCategory.equals("PELVONO_NEWS")) {
            kidoNewsList = new Select().from(NewsFeed.class)
                    .where(NewsFeed_Table.feedCategory.eq("PELVONO_NEWS"))
                    .orderBy(NewsFeed_Table.feedDate, false)
                    .limit(newsFeedsLimit)
                    .offset(newsFeedsOffset)
                    .queryList();

            SharedPreferences preferences = getContext().getSharedPreferences("KIDO_PREFS", Context.MODE_PRIVATE);
            userId = preferences.getString("USER_ID", null);

            adapter = new NewsFeedAdapter(getActivity(), kidoNewsList);

            // Sorting newest first puts the latest feed at index 0, where callNewsFeedLoader reads
            // the date for a recent request.
            adapter.sort(newsFeedComparator);

            setListAdapter(adapter);

            mTracker.send(new HitBuilders.EventBuilder()
                    .setCategory("NewsFeeds")
                    .setAction("Switched")
                    .setLabel("Community Corner")
                    .build());

            // With stored feeds, the server is asked for ones newer than the top row. With none,
            // it is asked for older ones, dated from now because formatedOldDate is still null.
            if (kidoNewsList.size() > 0) {
                callNewsFeedLoader("recent");
            } else {
                callNewsFeedLoader("old");
            }
        } else if (feedCategory != null && feedCategory.equals("TECH_UPDATES")) {
            techUpdatesList = new Select().from(NewsFeed.class)
                    .where(NewsFeed_Table.feedCategory.eq("TECH_UPDATES"))
                    .orderBy(NewsFeed_Table.feedDate, false)
                    .limit(newsFeedsLimit)
                    .offset(newsFeedsOffset)
                    .queryList();

            SharedPreferences preferences = getContext().getSharedPreferences("KIDO_PREFS", Context.MODE_PRIVATE);
            userId = preferences.getString("USER_ID", null);

            adapter = new NewsFeedAdapter(getActivity(), techUpdatesList);

            adapter.sort(newsFeedComparator);

            setListAdapter(adapter);

            mTracker.send(new HitBuilders.EventBuilder()
                    .setCategory("NewsFeeds")
                    .setAction("Switched")
                    .setLabel("Tech Mania")
                    .build());

            if (techUpdatesList.size() > 0) {
                callNewsFeedLoader("recent");
            } else {
                callNewsFeedLoader("old");
            }
        }

        // Created after the first local page is read; its own offset moves on before each query,
        // so its first page starts at row 15.
        newsFeedsLazyLoader = new NewsFeedsLazyLoader(this);
        requestTime = System.currentTimeMillis();
        inflater = getLayoutInflater(savedInstanceState);
    }

    /**
     * Converts Date.toString() output, whose names are English, into the UTC "yyyy-MM-dd HH:mm:ss"
     * form sent to the server. Returns null if the text does not parse.
     */
    public String formattedDate(String date) {

        SimpleDateFormat format;
        Date formatedDate;
        String stringFormat = null;

        try {
            // The z field reads back the zone name that Date.toString() wrote, so 14:30:00 written
            // in a zone five and a half hours ahead of UTC comes out as 09:00:00.
            format = new SimpleDateFormat("EEE MMM dd HH:mm:ss z yyyy", Locale.US);
            formatedDate = format.parse(date);
            // Zone and pattern change only after parsing, so the same object reads in the text's
            // zone and writes in UTC.
            format.setTimeZone(TimeZone.getTimeZone("UTC"));
            format.applyPattern("yyyy-MM-dd HH:mm:ss");
            stringFormat = format.format(formatedDate);
        } catch (ParseException e) {
            e.printStackTrace();
        }

        return stringFormat;
    }

    @Override
    public void onViewCreated(View root, Bundle savedInstanceState) {
        super.onViewCreated(root, savedInstanceState);

        setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {

            @Override
            public void onRefresh() {
                initiateRefresh();
            }
        });

        /**
         * Loads older newsfeeds when the end of the list is reached
         * and recent ones when the list is scrolled back to the top.
         */
        getListView().setOnScrollListener(new AbsListView.OnScrollListener() {

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                // isScrolledTop is true only while the user is dragging or flinging, so a recent
                // load comes only from a user scroll.
                if (scrollState == SCROLL_STATE_IDLE) {
                    isScrolledTop = false;
                } else {
                    isScrolledTop = true;
                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem,
                                 int visibleItemCount, int totalItemCount) {

                // True once the last row is in view. For example, a first visible item of 10 with
                // 6 visible and 16 in total gives 16 >= 16.
                if (firstVisibleItem + visibleItemCount >= totalItemCount) {

                    // Allows one load, and one report, per arrival at the end. The flag clears
                    // once the last item leaves view.
                    if (!inEndOfList) {
                        inEndOfList = true;
                        mTracker.send(new HitBuilders.EventBuilder()
                                .setCategory("NewsFeeds")
                                .setAction("Swiped")
                                .setLabel("Past NewsFeeds")
                                .build());

                        if (newsFeedsLazyLoader != null) {

                            // Stored row count of this category, compared below with the rows the
                            // list holds.
                            long rowCount = new Select(Method.count())
                                    .from(NewsFeed.class)
                                    .where(NewsFeed_Table.feedCategory.eq(feedCategory))
                                    .count();

                            // if the local database holds at least as many newsfeeds as are shown,
                            // older ones are requested from the server. An empty list has no last
                            // row to take the cutoff date from.
                            if (rowCount != 0 && rowCount >= totalItemCount && totalItemCount != 0) {

                                // The last visible row's date is sent as the cutoff of the old
                                // request.
                                int lastItem = view.getLastVisiblePosition();

                                if(feedCategory.equals("PELVONO_NEWS")) {
                                    formatedOldDate = formattedDate(kidoNewsList.get(lastItem).feedDate.toString());
                                }

                                if(feedCategory.equals("TECH_UPDATES")) {
                                    formatedOldDate = formattedDate(techUpdatesList.get(lastItem).feedDate.toString());
                                }

                                callNewsFeedLoader("old");
                            }

                            // Runs on every first arrival at the end, whether or not the server
                            // request above was made, and pages on through the stored rows of this
                            // category.
                            newsFeedsLazyLoader.getNextNewsfeedsSet(newsFeedsLimit, feedCategory);
                        }
                    }
                } else {
                    inEndOfList = false;
                }

                // All four must hold: the first row is the first visible one, its top edge sits at
                // the list top, the user is scrolling, and no top load has run yet.
                if (firstVisibleItem == 0 && isListViewAtTheTop()
                        && isScrolledTop && !recentCalled) {
                    callNewsFeedLoader("recent");
                    recentCalled = true;
                }
            }
        });

        ConnectivityManager cm =
                (ConnectivityManager) getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);

        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        boolean isInternetUp = activeNetwork != null && activeNetwork.isConnectedOrConnecting();

        // Connectivity only chooses the first message. An empty list online shows a blocking
        // dialog, which stays until a result, or a failure, reaches onNewsFeedReceived.
        if (!isInternetUp && newsFeedList.size() == 0) {
            setEmptyText("No internet connection! Please try again later.");
        } else if (newsFeedList.size() == 0) {
            progressDialogue.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            progressDialogue = ProgressDialog.show(getActivity(), "Downloading newsfeeds!", "Please wait..", true);
        } else {
            if (progressDialogue.isShowing()) {
                progressDialogue.dismiss();
            }
        }
    }

    /**
     * An empty list counts as at the top; otherwise the first child's top edge must be exactly 0,
     * so a partly scrolled first row does not count.
     */
    public boolean isListViewAtTheTop() {
        if (getListView().getChildCount() == 0) {
            return true;
        }

        if (getListView().getChildAt(0).getTop() == 0) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * The spinner this starts is stopped by setRefreshing(false) in onNewsFeedReceived when the
     * load returns.
     */
    private void initiateRefresh() {

        mTracker.send(new HitBuilders.EventBuilder()
                .setCategory("NewsFeeds")
                .setAction("Swiped")
                .setLabel("Recent NewsFeeds")
                .build());

        callNewsFeedLoader("recent");
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        getActivity().setTitle("Home");
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        super.onListItemClick(l, v, position, id);

        // Fades the tapped row from full to 40% opacity as touch feedback.
        final AlphaAnimation buttonClick = new AlphaAnimation(1F, 0.4F);
        v.startAnimation(buttonClick);
        Intent i = new Intent(getActivity(), DetailedMessageActivity.class);

        // Every category other than PELVONO_NEWS reads techUpdatesList.
        if (feedCategory.equals("PELVONO_NEWS")) {
            sendScreenName(kidoNewsList.get(position).feedHeading);

            mTracker.send(new HitBuilders.EventBuilder()
                    .setCategory("NewsFeeds")
                    .setAction("View")
                    .setLabel(kidoNewsList.get(position).feedHeading)
                    .build());

            // DetailedMessageActivity receives only the feed id and the INTENT_FROM marker, not
            // the feed itself.
            i.putExtra("FEED_ID", kidoNewsList.get(position).feedId);
        } else {
            sendScreenName(techUpdatesList.get(position).feedHeading);

            mTracker.send(new HitBuilders.EventBuilder()
                    .setCategory("NewsFeeds")
                    .setAction("View")
                    .setLabel(techUpdatesList.get(position).feedHeading)
                    .build());

            i.putExtra("FEED_ID", techUpdatesList.get(position).feedId);
        }

        i.putExtra("INTENT_FROM", "news_feed_fragment");
        startActivity(i);
    }

    @Override
    public void onPause() {
        super.onPause();
        // The receiver is registered only between onResume and onPause, so broadcasts sent while
        // paused do not reach this fragment.
        LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(newsFeedReceiver);
        if (getSwipeRefreshLayout() != null) {
            getSwipeRefreshLayout().setRefreshing(false);
            getSwipeRefreshLayout().destroyDrawingCache();
            getSwipeRefreshLayout().clearAnimation();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // This may be the dialog from ProgressDialog.show in onViewCreated, which replaced the one
        // made in onCreate.
        if (progressDialogue.isShowing()) {
            progressDialogue.dismiss();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Redraws rows from the category list, which may have changed while paused.
        adapter.notifyDataSetChanged();
        LocalBroadcastManager.getInstance(getContext()).registerReceiver(newsFeedReceiver, new IntentFilter(PelvonoPreferences.NEWS_FEED_RECEIVED));
    }

    /**
     * A pushed feed, stored by MessageListenerService: an update replaces its row, a new one is
     * merged into the list of its category.
     */
    private final BroadcastReceiver newsFeedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Reads the stored row by id; a missing FEED_ID extra looks up id 0.
            NewsFeed newsFeed = new Select().from(NewsFeed.class)
                    .where(NewsFeed_Table.feedId.is(intent.getIntExtra("FEED_ID", 0))).querySingle();
            // Any ACTION other than UPDATE, null included, is treated as a new feed.
            if ("UPDATE".equals(intent.getStringExtra("ACTION"))) {
                updateNewsFeed(newsFeed);
            } else {
                onNewsFeedReceived(Collections.singletonList(newsFeed));
            }
        }
    };

    /**
     * Returns the highest feed id in the list of the current category, or -1 if it is empty.
     */
    private int getLastReceivedNewsFeedId() {
        int feedId = -1;

        if (feedCategory.equals("PELVONO_NEWS")) {
            for (NewsFeed newsFeed : kidoNewsList) {
                if (feedId < newsFeed.feedId) {
                    feedId = newsFeed.feedId;
                }
            }
        } else {
            for (NewsFeed newsFeed : techUpdatesList) {
                if (feedId < newsFeed.feedId) {
                    feedId = newsFeed.feedId;
                }
            }
        }

        return feedId;
    }

    /**
     * Replaces the first row with the same id; with no match the list is unchanged, yet the
     * adapter is still told to redraw.
     */
    public void updateNewsFeed(NewsFeed updatedNewsFeed) {

        if (feedCategory.equals("PELVONO_NEWS")) {
            for (int i = 0; i < kidoNewsList.size(); i++) {
                if (kidoNewsList.get(i).feedId == updatedNewsFeed.feedId) {
                    kidoNewsList.set(i, updatedNewsFeed);
                    break;
                }
            }
        } else {
            for (int i = 0; i < techUpdatesList.size(); i++) {
                if (techUpdatesList.get(i).feedId == updatedNewsFeed.feedId) {
                    techUpdatesList.set(i, updatedNewsFeed);
                    break;
                }
            }
        }

        adapter.notifyDataSetChanged();
    }

    @Override
    public void onNewsFeedReceived(List<NewsFeed> newsFeeds) {

        // Any outcome of a load, an empty or failed one too, ends the download dialog.
        if (progressDialogue.isShowing()) {
            progressDialogue.dismiss();
        }

        if (feedCategory.equals("PELVONO_NEWS")) {
            // Null or empty input changes nothing here but still stops the refresh spinner below.
            if (kidoNewsList != null && newsFeeds != null && newsFeeds.size() > 0) {

                isNewsFeedEmpty = false;

                // Walks back from the last entry over at most newsFeedsLimit entries. With 20
                // received and a limit of 15, i runs from 19 down to 5, so entries 0 to 4 are not
                // merged. With 4 received, i runs from 3 down to 0.
                for (int i = newsFeeds.size() - 1; i > newsFeeds.size() - newsFeedsLimit - 1; i--) {

                    if (i >= 0) { // running only for the number fetched at a time (depends upon the limit value passed)

                        for (int j = 0; j < kidoNewsList.size(); j++) {

                            if (kidoNewsList.get(j).feedId == newsFeeds.get(i).feedId
                                    && newsFeeds.get(i).feedCategory.equals("PELVONO_NEWS")) { // already present in the list
                                feedUpdated++;
                                kidoNewsList.set(j, newsFeeds.get(i));
                                isMatchFound = true;
                                break;
                            }
                        }

                        // An unmatched entry is appended only if its category is this tab's;
                        // entries of other categories are dropped.
                        if (!isMatchFound) {
                            feedUpdated -= 1;

                            if (newsFeeds.get(i).feedCategory.equals("PELVONO_NEWS")) {
                                kidoNewsList.add(newsFeeds.get(i));
                            }
                        }

                        isMatchFound = false;
                    }
                }

                // Re-sorting puts appended rows in place and keeps index 0 as the top date for the
                // next recent request.
                adapter.sort(newsFeedComparator);
                adapter.notifyDataSetChanged();
            }

            // Runs on every call, stopping the swipe spinner even when nothing was merged.
            setRefreshing(false);
        } else {

            // Any category other than PELVONO_NEWS takes this branch, merging into techUpdatesList
            // the same way.
            if (techUpdatesList != null && newsFeeds != null && newsFeeds.size() > 0) {

                isNewsFeedEmpty = false;

                for (int i = newsFeeds.size() - 1; i > newsFeeds.size() - newsFeedsLimit - 1; i--) {

                    if (i >= 0) { // running only for the number fetched at a time (depends upon the limit value passed)

                        for (int j = 0; j < techUpdatesList.size(); j++) {

                            if (techUpdatesList.get(j).feedId == newsFeeds.get(i).feedId
                                    && newsFeeds.get(i).feedCategory.equals("TECH_UPDATES")) { // already present in the list
                                feedUpdated++;
                                techUpdatesList.set(j, newsFeeds.get(i));
                                isMatchFound = true;
                                break;
                            }
                        }

                        if (!isMatchFound) {
                            feedUpdated -= 1;

                            if (newsFeeds.get(i).feedCategory.equals("TECH_UPDATES")) {
                                techUpdatesList.add(newsFeeds.get(i));
                            }
                        }

                        isMatchFound = false;
                    }
                }

                adapter.sort(newsFeedComparator);
                adapter.notifyDataSetChanged();
            }

            setRefreshing(false);
        }
    }

    public void callOnlineRecentNewsFeedLoader() {
        recentNewsFeedLoader = new OnlineRecentNewsFeedLoader(this);
        // Arguments in order: user id, offset, limit, recent date, category.
        recentNewsFeedLoader.execute(userId, String.valueOf(recentOffset), String.valueOf(newsFeedsLimit), formatedRecentDate, feedCategory);
    }

    public void callOnlineOldNewsFeedLoader() {
        oldNewsFeedLoader = new OnlineOldNewsFeedLoader(this);
        // Same as the recent call but with no date: user id, offset, limit, category.
        oldNewsFeedLoader.execute(userId, String.valueOf(offset), String.valueOf(newsFeedsLimit), feedCategory);
    }

    /**
     * A "recent" call dates from index 0; with an empty category list it asks for older ones.
     */
    public void callNewsFeedLoader(String newsFeedLoader) {

        // Builds a new task on every call, since an AsyncTask can execute only once; the field
        // keeps the latest one.
        NewsFeedFragment.this.newsFeedLoader = new NewsFeedLoader(this);

        if (newsFeedLoader.equals("recent") && adapter.getCount() > 0) {
            if (feedCategory.equals("PELVONO_NEWS")) {
                formatedRecentDate = formattedDate(kidoNewsList.get(0).feedDate.toString());
            } else {
                formatedRecentDate = formattedDate(techUpdatesList.get(0).feedDate.toString());
            }

            // Argument order matches NewsFeedLoader.doInBackground: user id, limit, category,
            // loader kind, date.
            NewsFeedFragment.this.newsFeedLoader.execute(userId, String.valueOf(newsFeedsLimit), feedCategory, newsFeedLoader, formatedRecentDate);
        } else {
            // Until a scroll sets a cutoff, older feeds are requested from the current UTC time.
            if (formatedOldDate == null) {
                Calendar calendar = Calendar.getInstance();
                SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                format.setTimeZone(TimeZone.getTimeZone("UTC"));
                formatedOldDate = format.format(calendar.getTime());
            }

            // The kind is sent as old whatever was passed in, so an empty recent call becomes an
            // old request.
            NewsFeedFragment.this.newsFeedLoader.execute(userId, String.valueOf(newsFeedsLimit), feedCategory, "old", formatedOldDate);
        }
    }

    private void sendScreenName(String screenName) {
        // The screen name stays set on the tracker, so later hits carry it too.
        mTracker.setScreenName(screenName);
        mTracker.send(new HitBuilders.ScreenViewBuilder().build());
    }
}
