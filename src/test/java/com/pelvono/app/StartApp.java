package com.pelvono.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.service.notification.StatusBarNotification;
import android.support.v4.app.JobRunner;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.TextView;

import com.google.firebase.messaging.RemoteMessage;
import com.google.firebase.provider.FirebaseInitProvider;
import com.pelvono.app.bluetoothcontroller.RobotStandIn;
import com.pelvono.app.gcm.MessageListenerService;
import com.pelvono.app.gcm.RegistrationIntentService;
import com.pelvono.stubserver.StubServer;

import dalvik.system.CloseGuard;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.FileOutputStream;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.HashSet;
import java.util.Set;

/**
 * The app's start (see README): Robolectric, the app's host here, creates SPRWApplication and
 * launches the manifest's launcher activity. The start plays the device's part too: it starts the
 * activities the app asks for, runs the jobs it enqueues and creates FirebaseInitProvider. Once the
 * loads have settled it prints the texts the screen shows, then performs the steps given in
 * -Dpelvono.steps (see README), printing the screen after each, and saves a screenshot of the last
 * screen in app/target/screen.png. Without -Dpelvono.server it starts the stub server in-process
 * with -Dpelvono.data (default: the sample data file).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    static {
        // The app opens databases it never closes; leave their leak reports out of the output.
        CloseGuard.setReporter((message, allocationSite) -> { });
    }

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Only the top controller is resumed; each one below it was paused when a new screen opened
     * over it.
     */
    private final Deque<ActivityController<? extends Activity>> screens = new ArrayDeque<>();
    /**
     * Ids of notifications already printed, so each one is printed once even though it stays
     * active.
     */
    private final Set<Integer> shownNotifications = new HashSet<>();
    private RobotStandIn robot;
    /**
     * Index of the next robot.received line to print.
     */
    private int robotLinesShown;
    /**
     * Set once the robot has been announced, so it is announced only on the first discovery.
     */
    private boolean robotAnnounced;
    private String lastToast;

    @Test
    public void start() throws Exception {
        // Port 0 lets the stub server take any free port. Its URL is then published as
        // pelvono.server, so anything reading that property later finds it.
        if (System.getProperty("pelvono.server") == null) {
            StubServer server = StubServer.start(0, Paths.get(System.getProperty("pelvono.data", "../stubs/server/sample-data.json")));
            System.setProperty("pelvono.server", server.getUrl());
        }
        // Points external storage at a directory under target, so files the app writes there land
        // in the build output.
        Path storage = Paths.get("target", "external-storage").toAbsolutePath();
        ShadowEnvironment.setExternalStorageDirectory(storage);
        ShadowEnvironment.setExternalStoragePublicDirectory(storage);
        Robolectric.setupContentProvider(FirebaseInitProvider.class, "com.pelvono.app.firebaseinitprovider");
        JobRunner.install(app, RegistrationIntentService.class);

        open(new Intent(app, HomeActivity.class));
        // Gives the start-up loads three seconds to finish before the first screen is printed.
        settle(3000);
        show();
        // Steps are separated by ';'. Blank steps are skipped, so a trailing ';' does no harm.
        for (String step : System.getProperty("pelvono.steps", "").split(";")) {
            if (!step.trim().isEmpty()) {
                System.out.println("> " + step.trim());
                perform(step.trim());
                settle(1500);
                show();
            }
        }
        screenshot();
    }

    private Activity front() {
        // Throws NullPointerException if no screen was ever opened; start() always opens
        // HomeActivity before anything calls this.
        return screens.peek().get();
    }

    private void open(Intent intent) throws ClassNotFoundException {
        // Pauses the current top before the new activity is set up, as the system would.
        if (!screens.isEmpty()) {
            screens.peek().pause();
        }
        // The class comes from the intent's explicit component. An intent without a component
        // throws NullPointerException here.
        @SuppressWarnings("unchecked")
        Class<? extends Activity> activity = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        screens.push(Robolectric.buildActivity(activity, intent).setup());
    }

    /**
     * Lets time pass, as the device would: loads finish, the screen is drawn (which moves scrolls
     * along), started activities open and finished ones close.
     */
    private void settle(long millis) throws Exception {
        // For example, 3000 ms runs 30 slices. idleFor moves the looper's clock forward, while
        // Thread.sleep gives background loaders real time to run.
        for (long waited = 0; waited < millis; waited += 100) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(100);
            // Drawing lays out the front window, which is what moves pending scrolls along. The
            // bitmap itself is discarded.
            draw(front().getWindow().getDecorView());
            // Takes at most one started activity per slice. Intents for other packages are only
            // printed, together with their extras.
            Intent started = shadowOf(app).getNextStartedActivity();
            if (started != null && started.getComponent() != null && started.getComponent().getPackageName().equals(app.getPackageName())) {
                open(started);
            } else if (started != null) {
                System.out.println("Started outside the app: " + started + " " + describe(started.getExtras()));
            }
            // Pops a finishing top only while another screen remains, so the last activity is
            // never torn down here.
            if (front().isFinishing() && screens.size() > 1) {
                screens.pop().pause().stop().destroy();
                screens.peek().resume();
            }
            if (robot != null && !robotAnnounced && BluetoothAdapter.getDefaultAdapter().isDiscovering()) {
                robotAnnounced = true;
                robot.announce(front());
            }
        }
    }

    private void perform(String step) throws Exception {
        // The argument is everything after the first ':', and pair splits it at the first '='. For
        // example, "type:Name=Ann" gives hint "Name" and text "Ann". Steps that read pair[1] throw
        // ArrayIndexOutOfBoundsException when there is no '='.
        int colon = step.indexOf(':');
        String verb = colon < 0 ? step : step.substring(0, colon);
        String argument = colon < 0 ? "" : step.substring(colon + 1);
        String[] pair = argument.split("=", 2);
        switch (verb) {
            case "menu":
                // A fresh RoboMenu is filled by the activity so a title can be mapped to an item
                // id. Every item whose title matches gets clicked.
                RoboMenu menu = new RoboMenu(front());
                front().onCreateOptionsMenu(menu);
                for (int i = 0; i < menu.size(); i++) {
                    MenuItem item = menu.getItem(i);
                    if (item.getTitle().toString().equals(argument)) {
                        shadowOf(front()).clickMenuItem(item.getItemId());
                    }
                }
                break;
            case "tap":
            case "hold":
                click(find(topWindow(), argument), verb.equals("hold"));
                break;
            case "type":
                typeInto(topWindow(), pair[0], pair[1]);
                break;
            case "back":
                front().onBackPressed();
                break;
            case "push":
                Bundle message = new Bundle();
                message.putString("from", "/topics/global");
                // The argument is '&'-separated key=value fields, and each value is URL-decoded
                // with Uri.decode. A field without '=' throws ArrayIndexOutOfBoundsException.
                for (String field : argument.split("&")) {
                    String[] keyValue = field.split("=", 2);
                    message.putString(keyValue[0], Uri.decode(keyValue[1]));
                }
                Robolectric.setupService(MessageListenerService.class).onMessageReceived(new RemoteMessage(message));
                break;
            case "token":
                Robolectric.setupService(MessageListenerService.class).onNewToken(argument);
                break;
            case "notification":
                // Opens the last saved intent of each active notification whose title equals the
                // argument.
                for (StatusBarNotification posted : notificationManager().getActiveNotifications()) {
                    if (argument.equals(String.valueOf(posted.getNotification().extras.getCharSequence(Notification.EXTRA_TITLE)))) {
                        Intent[] intents = shadowOf(posted.getNotification().contentIntent).getSavedIntents();
                        open(intents[intents.length - 1]);
                    }
                }
                break;
            case "robot":
                // An argument starting with "V2" sets the flag. Text after the first comma is
                // passed as the last argument, so "V2,abc" gives true and "abc".
                robot = new RobotStandIn("Robot", "00:11:22:33:44:55", argument.startsWith("V2"), argument.contains(",") ? argument.split(",")[1] : "");
                break;
            case "drop":
                robot.dropConnection();
                break;
            case "stick":
                View stick = front().findViewById(pair[0].equals("drive") ? R.id.layout_joystick_drive : R.id.layout_joystick_steer);
                // The touch starts at (100, 100). "up" and "down" move y to 40 and 160. "left"
                // moves x to 40, and any other word except "release" moves x to 160. "release"
                // sends ACTION_UP at the centre.
                float[] at = {100, 100};
                if (pair[1].equals("up") || pair[1].equals("down")) {
                    at[1] = pair[1].equals("up") ? 40 : 160;
                } else if (!pair[1].equals("release")) {
                    at[0] = pair[1].equals("left") ? 40 : 160;
                }
                int action = pair[1].equals("release") ? MotionEvent.ACTION_UP : MotionEvent.ACTION_DOWN;
                stick.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, at[0], at[1], 0));
                break;
            case "press":
            case "release":
                // Touches at (1, 1) inside the found view. If no view matches, find returns null
                // and this throws NullPointerException.
                find(topWindow(), argument).dispatchTouchEvent(MotionEvent.obtain(0, 0,
                        verb.equals("press") ? MotionEvent.ACTION_DOWN : MotionEvent.ACTION_UP, 1, 1, 0));
                break;
            case "seek":
                ((SeekBar) front().findViewById(pair[0].equals("left") ? R.id.leftSeekBar : R.id.rightSeekBar)).setProgress(Integer.parseInt(pair[1]));
                break;
            case "wait":
                // The argument counts whole seconds; for example, "wait:2" settles for 2000 ms.
                settle(Long.parseLong(argument) * 1000);
                break;
            default:
                throw new IllegalArgumentException("Unknown step: " + step);
        }
    }

    private NotificationManager notificationManager() {
        return (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    private View topWindow() {
        View top = front().getWindow().getDecorView();
        // The last showing dialog in the shown order wins, so input goes to the topmost one.
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog.isShowing()) {
                top = dialog.getWindow().getDecorView();
            }
        }
        return top;
    }

    /** The view on screen that shows this text or has it as its description. */
    private static View find(View view, String text) {
        // An invisible view hides its whole subtree from the search.
        if (view.getVisibility() != View.VISIBLE) {
            return null;
        }
        // The text must match exactly. A null content description becomes "null", so a step
        // argument of "null" matches views that have none.
        if ((view instanceof TextView && ((TextView) view).getText().toString().equals(text))
                || text.equals(String.valueOf(view.getContentDescription()))) {
            return view;
        }
        if (view instanceof ViewGroup) {
            // Depth first, returning the first match in child order.
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Clicks the list row or the clickable view that holds the view. */
    private static void click(View view, boolean hold) {
        // Walks up from the view. A row inside an AdapterView is clicked as an item at its
        // position, using the position as the id as well; otherwise the nearest clickable ancestor
        // is clicked. A null view skips the loop and ends in the exception.
        for (View target = view; target != null; target = target.getParent() instanceof View ? (View) target.getParent() : null) {
            if (target.getParent() instanceof AdapterView) {
                AdapterView<?> list = (AdapterView<?>) target.getParent();
                int position = list.getPositionForView(target);
                if (hold) {
                    list.getOnItemLongClickListener().onItemLongClick(list, target, position, position);
                } else {
                    list.performItemClick(target, position, position);
                }
                return;
            }
            if (target.isClickable()) {
                target.performClick();
                return;
            }
        }
        throw new IllegalArgumentException("Nothing to click");
    }

    private static boolean typeInto(View view, String hint, String text) {
        // An empty hint matches the first EditText in depth-first order. The return value only
        // stops the search; perform ignores it, so a hint that matches nothing changes nothing.
        if (view instanceof EditText && (hint.isEmpty() || hint.equals(String.valueOf(((EditText) view).getHint())))) {
            ((EditText) view).setText(text);
            return true;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (typeInto(((ViewGroup) view).getChildAt(i), hint, text)) {
                    return true;
                }
            }
        }
        return false;
    }

    private void show() {
        System.out.println("=== " + front().getClass().getSimpleName() + ": " + front().getTitle());
        printTexts(front().getWindow().getDecorView());
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog.isShowing()) {
                System.out.println("--- Dialog " + (dialog instanceof AlertDialog ? shadowOf((AlertDialog) dialog).getTitle() + " " + shadowOf((AlertDialog) dialog).getMessage() : ""));
                printTexts(dialog.getWindow().getDecorView());
            }
        }
        // A toast is printed only when its text differs from the last printed one, so the same
        // text toasted twice in a row is printed once.
        String toast = ShadowToast.getTextOfLatestToast();
        if (toast != null && !toast.equals(lastToast)) {
            System.out.println("--- Toast: " + toast);
            lastToast = toast;
        }
        for (StatusBarNotification posted : notificationManager().getActiveNotifications()) {
            // Set.add returns false for an id already printed, which skips that notification.
            if (shownNotifications.add(posted.getId())) {
                Bundle extras = posted.getNotification().extras;
                System.out.println("--- Notification (" + posted.getNotification().getChannelId() + "): "
                        + extras.getCharSequence(Notification.EXTRA_TITLE) + " | " + extras.getCharSequence(Notification.EXTRA_TEXT));
            }
        }
        if (robot != null) {
            // Prints only the lines received since the previous call and advances the counter past
            // them.
            for (; robotLinesShown < robot.received.size(); robotLinesShown++) {
                System.out.println("--- Robot received: " + robot.received.get(robotLinesShown));
            }
        }
    }

    private static String describe(Bundle extras) {
        StringBuilder text = new StringBuilder();
        if (extras != null) {
            for (String key : extras.keySet()) {
                Object value = extras.get(key);
                // Intent values are expanded with their own extras, recursively.
                text.append(key).append('=').append(value instanceof Intent ? value + " " + describe(((Intent) value).getExtras()) : value).append(' ');
            }
        }
        return text.toString();
    }

    private static void printTexts(View view) {
        // A view that is not visible, or has no area on screen, is skipped along with all its
        // children.
        if (view.getVisibility() != View.VISIBLE || !view.getGlobalVisibleRect(new Rect())) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }

    private static Bitmap draw(View root) {
        // createBitmap throws IllegalArgumentException if the view has not been laid out to a
        // non-zero size.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        return bitmap;
    }

    private void screenshot() throws Exception {
        // The path is relative to the working directory. PNG is lossless, so the quality argument
        // has no effect.
        try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
            draw(front().getWindow().getDecorView()).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: app/target/screen.png");
    }
}
