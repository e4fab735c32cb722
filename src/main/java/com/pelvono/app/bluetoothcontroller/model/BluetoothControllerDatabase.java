package com.pelvono.app.bluetoothcontroller.model;

import android.arch.persistence.room.Database;
import android.arch.persistence.room.RoomDatabase;

/**
 * The added robots, kept by Room.
 */
@Database(entities = {Device.class}, version = 1, exportSchema = false)
public abstract class BluetoothControllerDatabase extends RoomDatabase {

    public abstract DeviceDao getDeviceDao();
}
