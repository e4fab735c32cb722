package com.pelvono.app;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Toast;

import com.pelvono.app.bluetoothcontroller.activity.BluetoothControllerActivity;
import com.pelvono.app.gcm.RegistrationIntentService;
import com.pelvono.app.notification.AppNotificationFragment;

/**
 * The launcher: the two news-feed tabs, Community Corner and Tech Mania. Its menu opens the other
 * screens over the tabs; on start it validates the stored user and checks the app's version.
 */
public class HomeActivity extends AppCompatActivity implements AppVersionValidatorListener, UserValidationListener {

    private static final String TAG = "HomeActivity";
    private String userId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_home);

        ViewPager viewPager = (ViewPager) findViewById(R.id.home_view_pager);
        viewPager.setAdapter(new NewsFeedTabAdapter(getSupportFragmentManager()));
        ((TabLayout) findViewById(R.id.home_tab_layout)).setupWithViewPager(viewPager);

        // An open screen covers the tabs until back is pressed.
        getSupportFragmentManager().addOnBackStackChangedListener(new FragmentManager.OnBackStackChangedListener() {
            @Override
            public void onBackStackChanged() {
                boolean screenOpen = getSupportFragmentManager().getBackStackEntryCount() > 0;
                findViewById(R.id.home_news_tabs).setVisibility(screenOpen ? View.GONE : View.VISIBLE);
                findViewById(R.id.home_screen_container).setVisibility(screenOpen ? View.VISIBLE : View.GONE);
                if (!screenOpen) {
                    setTitle(PelvonoPreferences.HOME_SCREEN);
                }
            }
        });

        userId = getSharedPreferences(PelvonoPreferences.APP_PREFERENCES, Context.MODE_PRIVATE)
                .getString(PelvonoPreferences.USER_ID_KEY, PelvonoPreferences.DEFAULT_USER_ID);
        new UserValidator(this).login(userId);
        try {
            new AppVersionValidator(this).execute(getPackageManager().getPackageInfo(getPackageName(), 0).versionCode);
        } catch (PackageManager.NameNotFoundException e) {
            Log.e(TAG, "No package info", e);
        }

        if ("message_listener_service".equals(getIntent().getStringExtra("INTENT_FROM"))) {
            showScreen(appNotificationFragment());
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.home, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.menu_notifications:
                showScreen(appNotificationFragment());
                return true;
            case R.id.menu_bluetooth_controller:
                startActivity(new Intent(this, BluetoothControllerActivity.class));
                return true;
            case R.id.menu_feedback:
                showScreen(new FeedbackFragment());
                return true;
            case R.id.menu_contact_us:
                showScreen(ContactUsFragment.newInstance());
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    private Fragment appNotificationFragment() {
        Bundle arguments = new Bundle();
        arguments.putString(PelvonoPreferences.USER_ID_KEY, userId);
        Fragment fragment = new AppNotificationFragment();
        fragment.setArguments(arguments);
        return fragment;
    }

    private void showScreen(Fragment screen) {
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.home_screen_container, screen)
                .addToBackStack(null)
                .commit();
    }

    @Override
    public void onUpdateAppReceived(String upgradeAction) {
        DialogInterface.OnClickListener openStore = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                try {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(PelvonoPreferences.PLAYSTORE_MARKET_URL + getPackageName())));
                } catch (ActivityNotFoundException e) {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(PelvonoPreferences.PLAYSTORE_FULL_URL + getPackageName())));
                }
            }
        };
        if (PelvonoPreferences.FORCE_UPGRADE.equals(upgradeAction)) {
            new AlertDialog.Builder(this)
                    .setTitle(PelvonoPreferences.FORCE_UPGRADE_TITLE)
                    .setMessage(PelvonoPreferences.FORCE_UPGRADE_MESSAGE)
                    .setCancelable(false)
                    .setPositiveButton(PelvonoPreferences.APP_UPDATE_YES, openStore)
                    .show();
        } else if (PelvonoPreferences.RECOMMENDED_UPGRADE.equals(upgradeAction)) {
            new AlertDialog.Builder(this)
                    .setTitle(PelvonoPreferences.RECOMMENDED_UPGRADE_TITLE)
                    .setMessage(PelvonoPreferences.RECOMMENDED_UPGRADE_MESSAGE)
                    .setPositiveButton(PelvonoPreferences.APP_UPDATE_YES, openStore)
                    .setNegativeButton(PelvonoPreferences.APP_UPDATE_NO, null)
                    .show();
        }
    }

    // UserValidator reports from its own thread.
    @Override
    public void onUserLoggedIn() {
        Intent registration = new Intent(this, RegistrationIntentService.class)
                .setAction(PelvonoPreferences.REGISTER_GCM_DEVICE)
                .putExtra(PelvonoPreferences.USER_ID_KEY, userId);
        RegistrationIntentService.enqueueWork(this, registration);
    }

    @Override
    public void onLoginFailed(final String reason) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(HomeActivity.this, reason, Toast.LENGTH_LONG).show();
            }
        });
    }
}
