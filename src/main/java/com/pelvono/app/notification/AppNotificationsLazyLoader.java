/*
 * Reads pages of stored notifications, newest first, in a background task and hands each non-empty
 * page to the listener on the main thread. Each call to getNextAppNotificationsSet moves the
 * offset on by the limit before it queries, so even the first call skips a page. With a limit of
 * 15, the first call reads rows 15 to 29 and the next reads rows 30 to 44, because the fragment
 * has already loaded rows 0 to 14 itself.
 */
package com.pelvono.app.notification;

import android.os.AsyncTask;

import com.pelvono.app.model.AppNotification;
import com.pelvono.app.model.AppNotification_Table;
import com.raizlabs.android.dbflow.sql.language.Select;

import java.util.ArrayList;
import java.util.List;

public class AppNotificationsLazyLoader {
    private List<AppNotification> appNotificationList;
    OnlineAppNotificationListener listener;
    int limit = 0;
    int offset = 0;

    public AppNotificationsLazyLoader(OnlineAppNotificationListener listener) {
        this.listener = listener;
        appNotificationList = new ArrayList<>();
    }

    public void getNextAppNotificationsSet(int limit) {
        this.limit = limit;
        // The offset only grows, and nothing in this class sets it back.
        offset += this.limit;
        initData();
    }

    private void initData() {
        AsyncTask<String, String, List<AppNotification>> onlineAppNotificationLoader = new AsyncTask<String, String, List<AppNotification>>() {
            @Override
            protected void onPreExecute() {
                // Do nothing
            }

            @Override
            protected List<AppNotification> doInBackground(String... params) {
                try {
                    // Each page reaches the list at least a second after it is asked for.
                    Thread.sleep(1000);
                    // The page was fixed when it was asked for; a later call moves the fields on.
                    appNotificationList = new Select().from(AppNotification.class).orderBy(AppNotification_Table.appNotificationDate, false).limit(Integer.parseInt(params[0])).offset(Integer.parseInt(params[1])).queryList();
                } catch (InterruptedException e) {
                    // If the sleep is interrupted, the query is skipped and the field's previous
                    // page, or the empty starting list, is returned.
                    e.printStackTrace();
                }

                return appNotificationList;
            }

            @Override
            protected void onPostExecute(List<AppNotification> result) {
                super.onPostExecute(result);

                if (listener != null) {
                    // An empty page, past the last stored row, is not passed on.
                    if (result.size() > 0) {
                        listener.onAppNotificationReceived(result);
                    }
                }
            }
        };

        onlineAppNotificationLoader.execute(String.valueOf(limit), String.valueOf(offset));
    }
}
