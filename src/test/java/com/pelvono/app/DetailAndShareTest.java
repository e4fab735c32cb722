/*
 * Drives the detail screen as the news tab opens it: each test loads the tab's three server feeds,
 * clicks a row and builds DetailedMessageActivity from the intent the home screen started. It
 * checks the shown title, heading, text and link actions, the toast for an unknown feed id, and
 * the share flow, which writes a PNG into the public Download folder and offers it through
 * FileProvider inside a chooser.
 */
package com.pelvono.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Path;
import java.nio.file.Paths;

/** Opening a feed from its tab, the detail screen, and sharing from the detail screen or a row. */
@RunWith(RobolectricTestRunner.class)
public class DetailAndShareTest {

    @Rule
    public StubServerRule stub = new StubServerRule();

    private HomeActivity home;
    private NewsFeedFragment tab;

    /** On a device the public Download folder lies in the external storage that FileProvider's root names. */
    private final Path storage = Paths.get("target", "external-storage").toAbsolutePath();

    /**
     * Points both Environment's external storage and its public directories at one folder under
     * target, so the shared PNG ends up where sharedIntent looks for it.
     */
    @Before
    public void deviceStorage() {
        ShadowEnvironment.setExternalStorageDirectory(storage);
        ShadowEnvironment.setExternalStoragePublicDirectory(storage);
    }

    /**
     * Positions follow the list order 3, 2, 1, newest first, so 0 opens feed 3 and 2 opens feed 1.
     * setSelection plus an idle main looper lays the row out first; performItemClick then needs
     * the row's child view, whose index is the position minus the first visible position.
     */
    private DetailedMessageActivity openRow(int position) {
        home = NewsFeedTabsTest.startHome();
        tab = NewsFeedTabsTest.loadedTab(home, 3);
        ListView list = tab.getListView();
        list.setSelection(position);
        shadowOf(Looper.getMainLooper()).idle();
        list.performItemClick(list.getChildAt(position - list.getFirstVisiblePosition()), position, position);
        Intent intent = shadowOf(home).getNextStartedActivity();
        assertEquals(DetailedMessageActivity.class.getName(), intent.getComponent().getClassName());
        // The intent is only recorded by the shadow, not launched, so the detail screen is built
        // here from it and run up to resumed.
        return Robolectric.buildActivity(DetailedMessageActivity.class, intent).setup().get();
    }

    private static String text(DetailedMessageActivity detail, int id) {
        return ((TextView) detail.findViewById(id)).getText().toString();
    }

    @Test
    public void tappingARowShowsTheFeedWithItsHeadingAndLink() {
        DetailedMessageActivity detail = openRow(1);

        assertEquals("Middle news", detail.getSupportActionBar().getTitle());
        assertEquals("Second heading", text(detail, R.id.news_feed_heading));
        assertEquals("Second description", text(detail, R.id.detail_message));
        detail.findViewById(R.id.feed_link_url_name_text_view).performClick();
        // The link text's tap starts an activity whose data is the feed's own link.
        assertEquals(Uri.parse("https://company.example/second"), shadowOf(detail).getNextStartedActivity().getData());
    }

    @Test
    public void aFeedWithoutHeadingShowsItsHtmlTextAndALinkNameWithoutLinkOpensTheBlog() {
        // Row 2 is feed 1, which has no heading and no link name, so both views are GONE.
        DetailedMessageActivity first = openRow(2);
        assertEquals(View.GONE, first.findViewById(R.id.news_feed_heading).getVisibility());
        assertEquals("First description", text(first, R.id.detail_message));
        assertEquals(View.GONE, first.findViewById(R.id.feed_link_url_name_text_view).getVisibility());

        // Row 0 is feed 3, whose link name has no link of its own; its tap opens the blog address
        // instead.
        DetailedMessageActivity third = openRow(0);
        assertEquals("More news", text(third, R.id.feed_link_url_name_text_view));
        third.findViewById(R.id.feed_link_url_name_text_view).performClick();
        assertEquals(Uri.parse("https://makers.example/blog"), shadowOf(third).getNextStartedActivity().getData());
    }

    @Test
    public void anUnknownFeedShowsItsToast() {
        // No feed has id 999, so the screen cannot load one and only the toast shows.
        Intent intent = new Intent().putExtra("FEED_ID", 999);
        Robolectric.buildActivity(DetailedMessageActivity.class, intent).setup();

        assertEquals("Cannot load the page!!", ShadowToast.getTextOfLatestToast());
    }

    /**
     * Checks the share chain and returns the inner SEND intent: the started activity is a chooser
     * wrapping it, its stream is a FileProvider content URI under the downloads path, and the
     * named file in Download decodes to an image wider than zero, so a real PNG was written.
     */
    private Intent sharedIntent(DetailedMessageActivity detail) throws Exception {
        Intent chooser = shadowOf(detail).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        Uri png = share.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("com.pelvono.app.fileprovider", png.getAuthority());
        assertEquals("/downloads/" + png.getLastPathSegment(), png.getPath());
        File file = new File(storage.resolve("Download").toFile(), png.getLastPathSegment());
        assertTrue(BitmapFactory.decodeFile(file.getPath()).getWidth() > 0);
        return share;
    }

    @Test
    public void theDetailShareButtonSharesThePngWithTitleAndLink() throws Exception {
        DetailedMessageActivity detail = openRow(1);
        // Tapped through its frame, the button's word lies above it and must pass the tap on.
        ViewGroup frame = (ViewGroup) detail.findViewById(R.id.floating_share_button).getParent();
        assertEquals("Share", ((TextView) frame.getChildAt(1)).getText().toString());
        // A DOWN then UP at (28, 28), inside the frame where the label overlaps the button, makes
        // one tap; idling the looper then runs the work the click posted.
        for (int action : new int[]{MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) {
            frame.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, 28, 28, 0));
        }
        shadowOf(Looper.getMainLooper()).idle();

        Intent share = sharedIntent(detail);
        assertEquals("Second heading", share.getStringExtra(Intent.EXTRA_TITLE));
        assertEquals("More at : https://company.example/second", share.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void aRowShareButtonSharesOnceTheImageHasLoaded() throws Exception {
        // The row's share button doesn't share from the list: it opens the detail screen marked
        // share_item, which then shares by itself with no further tap.
        home = NewsFeedTabsTest.startHome();
        tab = NewsFeedTabsTest.loadedTab(home, 3);
        tab.getListView().getChildAt(0).findViewById(R.id.share_button_layout).performClick();
        Intent intent = shadowOf(home).getNextStartedActivity();
        assertEquals("share_item", intent.getStringExtra("INTENT_FROM"));

        DetailedMessageActivity detail = Robolectric.buildActivity(DetailedMessageActivity.class, intent).setup().get();
        // Nothing is started until the image has loaded, so the test waits for the chooser instead
        // of reading it at once.
        StubServerRule.waitFor(() -> shadowOf(detail).peekNextStartedActivity() != null);

        assertEquals("Third", sharedIntent(detail).getStringExtra(Intent.EXTRA_TEXT));
    }
}
