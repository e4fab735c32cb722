package com.pelvono.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.pelvono.stubserver.StubServer;

import dalvik.system.CloseGuard;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.FileOutputStream;
import java.nio.file.Paths;
import java.time.Duration;

/**
 * The app's start (see README): Robolectric, the app's host here, creates SPRWApplication and
 * launches the manifest's launcher activity; this prints the texts the screen shows once its
 * loads have settled and saves a screenshot in app/target/screen.png. Without -Dpelvono.server it
 * starts the stub server in-process with -Dpelvono.data (default: the sample data file).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    static {
        // The app opens databases it never closes; leave their leak reports out of the output.
        CloseGuard.setReporter((message, allocationSite) -> { });
    }

    @Test
    public void start() throws Exception {
        if (System.getProperty("pelvono.server") == null) {
            StubServer server = StubServer.start(0, Paths.get(System.getProperty("pelvono.data", "../stubs/server/sample-data.json")));
            System.setProperty("pelvono.server", server.getUrl());
        }
        Activity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        settle(3000);
        show(home.getWindow().getDecorView());
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            show(dialog.getWindow().getDecorView());
        }
        screenshot(home.getWindow().getDecorView());
    }

    /** Lets background loads finish and runs what they post to the main thread. */
    static void settle(long millis) throws InterruptedException {
        for (long waited = 0; waited < millis; waited += 100) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(100);
        }
    }

    static void show(View root) {
        System.out.println("=== Screen ===");
        printTexts(root);
    }

    private static void printTexts(View view) {
        if (view.getVisibility() != View.VISIBLE || !view.getGlobalVisibleRect(new Rect())) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                printTexts(group.getChildAt(i));
            }
        }
    }

    private static void screenshot(View root) throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: app/target/screen.png");
    }
}
