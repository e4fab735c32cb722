package com.pelvono.app;

import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;

/**
 * The launcher: the two news-feed tabs, Community Corner and Tech Mania.
 */
public class HomeActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_home);

        ViewPager viewPager = (ViewPager) findViewById(R.id.home_view_pager);
        viewPager.setAdapter(new NewsFeedTabAdapter(getSupportFragmentManager()));
        ((TabLayout) findViewById(R.id.home_tab_layout)).setupWithViewPager(viewPager);
    }
}
