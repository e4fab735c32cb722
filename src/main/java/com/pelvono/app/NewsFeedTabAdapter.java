/*
 * Supplies the two news tabs to a view pager: position 0 is PELVONO_NEWS, titled Community Corner,
 * and position 1 is TECH_UPDATES, titled Tech Mania, each a new NewsFeedFragment built with its
 * category. getCount reads the static noOfTabs, so it must stay in step with the cases in getItem
 * and getPageTitle.
 */
package com.pelvono.app;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

public class NewsFeedTabAdapter extends FragmentPagerAdapter {

    public static int noOfTabs = 2;
    /**
     * Records only the category of the last fragment built.
     */
    String feedCategory = null;

    public NewsFeedTabAdapter(FragmentManager fm) {
        super(fm);
    }

    @Override
    public Fragment getItem(int position) {
        switch (position) {
            case 0:
                feedCategory = "PELVONO_NEWS";
                return new NewsFeedFragment(feedCategory);
            case 1:
                feedCategory = "TECH_UPDATES";
                return new NewsFeedFragment(feedCategory);
            default:
                return null;
        }
    }

    @Override
    public int getCount() {
        return noOfTabs;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        switch (position) {
            case 0:
                return "Community Corner";
            case 1:
                return "Tech Mania";
            default:
                return null;
        }
    }
}
