/*
 * Drives BluetoothControllerActivity, opened through HomeActivity's menu, against a RobotStandIn
 * whose received lines the tests search for what the app sent. A robot gets onto the screen by
 * scanning and adding it, or by storing a Device in the application's database beforehand. The
 * tests then tap the robot, long-press it for its options, or type into input dialogs. The app
 * finishes its work on other threads and on timers, so every check goes through
 * StubServerRule.waitFor, which keeps running the main looper. Timeouts are reached by moving the
 * looper clock with idleFor, and database calls run through offMainThread.
 */
package com.pelvono.app.bluetoothcontroller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.pelvono.app.HomeActivity;
import com.pelvono.app.R;
import com.pelvono.app.SPRWApplication;
import com.pelvono.app.StubServerRule;
import com.pelvono.app.bluetoothcontroller.activity.BluetoothControllerActivity;
import com.pelvono.app.bluetoothcontroller.activity.JoystickActivityV1;
import com.pelvono.app.bluetoothcontroller.activity.JoystickActivityV2;
import com.pelvono.app.bluetoothcontroller.model.Device;
import com.pelvono.app.bluetoothcontroller.model.DeviceDao;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.concurrent.Callable;
import java.util.concurrent.Executors;

/** The device screen, opened from HomeActivity, with a robot stand-in. */
@RunWith(RobolectricTestRunner.class)
public class BluetoothControllerTest {

    static final String ADDRESS = "00:11:22:33:44:55";

    @Rule
    public StubServerRule stub = new StubServerRule();

    private RobotStandIn robot;
    private BluetoothControllerActivity screen;

    @After
    public void switchOffTheRobot() {
        robot.stop();
    }

    static <T> T offMainThread(Callable<T> work) throws Exception {
        // A fresh single-thread executor per call; get blocks the test thread until the work ends
        // and hands back its result, with any thrown exception wrapped in an ExecutionException.
        return Executors.newSingleThreadExecutor().submit(work).get();
    }

    static DeviceDao devices() {
        return ((SPRWApplication) RuntimeEnvironment.getApplication()).getBluetoothControllerDatabase().getDeviceDao();
    }

    private void openDeviceScreen() {
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        shadowOf(home).clickMenuItem(R.id.menu_bluetooth_controller);
        // The menu click does not build the screen; the intent HomeActivity asked to start is
        // taken and used to build BluetoothControllerActivity, so the screen gets whatever extras
        // HomeActivity set.
        Intent intent = shadowOf(home).getNextStartedActivity();
        screen = Robolectric.buildActivity(BluetoothControllerActivity.class, intent).setup().get();
    }

    private ListView addedRobots() {
        return screen.findViewById(R.id.added_device_list);
    }

    private void tapAddedRobot() {
        // The added list may fill after setup, so the click waits for its single row first.
        StubServerRule.waitFor(() -> addedRobots().getChildCount() == 1);
        addedRobots().performItemClick(addedRobots().getChildAt(0), 0, 0);
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void waitForToast(String text) {
        StubServerRule.waitFor(() -> text.equals(ShadowToast.getTextOfLatestToast()));
    }

    private static AlertDialog shownDialog() {
        // Waits for an AlertDialog that is also showing, since the latest dialog may still be an
        // earlier, dismissed one.
        StubServerRule.waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing());
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /**
     * Depth-first search of the view tree that returns the first EditText met, or null if there is
     * none.
     */
    private static EditText input(View view) {
        if (view instanceof EditText) {
            return (EditText) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                EditText found = input(((ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Types into the shown input dialog and confirms it. */
    private static void enter(String text) {
        AlertDialog dialog = shownDialog();
        input(dialog.getWindow().getDecorView()).setText(text);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    private void chooseOption(int option) {
        StubServerRule.waitFor(() -> addedRobots().getChildCount() == 1);
        // Calls the long-click listener directly instead of simulating a press; the options it
        // opens are used by index: 0 renames, 1 changes the PIN, 2 forgets the robot.
        addedRobots().getOnItemLongClickListener().onItemLongClick(addedRobots(), addedRobots().getChildAt(0), 0, 0);
        AlertDialog options = shownDialog();
        options.getListView().performItemClick(options.getListView().getChildAt(option), option, option);
        idle();
    }

    private void waitForStarted(Class<?> activity) {
        StubServerRule.waitFor(() -> {
            // peek leaves the intent in place, so each poll sees the same started activity.
            Intent started = shadowOf(screen).peekNextStartedActivity();
            return started != null && started.getComponent().getClassName().equals(activity.getName());
        });
    }

    private void storeRobot(String name, boolean paired) throws Exception {
        offMainThread(() -> {
            // The third argument is the paired flag, later read back through getPaired in the
            // pairing test.
            devices().add(new Device(ADDRESS, name, paired));
            return null;
        });
    }

    @Test
    public void aScannedRobotIsAddedAndAVersion1RobotOpensTheV1Joystick() throws Exception {
        robot = new RobotStandIn("Robo-1", ADDRESS, false, "1234");
        openDeviceScreen();

        screen.findViewById(R.id.scan_button).performClick();
        assertTrue(BluetoothAdapter.getDefaultAdapter().isDiscovering());
        robot.announce(screen);
        RecyclerView nearby = screen.findViewById(R.id.nearby_device_list);
        StubServerRule.waitFor(() -> nearby.getChildCount() == 1);
        assertEquals("Robo-1", ((TextView) nearby.getChildAt(0).findViewById(R.id.textViewFoundDeviceName)).getText().toString());
        Button add = nearby.getChildAt(0).findViewById(R.id.addBtn);
        assertEquals("Add", add.getText().toString());
        add.performClick();
        // The same row's button turns to Added once the robot is stored.
        StubServerRule.waitFor(() -> "Added".equals(((Button) nearby.getChildAt(0).findViewById(R.id.addBtn)).getText().toString()));
        StubServerRule.waitFor(() -> addedRobots().getChildCount() == 1);
        assertEquals(ADDRESS, ((TextView) addedRobots().getChildAt(0).findViewById(R.id.device_address_text_view)).getText().toString());

        tapAddedRobot();
        StubServerRule.waitFor(() -> robot.received.contains("{\"type\":\"MODEL_REQ\"}"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        waitForStarted(JoystickActivityV1.class);
    }

    @Test
    public void aConnectionThatEndsBeforeTheModelTimeoutOpensNoJoystick() throws Exception {
        robot = new RobotStandIn("Robo-1", ADDRESS, false, "1234");
        storeRobot("Robo-1", false);
        openDeviceScreen();

        tapAddedRobot();
        StubServerRule.waitFor(() -> robot.received.contains("{\"type\":\"MODEL_REQ\"}"));
        // Dropped after the model request but before the clock moves, so the later six seconds
        // find no live connection and nothing is started.
        robot.dropConnection();
        waitForToast("Connection ended");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        assertNull(shadowOf(screen).peekNextStartedActivity());
    }

    @Test
    public void aVersion2RobotIsPairedWithItsCodeBeforeTheV2JoystickOpens() throws Exception {
        robot = new RobotStandIn("Robo-2", ADDRESS, true, "4321");
        storeRobot("Robo-2", false);
        openDeviceScreen();

        tapAddedRobot();
        enter("1111");
        waitForToast("Pairing failed: wrong code");
        assertTrue(robot.received.contains("{\"type\":\"PAIR_REQ\",\"value\":1111}"));

        tapAddedRobot();
        enter("4321");
        waitForStarted(JoystickActivityV2.class);
        ((SPRWApplication) RuntimeEnvironment.getApplication()).getBluetoothCommunicator().sendMessage("PING\n");
        // A message sent through the app's communicator after the V2 screen opens shows that the
        // connection stayed up.
        StubServerRule.waitFor(() -> robot.received.contains("PING"));
        StubServerRule.waitFor(() -> {
            try {
                // The paired flag, stored as false, is polled on a worker thread until pairing has
                // written true.
                return offMainThread(() -> devices().getAllDevices().get(0).getPaired());
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        });
    }

    @Test
    public void aRobotIsRenamedGivenANewPinAndForgotten() throws Exception {
        robot = new RobotStandIn("Robo-3", ADDRESS, true, "4321");
        storeRobot("Robo-3", true);
        openDeviceScreen();

        chooseOption(0);
        enter("Rover");
        waitForToast("Name changed");
        assertTrue(robot.received.contains("{\"type\":\"NAME_CHANGE\",\"name\":\"Rover\"}"));
        assertEquals("Rover", robot.device.getName());

        chooseOption(1);
        // Two digits are refused with a toast; the next try with four digits is accepted.
        enter("12");
        waitForToast("PIN not changed: A PIN has 4 digits");
        chooseOption(1);
        enter("2468");
        waitForToast("PIN changed");
        assertTrue(robot.received.contains("{\"type\":\"PIN_CHANGE\",\"pin\":\"2468\"}"));

        chooseOption(2);
        StubServerRule.waitFor(() -> addedRobots().getChildCount() == 0);
        // Forgetting empties both the shown list and the stored devices.
        assertEquals(0, (int) offMainThread(() -> devices().getAllDevices().size()));
    }

    @Test
    public void aSilentRobotGetsTheOldCommandAfterTenSecondsAndTimesOutAfterTwenty() throws Exception {
        robot = new RobotStandIn("Robo-4", ADDRESS, true, "4321");
        robot.answersConfigurationChanges = false;
        storeRobot("Robo-4", true);
        openDeviceScreen();

        chooseOption(0);
        enter("Rover");
        StubServerRule.waitFor(() -> robot.received.contains("{\"type\":\"NAME_CHANGE\",\"name\":\"Rover\"}"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(9));
        // Nine seconds in, the name change is still the only line sent.
        assertEquals(1, robot.received.size());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // At ten seconds the screen resends the name in the AT+NAME form.
        StubServerRule.waitFor(() -> robot.received.contains("AT+NAMERover"));
        assertTrue(ShadowToast.getTextOfLatestToast() == null || !ShadowToast.getTextOfLatestToast().contains("did not answer"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        // Ten seconds later, twenty in all, the app gives up with this toast.
        waitForToast("The robot did not answer the name change");
    }
}
