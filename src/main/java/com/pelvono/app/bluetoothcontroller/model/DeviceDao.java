package com.pelvono.app.bluetoothcontroller.model;

import android.arch.persistence.room.Dao;
import android.arch.persistence.room.Delete;
import android.arch.persistence.room.Insert;
import android.arch.persistence.room.OnConflictStrategy;
import android.arch.persistence.room.Query;

import java.util.List;

@Dao
public interface DeviceDao {

    @Query("SELECT * FROM Device")
    List<Device> getAllDevices();

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    void add(Device device);

    @Delete
    void delete(Device device);

    @Query("UPDATE Device SET paired = :paired WHERE macAddress = :macAddress")
    void updatePairStatus(String macAddress, boolean paired);

    @Query("SELECT COUNT(*) > 0 FROM Device WHERE macAddress = :macAddress")
    boolean isDevicePresent(String macAddress);

    @Query("DELETE FROM Device")
    void deleteAllDevices();
}
