package com.pelvono.app.bluetoothcontroller.model;

import android.bluetooth.BluetoothDevice;

/**
 * A device found by a scan, and whether it is already among the added robots.
 */
public class NearbyBluetoothDevice {

    private final BluetoothDevice bluetoothDevice;
    private final boolean paired;

    public NearbyBluetoothDevice(BluetoothDevice bluetoothDevice, boolean paired) {
        this.bluetoothDevice = bluetoothDevice;
        this.paired = paired;
    }

    public BluetoothDevice getBluetoothDevice() {
        return bluetoothDevice;
    }

    public boolean getPaired() {
        return paired;
    }
}
