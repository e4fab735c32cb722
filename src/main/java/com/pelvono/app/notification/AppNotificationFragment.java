package com.pelvono.app.notification;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AbsListView;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.pelvono.app.PelvonoPreferences;
import com.pelvono.app.R;
import com.pelvono.app.SPRWApplication;
import com.pelvono.app.SwipeRefreshListFragment;
import com.pelvono.app.model.AppNotification;
import com.pelvono.app.model.AppNotification_Table;
import com.raizlabs.android.dbflow.sql.language.Method;
import com.raizlabs.android.dbflow.sql.language.Select;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Lists app notifications from the local database and keeps them in sync with the server.
 */
public class AppNotificationFragment extends SwipeRefreshListFragment implements OnlineAppNotificationListener {
    /**
     * Shared by log calls and kept as the class name.
     */
    static final String TAG = "AppNotificationFragment";
    AppNotificationsLazyLoader appNotificationsLazyLoader = null;
    LayoutInflater inflater = null;
    boolean inEndOfList = false;
    private AppNotificationAdapter adapter;
    private List<AppNotification> appNotificationList = null;
    /**
     * Page size for every local and server fetch of notifications.
     */
    private int appNotificationsLimit = 15;
    private int appNotificationsOffset = 0;
    private String userId;
    boolean isAppNotifEmpty = false;
    private ProgressDialog progressDialogue = null;
    public OnlineOldAppNotificationLoader oldAppNotificationLoader = null;
    public OnlineRecentAppNotificationLoader recentAppNotificationLoader = null;

    Tracker mTracker;

    public String recentAppNotificationDate = null;
    /**
     * Server paging offset for older notifications. Each end-of-list fetch advances it by a page,
     * but never past the number of rows shown.
     */
    public int offset = 0;
    public boolean isMatchFound = false;
    String formatedRecentDate = null;
    AlertDialog alertDialog;

    public boolean isScrolledTop = false;
    public boolean isResponseReceived = false;

    Bundle bundle = null;
    Intent intent = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        progressDialogue = new ProgressDialog(getActivity());
        // Reads the first cached page, newest first: 15 rows from offset 0.
        appNotificationList = new Select().from(AppNotification.class).orderBy(AppNotification_Table.appNotificationDate, false).limit(appNotificationsLimit).offset(appNotificationsOffset).queryList();

        if (getArguments().containsKey("USER_ID")) {
            // Get user ID
            userId = getArguments().getString("USER_ID");
        }

        // Set the adapter
        adapter = new AppNotificationAdapter(getActivity(), appNotificationList);
        // Newest first; the recent loader below dates from the first row.
        adapter.sort(appNotificationComparator);
        setListAdapter(adapter);

        // If cached rows exist, ask the server only for newer ones. Otherwise fetch the first page
        // of older ones from offset 0.
        if (appNotificationList.size() > 0) {
            callOnlineRecentAppNotificationLoader();
        } else {
            /**
             * Load old app notifications
             */
            callOnlineOldAppNotificationLoader();
        }

        appNotificationsLazyLoader = new AppNotificationsLazyLoader(this);
        inflater = getActivity().getLayoutInflater();

        // Obtain the shared Tracker instance
        SPRWApplication application = (SPRWApplication) getActivity().getApplication();
        mTracker = application.getDefaultTracker();

        /**
         * Retrieve intent call
         */
        intent = getActivity().getIntent();

        // Null when the activity was started without extras. The merge code checks for that.
        bundle = intent.getExtras();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Set Refresh Listener
        setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {

            @Override
            public void onRefresh() {
                initiateRefresh();
            }

        });

        getListView().setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                // isScrolledTop is true only while a scroll or fling is in progress.
                if (scrollState == SCROLL_STATE_IDLE) {
                    // Touch not detected
                    isScrolledTop = false;
                } else {
                    // Touch detected
                    isScrolledTop = true;
                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // True once the last row is visible. For example, first 5 plus 10 visible reaches
                // a total of 15.
                if (visibleItemCount + firstVisibleItem >= totalItemCount) {
                    // Fetches, and reports, at most once per arrival at the bottom. The flag
                    // resets only after the last row leaves view.
                    if (!inEndOfList) {
                        inEndOfList = true;
                        mTracker.send(new HitBuilders.EventBuilder()
                                .setCategory("App Notifications")
                                .setAction("Swiped")
                                .setLabel("Past App Notifications")
                                .build());
                        if (appNotificationsLazyLoader != null) {
                            long count = new Select(Method.count()).from(AppNotification.class).count();
                            // Go to the server only when every stored row is already shown. An
                            // empty table is left to the initial load.
                            if (count != 0 && count == totalItemCount) {
                                /**
                                 * Create the instance before updating the offset
                                 */
                                oldAppNotificationLoader = new OnlineOldAppNotificationLoader(AppNotificationFragment.this);

                                // A page on: after a full page of recent ones, stored rows may
                                // sit below a gap. Never past the rows shown: fewer than a page
                                // of them may be all the server's newest. With 16 shown it asks
                                // for offset 15, with 2 shown for offset 2.
                                offset = Math.min(offset + appNotificationsLimit, totalItemCount);
                                oldAppNotificationLoader.execute(userId, String.valueOf(offset), String.valueOf(appNotificationsLimit));
                            }

                            // Pages the local table separately, with its own offset counter.
                            appNotificationsLazyLoader.getNextAppNotificationsSet(appNotificationsLimit);
                        }
                    }
                } else {
                    inEndOfList = false;
                }

                // Runs while the user scrolls with the first row flush with the top. Layout passes
                // call onScroll too, and a request from each of them would start the next one.
                if (firstVisibleItem == 0 && isListViewAtTheTop() && isScrolledTop) {
                    // At the top of the list: fetch recent notifications from the server
                    callOnlineRecentAppNotificationLoader();
                }
            }
        });

        // Check network connection
        ConnectivityManager cm = (ConnectivityManager) getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        // A connecting network counts as online.
        boolean isNetworkConnected = activeNetwork != null && activeNetwork.isConnectedOrConnecting();

        // The offline message shows only when nothing is cached. Cached rows are shown even
        // without a network.
        if (!isNetworkConnected && appNotificationList.size() == 0) {
            // Internet connection is not available
            setEmptyText("No network connection! Please try again later.");
        } else {
            if (appNotificationList.size() == 0) {
                // Show a progress dialog, and retrieve from server
                progressDialogue.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);

                // Display progress yielding
                progressDialogue = ProgressDialog.show(getActivity(), "Downloading notifications!", "Please wait..", true);
            } else {
                // Dismiss the progress dialog
                if (progressDialogue.isShowing()) {
                    progressDialogue.dismiss();
                }
            }
        }
    }

    /**
     * Logs the pull-to-refresh as an analytics event, then requests notifications newer than
     * formatedRecentDate.
     */
    private void initiateRefresh() {
        /**
         * Initialize recent notification retrieval
         */
        mTracker.send(new HitBuilders.EventBuilder()
                .setCategory("App Notifications")
                .setAction("Swiped")
                .setLabel("Recent App Notifications")
                .build());

        callOnlineRecentAppNotificationLoader();
    }

    public void showErrorAlert() {
        // Keeps only one alert on screen at a time.
        if (alertDialog == null || !alertDialog.isShowing()) {
            alertDialog = new AlertDialog.Builder(this.getActivity())
                    .setMessage("Your internet connection is slow. Please try again later.")
                    .setCancelable(false)
                    .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            // The empty text and stopping the spinner apply only once the user
                            // taps OK.
                            setEmptyText("Slow internet connection. Please try again later.");
                            setRefreshing(false);
                        }
                    })
                    .setIcon(R.drawable.ic_action_warning).show();
        }
    }

    /**
     * True when the list has no rows, or when the first row's top edge sits at 0 and is not partly
     * scrolled off.
     */
    public boolean isListViewAtTheTop() {
        if (getListView().getChildCount() == 0) return true;
        return getListView().getChildAt(0).getTop() == 0;
    }

    @Override
    public void onPause() {
        super.onPause();
        LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(appNotificationReceiver);

        if (getSwipeRefreshLayout() != null) {
            // Clears the spinner so it does not stay on when the fragment returns.
            getSwipeRefreshLayout().setRefreshing(false);
            getSwipeRefreshLayout().destroyDrawingCache();
            getSwipeRefreshLayout().clearAnimation();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        LocalBroadcastManager.getInstance(getContext()).registerReceiver(appNotificationReceiver, new IntentFilter(PelvonoPreferences.APP_NOTIFICATION_RECEIVED));
    }

    /**
     * A pushed notification, stored by MessageListenerService: an update replaces its row, a new
     * one is merged into the list.
     */
    private final BroadcastReceiver appNotificationReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            AppNotification appNotification = new Select().from(AppNotification.class)
                    .where(AppNotification_Table.appNotificationId.is(intent.getIntExtra("APP_NOTIFICATION_ID", 0))).querySingle();
            if ("UPDATE".equals(intent.getStringExtra("ACTION"))) {
                updateAppNotification(appNotification);
            } else {
                onAppNotificationReceived(Collections.singletonList(appNotification));
            }
        }
    };

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Set the title
        getActivity().setTitle("Notifications");
    }

    /**
     * Returns the largest appNotificationId in the list, or -1 when the list is empty.
     */
    private int getLastReceivedAppNotificationId() {
        int largestIdSoFar = -1;
        for (AppNotification appNotification : appNotificationList) {
            if (largestIdSoFar < appNotification.appNotificationId) {
                largestIdSoFar = appNotification.appNotificationId;
            }
        }

        return largestIdSoFar;
    }

    /**
     * Replaces the first item with the same id. An unknown id adds nothing, but the adapter is
     * still notified.
     */
    public void updateAppNotification(AppNotification appNotification) {
        /**
         * Update list
         */
        for (int i = 0; i < appNotificationList.size(); i++) {
            if (appNotificationList.get(i).appNotificationId == appNotification.appNotificationId) {
                appNotificationList.set(i, appNotification);
                break;
            }
        }

        adapter.notifyDataSetChanged();
    }

    @Override
    public void onAppNotificationReceived(List<AppNotification> receivedAppNotificationList) {
        // Any outcome of a load, an empty or failed one too, ends the download dialog and the
        // refresh spinner.
        if (progressDialogue.isShowing()) {
            progressDialogue.dismiss();
        }
        setRefreshing(false);
        // The server loaders hand on null when a load fails.
        if (receivedAppNotificationList == null) {
            showErrorAlert();
        }
        // An empty list changes nothing else.
        if (appNotificationList != null && receivedAppNotificationList != null && receivedAppNotificationList.size() > 0) {
            isAppNotifEmpty = false;

            /**
             * Track views opened from the message listener service, once per batch
             */
            if (bundle != null) {
                if ("message_listener_service".equals(bundle.getString("INTENT_FROM"))) {
                    mTracker.send(new HitBuilders.EventBuilder()
                            .setCategory("App Notifications")
                            .setAction("View Notification")
                            .build());
                }
            }

            /**
             * Merge at most the last limit received notifications into the list
             */
            int receivedSize = receivedAppNotificationList.size();
            // Walks back from the last received item over at most appNotificationsLimit entries.
            // With 20 received and limit 15, i runs from 19 to 5. With 4 received, i runs from 3
            // to -12, and the negatives are skipped below.
            for (int i = receivedSize - 1 ; i > receivedSize - appNotificationsLimit - 1; i--) {
                if (i >= 0) {
                    // A matching id replaces the item in place; otherwise the item is appended.
                    // This keeps one entry per id.
                    for (int j = 0; j < appNotificationList.size(); j++) {
                        if (appNotificationList.get(j).appNotificationId == receivedAppNotificationList.get(i).appNotificationId) {
                            appNotificationList.set(j, receivedAppNotificationList.get(i));
                            isMatchFound = true;
                            break;
                        }
                    }

                    if (!isMatchFound) {
                        appNotificationList.add(receivedAppNotificationList.get(i));
                    }

                    // isMatchFound is a field, so it must be cleared before the next received
                    // item.
                    isMatchFound = false;
                }
            }

            // Restores newest-first order after appending.
            adapter.sort(appNotificationComparator);
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Orders newest first. As a side effect it stores the newer date of whichever pair was
     * compared last. Both dates must be non-null.
     */
    private Comparator appNotificationComparator = new Comparator<AppNotification>() {
        @Override
        public int compare(AppNotification lhs, AppNotification rhs) {

            if (lhs.appNotificationDate.before(rhs.appNotificationDate)) {
                /**
                 * Here the left hand side notification is older
                 * Recent notification date
                 */
                recentAppNotificationDate = rhs.appNotificationDate.toString();

                return 1;
            } else if (lhs.appNotificationDate.after(rhs.appNotificationDate)) {
                /**
                 * Here the right hand side notification is older
                 * Recent notification date
                 */
                recentAppNotificationDate = lhs.appNotificationDate.toString();

                return -1;
            } else {
                // Equal
                return 0;
            }
        }
    };

    /**
     * Only tells equal ids from unequal ones and defines no ordering, so it cannot serve for
     * sorting.
     */
    private Comparator appNotificationSearchComparator = new Comparator<AppNotification>() {
        @Override
        public int compare(AppNotification lhs, AppNotification rhs) {

            if (lhs.appNotificationId == rhs.appNotificationId) {
                return 0;
            } else {
                return -1;
            }
        }
    };

    /**
     * Takes Date.toString() output, whose names are English, and returns the same instant in UTC as yyyy-MM-dd HH:mm:ss, the
     * form the server reads. Returns null if parsing fails.
     */
    public String formattedDate(String dateString) {
        SimpleDateFormat simpleDateFormat;
        String formattedDate = null;
        try {
            simpleDateFormat = new SimpleDateFormat("EEE MMM dd HH:mm:ss z yyyy", Locale.US);
            simpleDateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));

            Date date = simpleDateFormat.parse(dateString);
            simpleDateFormat.applyPattern("yyyy-MM-dd HH:mm:ss");
            formattedDate = simpleDateFormat.format(date);
        } catch (ParseException e) {
            e.printStackTrace();
        }

        return formattedDate;
    }

    public void callOnlineOldAppNotificationLoader() {
        /**
         * Create the instance before calling it
         */
        oldAppNotificationLoader = new OnlineOldAppNotificationLoader(AppNotificationFragment.this);
        // Uses the current offset. It is 0 until end-of-list scrolling advances it.
        oldAppNotificationLoader.execute(userId, String.valueOf(offset), String.valueOf(appNotificationsLimit));
    }

    public void callOnlineRecentAppNotificationLoader() {
        /**
         * Create the instance before calling it
         */
        recentAppNotificationLoader = new OnlineRecentAppNotificationLoader(AppNotificationFragment.this);
        // The list is sorted newest first. With no rows the date stays null and is left out.
        if (appNotificationList.size() > 0) {
            formatedRecentDate = formattedDate(appNotificationList.get(0).appNotificationDate.toString());
        }
        // offset pages older notifications; the recent ones newer than the date start at 0.
        recentAppNotificationLoader.execute(userId, "0", String.valueOf(appNotificationsLimit), formatedRecentDate);
    }
}
