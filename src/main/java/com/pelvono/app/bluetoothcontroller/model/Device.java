package com.pelvono.app.bluetoothcontroller.model;

import android.arch.persistence.room.Entity;
import android.arch.persistence.room.Ignore;
import android.arch.persistence.room.PrimaryKey;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.support.annotation.NonNull;

/**
 * A robot the user has added: its name, its MAC address (the key) and whether it is paired with
 * this app. The BluetoothDevice it stands for is looked up by address when first needed.
 */
@Entity
public class Device {

    @PrimaryKey
    @NonNull
    private String macAddress;
    private String deviceName;
    private boolean paired;
    @Ignore
    private BluetoothDevice bluetoothDevice;

    public Device(@NonNull String macAddress, String deviceName, boolean paired) {
        this.macAddress = macAddress;
        this.deviceName = deviceName;
        this.paired = paired;
    }

    @NonNull
    public String getMacAddress() {
        return macAddress;
    }

    public String getDeviceAddress() {
        return macAddress;
    }

    public String getDeviceName() {
        return deviceName;
    }

    public boolean getPaired() {
        return paired;
    }

    public void setPaired(boolean paired) {
        this.paired = paired;
    }

    public BluetoothDevice getBluetoothDevice() {
        if (bluetoothDevice == null) {
            bluetoothDevice = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(macAddress);
        }
        return bluetoothDevice;
    }

    @Override
    public String toString() {
        return "Device{deviceName='" + deviceName + "', macAddress='" + macAddress + "', paired=" + paired + '}';
    }
}
