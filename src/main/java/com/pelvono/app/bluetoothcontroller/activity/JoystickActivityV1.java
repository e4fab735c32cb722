/*
 * Activity that drives a robot with two on-screen joysticks and two vertical seek bars, all going
 * through the shared RobotService taken from the application object. For each joystick touch,
 * Joystick draws the stick, the x/y values are shown as text, and the stick direction goes to
 * steerRobot or driveRobot. Seek bar progress becomes a servo value sent with setActuatorOne or
 * setActuatorTwo. Screen orientation is locked to the current landscape side while a control is
 * held and set back to sensor landscape on release. The connection listener restarts the service's
 * scheduled sender on success, stops it on failure and offers reconnect or exit, and onPause
 * disconnects and finishes the activity.
 */
package com.pelvono.app.bluetoothcontroller.activity;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.View;
import android.view.WindowManager;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.h6ah4i.android.widget.verticalseekbar.VerticalSeekBar;
import com.pelvono.app.R;
import com.pelvono.app.SPRWApplication;
import com.pelvono.app.bluetoothcontroller.renderer.Joystick;
import com.pelvono.app.bluetoothcontroller.service.RobotService;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;

public class JoystickActivityV1 extends AppCompatActivity {

    public static final String TAG = "JoystickActivity";
    TextView steerXValueText, steerYValueText;
    TextView driveXValueText, driveYValueText;
    TextView servo1Text, servo2Text;
    TextView directionText;
    SeekBar verticalSeekBar1,verticalSeekBar2;


    String prevActualDirection = null;
    String actualDirection = Integer.toString(0);
    String prevServo1 = "0";
    String prevServo2 = "0";
    /**
     * Servo values as text, overwritten by the seek bar listeners; the starting values 130 and 45
     * are the two ends of the servo output range used below.
     */
    String servo1 = "130";
    String servo2 = "45";
    /**
     * Set true in onCreate and false in onPause, so the "Connection ended" toast is not shown once
     * onPause has started the disconnect.
     */
    private boolean showToast;

    Joystick driveJoystick, steerJoystick;
    RelativeLayout layoutDriveJoystick, layoutSteerJoystick;
    SeekBar leftSeekBar,rightSeekBar;

    /**
     * Millisecond timestamp that the listeners compare against 15 ms and 50 ms gaps before
     * sending; in this class it is written only when the connection fails, and its start value of
     * 0 lets the first checks pass.
     */
    volatile long lastSentTime = 0;
    ScheduledExecutorService scheduledDataSender;

    private RobotService robotService;
    private ProgressDialog progressDialog;
    private boolean doubleBackToExitPressedOnce = false;
    private boolean hasConnectionFailed = false;
    private final String MESSAGE_DATA_TYPE_CONTROLS = "CTRL";

    private AlertDialog alertDialog;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_joystick_v1);

        // GET ALL THE WIDGETS
        steerXValueText = (TextView) findViewById(R.id.textView13);
        steerYValueText = (TextView) findViewById(R.id.textView14);
        driveXValueText = (TextView) findViewById(R.id.textView9);
        driveYValueText = (TextView) findViewById(R.id.textView10);
        servo1Text = (TextView) findViewById(R.id.textView5);
        servo2Text = (TextView) findViewById(R.id.textView4);
        directionText = (TextView) findViewById(R.id.textView15);
        showToast = true;


        layoutDriveJoystick = (RelativeLayout) findViewById(R.id.layout_joystick_drive);
        layoutSteerJoystick = (RelativeLayout) findViewById(R.id.layout_joystick_steer);

        // The listener must be registered before startScheduledDataSender at the end of onCreate,
        // so connection events from that point reach this activity.
        robotService = ((SPRWApplication) getApplication()).getRobotService();
        robotService.setRobotConnectionListener(robotConnectionListener);

        // Shown only from the reconnect dialog's "Yes" button and dismissed by the success or
        // failure callback.
        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage("Connecting..");

        // GET THE DENSITY OF THE DISPLAY
        float density = getResources().getDisplayMetrics().density;


        //DRIVING JOYSTICK
        driveJoystick = new Joystick(getApplicationContext(), layoutDriveJoystick, R.drawable.stick_image);

        // STEERING JOYSTICK
        steerJoystick = new Joystick(getApplicationContext(), layoutSteerJoystick, R.drawable.stick_image);

        // SET THE TRANSPARENCY
        driveJoystick.setLayoutAlpha(200);
        driveJoystick.setStickAlpha(120);

        steerJoystick.setLayoutAlpha(200);
        steerJoystick.setStickAlpha(120);


        // SET THE STARTING VALUES
        driveXValueText.setText("0");
        driveYValueText.setText("0");
        steerXValueText.setText("0");
        steerYValueText.setText("0");


        // Both bars are VerticalSeekBar widgets but are stored as plain SeekBar, because only the
        // base listener and getProgress are used.
        leftSeekBar = ((VerticalSeekBar) findViewById(R.id.leftSeekBar));
        rightSeekBar = ((VerticalSeekBar) findViewById(R.id.rightSeekBar));


        leftSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(final SeekBar seekBar, int progress, boolean fromUser) {

              // The left bar is reversed: progress 0 gives x=45 and (0)*(-85)/85+130 = 130,
              // progress 85 gives 45, and progress 40 gives 40*(-85)/85+130 = 90.
              Integer  out = map(progress+45, 45, 130, 130, 45);
                servo1 = String.valueOf(out);
                servo1Text.setText(String.valueOf(out));

                // Intermediate values are sent only when more than 15 ms have passed since
                // lastSentTime; onStopTrackingTouch always sends the final value whatever the gap.
                if (System.currentTimeMillis() - lastSentTime > 15) {
                    robotService.setActuatorOne(out);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                lockScreenOrientation();
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

               Integer out = map(seekBar.getProgress()+45, 45, 130, 130, 45);
                servo1Text.setText(String.valueOf(out));
                servo1 = String.valueOf(out);
                robotService.setActuatorOne(out);
                unlockScreenOrientation();
            }
        });
        rightSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // The right bar is not reversed: progress 0 sends 45 and each step adds one.
                servo2 = Integer.toString(progress+45);

                Integer out = progress+45;
                servo2Text.setText(String.valueOf(out));

                if (System.currentTimeMillis() - lastSentTime > 15) {
                    robotService.setActuatorTwo(out);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                lockScreenOrientation();
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // servo2 is read back from the text set in onProgressChanged, while the value sent
                // is recomputed from the bar's progress.
                servo2 = servo2Text.getText().toString();
                Integer out = seekBar.getProgress()+45;
                robotService.setActuatorTwo(out);
                unlockScreenOrientation();
            }
        });


        // SET THE ONTOUCH LISTENERS

        // STEER STICK TOUCH
        layoutSteerJoystick.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View view, MotionEvent event) {
                // The stick is drawn first, so the coordinates and getStickDirection read below
                // reflect this event.
                steerJoystick.drawSteerStick(event);

                // Down and up are always sent without the time check, so the press and the release
                // both reach the robot. handleSteerJoystickTouch locks orientation even on UP, and
                // the unlock after it leaves the screen unlocked.
                if (event.getAction() == MotionEvent.ACTION_DOWN || event.getAction() == MotionEvent.ACTION_UP) {
                    handleSteerJoystickTouch();
                    robotService.steerRobot(steerJoystick.getStickDirection());
                    directionText.setText(robotService.getCurrentDirectionText());
                    if (event.getAction() == MotionEvent.ACTION_UP) {

                        steerXValueText.setText("0");
                        steerYValueText.setText("0");
                        unlockScreenOrientation();

                    }
                } else if (event.getAction() == MotionEvent.ACTION_MOVE) {
                    handleSteerJoystickTouch();
                    // Move events are sent at most once per 50 ms gap, but the displayed x/y text
                    // is updated on every move.
                    if (System.currentTimeMillis() - lastSentTime > 50) {
                        robotService.steerRobot(steerJoystick.getStickDirection());
                        directionText.setText(robotService.getCurrentDirectionText());
                    }

                }
                // Returning true consumes ACTION_DOWN, which Android requires for this view to
                // keep receiving the MOVE and UP events of the gesture.
                return true;
            }
        });


        // DRIVE STICK TOUCH
        layoutDriveJoystick.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View view, MotionEvent event) {

                // Same flow as the steering stick, except drawDriveStick draws the stick and the
                // direction goes to driveRobot.
                driveJoystick.drawDriveStick(event);

                if (event.getAction() == MotionEvent.ACTION_DOWN || event.getAction() == MotionEvent.ACTION_UP) {
                    handleDriveJoystickTouch();
                    robotService.driveRobot(driveJoystick.getStickDirection());
                    directionText.setText(robotService.getCurrentDirectionText());
                    if (event.getAction() == MotionEvent.ACTION_UP) {

                        // RESET THE DISPLAYED VALUES
                        driveXValueText.setText("0");
                        driveYValueText.setText("0");
                        unlockScreenOrientation();

                    }
                } else if (event.getAction() == MotionEvent.ACTION_MOVE) {
                    handleDriveJoystickTouch();
                    if (System.currentTimeMillis() - lastSentTime > 50) {
                        robotService.driveRobot(driveJoystick.getStickDirection());
                        directionText.setText(robotService.getCurrentDirectionText());
                    }
                }
                return true;
            }
        });
        scheduledDataSender = Executors.newSingleThreadScheduledExecutor();
        // Starts the service-side periodic sender; the success callback starts it again after a
        // reconnect.
        robotService.startScheduledDataSender();

    }

    /**
     * @DRIVE JOYSTICK FUNCTIONS
     * */
    void handleDriveJoystickTouch() {
        int x_val = driveJoystick.getXCoordinate();
        // The y value is negated only for display; the robot receives getStickDirection, not these
        // numbers.
        int y_val = driveJoystick.getYCoordinate() * -1;
        String str_x_val = Integer.toString(x_val);
        String str_y_val = Integer.toString(y_val);

        driveXValueText.setText(str_x_val);
        driveYValueText.setText(str_y_val);

        // Called on every event of a touch, so the lock is worked out again from the current
        // display rotation each time.
        lockScreenOrientation();
    }

    /**
     * @STEERING JOYSTICK FUNCTIONS
     * */
    void handleSteerJoystickTouch() {
        int x_val = steerJoystick.getXCoordinate();
        int y_val = steerJoystick.getYCoordinate() * -1;
        String str_x_val = Integer.toString(x_val);
        String str_y_val = Integer.toString(y_val);

        steerXValueText.setText(str_x_val);
        steerYValueText.setText(str_y_val);

        lockScreenOrientation();
    }



    /**
     * Linear rescale from [in_min, in_max] to [out_min, out_max] in int arithmetic. Multiplying
     * before dividing keeps precision, the result truncates toward zero, and equal in_min and
     * in_max would throw ArithmeticException.
     */
    Integer map(Integer x, Integer in_min, Integer in_max, Integer out_min, Integer out_max){
        return (x-in_min) * (out_max-out_min) / (in_max-in_min) + out_min;
    }



    /**
     * Toasts and the alert dialog are posted through runOnUiThread inside these callbacks.
     */
    private RobotService.RobotConnectionListener robotConnectionListener = new RobotService.RobotConnectionListener() {
        @Override
        public void onRobotControllerConnectionSuccessful() {

            hasConnectionFailed = false;

            if (progressDialog != null) {
                progressDialog.dismiss();
            }
            if (alertDialog != null) {
                alertDialog.dismiss();
            }

            // Restarts the sender that onRobotControllerConnectionFailed shut down.
            robotService.startScheduledDataSender();
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(getApplicationContext(), "Connected", Toast.LENGTH_LONG).show();
                }
            });
        }

        @Override
        public void onRobotControllerConnectionEnded() {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (showToast) {
                        Toast.makeText(getApplicationContext(), "Connection ended", Toast.LENGTH_SHORT).show();
                    }
                }
            });
        }

        @Override
        public void onRobotControllerConnectionFailed() {

            // Sending stops before the dialog appears, so nothing is queued while the link is
            // down.
            shutdownScheduledDataSender();

            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
            hasConnectionFailed = true;
            // Recording the failure time makes the joystick and seek bar checks skip sends for the
            // next 15 to 50 ms.
            lastSentTime = System.currentTimeMillis();



            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // The check keeps a second dialog from stacking on top when failure is
                    // reported more than once.
                    if (alertDialog == null || !alertDialog.isShowing()) {
                        // The dialog is not cancelable, so the user must answer Yes (reconnect) or
                        // No (leave the screen).
                        alertDialog = new AlertDialog.Builder(JoystickActivityV1.this)
                                .setTitle("Connection lost!")
                                .setMessage("Do you want to try connecting again?")
                                .setCancelable(false)
                                .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        // Shows the progress dialog, which cannot be dismissed,
                                        // and then asks for a reconnect; the success or failure
                                        // callback closes it.
                                        alertDialog.dismiss();
                                        progressDialog.show();
                                        progressDialog.setCancelable(false);
                                        progressDialog.setCanceledOnTouchOutside(false);
                                        robotService.reconnectController();
                                    }
                                })
                                .setNegativeButton("No", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        alertDialog.dismiss();
                                        // finish leads to onPause, which disconnects the
                                        // controller and stops the sender.
                                        finish();
                                    }
                                })
                                .setIcon(R.drawable.ic_action_warning)
                                .show();
                    }
                }
            });
        }

        // Pairing, device name, PIN and message callbacks are required by the listener interface
        // and do nothing on this screen.
        @Override
        public void onDevicePairingRequired() {

        }

        @Override
        public void onDevicePairingFailed() {

        }

        @Override
        public void onDevicePairingSuccess() {

        }
        @Override
        public void onDeviceNameChangeRequestDeclined(String deviceName) {

        }
        @Override
        public void onDeviceNameChangeRequestTimeout() {

        }
        @Override
        public void onDeviceNameChangeConnectionFailed() {

        }

        @Override
        public void onDeviceNameChanged() {

        }
        @Override
        public void onDevicePinChangeRequestDeclined(String deviceName) {

        }
        @Override
        public void onDevicePinChangeRequestTimeout() {

        }
        @Override
        public void onDevicePinChangeConnectionFailed() {

        }
        @Override
        public void onDevicePinChanged() {

        }

        @Override
        public void onMessageReceivedFromRobot(String messageReceived) {

        }

        @Override
        public void onMessageSentToRobot(String messageSent) {

        }
    };


    private void unlockScreenOrientation() {
        // Sensor landscape lets the screen follow the device between the two landscape sides
        // again.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);

    }

    private void lockScreenOrientation() {
        int currentOrientation = getRequestedOrientation();
        int currentRotation = ((WindowManager) getSystemService(
                Context.WINDOW_SERVICE)).getDefaultDisplay().getRotation();
        // Rotations 0 and 90 map to landscape and 180 and 270 to reverse landscape, so a device
        // held at 270 is pinned to reverse landscape. Any other value keeps the orientation
        // already requested.
        if (currentRotation == Surface.ROTATION_90
                || currentRotation == Surface.ROTATION_0) {
            currentOrientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
        } else if (currentRotation == Surface.ROTATION_180
                || currentRotation == Surface.ROTATION_270) {
            currentOrientation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE;
        }
        setRequestedOrientation(currentOrientation);
    }


    @Override
    public void onBackPressed() {

        // The first press sets the flag and shows a toast, and a second press within 2000 ms
        // exits. The handler is created on the main thread and clears the flag when the time runs
        // out.
        if (doubleBackToExitPressedOnce) {
            super.onBackPressed();
            return;
        }
        this.doubleBackToExitPressedOnce = true;
        Toast.makeText(this, "Press again to exit", Toast.LENGTH_SHORT).show();

        new Handler().postDelayed(new Runnable() {

            @Override
            public void run() {
                doubleBackToExitPressedOnce = false;
            }
        }, 2000);
    }

    @Override
    protected void onPause() {
        super.onPause();


        // Open dialogs are dismissed before finish so they do not outlive the activity window.
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
        if (alertDialog != null && alertDialog.isShowing()) {
            alertDialog.dismiss();
        }
        // Leaving the screen ends the whole session: sending stops, the controller disconnects,
        // and the activity finishes, so coming back needs a new start.
        shutdownScheduledDataSender();
        robotService.disconnectController();
        showToast = false;
        finish();

    }

    @Override
    protected void onStop() {
        super.onStop();
    }



    /**
     * Delegates to the service, which owns the periodic sender.
     */
    private void shutdownScheduledDataSender() {
        robotService.shutdownScheduledDataSender();
    }
}
