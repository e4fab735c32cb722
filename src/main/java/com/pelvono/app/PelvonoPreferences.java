/*
 * Holds only string constants shared across the app: preference and token keys, analytics screen
 * and action labels, server response values, feed and notification categories, user ids, and
 * app-upgrade levels with their dialog texts. It has no methods or state. Other classes compare
 * against or send these values, so changing a value changes what they write, match or report.
 */
package com.pelvono.app;

/**
 *
 * Contains all the static fields of Pelvono application
 */
public class PelvonoPreferences {

    public static final String APP_PREFERENCES = "KIDO_PREFS";
    public static final String REGISTRATION_COMPLETE = "REGISTRATION_COMPLETE";
    public static final String REGISTRATION_TOKEN = "REGISTRATION_TOKEN";
    public static final String TOKEN_SENT_TO_SERVER = "TOKEN_SENT_TO_SERVER";
    public static final String SEND_FCM_REG_TOKEN = "SEND_FCM_REG_TOKEN";
    public static final String LAST_TOKEN_SENT_TIME = "LAST_TOKEN_SENT_TIME";
    public static final String TOKEN_RECEIVED_BY_SERVER = "TOKEN_RECEIVED_BY_SERVER";
    public static final String REGISTER_GCM_DEVICE = "REGISTER_GCM_DEVICE";

    /* news feeds*/
    public static final String PAST_NEWS_FEEDS = "Past NewsFeeds" ;
    public static final String RECENT_NEWS_FEEDS = "Recent NewsFeeds" ;

    /* app notifications */
    public static final String RECENT_APP_NOTIFICATIONS = "Recent App Notifications" ;
    public static final String PAST_APP_NOTIFICATIONS = "Past App Notifications" ;

    // Analytic Constants
    public static final String HOME_SCREEN = "Home";
    public static final String TAB_COMMUNITY_CORNER = "Community Corner";
    public static final String TAB_TECH_MANIA = "Tech Mania" ;
    public static final String FEEDBACK_SCREEN = "Feedback";
    /**
     * NEWSFEED_SCREEN and ACTION_SHARE are sent by NewsFeedAdapter as the category and action of
     * its share event, so changing either splits those reports in analytics.
     */
    public static final String NEWSFEED_SCREEN = "NewsFeeds" ;
    public static final String APP_NOTIFICATIONS_SCREEN = "App Notifications" ;
    public static final String BLUETOOTH_CONTROLLER_SCREEN = "Bluetooth Controller";
    public static final String ACTION_SHARE = "Share";
    public static final String ACTION_SWIPE = "Swiped";
    public static final String ACTION_CALL = "Call";
    public static final String CONTACT_US_SCREEN = "Contact Us";
    public static final String PRIVACY_POLICY = "Privacy Policy";
    public static final String ACTION_SUBMIT = "Submit";
    public static final String ACTION_EMAIL = "Email";
    public static final String ACTION_SWITCHED = "Switched";
    public static final String ACTION_SEE_MORE = "See More";
    public static final String ANALYTICS_TRACKING_ID_DEMO = "YOUR_ANALYTICS_TRACKING_ID_DEMO";
    public static final String ANALYTICS_TRACKING_ID_LIVE = "YOUR_ANALYTICS_TRACKING_ID_LIVE";
    public static final String ACTION_VIEW = "View";
    public static final String ACTION_VIEW_NOTIFICATION = "View Notification";
    // response constants
    public static final  String FAILED_RESPONSE = "FAILED";
    public static final String INVALID_RESPONSE = "INVALID";
    public static final String SUCCESS_RESPONSE = "SUCCESS";

    public static final String RESPONSE_STATUS = "status";
    public static final String DEFAULT_FEED_LINK_URL = "https://company.example/blog" ;
    public static final String DEFAULT_FEED_LINK_NAME = "Example Blog" ;
    public static final String TECH_MANIA_OFFSET = "TECH_MANIA_OFFSET" ;
    public static final String TECH_MANIA = "TECH_UPDATES" ;
    public static final String COMMUNITY_CORNER = "PELVONO_NEWS" ;
    public static final String COMMUNITY_CORNER_OFFSET = "COMMUNITY_CORNER_OFFSET" ;
    public static final String DEFAULT_TIME_ZONE_FOR_DISPLAY = "IST";
    /**
     * Both store URLs end with "id=", so the application package name must be appended to form a
     * complete link.
     */
    public static final String PLAYSTORE_FULL_URL = "https://play.google.com/store/apps/details?id=";
    public static final String PLAYSTORE_MARKET_URL = "market://details?id=";
    // Notification extras
    public static final String NEWS_FEED_RECEIVED = "NEWS_FEED_RECEIVED" ;
    public static final String APP_NOTIFICATION_RECEIVED = "APP_NOTIFICATION_RECEIVED" ;
    public static final String  IS_ADMIN_KEY = "IS_ADMIN";
    /**
     * IS_ADMIN holds the string "0", not a boolean or number, so it can only be matched by string
     * equality.
     */
    public static final String IS_ADMIN = "0" ;
    public static final String USER_ID_KEY = "USER_ID" ;
    /**
     * Lowercase category strings; String.equals comparisons against them are case-sensitive.
     */
    public static final String NEWS_FEED_CATEGORY = "news_feed";
    public static final String TEST_CATEGORY = "test";
    public static final String APP_NOTIFICATION_CATEGORY =  "app_notification";
    public static final String RECENT_LOADER = "recent";
    public static final String OLD_LOADER = "old";
    public static final String ADMIN_USER_ID = "admin";
    public static final String GUEST_USER_ID = "guest";
    public static final String TEST_USER_ID = "test";
    /**
     * DEFAULT_USER_ID is the string "-1", distinct from the admin, guest and test ids above it.
     */
    public static final String DEFAULT_USER_ID =  "-1";




    /**
     * Three upgrade levels; only the recommended and force levels have a title and message below,
     * while the optional level has none.
     */
    public static final String RECOMMENDED_UPGRADE = "RECOMMENDED_UPGRADE";
    public static final String FORCE_UPGRADE =  "FORCE_UPGRADE";
    public static final String OPTIONAL_UPGRADE =  "OPTIONAL_UPGRADE";
    public static final String DEVICE_OS = "ANDROID";
    /**
     * Joined by plain concatenation with WEB_SERVER_URL, which has no trailing slash, this path
     * yields exactly one separator.
     */
    public static final String APP_VERSION_CODE_URL = "/app/version";
    public static final String RECOMMENDED_UPGRADE_TITLE = "Newer Version Available";
    public static final String FORCE_UPGRADE_TITLE = "Update Required";
    public static final String RECOMMENDED_UPGRADE_MESSAGE = "There is an update available for this application. Do you want to upgrade now?";
    public static final String FORCE_UPGRADE_MESSAGE = "There is newer version of this application available. Please update your application to continue.";
    /**
     * Button labels for the upgrade dialogs: APP_UPDATE_YES accepts the update and APP_UPDATE_NO
     * declines it.
     */
    public static final  String APP_UPDATE_YES = "Update";
    public static final String APP_UPDATE_NO = "No, Thanks";
    public static final String WEB_SERVER_URL = "https://company.example";

}
