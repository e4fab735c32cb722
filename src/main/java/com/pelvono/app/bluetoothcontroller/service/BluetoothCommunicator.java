/*
 * Opens an RFCOMM connection to a device on a background thread, writes text messages to it and
 * passes newline-terminated incoming text to a listener. connect() builds a new
 * BluetoothConnectionThread: its constructor creates the socket, and its run() connects, opens the
 * streams, reports success and then loops reading. Socket creation, connect and read failures are
 * reported as onConnectionFailed. sendMessage and disconnect act on the most recent thread.
 * Connection and received-message callbacks come from the background thread, while onMessageSent
 * and the onConnectionEnded raised by disconnect run on the caller's thread. A listener should be
 * set before connect, because several callbacks are invoked without a null check.
 */
package com.pelvono.app.bluetoothcontroller.service;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.util.Log;

import com.pelvono.app.bluetoothcontroller.model.Device;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.UUID;

/**
 * BluetoothCommunicator connects to a bluetooth device, sends and receives messages over the connection
 * and reports connection and message events to a listener.
 */
public class BluetoothCommunicator {

    private static final String TAG = "BluetoothCommunicator";
    public static final int REQUEST_BLUETOOTH_ENABLE = 1000;
    public static final int SCAN_NEW_DEVICES = 1001;
    /**
     * The last device passed to connect or unPairDevice, which reconnect reuses.
     */
    private Device device;
    private BluetoothConnectionThread bluetoothConnectionThread;
    //The Listener has methods for the different connection and message callbacks
    private BluetoothConnectionListener bluetoothConnectionListener;

    public void setBluetoothConnectionListener(BluetoothConnectionListener bluetoothConnectionListener) {
        this.bluetoothConnectionListener = bluetoothConnectionListener;
    }

    /**
     * Any previous thread is neither closed nor stopped here; only the newest one can be reached
     * through sendMessage and disconnect.
     */
    public void connect(Device bluetoothDevice) {
        //Start a bluetooth connecting thread
        this.device = bluetoothDevice;
        this.bluetoothConnectionThread = new BluetoothConnectionThread();
        this.bluetoothConnectionThread.start();
    }

    /**
     * Needs an earlier connect or unPairDevice call so that device is set.
     */
    public void reconnect() {
        connect(this.device);
    }

    /**
     * Calls BluetoothDevice.removeBond through reflection, because that method is hidden from the
     * public API. Any failure, including a missing method, is swallowed.
     */
    public void unPairDevice(Device device) {
        try {
            this.device = device;
            if (device.getBluetoothDevice() != null) {
                device.getBluetoothDevice().getClass().getMethod("removeBond", (Class[]) null)
                        .invoke(device.getBluetoothDevice(), (Object[]) null);
            }

        } catch (Exception ignored) {

        }
    }

    /**
     * Does nothing before the first connect; after that, the write goes to the current thread's
     * output stream on the caller's thread.
     */
    public void sendMessage(String message) {
        if (this.bluetoothConnectionThread != null) {
            this.bluetoothConnectionThread.send(message);
        }
    }

    /**
     * The close is marked as intended first, so when closing the socket makes the pending read
     * throw, the read loop's handler does not report a failure.
     */
    public void disconnect() {
        if (this.bluetoothConnectionThread != null) {
            this.bluetoothConnectionThread.setConnectionClosingInitiated(true);
            this.bluetoothConnectionThread.close();
        }
    }


    /**
     * This class is where the actual communication with the hardware takes place.
     * If establishing connection is successful then incoming newline-terminated messages are passed to the listener.
     */

    private class BluetoothConnectionThread extends Thread {

        /**
         * The fixed service UUID passed to createRfcommSocketToServiceRecord; the remote device
         * must offer a matching service record.
         */
        private final UUID BLUETOOTH_MODULE_UUID = UUID.fromString("00001101-0000-1000-8000-00805f9b34fb");
        private BluetoothSocket bluetoothSocket = null;
        private InputStream inputStream;
        private OutputStream outputStream;
        /**
         * These are volatile because close and setConnectionClosingInitiated write them from the
         * caller's thread while the read loop reads them.
         */
        private volatile boolean stop = false;
        private volatile boolean startReading = false;
        private volatile boolean connectionClosingInitiated = false;

        /**
         * Runs on the thread that calls connect, so a socket-creation failure calls
         * onConnectionFailed there and leaves the socket null for run() to skip.
         */
        private BluetoothConnectionThread() {
            try {
                this.bluetoothSocket = createBluetoothSocket(device.getBluetoothDevice());
            } catch (IOException ex) {
                bluetoothConnectionListener.onConnectionFailed();
            }
        }

        public void setConnectionClosingInitiated(boolean connectionClosingInitiated) {
            this.connectionClosingInitiated = connectionClosingInitiated;
        }

        private boolean getStartReading() {
            return this.startReading;
        }

        private boolean getStop() {
            return this.stop;
        }

        private BluetoothSocket createBluetoothSocket(BluetoothDevice device) throws IOException {
            return device.createRfcommSocketToServiceRecord(BLUETOOTH_MODULE_UUID);
        }

        /**
         * If an IOException occurs, the streams may stay null and startReading stays false.
         */
        private void openStreams() {
            try {
                this.inputStream = this.bluetoothSocket.getInputStream();
                this.outputStream = this.bluetoothSocket.getOutputStream();
                this.stop = false;
                this.startReading = true;
            } catch (IOException ignored) {

            }
        }

        @Override
        public void run() {
            // A socket that could not be created was already reported as failed.
            if (this.bluetoothSocket == null) {
                return;
            }
            try {
                // connect() blocks until the link is up or fails, and listenMessages then occupies
                // this thread until its loop ends.
                this.bluetoothSocket.connect();
                openStreams();
                bluetoothConnectionListener.onConnectionSuccessful();
                listenMessages();

            } catch (IOException connectionException) {
                try {
                    this.bluetoothSocket.close();
                } catch (IOException ignored) {
                }
                bluetoothConnectionListener.onConnectionFailed();
            }
        }

        /**
         * Collects chunks into message and passes it on when a chunk ends with '\n', dropping that
         * final character. Example: reading "AB" and then "C\n" builds "ABC\n", which is passed on
         * as "ABC". A chunk with a newline in the middle is not split, and a lone "\n" with
         * nothing buffered is kept and prefixed to the next message.
         */
        private void listenMessages() {
            byte[] buffer = new byte[1024];
            String message = "";
            try {
                while (!this.stop) {
                    this.startReading = getStartReading();
                    if (this.startReading) {
                        // This read blocks until data arrives. When disconnect closes the socket,
                        // the read throws, which ends the loop through the catch below.
                        int bytesRead = this.inputStream.read(buffer);
                        // Bytes are decoded with the platform default charset, the same one
                        // getBytes uses in send.
                        String msg = new String(buffer, 0, bytesRead);
                        int msgEnd = msg.length() - 1;
                        message += msg;
                        if (msg.charAt(msgEnd) == '\n' && message.length() > 1) {
                            message = message.substring(0, message.length() - 1);
                            if(bluetoothConnectionListener != null){
                                bluetoothConnectionListener.onMessageReceived(message);
                            }
                            message = "";
                        }
                    }
                    this.stop = getStop();
                    this.startReading = getStartReading();
                }
            } catch (Exception e) {
                // A read failure after disconnect is expected and ignored. Any other failure is
                // reported, and the connection is closed, which also raises onConnectionEnded.
                if (!connectionClosingInitiated) {
                    //Only raise the error if the connection is not ending on purpose
                    if (bluetoothConnectionListener != null) {
                        Log.e(TAG, "BluetoothConnectionThread: read error "+e.getMessage());
                        bluetoothConnectionListener.onConnectionFailed();
                    }
                    this.close();
                }
            }
        }

        /**
         * Runs on the caller's thread, and onMessageSent is called only after write returns. A
         * write error is reported as a connection failure but does not close anything.
         */
        public void send(String message) {
            byte[] msgBuffer = message.getBytes();           //converts entered String into bytes
            try {
                this.outputStream.write(msgBuffer);                //write bytes over BT connection via outstream
                bluetoothConnectionListener.onMessageSent(message);
            } catch (IOException e) {
                //if you cannot write, report the connection as failed
                if (bluetoothConnectionListener != null) {
                    bluetoothConnectionListener.onConnectionFailed();
                }
            }
        }

        /**
         * Closing the socket unblocks a pending read in listenMessages. The listener gets
         * onConnectionEnded whether the close was requested or followed a read error.
         */
        public void close() {

            this.stopListeningMessages();

            this.closeStreams();

            try {
                if (this.bluetoothSocket != null)
                    this.bluetoothSocket.close();
            } catch (IOException ignored) {

            }
            if (bluetoothConnectionListener != null) {
                bluetoothConnectionListener.onConnectionEnded();
            }
        }

        private void stopListeningMessages() {
            this.stop = false;
            this.startReading = true;
        }

        private void closeStreams() {
            // The streams are closed only if both were opened, and each close has its own try so
            // that a failure on one does not skip the other.
            if (this.inputStream != null && this.outputStream != null) {
                try {
                    this.inputStream.close();
                } catch (IOException ignored) {
                }
                try {
                    this.outputStream.close();
                } catch (IOException ignored) {
                }
            }
        }
    }

    /*
    The bluetooth events that can happen are simply defined in this interface.
    They are called by the BluetoothCommunicator when they happen.
     */
    public interface BluetoothConnectionListener {

        void onConnectionSuccessful();

        /**
         * Raised for socket creation, connect, read and write failures, from the caller's thread
         * or the background thread depending on which step failed.
         */
        void onConnectionFailed();

        void onMessageSent(String message);

        /**
         * Receives the text without its trailing newline, on the background thread.
         */
        void onMessageReceived(String message);

        /**
         * Raised by close, both after disconnect and after an unexpected read error.
         */
        void onConnectionEnded();
    }
}
