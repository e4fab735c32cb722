package com.pelvono.app.bluetoothcontroller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import com.pelvono.app.R;
import com.pelvono.app.SPRWApplication;
import com.pelvono.app.StubServerRule;
import com.pelvono.app.bluetoothcontroller.activity.JoystickActivityV1;
import com.pelvono.app.bluetoothcontroller.activity.JoystickActivityV2;
import com.pelvono.app.bluetoothcontroller.model.Device;
import com.pelvono.app.bluetoothcontroller.service.RobotService;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** Both joystick screens and RobotService driving a connected robot stand-in. */
@RunWith(RobolectricTestRunner.class)
public class JoystickScreensTest {

    /**
     * Calls in these tests go straight to the application's RobotService instead of through the
     * device screen.
     */
    private final RobotService robotService = ((SPRWApplication) RuntimeEnvironment.getApplication()).getRobotService();
    /**
     * Copy-on-write so that listener callbacks can add names while the test thread reads the list
     * in waitFor.
     */
    private final List<String> events = new CopyOnWriteArrayList<>();
    private RobotStandIn robot;

    @After
    public void switchOffTheRobot() {
        robot.stop();
    }

    /** Connects RobotService to a paired robot stand-in, as the device screen does. */
    private void connect(boolean version2) throws Exception {
        robot = new RobotStandIn("Robo", BluetoothControllerTest.ADDRESS, version2, "4321");
        // A dynamic proxy stands in for the listener: every method called on it adds that method's
        // name to events, whatever its arguments.
        robotService.setRobotConnectionListener((RobotService.RobotConnectionListener) Proxy.newProxyInstance(
                getClass().getClassLoader(), new Class<?>[]{RobotService.RobotConnectionListener.class},
                (proxy, method, arguments) -> events.add(method.getName())));
        robotService.connectController(new Device(BluetoothControllerTest.ADDRESS, "Robo", true));
        StubServerRule.waitFor(() -> robot.received.contains("{\"type\":\"MODEL_REQ\"}"));
        if (!version2) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        }
        StubServerRule.waitFor(() -> events.contains("onRobotControllerConnectionSuccessful"));
        // Cleared so that each test sees only the lines sent after connecting.
        robot.received.clear();
    }

    private static void touch(View view, int action, float x, float y) {
        // Down time, event time and meta state are all 0; only the action and coordinates vary.
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, y, 0));
    }

    private void waitForLine(String line) {
        StubServerRule.waitFor(() -> robot.received.contains(line));
    }

    @Test
    public void theV1ScreenCombinesTheSticksSendsTheServosAndRepeatsThemAsHeartbeat() throws Exception {
        connect(false);
        JoystickActivityV1 joystick = Robolectric.buildActivity(JoystickActivityV1.class).setup().get();

        touch(joystick.findViewById(R.id.layout_joystick_drive), MotionEvent.ACTION_DOWN, 100, 40);
        // The test takes the dir codes as given: the drive touch alone gives 1, and adding the
        // steer touch gives 2.
        waitForLine("{\"type\":\"CTRL\",\"dir\":1}");
        touch(joystick.findViewById(R.id.layout_joystick_steer), MotionEvent.ACTION_DOWN, 160, 100);
        waitForLine("{\"type\":\"CTRL\",\"dir\":2}");
        ((SeekBar) joystick.findViewById(R.id.leftSeekBar)).setProgress(20);
        // A seek bar at 20 adds s1 110 and s2 45 to the line.
        waitForLine("{\"type\":\"CTRL\",\"dir\":2,\"s1\":110,\"s2\":45}");

        robot.received.clear();
        // After clearing, the same line arrives again with no new input, which is the repeat the
        // test name calls a heartbeat.
        waitForLine("{\"type\":\"CTRL\",\"dir\":2,\"s1\":110,\"s2\":45}");
        touch(joystick.findViewById(R.id.layout_joystick_drive), MotionEvent.ACTION_UP, 100, 40);
        // Lifting the drive finger gives dir 3.
        waitForLine("{\"type\":\"CTRL\",\"dir\":3}");
    }

    @Test
    public void theV2ScreenSendsDriveSteerAndActuators() throws Exception {
        connect(true);
        JoystickActivityV2 joystick = Robolectric.buildActivity(JoystickActivityV2.class).setup().get();

        touch(joystick.findViewById(R.id.layout_joystick_drive), MotionEvent.ACTION_DOWN, 100, 40);
        // The drive touch at (100, 40) gives drive 1024 while steer sits at 512; the steer touch
        // at (40, 100) then takes steer to 0.
        waitForLine("{\"type\":\"CONTROLS\",\"drive\":1024,\"steer\":512,\"a1\":0,\"a2\":0}");
        touch(joystick.findViewById(R.id.layout_joystick_steer), MotionEvent.ACTION_DOWN, 40, 100);
        waitForLine("{\"type\":\"CONTROLS\",\"drive\":1024,\"steer\":0,\"a1\":0,\"a2\":0}");
        // Touched through its frame, the button's word lies above it and must pass the touch on.
        ViewGroup actuator = (ViewGroup) joystick.findViewById(R.id.actuator2Button2).getParent();
        assertEquals("2 rev", ((TextView) actuator.getChildAt(1)).getText().toString());
        touch(actuator, MotionEvent.ACTION_DOWN, 28, 28);
        // Pressing the frame sets a2 to -1, and releasing it brings a2 back to 0.
        waitForLine("{\"type\":\"CONTROLS\",\"drive\":1024,\"steer\":0,\"a1\":0,\"a2\":-1}");
        touch(actuator, MotionEvent.ACTION_UP, 28, 28);
        waitForLine("{\"type\":\"CONTROLS\",\"drive\":1024,\"steer\":0,\"a1\":0,\"a2\":0}");
        // With drive 1024 and steer 0, the service reports Forward Left.
        assertEquals("Forward Left", robotService.getCurrentDirectionText());
    }

    @Test
    public void unchangedValuesAreNotSentAgain() throws Exception {
        connect(true);
        robotService.setDriveValue(1024);
        robotService.setDriveValue(1024);
        robotService.setActuatorOne(1);
        robotService.setActuatorOne(1);
        waitForLine("{\"type\":\"CONTROLS\",\"drive\":1024,\"steer\":512,\"a1\":1,\"a2\":0}");

        // The repeated calls add nothing: one line comes from the drive change and one from the
        // actuator change, two in all.
        assertEquals(2, robot.received.size());
    }

    @Test
    public void aLostConnectionOffersToReconnectAndYesReconnects() throws Exception {
        connect(true);
        JoystickActivityV2 joystick = Robolectric.buildActivity(JoystickActivityV2.class).setup().get();

        robot.dropConnection();
        // This screen's dialog is the platform AlertDialog, not the support one the device screen
        // uses.
        StubServerRule.waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing());
        AlertDialog lost = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Connection lost!", shadowOf(lost).getTitle().toString());
        lost.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        waitForLine("{\"type\":\"MODEL_REQ\"}");
        StubServerRule.waitFor(() -> "Connected".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(joystick.isFinishing());
    }

    @Test
    public void backTwiceLeavesAndStopsTheRobot() throws Exception {
        connect(false);
        ActivityController<JoystickActivityV1> controller = Robolectric.buildActivity(JoystickActivityV1.class).setup();
        JoystickActivityV1 joystick = controller.get();

        joystick.onBackPressed();
        // The first back press only warns.
        assertEquals("Press again to exit", ShadowToast.getTextOfLatestToast());
        assertFalse(joystick.isFinishing());
        joystick.onBackPressed();

        assertTrue(joystick.isFinishing());
        // Pausing the finishing screen stops the robot with dir 0.
        controller.pause();
        waitForLine("{\"type\":\"CTRL\",\"dir\":0}");
    }
}
