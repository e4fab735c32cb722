/*
 * Drives a Bluetooth robot through a BluetoothCommunicator and also changes the robot's advertised
 * name or PIN, acting as the communicator's listener and reporting results through
 * RobotConnectionListener. Each connect call first records a connection type, and the five
 * communicator callbacks branch on it. In controller mode a model request picks the protocol: a
 * MODEL_RES reply selects version 2 followed by a pairing check, while 6 s of silence selects
 * version 1. Joystick input is turned into JSON and sent, and a heartbeat started by
 * startScheduledDataSender resends the full state each second unless something went out in the
 * last 800 ms. Name and PIN changes send a JSON request, fall back to an AT command after 10 s
 * without acknowledgement, and report a timeout after 10 s more.
 */
package com.pelvono.app.bluetoothcontroller.service;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.pelvono.app.bluetoothcontroller.databasehelper.BluetoothDeviceDatabaseHelper;
import com.pelvono.app.bluetoothcontroller.model.Device;
import com.pelvono.app.bluetoothcontroller.model.JoystickControls;
import com.pelvono.app.bluetoothcontroller.utils.JsonHandler;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Registered as the communicator's listener in the constructor, so every connection event of the
 * wrapped BluetoothCommunicator arrives in the callback methods at the end of this class.
 */
public class RobotService implements BluetoothCommunicator.BluetoothConnectionListener {

    private static final String TAG = "RobotService";
    /**
     * The chosen version decides which JSON builder the send methods use and how sendControls
     * turns input into messages. V2 is set when a MODEL_RES arrives and V1 when the model-name
     * check times out.
     */
    public static final int ROBOT_CONTROL_RECEIVER_V1 = 1;
    public static final int ROBOT_CONTROL_RECEIVER_V2 = 2;
    /**
     * Set by connectController, changeRobotDeviceName or changeRobotDevicePin before connecting,
     * then read by every callback to route events to the matching listener methods.
     */
    private static final int CONNECTION_TYPE_CONTROLLER = 1;
    private static final int CONNECTION_TYPE_NAME_CHANGE = 2;
    private static final int CONNECTION_TYPE_PIN_CHANGE = 3;
    /**
     * The value is appended with no separator, so a name of "Rover" yields the command
     * "AT+NAMERover".
     */
    private static final String AT_CMD_NAME = "AT+NAME";
    private static final String AT_CMD_PIN = "AT+PIN";
    /**
     * Both timeouts are in seconds and are multiplied by 1000 before postDelayed, so 10 becomes a
     * 10000 ms delay.
     */
    private static final Integer DEVICE_CONFIGURATION_CHANGE_REQUEST_TIMEOUT_PERIOD = 10;
    private static final Integer MODEL_NAME_REQUEST_TIMEOUT_PERIOD = 6;
    private static final Integer DEFAULT_SERVO1_VALUE = 130;
    private static final Integer DEFAULT_SERVO2_VALUE = 45;
    private static final Integer DEFAULT_DRIVE_VALUE = 512;
    private static final Integer DEFAULT_STEER_VALUE = 512;
    /**
     * Heartbeat period in milliseconds. A tick sends only when at least 800 ms (this value minus
     * 200) have passed since the last send.
     */
    private static final Integer OUTGOING_HEARTBEAT_DATA_INTERVAL = 1000;
    /**
     * Null until setRobotControlReceiverVersion is called with V1 or V2. The control setters,
     * sendControls and disconnectController all dereference it.
     */
    private JoystickControls joystickControls;
    /**
     * The previous* values start at -1 so the first real value always differs and is sent. For
     * example, setActuatorOne(90) sends, and a second setActuatorOne(90) does not.
     */
    private Integer previousActuator1Value = -1;
    private Integer previousActuator2Value = -1;
    private Integer previousDirection = -1;

    private Integer previousDriveValue = -1;
    private Integer previousSteerValue = -1;
    /**
     * D-pad codes written by driveRobot and steerRobot: drive is 0, 1 or 5 and steer is 0, 3 or 7.
     * They are volatile because other threads may read them.
     */
    private volatile Integer driveDirection = 0x00000000;
    private volatile Integer steerDirection = 0x00000000;
    private ScheduledExecutorService scheduledDataSender ;
    /**
     * Written after every send and read by the heartbeat thread. The starting value of -1 makes
     * the first heartbeat tick send at once.
     */
    private volatile long lastDataSentTime = -1;
    /**
     * True after onConnectionEnded and false again after onConnectionSuccessful. The disconnect
     * methods skip their work while it is true.
     */
    private Boolean connectionClosed = false;
    private Device currentBluetoothDevice;
    private int connectionType = CONNECTION_TYPE_CONTROLLER;
    /**
     * The legacy AT command built in onConnectionSuccessful. It is sent only if the JSON request
     * gets no acknowledgement within the first timeout.
     */
    private String oldDeviceConfigurationChangeMessage = null;
    private String newDeviceName = null;
    private String newDevicePin = null;
    /**
     * Set when any acknowledgement arrives. A pending timeout runnable checks it and does nothing
     * when it is true.
     */
    private Boolean configurationChangeAcknowledgementReceived = false;
    private Boolean modelNameResponseReceived = false;
    private Handler deviceConfigurationChangeAcknowledgementHandler;
    /**
     * Runs the model-name timeout on the main thread. Using one handler lets
     * scheduleModelNameResponseCheck and onConnectionEnded cancel a pending check with
     * removeCallbacksAndMessages.
     */
    private final Handler modelNameResponseHandler = new Handler(Looper.getMainLooper());
    private Runnable deviceConfigurationChangeAcknowledgementRunnable;
    /**
     * Tracks the stage of the configuration-change timeout: false means the first timeout has not
     * yet fired, and true means the AT fallback has been sent.
     */
    private volatile Boolean oldDeviceConfigurationChangeMessageSent = false;
    /**
     * Stays -1 until a version is chosen. While it matches neither constant, the send methods
     * build no JSON.
     */
    private int robotControlReceiverVersion = -1;
    /**
     * Updated by both direction-computing methods and returned by getCurrentDirectionText for
     * display.
     */
    private String currentDirectionText = "";
    private final String MESSAGE_DATA_TYPE_NAME_CHANGE = "NAME_CHANGE";
    private final String MESSAGE_DATA_TYPE_PIN_CHANGE = "PIN_CHANGE";
    private final String MODEL_NAME_ESP32 = "ESP32";

    private final String MESSAGE_DATA_TYPE_CONTROLS = "CTRL";
    private final String MESSAGE_DATA_TYPE_MODEL_REQUEST = "MODEL_REQ";
    private final String MESSAGE_DATA_TYPE_MODEL_RESPONSE = "MODEL_RES";
    private final String MESSAGE_DATA_TYPE_PAIR_REQUEST = "PAIR_REQ";
    private final String MESSAGE_DATA_TYPE_PAIR_RESPONSE = "PAIR_RES";
    private BluetoothDeviceDatabaseHelper bluetoothDeviceDatabaseHelper;

    /**
     * Outcome callbacks for the app. Those fired from the timeout runnables run on the main
     * looper; the rest run on whatever thread invoked the BluetoothConnectionListener callback.
     */
    public interface RobotConnectionListener {
        void onRobotControllerConnectionFailed();

        void onRobotControllerConnectionSuccessful();

        void onRobotControllerConnectionEnded();

        void onDeviceNameChangeRequestDeclined(String message);

        void onDevicePinChangeRequestDeclined(String message);

        void onDeviceNameChanged();

        void onDeviceNameChangeRequestTimeout();

        void onDevicePinChangeRequestTimeout();

        void onDevicePinChanged();

        void onDeviceNameChangeConnectionFailed();

        void onDevicePinChangeConnectionFailed();

        void onMessageSentToRobot(String message);

        void onMessageReceivedFromRobot(String message);

        void onDevicePairingRequired();
        void onDevicePairingSuccess();
        void onDevicePairingFailed();

    }

    private RobotConnectionListener robotConnectionListener;

    private BluetoothCommunicator bluetoothCommunicator;
    private JsonHandler jsonHandler;

    /**
     * Creates its own communicator and database helper, then installs itself as the listener
     * before any connect call can happen.
     */
    public RobotService(Context context) {
        bluetoothCommunicator = new BluetoothCommunicator();
        bluetoothDeviceDatabaseHelper = new BluetoothDeviceDatabaseHelper(context);
        bluetoothCommunicator.setBluetoothConnectionListener(this);
        jsonHandler = new JsonHandler();
    }

    // Add default values for servo controls
    public void setRobotControlReceiverVersion(int robotControlReceiverVersion) {
        // Each call to this method also replaces joystickControls with fresh default values. Any
        // version other than 1 or 2 leaves joystickControls unchanged, which can mean it stays
        // null.
        this.robotControlReceiverVersion = robotControlReceiverVersion;
        if (robotControlReceiverVersion == ROBOT_CONTROL_RECEIVER_V1) {
            // V1 starts with the servos at 130 and 45 and the direction at 0.
            joystickControls = new JoystickControls(DEFAULT_SERVO1_VALUE, DEFAULT_SERVO2_VALUE, 0x00000000);
        } else if (robotControlReceiverVersion == ROBOT_CONTROL_RECEIVER_V2) {
            // V2 starts with the drive and steer values centred at 512, which
            // computeMovingDirection reads as "None".
            joystickControls = new JoystickControls(0x00000000, 0x00000000, DEFAULT_DRIVE_VALUE, DEFAULT_STEER_VALUE);
        }
    }

    public int getRobotControlReceiverVersion() {
        return this.robotControlReceiverVersion;
    }

    public BluetoothCommunicator getBluetoothCommunicator() {
        return bluetoothCommunicator;
    }

    public void setRobotConnectionListener(RobotConnectionListener robotConnectionListener) {
        this.robotConnectionListener = robotConnectionListener;
    }

    /**
     * The device is remembered so that reconnectController and the pairing check in
     * onMessageReceived can use it later.
     */
    public void connectController(Device bluetoothDevice) {
        connectionType = CONNECTION_TYPE_CONTROLLER;
        currentBluetoothDevice = bluetoothDevice;
        bluetoothCommunicator.connect(bluetoothDevice);
    }

    public void reconnectController() {
        connectController(currentBluetoothDevice);
    }

    public void startScheduledDataSender() {
        // A new single-thread executor is created on each call, and shutdownScheduledDataSender
        // stops the one held in the field. The first tick runs 1000 ms after the start.
        scheduledDataSender = Executors.newSingleThreadScheduledExecutor();
        scheduledDataSender.scheduleAtFixedRate(new Runnable() {
            @Override
            public void run() {
                // Send data if the specified time interval has passed
                if ((System.currentTimeMillis() - lastDataSentTime) >= (OUTGOING_HEARTBEAT_DATA_INTERVAL - 200)) {
                    sendAllControlData(); // Send the JSON data to the controller
                }
            }
        }, OUTGOING_HEARTBEAT_DATA_INTERVAL, OUTGOING_HEARTBEAT_DATA_INTERVAL, TimeUnit.MILLISECONDS); // Adjust the time interval as needed
    }

    public void disconnect() {
        Log.d(TAG, "disconnect");
        // The guard keeps disconnect from being passed to the communicator again once
        // onConnectionEnded has marked the link closed.
        if (!connectionClosed) {
            bluetoothCommunicator.disconnect();
        }
    }

    public void disconnectController() {
        if (!connectionClosed) {
            // A direction of 0 is sent as a stop message before the link closes, so the robot is
            // not left moving on its last command.
            joystickControls.setDirection(0x00000000);
            sendDirectionOnly();
            bluetoothCommunicator.disconnect();
        }
    }

    /**
     * The acknowledgement flags are reset here so that a result from an earlier change cannot
     * satisfy the new request. The request itself is sent from onConnectionSuccessful.
     */
    public void changeRobotDeviceName(Device bluetoothDevice, String deviceName) {
        connectionType = CONNECTION_TYPE_NAME_CHANGE;
        configurationChangeAcknowledgementReceived = false;
        oldDeviceConfigurationChangeMessageSent = false;
        newDeviceName = deviceName;
        bluetoothCommunicator.connect(bluetoothDevice);
    }

    public void changeRobotDevicePin(Device bluetoothDevice, String pin) {
        connectionType = CONNECTION_TYPE_PIN_CHANGE;
        configurationChangeAcknowledgementReceived = false;
        oldDeviceConfigurationChangeMessageSent = false;
        newDevicePin = pin;
        bluetoothCommunicator.connect(bluetoothDevice);
    }

    public void reconnectRobot() {
        reconnectController();
    }

    /**
     * Only 1 (forward), 5 (backward) and 0 (stop) change the drive state. Diagonal codes such as 2
     * or 8 fall through and are ignored.
     */
    public void driveRobot(Integer direction) {

        /*Movement Direction outputs (JOYSTICK DPAD Navigation Buttons)
         *
         * 0b00000001 = FORWARD (1)
         * 0b00000010 = FORWARD_RIGHT (2)
         * 0b00000011 = RIGHT (3)
         * 0b00000100 = BACKWARD_RIGHT (4)
         * 0b00000101 = BACKWARD (5)
         * 0b00000110 = BACKWARD_LEFT (6)
         * 0b00000111 = LEFT (7)
         * 0b00001000 = FORWARD_LEFT (8)
         *
         * */

        if (direction.equals(1)) {

            moveForward();

        } else if (direction.equals(5)) {

            moveBackward();

        } else if (direction.equals(0)) {

            stopDriving();

        }
    }

    /**
     * Only 7 (left), 3 (right) and 0 (centre) change the steer state. Every other code is ignored,
     * and the drive axis is left as it is.
     */
    public void steerRobot(Integer direction) {

        /*Movement Direction outputs (JOYSTICK DPAD Navigation Buttons)
         *
         * 0b00000001 = FORWARD (1)
         * 0b00000010 = FORWARD_RIGHT (2)
         * 0b00000011 = RIGHT (3)
         * 0b00000100 = BACKWARD_RIGHT (4)
         * 0b00000101 = BACKWARD (5)
         * 0b00000110 = BACKWARD_LEFT (6)
         * 0b00000111 = LEFT (7)
         * 0b00001000 = FORWARD_LEFT (8)
         *
         * */

        if (direction.equals(7)) {

            moveLeft();

        } else if (direction.equals(3)) {

            moveRight();

        } else if (direction.equals(0)) {

            stopSteering();

        }
    }

    /**
     * Clears both axes together so that a single message goes out instead of one per axis.
     */
    public void stopRobot() {
        driveDirection = 0;
        steerDirection = 0;
        sendControls();
    }

    /**
     * Both values are stored first, and one message is sent if either changed. The previous values
     * are updated afterwards so the next call compares against this one.
     */
    public void rotateServos(Integer actuator1, Integer actuator2) {
        joystickControls.setActuator1(actuator1);
        joystickControls.setActuator2(actuator2);
        if (!previousActuator1Value.equals(actuator1) || !previousActuator2Value.equals(actuator2)) {
            sendAllControlData();
        }
        previousActuator1Value = actuator1;
        previousActuator2Value = actuator2;
    }

    public void setActuatorOne(Integer actuator1) {
        joystickControls.setActuator1(actuator1);
        if (!previousActuator1Value.equals(actuator1)) {
            sendAllControlData();
        }
        previousActuator1Value = actuator1;
    }

    public void setActuatorTwo(Integer actuator2) {
        joystickControls.setActuator2(actuator2);
        if (!previousActuator2Value.equals(actuator2)) {
            sendAllControlData();
        }
        previousActuator2Value = actuator2;
    }

    /**
     * In V2, sendControls sends the full state and refreshes the direction text. A repeated
     * identical value sends nothing.
     */
    public void setDriveValue(Integer driveValue) {
        joystickControls.setDriveValue(driveValue);
        if (!previousDriveValue.equals(driveValue)) {
            sendControls();
        }
        previousDriveValue = driveValue;
    }

    public void setSteerValue(Integer steerValue) {
        joystickControls.setSteerValue(steerValue);
        if (!previousSteerValue.equals(steerValue)) {
            sendControls();
        }
        previousSteerValue = steerValue;
    }

    public void forgetDevice(Device device) {
        bluetoothCommunicator.unPairDevice(device);
    }

    /**
     * Passes the text through as it is, with no newline appended.
     */
    public void sendMessage(String message) {
        bluetoothCommunicator.sendMessage(message);
    }

    /*
     * Below are DEFINED MOVEMENT CONTROL FUNCTIONS
     * * */

    private void moveForward() {
        // Each move and stop helper sets one axis and calls sendControls, which combines it with
        // the other axis.
        driveDirection = 1;
        sendControls();
    }

    private void moveBackward() {
        driveDirection = 5;
        sendControls();
    }

    private void moveLeft() {
        steerDirection = 7;
        sendControls();
    }

    private void moveRight() {
        steerDirection = 3;
        sendControls();
    }

    private void stopDriving() {
        driveDirection = 0;
        sendControls();
    }

    private void stopSteering() {
        steerDirection = 0;
        sendControls();
    }

    /**
     * V1 collapses the two axes into one direction code and sends it only when the code changed.
     * V2 sends every time, even if nothing changed.
     */
    private void sendControls() {
        Integer direction;
        if (robotControlReceiverVersion == ROBOT_CONTROL_RECEIVER_V1) {
            direction = computeMovingDirectionForOlderVersion();
            joystickControls.setDirection(direction);

            // This comparison only suppresses repeats; the heartbeat still resends the full state
            // every second.
            if (!previousDirection.equals(direction)) {
                sendDirectionOnly();
            }

            previousDirection = direction;
        } else if (robotControlReceiverVersion == ROBOT_CONTROL_RECEIVER_V2) {
            // The message goes out before the direction text is refreshed, so the text does not
            // affect what is sent.
            sendAllControlData();
            computeMovingDirection();
        }
    }

    /**
     * Combines the two axes into one d-pad code. For example, drive 1 with steer 3 gives 2
     * (Forward Right), and drive 5 with steer 7 gives 6 (Backward Left). All nine combinations of
     * {0,1,5} and {0,3,7} are listed.
     */
    private Integer computeMovingDirectionForOlderVersion() {
        Integer direction = 0x00000000;
        currentDirectionText = "None";

        if (driveDirection.equals(1) && steerDirection.equals(0)) {
            direction = 1;
            currentDirectionText = "Forward";
        } else if (driveDirection.equals(5) && steerDirection.equals(0)) {
            direction = 5;
            currentDirectionText = "Backward";
        } else if (driveDirection.equals(0) && steerDirection.equals(7)) {
            direction = 7;
            currentDirectionText = "Left";
        } else if (driveDirection.equals(0) && steerDirection.equals(3)) {
            direction = 3;
            currentDirectionText = "Right";
        } else if (driveDirection.equals(1) && steerDirection.equals(3)) {
            direction = 2;
            currentDirectionText = "Forward Right";
        } else if (driveDirection.equals(1) && steerDirection.equals(7)) {
            direction = 8;
            currentDirectionText = "Forward Left";
        } else if (driveDirection.equals(5) && steerDirection.equals(7)) {
            direction = 6;
            currentDirectionText = "Backward Left";
        } else if (driveDirection.equals(5) && steerDirection.equals(3)) {
            direction = 4;
            currentDirectionText = "Backward Right";
        } else if (driveDirection.equals(0) && steerDirection.equals(0)) {
            direction = 0;
            currentDirectionText = "None";
        }
        return direction;
    }

    /**
     * Each axis is compared with 512, and exactly 512 counts as centred. For example, drive 700
     * with steer 300 gives "Forward Left", and drive 512 with steer 600 gives "Right".
     */
    private void computeMovingDirection() {
        // Use driveValue and steerValue to determine currentDirectionText
        if (joystickControls.getDriveValue() > DEFAULT_DRIVE_VALUE && joystickControls.getSteerValue().equals(DEFAULT_STEER_VALUE)) {
            currentDirectionText = "Forward";
        } else if (joystickControls.getDriveValue().equals(DEFAULT_DRIVE_VALUE) && joystickControls.getSteerValue() > DEFAULT_STEER_VALUE) {
            currentDirectionText = "Right";
        } else if (joystickControls.getDriveValue().equals(DEFAULT_DRIVE_VALUE) && joystickControls.getSteerValue() < DEFAULT_STEER_VALUE) {
            currentDirectionText = "Left";
        } else if (joystickControls.getDriveValue() < DEFAULT_DRIVE_VALUE && joystickControls.getSteerValue().equals(DEFAULT_STEER_VALUE)) {
            currentDirectionText = "Backward";
        } else if (joystickControls.getDriveValue() > DEFAULT_DRIVE_VALUE && joystickControls.getSteerValue() > DEFAULT_STEER_VALUE) {
            currentDirectionText = "Forward Right";
        } else if (joystickControls.getDriveValue() > DEFAULT_DRIVE_VALUE && joystickControls.getSteerValue() < DEFAULT_STEER_VALUE) {
            currentDirectionText = "Forward Left";
        } else if (joystickControls.getDriveValue() < DEFAULT_DRIVE_VALUE && joystickControls.getSteerValue() > DEFAULT_STEER_VALUE) {
            currentDirectionText = "Backward Right";
        } else if (joystickControls.getDriveValue() < DEFAULT_DRIVE_VALUE && joystickControls.getSteerValue() < DEFAULT_STEER_VALUE) {
            currentDirectionText = "Backward Left";
        } else if (joystickControls.getDriveValue().equals(DEFAULT_DRIVE_VALUE) && joystickControls.getSteerValue().equals(DEFAULT_STEER_VALUE)) {
            currentDirectionText = "None";
        }
    }

    // Getter method to retrieve currentDirectionText
    public String getCurrentDirectionText() {
        return currentDirectionText;
    }

    /*
     *
     * Below are DEFINED JSON HANDLER FUNCTIONS
     * * */

    // The heartbeat thread and the UI thread both send; one message goes out at a time.
    private synchronized void sendAllControlData() {

        // The version picks the old or new full-state JSON builder. The timestamp is written after
        // the send, so a heartbeat tick within the next 800 ms is skipped.
        String controlsJson = "";

        if (robotControlReceiverVersion == ROBOT_CONTROL_RECEIVER_V1) {
            controlsJson = jsonHandler.createOldJoystickControlsJson(joystickControls);
        } else if (robotControlReceiverVersion == ROBOT_CONTROL_RECEIVER_V2) {
            controlsJson = jsonHandler.createJoystickControlsJson(joystickControls);
        }
        Log.d(TAG, controlsJson);
        bluetoothCommunicator.sendMessage(controlsJson);
        lastDataSentTime = System.currentTimeMillis();

    }

    /**
     * Shares the instance lock with sendAllControlData, so a direction message and a full-state
     * message cannot interleave.
     */
    private synchronized void sendDirectionOnly() {
        String jsonControls = "";
        if (robotControlReceiverVersion == ROBOT_CONTROL_RECEIVER_V1) {
            jsonControls = jsonHandler.createOldJoystickControlsDirectionOnlyJson(joystickControls);
        } else if (robotControlReceiverVersion == ROBOT_CONTROL_RECEIVER_V2) {
            jsonControls = jsonHandler.createJoystickControlsDirectionOnlyJson(joystickControls);
        }
        Log.d(TAG, jsonControls);
        bluetoothCommunicator.sendMessage(jsonControls);
        // Update the last data sent time
        lastDataSentTime = System.currentTimeMillis();
    }

    /**
     * Under the executor's default policy, the periodic heartbeat does not run again after
     * shutdown.
     */
    public void shutdownScheduledDataSender() {
        if (scheduledDataSender != null) {
            scheduledDataSender.shutdown(); // Shutdown the scheduled task
        }
    }

    /**
     * A SUCCESS or FAILED status closes the link and then notifies the listener method that
     * matches the connection type. Any other status value triggers no action.
     */
    private void handleConfigurationChangeAcknowledgement(JSONObject response) {
        Log.d(TAG, "handleConfigurationChangeAcknowledgement");
        try {
            String status = null;
            status = response.getString("status");
            if (status.equals("SUCCESS")) {

                // Perform actions for successful configuration change
                disconnect();

                if (connectionType == CONNECTION_TYPE_NAME_CHANGE) {
                    robotConnectionListener.onDeviceNameChanged();
                } else if (connectionType == CONNECTION_TYPE_PIN_CHANGE) {
                    robotConnectionListener.onDevicePinChanged();
                }
            } else if (status.equals("FAILED")) {
                Log.d(TAG, "Failed ack");
                // A FAILED ack must contain both "attr" and "error". If either is missing,
                // getString throws, and the catch only logs the error, so no listener is notified.
                response.getString("attr");
                String reason = response.getString("error");

                Log.d(TAG, "disconnecting : ");
                disconnect();
                Log.d(TAG, "connectionType : " + connectionType);
                if (connectionType == CONNECTION_TYPE_NAME_CHANGE) {
                    Log.d(TAG, "CONNECTION_TYPE_NAME_CHANGE");
                    robotConnectionListener.onDeviceNameChangeRequestDeclined(reason);
                } else if (connectionType == CONNECTION_TYPE_PIN_CHANGE) {
                    Log.d(TAG, "CONNECTION_TYPE_PIN_CHANGE");
                    robotConnectionListener.onDevicePinChangeRequestDeclined(reason);
                }
            }
        } catch (JSONException e) {
            Log.e(TAG, "Config change ack error: " + e.getMessage());
        }
    }

    /**
     * Each call creates a new main-looper handler and stores it with the runnable in the fields.
     * The runnable acts only if no acknowledgement has been flagged by the time it fires.
     */
    private void scheduleConfigurationChangeAcknowledgementCheck(long timeoutDuration) {
        deviceConfigurationChangeAcknowledgementHandler = new Handler(Looper.getMainLooper());
        deviceConfigurationChangeAcknowledgementRunnable = new Runnable() {
            @Override
            public void run() {
                if (!configurationChangeAcknowledgementReceived) {

                    handleDeviceConfigurationChangeTimeout();

                }
            }
        };
        deviceConfigurationChangeAcknowledgementHandler.postDelayed(deviceConfigurationChangeAcknowledgementRunnable, timeoutDuration * 1000);
    }

    /**
     * If no model response arrives within 6 s, the robot is taken to be version 1 and the
     * connection is reported as successful. The pairing check is skipped on this path. Only the
     * latest request's check stays armed, and an ended connection cancels it.
     */
    private void scheduleModelNameResponseCheck(long timeoutDuration) {
        modelNameResponseHandler.removeCallbacksAndMessages(null);
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                if (!modelNameResponseReceived) {
                    // Assume the robot is running version 1.
                    setRobotControlReceiverVersion(ROBOT_CONTROL_RECEIVER_V1);
                    robotConnectionListener.onRobotControllerConnectionSuccessful();
                }
            }
        };
        modelNameResponseHandler.postDelayed(runnable, timeoutDuration * 1000);
    }

    /**
     * This runs in two stages. With the JSON request sent at 0 s, the first timeout at 10 s sends
     * the AT command and re-arms the check; if still no acknowledgement has arrived, the second at
     * 20 s resets the stage flag, closes the link and reports a timeout.
     */
    private void handleDeviceConfigurationChangeTimeout() {
        if (!oldDeviceConfigurationChangeMessageSent) {
            // Send old configuration change command

            oldDeviceConfigurationChangeMessageSent = true;
            // The legacy command is followed by a newline, as the JSON requests are.
            bluetoothCommunicator.sendMessage(oldDeviceConfigurationChangeMessage + "\n");

            // Wait for ten more seconds for JSON response to arrive.
            deviceConfigurationChangeAcknowledgementHandler.removeCallbacks(deviceConfigurationChangeAcknowledgementRunnable);
            scheduleConfigurationChangeAcknowledgementCheck(DEVICE_CONFIGURATION_CHANGE_REQUEST_TIMEOUT_PERIOD);

        } else {
            // No acknowledgement message received. Assume old firmware and display alert accordingly.

            oldDeviceConfigurationChangeMessageSent = false;
            // The link is closed before the listener is told, mirroring the success and failure
            // paths.
            disconnect();

            if (connectionType == CONNECTION_TYPE_NAME_CHANGE) {
                robotConnectionListener.onDeviceNameChangeRequestTimeout();
            } else if (connectionType == CONNECTION_TYPE_PIN_CHANGE) {
                robotConnectionListener.onDevicePinChangeRequestTimeout();
            }
        }
    }

    /**
     * The flag is cleared before the request is sent so that a response to an earlier request
     * cannot cancel this new timeout.
     */
    private void requestModelName() {
        modelNameResponseReceived = false;
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("type", MESSAGE_DATA_TYPE_MODEL_REQUEST);

            String modelRequestMessage = jsonObject.toString();

            bluetoothCommunicator.sendMessage(modelRequestMessage + "\n");
            scheduleModelNameResponseCheck(MODEL_NAME_REQUEST_TIMEOUT_PERIOD);
        } catch (Exception e) {
            Log.e(TAG, e.getMessage());
        }
    }

    public void requestPairing(String pairValue) {
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("type", MESSAGE_DATA_TYPE_PAIR_REQUEST);
            // A value that is not numeric makes parseInt throw. The catch only logs the error, so
            // no pair request is sent and no listener is called.
            jsonObject.put("value", Integer.parseInt(pairValue));

            String pairMessage = jsonObject.toString();
            bluetoothCommunicator.sendMessage(pairMessage + "\n");
        } catch (Exception e) {
            Log.e(TAG, e.getMessage());
        }


    }


    /*
     * Below are DEFINED CALLBACK METHODS
     * * */
    @Override
    public void onConnectionSuccessful() {
        // In controller mode only the model request goes out here; the listener is told of success
        // later, by the response or by the timeout.
        connectionClosed = false;
        if (connectionType == CONNECTION_TYPE_CONTROLLER) {
            requestModelName();
        } else if (connectionType == CONNECTION_TYPE_NAME_CHANGE) {
            // The AT fallback is built now, before the JSON request is sent, so
            // handleDeviceConfigurationChangeTimeout has it ready if no acknowledgement comes.
            oldDeviceConfigurationChangeMessage = AT_CMD_NAME + newDeviceName;

            String jsonString = "";
            try {
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("type", MESSAGE_DATA_TYPE_NAME_CHANGE);
                jsonObject.put("name", newDeviceName);

                jsonString = jsonObject.toString();
            } catch (Exception e) {
                Log.e(TAG, e.getMessage());
            }

            bluetoothCommunicator.sendMessage(jsonString + "\n");

            // Arms the first 10 s acknowledgement timeout.
            scheduleConfigurationChangeAcknowledgementCheck(DEVICE_CONFIGURATION_CHANGE_REQUEST_TIMEOUT_PERIOD);
        } else if (connectionType == CONNECTION_TYPE_PIN_CHANGE) {
            oldDeviceConfigurationChangeMessage = AT_CMD_PIN + newDevicePin;

            String jsonString = "";
            try {
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("type", MESSAGE_DATA_TYPE_PIN_CHANGE);
                jsonObject.put("pin", newDevicePin);

                jsonString = jsonObject.toString();
            } catch (Exception e) {
                Log.e(TAG, e.getMessage());
            }

            bluetoothCommunicator.sendMessage(jsonString + "\n");

            scheduleConfigurationChangeAcknowledgementCheck(DEVICE_CONFIGURATION_CHANGE_REQUEST_TIMEOUT_PERIOD);
        }
    }

    @Override
    public void onConnectionEnded() {
        connectionClosed = true;
        // Cancels any pending model-name check, so a dropped link does not later report a
        // successful connection.
        modelNameResponseHandler.removeCallbacksAndMessages(null);
        // Only controller mode reports the end. Name and PIN flows report their own outcome before
        // they disconnect.
        if (connectionType == CONNECTION_TYPE_CONTROLLER) {
            robotConnectionListener.onRobotControllerConnectionEnded();
        }
    }

    @Override
    public void onMessageReceived(String message) {

        Log.d(TAG, "onMessageReceived: " + message);

        if (connectionType == CONNECTION_TYPE_CONTROLLER) {
            try {
                JSONObject jsonObject = new JSONObject(message);
                String messageType = jsonObject.getString("type");
                if (messageType.equals(MESSAGE_DATA_TYPE_MODEL_RESPONSE)) {

                    modelNameResponseReceived = true;
                    Log.d(TAG, "Model Name Received " + jsonObject.getString("value"));

                    // Replaces joystickControls with V2 defaults at 512, dropping any values set
                    // under a previous version.
                    setRobotControlReceiverVersion(ROBOT_CONTROL_RECEIVER_V2);

                    // A device already marked as paired skips the pairing step. Otherwise the app
                    // must call requestPairing and wait for a PAIR_RES.
                    if (currentBluetoothDevice.getPaired()) {
                        robotConnectionListener.onRobotControllerConnectionSuccessful();
                    }else {
                        robotConnectionListener.onDevicePairingRequired();
                    }

                }else if (messageType.equals(MESSAGE_DATA_TYPE_PAIR_RESPONSE)) {

                    int pairResponse = jsonObject.getInt("value");
                    // Only the value 1 counts as success, and any other integer is reported as a
                    // failure. A missing value throws a JSONException that is ignored.
                    if (pairResponse == 1) {
                        Log.d(TAG, "Pair Response success " + pairResponse);
                        robotConnectionListener.onDevicePairingSuccess();
                    }else {
                        Log.e(TAG, "Pair Response failed " + pairResponse);
                        robotConnectionListener.onDevicePairingFailed();
                    }

                }


            } catch (JSONException jsonException) {
                // Messages that are not JSON are ignored
            }
        } else if (connectionType == CONNECTION_TYPE_PIN_CHANGE || connectionType == CONNECTION_TYPE_NAME_CHANGE) {
            Log.d(TAG, "connectionType Pin change or name change");
            try {
                JSONObject jsonObject = new JSONObject(message);
                String messageType = jsonObject.getString("type");
                // The flag is set before the status is handled so that a timeout firing later does
                // nothing.
                if (messageType.equals("CONFIG_CHANGE_ACK")) {
                    Log.d(TAG, "Config change ack");

                    // Cancel the timer for configuration change acknowledgment
                    configurationChangeAcknowledgementReceived = true;

                    // Handle the acknowledgment message
                    handleConfigurationChangeAcknowledgement(jsonObject);
                }
            } catch (JSONException e) {
                // Handle the old acknowledgment message if necessary
                if (message.contains("ACK")) {
                    // A non-JSON reply containing "ACK" is treated as a successful acknowledgement
                    // in the older format, with no status to check.
                    configurationChangeAcknowledgementReceived = true;
                    disconnect();
                    if (this.connectionType == CONNECTION_TYPE_NAME_CHANGE) {
                        robotConnectionListener.onDeviceNameChanged();
                    } else if (this.connectionType == CONNECTION_TYPE_PIN_CHANGE) {
                        robotConnectionListener.onDevicePinChanged();
                    }

                }
            }
        }
    }

    @Override
    public void onMessageSent(String message) {
        // Sent-message echoes go to the listener only in controller mode.
        if (connectionType == CONNECTION_TYPE_CONTROLLER) {
            robotConnectionListener.onMessageSentToRobot(message);
        }
    }

    @Override
    public void onConnectionFailed() {
        Log.e(TAG, "onConnectionFailed");
        // The failure is routed by the connection type recorded when connecting, so each flow gets
        // its own callback.
        if (connectionType == CONNECTION_TYPE_CONTROLLER) {
            robotConnectionListener.onRobotControllerConnectionFailed();
        } else if (connectionType == CONNECTION_TYPE_NAME_CHANGE) {
            robotConnectionListener.onDeviceNameChangeConnectionFailed();
        } else if (connectionType == CONNECTION_TYPE_PIN_CHANGE) {
            robotConnectionListener.onDevicePinChangeConnectionFailed();
        }
    }
}
