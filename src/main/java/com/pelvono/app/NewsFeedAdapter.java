/*
 * Binds NewsFeed items to list rows, each showing a title, an HTML short message cut to four
 * lines, a formatted date and a rounded image loaded asynchronously through Universal Image
 * Loader. Row views are recycled, and their child views are cached in a ViewHolder stored as the
 * row's tag. The last loaded row, unless it is also the first, shows a loading spinner. Each row's
 * share area sends an analytics event and opens DetailedMessageActivity for that feed, and a
 * static listener fades in each image URI only the first time it loads.
 */
package com.pelvono.app;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.pelvono.app.model.NewsFeed;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;
import com.nostra13.universalimageloader.core.imageaware.ImageAware;
import com.nostra13.universalimageloader.core.imageaware.ImageViewAware;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.raizlabs.android.dbflow.sql.language.Method;
import com.raizlabs.android.dbflow.sql.language.Select;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

public class NewsFeedAdapter extends ArrayAdapter<NewsFeed> {

    /**
     * Replaced in the constructor by the same list handed to ArrayAdapter, so items added or
     * removed through the adapter show up here and positions match getCount.
     */
    List<NewsFeed> newsFeeds =  new ArrayList<>() ;
    SimpleDateFormat sdf;
    private ImageLoader imageLoader;

    DisplayImageOptions options;
    private Tracker mTracker ;
    private ImageLoadingListener animateFirstListener = new AnimateFirstDisplayListener();

    private static final String TAG = "NewsFeedAdapter";
    private long totalNewsfeedsCount = 0;
    private int totalLoadedNewsFeedsCount=  0;


    public NewsFeedAdapter(Context context, List<NewsFeed> newsFeeds) {
        super(context, R.layout.news_feed_item,newsFeeds);
        this.context =context;
        imageLoader = ImageLoader.getInstance();
        this.newsFeeds = newsFeeds;
        // Images get corners rounded by 5, use the empty_image drawable while loading, for a
        // missing URI and on failure, and are cached in memory and on disk so scrolling back does
        // not refetch them.
        options = new DisplayImageOptions.Builder()
                .displayer(new RoundedBitmapDisplayer(5))
                .showImageOnLoading(R.drawable.empty_image)
                .showImageForEmptyUri(R.drawable.empty_image)
                .showImageOnFail(R.drawable.empty_image)
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .considerExifParams(true)
                .build();
        // Renders feed dates as day-month-year with 24-hour hours and minutes, in the device's
        // default time zone.
        sdf = new SimpleDateFormat("dd-MM-yyyy HH:mm");
        // The application object must be an SPRWApplication, or this cast throws and the adapter
        // cannot be built.
        mTracker = ((SPRWApplication) context.getApplicationContext()).getDefaultTracker();
    }

    private final Context context;

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        ViewHolder viewHolder = new ViewHolder();
        // Read on every bind, so the spinner check below follows the list's current size.
        totalLoadedNewsFeedsCount =  newsFeeds.size();
        totalNewsfeedsCount =  new Select( Method.count()).from(NewsFeed.class).count();

        // A null convertView means a fresh row: inflate it, look up its children once and store
        // the holder as the tag; otherwise reuse the tagged holder.
        if(convertView == null)
        {
            LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.news_feed_item,parent,false);
            viewHolder.titleTextView = (TextView) convertView.findViewById(R.id.title);
            viewHolder.dateTextView = (TextView) convertView.findViewById(R.id.date_and_time);
            viewHolder.shortMessageTextView = (TextView) convertView.findViewById(R.id.short_message);
            viewHolder.newsFeedImageView = (ImageView) convertView.findViewById(R.id.display_icon);
            viewHolder.newsFeedLoadingProgressBar = (ProgressBar) convertView.findViewById(R.id.newsFeedLoadingProgressBar);
            convertView.setTag(viewHolder);
        }
        else
        {
            viewHolder =(ViewHolder)convertView.getTag();
        }
        viewHolder.titleTextView.setText(newsFeeds.get(position).feedTitle);
        viewHolder.shortMessageTextView.setEllipsize(TextUtils.TruncateAt.END);
        viewHolder.shortMessageTextView.setMaxLines(4);
        viewHolder.shortMessageTextView.setText(Html.fromHtml(newsFeeds.get(position).shortMessage));
        viewHolder.dateTextView.setText(sdf.format(newsFeeds.get(position).feedDate));
        // Built once per holder and reused on later binds of the same row view; true asks the
        // loader to measure the view's actual size.
        if(viewHolder.newsFeedImageAware == null) {
            viewHolder.newsFeedImageAware = new ImageViewAware(viewHolder.newsFeedImageView, true);
        }
        imageLoader.displayImage(newsFeeds.get(position).imageUrl,viewHolder.newsFeedImageAware,options,animateFirstListener);
        // Example: with 20 loaded feeds the spinner shows only at position 19; with a single feed,
        // position 0 is last but the spinner stays hidden.
        if(totalLoadedNewsFeedsCount-1 == position && position != 0)
        {
            // set visibility of loading items
            viewHolder.newsFeedLoadingProgressBar.getIndeterminateDrawable().setColorFilter(Color.parseColor("#9E9E9E"), android.graphics.PorterDuff.Mode.SRC_ATOP);
            viewHolder.newsFeedLoadingProgressBar.setScaleY(0.8f);
            viewHolder.newsFeedLoadingProgressBar.setScaleX(0.8f);
            viewHolder.newsFeedLoadingProgressBar.setVisibility(View.VISIBLE);

        }
        else
        {
            // Hidden explicitly because a recycled row may still carry the spinner from an earlier
            // bind.
            viewHolder.newsFeedLoadingProgressBar.setVisibility(View.GONE);
        }

        // share button settings
        viewHolder.shareImageButton = (LinearLayout) convertView.findViewById(R.id.share_button_layout);
        NewsFeed newsFeed= newsFeeds.get(position);

        // A new listener replaces the old one on each bind; it captures position and reads
        // newsFeeds at click time, so it takes whatever item then sits at that index.
        viewHolder.shareImageButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent  = new Intent(getContext(),DetailedMessageActivity.class);
                mTracker.send(new HitBuilders.EventBuilder()
                        .setCategory(PelvonoPreferences.NEWSFEED_SCREEN)
                        .setAction(PelvonoPreferences.ACTION_SHARE)
                        .setLabel(newsFeeds.get(position).feedHeading)

                        .build());
                // DetailedMessageActivity receives the feed id plus "share_item" as the marker of
                // where it was opened from.
                intent.putExtra("FEED_ID", newsFeeds.get(position).feedId);
                intent.putExtra("INTENT_FROM", "share_item");
                context.startActivity(intent);
            }
        });

        return convertView;
    }
    private class ViewHolder {
        public TextView titleTextView ;
        public TextView shortMessageTextView ;
        public TextView dateTextView ;
        public ImageAware newsFeedImageAware  ;
        public ImageView newsFeedImageView  ;
        public ProgressBar newsFeedLoadingProgressBar ;
        public LinearLayout shareImageButton;
    }
    private static class AnimateFirstDisplayListener extends SimpleImageLoadingListener {

        /**
         * Static, so seen URIs are shared by every adapter instance for the life of the process;
         * contains is a linear scan of this list.
         */
        static final List<String> displayedImages = Collections.synchronizedList(new LinkedList<String>());

        @Override
        public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
            // A load with no bitmap is ignored, so that URI can still fade in on a later
            // successful load.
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
}
