/*
 * Saves NewsFeed and Feedback models with save() and delete(), then reads them back through Select
 * queries to check updates by id, filtering, sorting, paging, counting and generated ids. The
 * exact counts asserted assume that each test starts with empty tables. feed() builds the NewsFeed
 * rows, deriving every text field from the id and the date from the given milliseconds.
 */
package com.pelvono.app.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.raizlabs.android.dbflow.sql.language.Method;
import com.raizlabs.android.dbflow.sql.language.Select;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Date;
import java.util.List;

/** The DBFlow replacement in stubs/dbflow, through the app's own models and adapters. */
@RunWith(RobolectricTestRunner.class)
public class DbFlowReplacementTest {

    public static NewsFeed feed(int id, String category, long time) {
        NewsFeed feed = new NewsFeed();
        feed.feedId = id;
        feed.feedTitle = "Feed " + id;
        feed.feedCategory = category;
        feed.feedDate = new Date(time);
        feed.shortMessage = "Message " + id;
        feed.detailedDescription = "Description " + id;
        return feed;
    }

    @Test
    public void newsFeedSavedTwiceWithTheSameIdIsOneUpdatedRow() {
        // Both saves carry feedId 7, so the second save is expected to overwrite the first row's
        // title and date (1000 becomes 2000) rather than add a second row.
        feed(7, "PELVONO_NEWS", 1000L).save();
        NewsFeed changed = feed(7, "PELVONO_NEWS", 2000L);
        changed.feedTitle = "Changed";
        changed.save();

        List<NewsFeed> feeds = new Select().from(NewsFeed.class).queryList();
        assertEquals(1, feeds.size());
        assertEquals("Changed", feeds.get(0).feedTitle);
        assertEquals(2000L, feeds.get(0).feedDate.getTime());
    }

    @Test
    public void selectAppliesWhereOrderLimitAndOffset() {
        for (int id = 1; id <= 5; id++) {
            feed(id, "PELVONO_NEWS", id * 1000L).save();
        }
        feed(6, "TECH_UPDATES", 9000L).save();

        // Ids 1 to 5 are PELVONO_NEWS, dated 1000 to 5000 ms, and the WHERE clause filters out id
        // 6. Newest first gives 5, 4, 3, 2, 1; offset 1 skips 5 and limit 2 keeps 4 and 3. The
        // count sees the same five rows.
        List<NewsFeed> page = new Select().from(NewsFeed.class)
                .where(NewsFeed_Table.feedCategory.eq("PELVONO_NEWS"))
                .orderBy(NewsFeed_Table.feedDate, false)
                .limit(2)
                .offset(1)
                .queryList();
        assertEquals(2, page.size());
        assertEquals(4, page.get(0).feedId);
        assertEquals(3, page.get(1).feedId);
        assertEquals(5L, new Select(Method.count()).from(NewsFeed.class)
                .where(NewsFeed_Table.feedCategory.eq("PELVONO_NEWS")).count());
        assertEquals(6, new Select().from(NewsFeed.class).where(NewsFeed_Table.feedId.is(6)).querySingle().feedId);
    }

    @Test
    public void feedbackInsertGetsItsIdAndDeleteRemovesTheRow() {
        Feedback first = new Feedback();
        first.name = "Asha";
        first.save();
        Feedback second = new Feedback();
        second.name = "Ravi";
        second.save();

        // Each id comes from the insert, so the second save gets the first's id plus one. After
        // the first row is deleted, only Ravi's row remains, and querySingle returns it without
        // any condition.
        assertTrue(first.feedbackId > 0);
        assertEquals(first.feedbackId + 1, second.feedbackId);
        first.delete();
        assertEquals(1L, new Select(Method.count()).from(Feedback.class).count());
        assertEquals("Ravi", new Select().from(Feedback.class).querySingle().name);
    }
}
