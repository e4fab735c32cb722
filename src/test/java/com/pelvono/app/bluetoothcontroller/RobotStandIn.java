package com.pelvono.app.bluetoothcontroller;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.content.Intent;

import com.pelvono.app.SPRWApplication;
import com.pelvono.app.bluetoothcontroller.service.RobotService;

import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothDevice;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Plain stand-in for a robot, a Bluetooth device, on Robolectric's Bluetooth shadows. It takes each
 * connection the app opens to it, records every line it receives and answers the app's messages:
 * MODEL_REQ with MODEL_RES when it is a version 2 robot (a version 1 robot stays silent), PAIR_REQ
 * with PAIR_RES 1 for its pairing code and 0 otherwise, NAME_CHANGE and PIN_CHANGE with
 * CONFIG_CHANGE_ACK: SUCCESS for a name of 1 to 20 characters or a PIN of four digits, else FAILED.
 */
public class RobotStandIn {

    private static final UUID SERIAL_PORT = UUID.fromString("00001101-0000-1000-8000-00805f9b34fb");
    public final BluetoothDevice device;
    public final List<String> received = new CopyOnWriteArrayList<>();
    /** Off, the robot ignores configuration changes, as old firmware does. */
    public volatile boolean answersConfigurationChanges = true;
    private final boolean version2;
    private final String pairingCode;
    private volatile BluetoothSocket socket;
    private final Thread robot;
    private volatile boolean stopped;

    public RobotStandIn(String name, String address, boolean version2, String pairingCode) throws IOException {
        this.version2 = version2;
        this.pairingCode = pairingCode;
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        device = adapter.getRemoteDevice(address);
        shadowOf(device).setName(name);
        nextConnection();
        robot = new Thread(new Runnable() {
            @Override
            public void run() {
                serve();
            }
        }, "robot " + name);
        robot.setDaemon(true);
        robot.start();
    }

    /**
     * Switches the robot off, so that it takes no connection of a later test. The app's side of the
     * link and its heartbeat end first: left open, they would report the dead link into a later test.
     */
    public void stop() {
        RobotService robotService = ((SPRWApplication) RuntimeEnvironment.getApplication()).getRobotService();
        robotService.shutdownScheduledDataSender();
        robotService.getBluetoothCommunicator().disconnect();
        stopped = true;
        robot.interrupt();
    }

    /** Answers a running scan. */
    public void announce(Context context) {
        context.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, device));
    }

    /** Ends the open connection from the robot's side, as when it goes out of reach. */
    public void dropConnection() throws IOException {
        shadowOf(socket).getInputStreamFeeder().close();
    }

    /** The socket the app gets for its next connection. */
    private void nextConnection() throws IOException {
        ShadowBluetoothDevice.reset();
        socket = device.createRfcommSocketToServiceRecord(SERIAL_PORT);
    }

    private void serve() {
        try {
            while (true) {
                BufferedReader lines = new BufferedReader(new InputStreamReader(shadowOf(socket).getOutputStreamSink(), StandardCharsets.UTF_8));
                try {
                    for (String line = lines.readLine(); line != null; line = lines.readLine()) {
                        received.add(line);
                        answer(line);
                    }
                } catch (IOException e) {
                    // The app's side of the connection is gone, or the robot was switched off.
                }
                if (stopped) {
                    return;
                }
                // Lets the app's reader see the end of this connection too.
                shadowOf(socket).getInputStreamFeeder().close();
                nextConnection();
            }
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private void answer(String line) throws IOException {
        JSONObject message;
        try {
            message = new JSONObject(line);
        } catch (JSONException e) {
            return;
        }
        String type = message.optString("type");
        if (type.equals("MODEL_REQ") && version2) {
            send("{\"type\":\"MODEL_RES\",\"value\":\"ESP32\"}");
        } else if (type.equals("PAIR_REQ")) {
            send("{\"type\":\"PAIR_RES\",\"value\":" + (pairingCode.equals(message.optString("value")) ? 1 : 0) + "}");
        } else if (type.equals("NAME_CHANGE") && answersConfigurationChanges) {
            String name = message.optString("name");
            boolean accepted = name.length() >= 1 && name.length() <= 20;
            if (accepted) {
                shadowOf(device).setName(name);
            }
            acknowledge(accepted, "name", "A name has 1 to 20 characters");
        } else if (type.equals("PIN_CHANGE") && answersConfigurationChanges) {
            acknowledge(message.optString("pin").matches("[0-9]{4}"), "pin", "A PIN has 4 digits");
        }
    }

    private void acknowledge(boolean accepted, String attribute, String error) throws IOException {
        send(accepted ? "{\"type\":\"CONFIG_CHANGE_ACK\",\"status\":\"SUCCESS\"}"
                : "{\"type\":\"CONFIG_CHANGE_ACK\",\"status\":\"FAILED\",\"attr\":\"" + attribute + "\",\"error\":\"" + error + "\"}");
    }

    private void send(String message) throws IOException {
        OutputStream out = shadowOf(socket).getInputStreamFeeder();
        out.write((message + "\n").getBytes(StandardCharsets.UTF_8));
        out.flush();
    }
}
