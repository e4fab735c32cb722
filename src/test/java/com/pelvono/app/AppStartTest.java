/*
 * Checks what a fresh start sets up before any user action: the application object is
 * SPRWApplication, the database already holds the contact row, and HomeActivity builds a tab
 * layout whose first two tabs carry their titles.
 */
package com.pelvono.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.support.design.widget.TabLayout;

import com.pelvono.app.model.ContactUs;
import com.raizlabs.android.dbflow.sql.language.Select;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    @Rule
    public StubServerRule stub = new StubServerRule();

    @Test
    public void appStartsWithContactUsSeededAndBothTabs() {
        assertTrue(RuntimeEnvironment.getApplication() instanceof SPRWApplication);
        // No screen has run yet, so this row must come from the application's own start;
        // querySingle gives null on an empty table, which would fail the next line.
        ContactUs contactUs = new Select().from(ContactUs.class).querySingle();
        assertEquals(1, contactUs.contactId);
        assertEquals("info@company.example", contactUs.email);

        HomeActivity home = Robolectric.setupActivity(HomeActivity.class);
        TabLayout tabs = home.findViewById(R.id.home_tab_layout);
        assertEquals("Community Corner", tabs.getTabAt(0).getText().toString());
        assertEquals("Tech Mania", tabs.getTabAt(1).getText().toString());
    }
}
