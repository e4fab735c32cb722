/*
 * Screen for driving a robot with two on-screen joysticks (drive and steer) and four hold-to-run
 * actuator buttons. Touch handlers write stick positions and actuator codes into the
 * application-wide RobotService and copy its direction text back to the screen. A scheduled sender
 * in the service is started in onCreate, stopped on connection failure or pause, and restarted
 * when a reconnect succeeds. The connection listener reacts to success, end and failure; on
 * failure it offers a reconnect through a dialog. Pausing the screen disconnects the controller
 * and finishes the activity.
 */
package com.pelvono.app.bluetoothcontroller.activity;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.Handler;
import android.support.design.widget.FloatingActionButton;
import android.support.v7.app.AppCompatActivity;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.View;
import android.view.WindowManager;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.pelvono.app.R;
import com.pelvono.app.SPRWApplication;
import com.pelvono.app.bluetoothcontroller.renderer.Joystick;
import com.pelvono.app.bluetoothcontroller.service.RobotService;

public class JoystickActivityV2 extends AppCompatActivity {

	public static final String TAG = "JoystickActivityV2";
	/**
	 * Codes passed to setActuatorOne and setActuatorTwo: +1 while a forward button is held, -1
	 * while a reverse button is held, 0 on release.
	 */
	private static final int ACTUATOR_FORWARD = +1;
	private static final int ACTUATOR_REVERSE = -1;
	private static final int ACTUATOR_STOP = 0;

	Joystick driveJoystick;
	Joystick steerJoystick;
	RelativeLayout layoutDriveJoystick;
	RelativeLayout layoutSteerJoystick;

	TextView directionText;
	TextView driveXValueText;
	TextView driveYValueText;
	TextView steerXValueText;
	TextView steerYValueText;

	private FloatingActionButton actuator1Button1;
	private FloatingActionButton actuator1Button2;
	private FloatingActionButton actuator2Button1;
	private FloatingActionButton actuator2Button2;

	String prevActualDirection = null;
	String actualDirection = Integer.toString(0);
	/**
	 * Gates the "Connection ended" toast; onPause sets it false after disconnecting.
	 */
	private boolean showToast;

	/**
	 * Written by the failure callback and read by the move handlers; volatile makes that write
	 * visible to the reading thread.
	 */
	volatile long lastSentTime = 0;

	private boolean doubleBackToExitPressedOnce = false;
	private RobotService robotService;
	private ProgressDialog progressDialog;
	private boolean hasConnectionFailed = false;
	private AlertDialog alertDialog;

	private final String MESSAGE_DATA_TYPE_CONTROLS = "CTRL";

	/**
	 * Only the success, ended and failed callbacks do any work; the rest are empty. UI work is
	 * posted with runOnUiThread, so these callbacks can be called off the UI thread.
	 */
	private RobotService.RobotConnectionListener robotConnectionListener = new RobotService.RobotConnectionListener() {
		@Override
		public void onRobotControllerConnectionSuccessful() {
			// Success clears the failure flag, closes any connecting or retry dialog, and restarts
			// the sender that the failure path shut down.
			hasConnectionFailed = false;
			if (progressDialog != null) {
				progressDialog.dismiss();
			}
			if (alertDialog != null) {
				alertDialog.dismiss();
			}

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
					if (showToast)
						Toast.makeText(getApplicationContext(), "Connection ended", Toast.LENGTH_SHORT).show();
				}
			});
		}

		@Override
		public void onRobotControllerConnectionFailed() {
			// The sender is stopped first so no control data is queued while disconnected;
			// lastSentTime is stamped with the failure time.
			shutdownScheduledDataSender();
			if (progressDialog != null && progressDialog.isShowing()) {
				progressDialog.dismiss();
			}
			hasConnectionFailed = true;
			lastSentTime = System.currentTimeMillis();

			runOnUiThread(new Runnable() {
				@Override
				public void run() {

					// Skips building a second dialog if one from an earlier failure is still
					// showing.
					if (alertDialog == null || !alertDialog.isShowing()) {
						alertDialog = new AlertDialog.Builder(JoystickActivityV2.this).setTitle("Connection lost!")
								.setMessage("Do you want to try connecting again?")
								.setCancelable(false).setPositiveButton("Yes", new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog, int which) {

								// Yes reuses the progressDialog created in onCreate and makes it
								// non-cancellable, so it stays up until the success or failure
								// callback dismisses it.
								alertDialog.dismiss();
								progressDialog.show();
								progressDialog.setCancelable(false);
								progressDialog.setCanceledOnTouchOutside(false);
								robotService.reconnectController();
							}
						}).setNegativeButton("No", new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog, int which) {
								alertDialog.dismiss();
								// No closes the screen; onPause then stops the sender and
								// disconnects.
								finish();
							}
						}).setIcon(R.drawable.ic_action_warning).show();
					}

				}
			});
		}

		@Override
		public void onDevicePairingSuccess() {
		}

		@Override
		public void onDevicePairingRequired() {
		}

		@Override
		public void onDevicePairingFailed() {
		}

		@Override
		public void onDeviceNameChangeRequestTimeout() {
		}

		@Override
		public void onDeviceNameChangeRequestDeclined(String message) {
		}

		@Override
		public void onDeviceNameChanged() {
		}

		@Override
		public void onDeviceNameChangeConnectionFailed() {
		}

		@Override
		public void onDevicePinChangeRequestTimeout() {
		}

		@Override
		public void onDevicePinChangeRequestDeclined(String message) {
		}

		@Override
		public void onDevicePinChanged() {
		}

		@Override
		public void onDevicePinChangeConnectionFailed() {
		}

		@Override
		public void onMessageSentToRobot(String message) {
		}

		@Override
		public void onMessageReceivedFromRobot(String message) {
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_joystick_v2);

		actuator1Button1 = (FloatingActionButton) findViewById(R.id.actuator1Button1);
		actuator1Button2 = (FloatingActionButton) findViewById(R.id.actuator1Button2);
		actuator2Button1 = (FloatingActionButton) findViewById(R.id.actuator2Button1);
		actuator2Button2 = (FloatingActionButton) findViewById(R.id.actuator2Button2);

		steerXValueText = (TextView) findViewById(R.id.textView13);
		steerYValueText = (TextView) findViewById(R.id.textView14);
		driveXValueText = (TextView) findViewById(R.id.textView9);
		driveYValueText = (TextView) findViewById(R.id.textView10);
		directionText = (TextView) findViewById(R.id.textView15);

		showToast = true;

		layoutDriveJoystick = (RelativeLayout) findViewById(R.id.layout_joystick_drive);
		layoutSteerJoystick = (RelativeLayout) findViewById(R.id.layout_joystick_steer);

		// The listener is registered before any value is set or the sender is started, so
		// connection events from this point reach this screen.
		robotService = ((SPRWApplication) getApplication()).getRobotService();
		robotService.setRobotConnectionListener(this.robotConnectionListener);

		// The service outlives this activity, so both actuators are reset to stop; otherwise a
		// value left from an earlier session could still be sent.
		robotService.setActuatorOne(ACTUATOR_STOP);
		robotService.setActuatorTwo(ACTUATOR_STOP);

		progressDialog = new ProgressDialog(JoystickActivityV2.this);
		progressDialog.setMessage("Connecting..");

		// Getting the screen display metrics
		DisplayMetrics displaymetrics = getResources().getDisplayMetrics();
		float screenDensity = displaymetrics.density;

		driveJoystick = new Joystick(getApplicationContext(), layoutDriveJoystick, R.drawable.stick_image_new);
		steerJoystick = new Joystick(getApplicationContext(), layoutSteerJoystick, R.drawable.stick_image_new);

		driveJoystick.setLayoutAlpha(200);
		driveJoystick.setStickAlpha(120);
		steerJoystick.setLayoutAlpha(200);
		steerJoystick.setStickAlpha(120);

		driveXValueText.setText("0");
		driveYValueText.setText("0");
		steerXValueText.setText("0");
		steerYValueText.setText("0");

		// Each actuator button sets its direction on ACTION_DOWN and stop on ACTION_UP; other
		// actions leave the value as is. Returning true consumes the gesture, which Android needs
		// in order to deliver the later ACTION_UP to this listener.
		actuator1Button1.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {

				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					// PRESSED
					robotService.setActuatorOne(ACTUATOR_FORWARD);
				} else if (event.getAction() == MotionEvent.ACTION_UP) {
					// RELEASED
					robotService.setActuatorOne(ACTUATOR_STOP);
				}
				return true;
			}
		});

		// Same press and release pattern, reverse on actuator one.
		actuator1Button2.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {

				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					// PRESSED
					robotService.setActuatorOne(ACTUATOR_REVERSE);
				} else if (event.getAction() == MotionEvent.ACTION_UP) {
					// RELEASED
					robotService.setActuatorOne(ACTUATOR_STOP);
				}
				return true;
			}
		});

		// Same pattern, forward on actuator two.
		actuator2Button1.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {

				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					// PRESSED
					robotService.setActuatorTwo(ACTUATOR_FORWARD);
				} else if (event.getAction() == MotionEvent.ACTION_UP) {
					// RELEASED
					robotService.setActuatorTwo(ACTUATOR_STOP);
				}
				return true;
			}
		});

		// Same pattern, reverse on actuator two.
		actuator2Button2.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {

				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					// PRESSED
					robotService.setActuatorTwo(ACTUATOR_REVERSE);
				} else if (event.getAction() == MotionEvent.ACTION_UP) {
					// RELEASED
					robotService.setActuatorTwo(ACTUATOR_STOP);
				}
				return true;
			}
		});

		// The stick is redrawn for every event. Press and release always push the position to the
		// service and refresh the direction text. Moves push it only when the time check passes.
		// Release also zeroes the shown values and lifts the orientation lock.
		layoutSteerJoystick.setOnTouchListener(new View.OnTouchListener() {
			public boolean onTouch(View view, MotionEvent event) {
				steerJoystick.drawSteerStick(event);
				if (event.getAction() == MotionEvent.ACTION_DOWN || event.getAction() == MotionEvent.ACTION_UP) {
					Log.d(TAG, "Drive action Touch down/up");
					handleSteerJoystickTouch();
					robotService.setSteerValue(steerJoystick.getStickPosition());
					directionText.setText(robotService.getCurrentDirectionText());
					if (event.getAction() == MotionEvent.ACTION_UP) {
						steerXValueText.setText("0");
						steerYValueText.setText("0");
						unlockScreenOrientation();
					}

				} else if (event.getAction() == MotionEvent.ACTION_MOVE) {
					handleSteerJoystickTouch();
					// Moves are forwarded only when more than 50 ms have passed since
					// lastSentTime. Before any failure it is 0, so every move passes; within 50 ms
					// after a failure, moves update only the text.
					if (System.currentTimeMillis() - lastSentTime > 50) {
						robotService.setSteerValue(steerJoystick.getStickPosition());
						directionText.setText(robotService.getCurrentDirectionText());
					}

				}
				return true;
			}
		});

		// Mirrors the steer pad, feeding setDriveValue instead of setSteerValue.
		layoutDriveJoystick.setOnTouchListener(new View.OnTouchListener() {
			public boolean onTouch(View view, MotionEvent event) {
				driveJoystick.drawDriveStick(event);
				if (event.getAction() == MotionEvent.ACTION_DOWN || event.getAction() == MotionEvent.ACTION_UP) {

					Log.d(TAG, "Steer action Touch down/up");

					handleDriveJoystickTouch();
					robotService.setDriveValue(driveJoystick.getStickPosition());
					directionText.setText(robotService.getCurrentDirectionText());
					if (event.getAction() == MotionEvent.ACTION_UP) {
						driveXValueText.setText("0");
						driveYValueText.setText("0");
						unlockScreenOrientation();
					}

				} else if (event.getAction() == MotionEvent.ACTION_MOVE) {
					handleDriveJoystickTouch();

					if (System.currentTimeMillis() - lastSentTime > 50) {
						robotService.setDriveValue(driveJoystick.getStickPosition());
						directionText.setText(robotService.getCurrentDirectionText());
					}

				}
				return true;

			}

		});
		robotService.startScheduledDataSender();
	}


	/**
	 * Y is negated for display, so a getYCoordinate of -40 shows as 40. Every press or move also
	 * pins the current landscape side, so the screen cannot rotate while a stick is held; the
	 * release path unlocks it.
	 */
	void handleDriveJoystickTouch() {
		String text1 = Integer.toString(driveJoystick.getXCoordinate());
		String text2 = Integer.toString(driveJoystick.getYCoordinate() * -1);
		driveXValueText.setText(text1);
		driveYValueText.setText(text2);
		lockScreenOrientation();
	}

	/**
	 * Same display and orientation lock as the drive pad, for the steer stick's text views.
	 */
	void handleSteerJoystickTouch() {
		String text1 = Integer.toString(steerJoystick.getXCoordinate());
		String text2 = Integer.toString(steerJoystick.getYCoordinate() * -1);
		steerXValueText.setText(text1);
		steerYValueText.setText(text2);
		lockScreenOrientation();

	}

	/**
	 * Linear rescale in integer arithmetic, truncating toward zero. Example: map(512, 0, 1023,
	 * -100, 100) gives 512*200 = 102400, /1023 = 100, +(-100) = 0. Equal inMin and inMax divide by
	 * zero, and null arguments fail on unboxing.
	 */
	Integer map(Integer x, Integer inMin, Integer inMax, Integer outMin, Integer outMax) {
		return (x - inMin) * (outMax - outMin) / (inMax - inMin) + outMin;
	}

	/**
	 * Sensor landscape lets the screen turn between the two landscape sides again.
	 */
	private void unlockScreenOrientation() {
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
	}

	// Pins the landscape variant matching the current display rotation
	private void lockScreenOrientation() {
		// Starts from the currently requested orientation, so it stays unchanged unless the
		// rotation matches a case. Rotation 0 or 90 pins landscape, 180 or 270 pins reverse
		// landscape; for example, rotation 270 gives reverse landscape.
		int currentOrientation = getRequestedOrientation();
		WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		int rotation = windowManager.getDefaultDisplay().getRotation();
		if (rotation == Surface.ROTATION_90 || rotation == Surface.ROTATION_0)
			currentOrientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
		else if (rotation == Surface.ROTATION_180 || rotation == Surface.ROTATION_270)
			currentOrientation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE;
		setRequestedOrientation(currentOrientation);
	}

	@Override
	public void onBackPressed() {
		// Back exits only when pressed a second time within 2000 ms. The first press sets the flag
		// and posts a reset, which clears the flag if no second press comes.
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
		// Both dialogs are dismissed here because the activity finishes at the end of this method.
		// It does not survive a pause: the sender stops, the controller disconnects and the screen
		// closes, so returning means starting it again.
		if (progressDialog != null && progressDialog.isShowing()) {
			progressDialog.dismiss();
		}
		if (alertDialog != null && alertDialog.isShowing()) {
			alertDialog.dismiss();
		}
		shutdownScheduledDataSender();
		robotService.disconnectController();
		showToast = false;
		JoystickActivityV2.this.finish();

	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	/**
	 * Delegates to the service; called from the failure callback and from onPause.
	 */
	private void shutdownScheduledDataSender() {
		robotService.shutdownScheduledDataSender();
	}

}
