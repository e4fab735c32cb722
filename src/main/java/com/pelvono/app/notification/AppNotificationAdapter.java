/*
 * Fills list rows for app notifications: an HTML-rendered title and description, a relative
 * posting time, an optional image, and a spinner on the last loaded row when the table holds more
 * notifications than the list. On every getView call it counts the whole AppNotification table and
 * compares that with the size of the list it was given. Images go through the shared ImageLoader
 * with rounded corners and memory and disk caching. A listener fades each image URI in only the
 * first time it loads.
 */
package com.pelvono.app.notification;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.text.Html;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.pelvono.app.R;
import com.pelvono.app.RoundedBitmapDisplayer;
import com.pelvono.app.model.AppNotification;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;
import com.nostra13.universalimageloader.core.imageaware.ImageAware;
import com.nostra13.universalimageloader.core.imageaware.ImageViewAware;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.raizlabs.android.dbflow.sql.language.Method;
import com.raizlabs.android.dbflow.sql.language.Select;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;

public class AppNotificationAdapter extends ArrayAdapter<AppNotification> {
    private static final String TAG = "AppNotificationAdapter";
    private Context context = null;
    private ImageLoader imageLoader;
    /**
     * The minute-precision pattern dd-MM-yyyy HH:mm; getView formats a date with it and parses it
     * back, which drops seconds and milliseconds.
     */
    DateFormat sdf = null;
    Date date  = null;
    List<AppNotification> appNotifications = new ArrayList<>();
    CharSequence timePassedString;
    private ImageLoadingListener animateFirstListener = new AnimateFirstDisplayListener();
    DisplayImageOptions options;
    /**
     * Row count of the AppNotification table, refreshed on each getView call;
     * totalLoadedAppNotificationsCount holds the current list size for comparison.
     */
    private long totalAppNotificationsCount = 0;
    private int totalLoadedAppNotificationsCount = 0;

    public AppNotificationAdapter(Context context, List<AppNotification> appNotifications) {
        super(context, R.layout.app_notification_item, appNotifications);
        this.context = context;
        imageLoader = ImageLoader.getInstance();
        this.appNotifications = appNotifications;
        // Rounded corners of radius 5, empty_image while loading and on failure, no image for an
        // empty URI, caching in memory and on disk, and EXIF orientation applied.
        options = new DisplayImageOptions.Builder()
                .displayer(new RoundedBitmapDisplayer(5))
                .showImageOnLoading(R.drawable.empty_image)
                .showImageOnFail(R.drawable.empty_image)
                .showImageForEmptyUri(0)
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .considerExifParams(true)
                .build();
        sdf = new SimpleDateFormat("dd-MM-yyyy HH:mm");
    }

    /**
     * displayedImages is static, so the fade-in record is shared by every adapter instance. Only a
     * non-null bitmap for a URI not yet in the list gets the 500 ms fade; later loads of that URI,
     * for example from cache, show at once.
     */
    private static class AnimateFirstDisplayListener extends SimpleImageLoadingListener {

        static final List<String> displayedImages = Collections.synchronizedList(new LinkedList<String>());

        @Override
        public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
            if (loadedImage != null) {
                ImageView imageView = (ImageView) view;
                boolean firstDisplay = !displayedImages.contains(imageUri);
                if (firstDisplay) {
                    FadeInBitmapDisplayer.animate(imageView, 500);
                    displayedImages.add(imageUri);
                }
            }
        }
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A fresh holder is built each call but is replaced by the tagged one when the row view is
        // recycled.
        ViewHolder holder = new ViewHolder();
        totalLoadedAppNotificationsCount = appNotifications.size();
        // Runs a COUNT query on the database for each row that is drawn.
        totalAppNotificationsCount = new Select(Method.count()).from(AppNotification.class).count();

        // Inflate a new row view or reuse the recycled one
        if (convertView == null) {
            // Inflates with attachToRoot false, so the parent supplies only layout params and the
            // list view adds the row itself.
            LayoutInflater layoutInflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = layoutInflater.inflate(R.layout.app_notification_item, parent, false);

            holder.titleTextView = (TextView) convertView.findViewById(R.id.app_notification_title);
            holder.postedDateTextView = (TextView) convertView.findViewById(R.id.app_notification_date_and_time);
            holder.descriptionTextView = (TextView) convertView.findViewById(R.id.app_notification_description);
            holder.appNotificationImageView = (ImageView) convertView.findViewById(R.id.app_notification_image);
            holder.appNotificationLoadingProgressBar = (ProgressBar) convertView.findViewById(R.id.app_notification_loading_progress_bar);

            // Storing the holder as the tag lets recycled rows skip the findViewById lookups.
            convertView.setTag(holder);
        } else
            holder = (ViewHolder) convertView.getTag();

        // Get the data item for this position
        holder.titleTextView.setText(Html.fromHtml(appNotifications.get(position).appNotificationTitle));
        holder.descriptionTextView.setText(Html.fromHtml(appNotifications.get(position).appNotificationDescription));

        holder.descriptionTextView.setLinkTextColor(Color.BLUE);
        System.out.println(holder.descriptionTextView);

        try {
            // Format then parse truncates to the minute; the result is rendered relative to now
            // with second resolution, e.g. "5 minutes ago".
            timePassedString = DateUtils.getRelativeTimeSpanString(sdf.parse(sdf.format(appNotifications.get(position).appNotificationDate)).getTime(),System.currentTimeMillis(),DateUtils.SECOND_IN_MILLIS);
        } catch (ParseException e1) {
        }
        holder.postedDateTextView.setText(timePassedString);
        // The image is shown only for a non-null URL that does not contain the text "null"
        // anywhere; otherwise the view is GONE and takes no space.
        if(appNotifications.get(position).appNotificationImageUrl != null && !appNotifications.get(position).appNotificationImageUrl.contains("null")){
            holder.appNotificationImageView.setVisibility(View.VISIBLE);
            if (holder.appNotificationImageAware == null) {
                // Created once per row view and reused for every position that recycled view later
                // shows.
                holder.appNotificationImageAware = new ImageViewAware(holder.appNotificationImageView, true);
            }
            imageLoader.displayImage(appNotifications.get(position).appNotificationImageUrl, holder.appNotificationImageAware, options, animateFirstListener);
        }else{
            holder.appNotificationImageView.setVisibility(View.GONE);
        }

        // Example: with 50 rows in the table and 20 loaded, position 19 gives 49 > 19, 19 == 19
        // and a nonzero position, so the spinner shows. If all 20 rows are loaded, 19 > 19 fails
        // and it stays hidden. Position 0 never shows it.
        if((totalAppNotificationsCount - 1 > position) && (totalLoadedAppNotificationsCount - 1 == position) && (position != 0)){
            // Tints the spinner grey and scales it to 80% in both directions.
            holder.appNotificationLoadingProgressBar.getIndeterminateDrawable().setColorFilter(Color.parseColor("#9E9E9E"), PorterDuff.Mode.SRC_ATOP);
            holder.appNotificationLoadingProgressBar.setScaleY(0.8f);
            holder.appNotificationLoadingProgressBar.setScaleX(0.8f);
            holder.appNotificationLoadingProgressBar.setVisibility(View.VISIBLE);
        }else{
            holder.appNotificationLoadingProgressBar.setVisibility(View.GONE);
        }
        return convertView;
    }

    /**
     * Caches the row's child views; appNotificationImageAware starts null and is filled on the
     * first image load.
     */
    private class ViewHolder {
        public TextView titleTextView;
        public TextView postedDateTextView;
        public TextView descriptionTextView;
        public ImageView appNotificationImageView;
        public ImageAware appNotificationImageAware;
        public ProgressBar appNotificationLoadingProgressBar;
    }
}
