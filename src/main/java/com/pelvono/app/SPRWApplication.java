/*
 * Sets up app-wide services once when the process starts and exposes them through a static
 * instance and getters. onCreate sets up analytics, the robot service and its Bluetooth
 * communicator, DBFlow, the local database, the Room database for the Bluetooth controller, the
 * initial data load and the image loader. It then resets the stored user id. DBFlow is initialized
 * before the initial data load.
 */
package com.pelvono.app;

import android.arch.persistence.room.Room;
import android.content.SharedPreferences;
import android.support.multidex.MultiDexApplication;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;
import com.pelvono.app.bluetoothcontroller.model.BluetoothControllerDatabase;
import com.pelvono.app.bluetoothcontroller.service.BluetoothCommunicator;
import com.pelvono.app.bluetoothcontroller.service.RobotService;
import com.pelvono.app.model.DataLoader;
import com.pelvono.app.model.PelvonoDatabase;
import com.nostra13.universalimageloader.cache.disc.naming.Md5FileNameGenerator;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;
import com.raizlabs.android.dbflow.config.FlowManager;

public class SPRWApplication extends MultiDexApplication {

    private static final String TAG = "SPRWApplication";

    private BluetoothControllerDatabase bluetoothControllerDatabase;
    /**
     * Set in onCreate and returned by getInstance.
     */
    private static SPRWApplication sprwApplication;

    private BluetoothCommunicator bluetoothCommunicator;

    private RobotService robotService;
    private static final String BLUETOOTH_CONTROLLER_DATABASE = "bluetooth_controller";

    @Override
    public void onCreate() {
        super.onCreate();
        sprwApplication = this;

        // getDefaultTracker relies on this, and it is null until onCreate has run.
        sAnalytics = GoogleAnalytics.getInstance(this);

        robotService = new RobotService(getApplicationContext());
        // getBluetoothCommunicator returns the robot service's own communicator rather than a
        // separate one.
        bluetoothCommunicator = robotService.getBluetoothCommunicator();

        FlowManager.init(this);

        // The database is opened for writing here so it exists before later code uses it; the
        // returned handle is not kept.
        new PelvonoDatabase(this).getWritableDatabase();

        // Room opens the file named bluetooth_controller lazily, on first use through the getter.
        bluetoothControllerDatabase = Room.databaseBuilder(getApplicationContext(), BluetoothControllerDatabase.class, BLUETOOTH_CONTROLLER_DATABASE).build();

        DataLoader dataLoader = new DataLoader();
        dataLoader.loadInitialData();

        //image caching in memory and on disk
        DisplayImageOptions defaultOptions = new DisplayImageOptions.Builder()
                .cacheOnDisc(true)
                .cacheInMemory(true)
                .imageScaleType(ImageScaleType.EXACTLY)
                .displayer(new FadeInBitmapDisplayer(300))
                .build();
        // Disk cache is 50 × 1024 × 1024 = 52,428,800 bytes, and files are named by an MD5 of the
        // image URI. LIFO order loads the most recently requested images first, and worker
        // priority is NORM_PRIORITY - 2, that is 3.
        ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(getApplicationContext())
                .threadPriority(Thread.NORM_PRIORITY - 2)
                .denyCacheImageMultipleSizesInMemory()
                .diskCacheSize(50 * 1024 * 1024)
                .discCacheFileNameGenerator(new Md5FileNameGenerator())
                .tasksProcessingOrder(QueueProcessingType.LIFO)
                .build();
        ImageLoader.getInstance().init(config);


        //Set user Id to -1 initially
        SharedPreferences prefs = getSharedPreferences("KIDO_PREFS", MODE_PRIVATE);
        // This runs on every process start, so any user id stored earlier is overwritten and does
        // not survive a restart.
        prefs.edit().putString("USER_ID", "-1").apply();
    }

    private static GoogleAnalytics sAnalytics;
    private static Tracker sTracker;

    /**
     * Created lazily on first call; synchronized so concurrent first calls create only one
     * tracker.
     */
    synchronized public Tracker getDefaultTracker() {
        if (sTracker == null) {
            sTracker = sAnalytics.newTracker("UA-XXXXXXXX-X");
        }

        return sTracker;
    }


    public BluetoothCommunicator getBluetoothCommunicator() {
        return bluetoothCommunicator;
    }

    public RobotService getRobotService() {
        return robotService;
    }

    public BluetoothControllerDatabase getBluetoothControllerDatabase() {
        return bluetoothControllerDatabase;
    }

    /**
     * Returns the object stored by onCreate. If called before that, it builds a new instance whose
     * onCreate never runs, so its getters return null.
     */
    public static SPRWApplication getInstance() {
        if (sprwApplication == null) {
            sprwApplication = new SPRWApplication();
        }
        return sprwApplication;
    }
}
