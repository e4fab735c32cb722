/*
 * Shows one news feed item, read from the local database by the FEED_ID extra, and lets the user
 * open its link or share a screenshot of it. onCreate looks the item up, fills the heading, body,
 * link and image views, wires the link and share-button taps, and sends analytics hits through the
 * application's shared tracker. The INTENT_FROM extra adds extra behavior: either a
 * notification-open event or an automatic share once the image has loaded. Sharing draws the
 * scroll view's content into a bitmap, saves it as a PNG and passes a FileProvider content URI to
 * a chooser.
 */
package com.pelvono.app;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.content.FileProvider;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.text.Html;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.pelvono.app.model.NewsFeed;
import com.pelvono.app.model.NewsFeed_Table;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.raizlabs.android.dbflow.sql.language.Select;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

public class DetailedMessageActivity extends AppCompatActivity {

    private static final String TAG = "DetailedMessageActivity";
    private Tracker mTracker;
    /**
     * Launch source taken from the INTENT_FROM extra; only "message_listener_service" and
     * "share_item" change behavior, and any other value, including null, gets the default path.
     */
    String intentFrom = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_detailed_message);

        // Obtain the shared Tracker instance.
        SPRWApplication application = (SPRWApplication) getApplication();
        mTracker = application.getDefaultTracker();

        ActionBar actionBar = getSupportActionBar();
        actionBar.setHomeButtonEnabled(true);
        actionBar.setDisplayHomeAsUpEnabled(true);

        Bundle extras = getIntent().getExtras();
        // A missing FEED_ID reads as 0 from the Bundle, so the query below then looks for feed id
        // 0.
        final int feedId = extras.getInt("FEED_ID");
        intentFrom = extras.getString("INTENT_FROM");
        Log.e(TAG, "intentFrom: " + intentFrom);

        // DBFlow query for at most one row whose feedId matches; null when no row exists, which
        // leads to the toast at the end of onCreate.
        final NewsFeed newsFeed = new Select().from(NewsFeed.class).where(NewsFeed_Table.feedId.is(feedId)).querySingle();

        if (newsFeed != null) {
            actionBar.setTitle(newsFeed.feedTitle);
            TextView newsFeedHeading = (TextView) findViewById(R.id.news_feed_heading);
            TextView newsFeedDetailedMessage = (TextView) findViewById(R.id.detail_message);

            newsFeedDetailedMessage.setLinkTextColor(Color.BLUE);

            // A heading that is null or contains the text "null" counts as absent. In that case
            // the description is rendered as HTML with &nbsp; turned into spaces. Otherwise it is
            // shown as plain text.
            if(newsFeed.feedHeading == null || newsFeed.feedHeading.contains("null")){
                newsFeedHeading.setVisibility(View.GONE);
                String convertHTML = newsFeed.detailedDescription.replace("&nbsp;", " ");
                newsFeedDetailedMessage.setText(Html.fromHtml(convertHTML));
            } else {
                newsFeedHeading.setVisibility(View.VISIBLE);
                newsFeedHeading.setText(newsFeed.feedHeading);
                newsFeedDetailedMessage.setText(newsFeed.detailedDescription);
            }
            // Sends the heading as the screen name even when the heading is null or "null".
            sendScreenName(newsFeed.feedHeading);
            final ImageView newsFeedImage = (ImageView) findViewById(R.id.feed_image);
            final TextView newsFeedLink = (TextView) findViewById(R.id.feed_link_text_view);
            final TextView newsFeedLinkName = (TextView) findViewById(R.id.feed_link_url_name_text_view);

            // With no usable link name both link views are hidden; otherwise only the label text
            // is set and the views keep their layout visibility.
            if(newsFeed.feedLinkName == null || newsFeed.feedLinkName.contains("null")){
                newsFeedLink.setVisibility(View.GONE);
                newsFeedLinkName.setVisibility(View.GONE);
            } else {
                newsFeedLinkName.setText(newsFeed.feedLinkName);
            }

            // Logs a "See More" event, then opens the item's trimmed link in an external viewer,
            // or a fixed blog address when the link is null or contains "null".
            newsFeedLinkName.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mTracker.send(new HitBuilders.EventBuilder()
                                    .setCategory("NewsFeeds")
                                    .setAction("See More")
                                    .setLabel(newsFeed.feedHeading)
                                    .build()
                    );
                    Intent externalUrlIntent = null;
                    if(newsFeed.feedLink == null || newsFeed.feedLink.contains("null")){
                        externalUrlIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://makers.example/blog"));
                    } else {
                        externalUrlIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(newsFeed.feedLink.trim()));
                    }
                    startActivity(externalUrlIntent);
                }
            });

            // Images are cached in memory and on disk, and the view is cleared before each load.
            // The same placeholder drawable shows while loading, for an empty URI and on failure.
            final DisplayImageOptions options = new DisplayImageOptions.Builder()
                    .cacheInMemory(true)
                    .cacheOnDisc(true)
                    .resetViewBeforeLoading(true)
                    .showImageForEmptyUri(R.drawable.empty_image)
                    .showImageOnFail(R.drawable.empty_image)
                    .showImageOnLoading(R.drawable.empty_image).build();
            final ImageLoader imageLoader = ImageLoader.getInstance();

            final FloatingActionButton fab = (FloatingActionButton) findViewById(R.id.floating_share_button);
            fab.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    shareItem(newsFeed);
                }
            });

            // Records that the screen was opened from a notification, labelled with the heading.
            if("message_listener_service".equals(intentFrom)){
                mTracker.send(new HitBuilders.EventBuilder()
                                .setCategory("NewsFeeds")
                                .setAction("View Notification")
                                .setLabel(newsFeed.feedHeading)
                                .build()
                );
            }

            // For the "share_item" path, the load is posted to the image view's queue. After the
            // image arrives, a 250 ms delay gives the view time to draw it before shareItem
            // captures the screen.
            if(intentFrom != null && intentFrom.equals("share_item")){
                // Share once the image has been loaded into the view
                newsFeedImage.post(new Runnable() {
                    @Override
                    public void run() {
                        imageLoader.displayImage(newsFeed.imageUrl, newsFeedImage, options, new SimpleImageLoadingListener() {
                            @Override
                            public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                                super.onLoadingComplete(imageUri, view, loadedImage);
                                new Handler().postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        shareItem(newsFeed);
                                    }
                                }, 250);
                            }
                        });
                    }
                });
            }
            else {
                // Normal path: load the image asynchronously without sharing.
                imageLoader.displayImage(newsFeed.imageUrl, newsFeedImage, options);
            }
        } else {
            // The activity stays open with its unfilled layout; only the toast reports the missing
            // item.
            Toast.makeText(getApplicationContext(), "Cannot load the page!!", Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
       // No menu is inflated; returning true still lets the action bar handle its up button.
       return true;
    }

    /**
     * Every item, including the home/up arrow enabled in onCreate, behaves as back.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        onBackPressed();
        return true;
    }

    @Override
    public void onBackPressed() {
        this.finish();
        super.onBackPressed();
    }

    /**
     * Builds an ACTION_SEND intent with the screenshot URI from getLocalBitmapUri. That URI is
     * null if the capture or write failed, so the stream extra can be null. The text is "More at :
     * " plus the link, or the short message when the link is null or contains "null".
     */
    public void shareItem(NewsFeed newsFeed) {
        Uri localBitmapUri = getLocalBitmapUri();
        Intent shareIntent = new Intent();
        shareIntent.setAction(Intent.ACTION_SEND);
        shareIntent.setType("image/*");

        shareIntent.putExtra(Intent.EXTRA_TITLE, newsFeed.feedHeading);

        if (newsFeed.feedLink == null || newsFeed.feedLink.contains("null")) {
            shareIntent.putExtra(Intent.EXTRA_TEXT, newsFeed.shortMessage);
        } else {
            shareIntent.putExtra(Intent.EXTRA_TEXT, "More at : " + newsFeed.feedLink);
        }

        shareIntent.putExtra(Intent.EXTRA_STREAM, localBitmapUri);

        // Grants the receiving app temporary read access to the content URI in the stream extra.
        shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        startActivity(Intent.createChooser(shareIntent, "Share via"));
    }

    /**
     * Captures the whole scroll content, not just the visible part, by drawing the ScrollView's
     * first child into a bitmap of that child's full size. ARGB_8888 uses 4 bytes per pixel, so a
     * 1080 x 4000 child needs about 17 MB. Returns null when the scroll view is missing or the
     * file write fails.
     */
    public Uri getLocalBitmapUri(){
        View view = findViewById(R.id.scroll_login_form);
        if (view == null) {
            return null;
        }
        view.setDrawingCacheEnabled(true);

        ScrollView scrollView = (ScrollView) findViewById(R.id.scroll_login_form);

        Bitmap bitmap = Bitmap.createBitmap(scrollView.getChildAt(0).getWidth(), scrollView.getChildAt(0).getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        scrollView.getChildAt(0).draw(canvas);

        // Timestamped name, news_feed_<millis>.png, in the public Downloads folder, so each call
        // adds a new file.
        File file =  new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "news_feed_" + System.currentTimeMillis() + ".png");
        file.getParentFile().mkdirs();
        try (FileOutputStream  out = new FileOutputStream(file)) {
            // PNG is lossless, so Bitmap.compress ignores the quality argument of 90.
            bitmap.compress(Bitmap.CompressFormat.PNG, 90, out);
            out.flush();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            return null;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }

        // FileProvider.getUriForFile throws IllegalArgumentException if the file lies outside the
        // paths configured for this authority.
        return FileProvider.getUriForFile(this, "com.pelvono.app.fileprovider", file);
    }

    /**
     * Hides the share-button row before drawing the scroll content so it is left out of the image,
     * and shows it again on the failure and success paths. The image goes to
     * cache/images/image.png, which is overwritten by every call.
     */
    public void shareItemWithoutStore(NewsFeed newsFeed){
        LinearLayout shareButtonLayout = (LinearLayout) findViewById(R.id.share_button_layout);
        shareButtonLayout.setVisibility(View.GONE);
        View view = findViewById(R.id.scroll_login_form);
        if (view == null) {
            return;
        }
        view.setDrawingCacheEnabled(true);

        ScrollView scrollView = (ScrollView) findViewById(R.id.scroll_login_form);

        Bitmap bitmap = Bitmap.createBitmap(scrollView.getChildAt(0).getWidth(), scrollView.getChildAt(0).getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        scrollView.getChildAt(0).draw(canvas);

        try {
            File mydir = new File(getCacheDir(), "images");
            mydir.mkdirs();

            try (FileOutputStream out = new FileOutputStream(mydir + "/image.png")) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }

        } catch (FileNotFoundException e) {
            e.printStackTrace();
            shareButtonLayout.setVisibility(View.VISIBLE);
            return;
        } catch (IOException e) {
            e.printStackTrace();
            shareButtonLayout.setVisibility(View.VISIBLE);
            return;
        }

        File imagePath = new File(getCacheDir(), "images");
        File newFile = new File(imagePath, "image.png");
        Uri contentUri = FileProvider.getUriForFile(this, "com.pelvono.app.fileprovider", newFile);
        shareButtonLayout.setVisibility(View.VISIBLE);
        if (contentUri != null) {
            Intent shareIntent = new Intent();
            shareIntent.setAction(Intent.ACTION_SEND);
            shareIntent.setType("image/*");
            // Html.fromHtml(...).toString() strips markup, so the chooser gets plain text for the
            // title and body.
            shareIntent.putExtra(Intent.EXTRA_TITLE, Html.fromHtml(newsFeed.feedHeading).toString());
            // Unlike shareItem, only a null link falls back to the detailed description; a link
            // containing "null" is still sent.
            if(newsFeed.feedLink != null) {
                shareIntent.putExtra(Intent.EXTRA_TEXT, Html.fromHtml(newsFeed.feedLink).toString());
            } else {
                shareIntent.putExtra(Intent.EXTRA_TEXT, Html.fromHtml(newsFeed.detailedDescription).toString());
            }

            // temp permission for receiving app to read this file
            shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            shareIntent.setDataAndType(contentUri, getContentResolver().getType(contentUri));
            shareIntent.putExtra(Intent.EXTRA_STREAM, contentUri);
            startActivity(Intent.createChooser(shareIntent, "Choose an app"));
        }
    }

    /**
     * The screen name stays set on the tracker, so later hits from it carry this title too.
     */
    private void sendScreenName(String title){
        mTracker.setScreenName(title);
        mTracker.send(new HitBuilders.ScreenViewBuilder().build());
    }
}
