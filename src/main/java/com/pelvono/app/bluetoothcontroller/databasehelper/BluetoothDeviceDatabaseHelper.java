/*
 * Runs each device-table operation on its own AsyncTask, so the DAO call happens in
 * doInBackground, away from the main thread. Completion is reported to one shared
 * DatabaseQueryListener from onPostExecute on the main thread. The database comes from the
 * application object, and getInstance hands out one shared helper. Each public method builds a new
 * task because an AsyncTask instance can be executed only once.
 */
package com.pelvono.app.bluetoothcontroller.databasehelper;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.pelvono.app.SPRWApplication;
import com.pelvono.app.bluetoothcontroller.model.BluetoothControllerDatabase;
import com.pelvono.app.bluetoothcontroller.model.Device;

import java.util.List;

public class BluetoothDeviceDatabaseHelper {
    public static final String TAG = "BluetoothDeviceDBHelper";
    private BluetoothControllerDatabase bluetoothControllerDatabase;
    /**
     * Created on the first getInstance call and returned to every caller after that.
     */
    private static BluetoothDeviceDatabaseHelper mInstance = null;
    /**
     * One listener serves every task, and onPostExecute reads this field when it runs, so
     * replacing the listener redirects results of tasks still in flight.
     */
    private DatabaseQueryListener databaseQueryListener;

    public BluetoothDeviceDatabaseHelper(Context context) {
        bluetoothControllerDatabase = SPRWApplication.getInstance().getBluetoothControllerDatabase();
        Log.d(TAG, "bluetoothControllerDatabase initialised");
    }

    /**
     * Every caller gets the same helper, so a listener set by one caller also receives results of
     * operations started by another.
     */
    public static BluetoothDeviceDatabaseHelper getInstance(Context context) {
        if(mInstance == null)
            mInstance = new BluetoothDeviceDatabaseHelper(context);
        return mInstance;
    }

    /**
     * Each callback fires on the main thread from the matching task's onPostExecute;
     * onDeviceExists and onDeviceDoesNotExist answer doesDeviceExists.
     */
    public interface DatabaseQueryListener{
        void onAllDevicesRetrieved(List<Device> deviceList);
        void onDeviceAdded();
        void onDevicePairedStatusUpdated();
        void onDeviceDeleted();

        void onDeviceExists(BluetoothDevice device);
        void onDeviceDoesNotExist(BluetoothDevice device);
    }

    public void setDatabaseQueryListener(DatabaseQueryListener databaseQueryListener){
        this.databaseQueryListener = databaseQueryListener;
    }

    /**
     * The whole Device object goes to the DAO, which decides which row it matches.
     */
    public void deleteDevice(Device device){
        DeleteDeviceTask deleteDeviceTask = new DeleteDeviceTask();
        deleteDeviceTask.execute(device);
    }

    /**
     * Only the device's MAC address and paired flag are read; the address picks the row and the
     * flag is written to it.
     */
    public void updateDevicePairingStatus(Device device){
        Log.d(TAG, "updateDevicePairingStatus");

        UpdateDevicePairedStatusTask updateDevicePairedStatusTask = new UpdateDevicePairedStatusTask();
        updateDevicePairedStatusTask.execute(device);
    }

    /**
     * The answer comes back through onDeviceExists or onDeviceDoesNotExist together with the same
     * BluetoothDevice, so callers need not remember which device they asked about.
     */
    public void doesDeviceExists(BluetoothDevice bluetoothDevice){
        Log.d(TAG, "doesDeviceExists");
        CheckIfDevicePresentTask checkIfDevicePresentTask = new CheckIfDevicePresentTask();
        checkIfDevicePresentTask.execute(bluetoothDevice);
    }

    public void insertDevice(Device device){
        InsertDeviceTask insertDeviceTask = new InsertDeviceTask();
        insertDeviceTask.execute(device);
    }

    public void getAllDevices(){
        RetrieveAllDevicesTask retrieveAllDevicesTask = new RetrieveAllDevicesTask();
        retrieveAllDevicesTask.execute();
    }

    private class DeleteDeviceTask extends AsyncTask<Device, Void, Void>{

        @Override
        protected Void doInBackground(Device... devices) {
            Log.d(TAG, "DeleteDeviceTask doInBackground");
            // Only the first argument is used, and deleteDevice always passes exactly one.
            bluetoothControllerDatabase.getDeviceDao().delete(devices[0]);
            return null;
        }

        protected void onProgressUpdate() {

        }

        @Override
        protected void onPostExecute(Void result) {
            Log.d(TAG, "DeleteDeviceTask onPostExecute");
            databaseQueryListener.onDeviceDeleted();
        }
    }

    private class InsertDeviceTask extends AsyncTask<Device, Void, Void>{

        @Override
        protected Void doInBackground(Device... devices) {
            Log.d(TAG, "InsertDeviceTask doInBackground");
            bluetoothControllerDatabase.getDeviceDao().add(devices[0]);
            return null;
        }

        protected void onProgressUpdate() {

        }

        @Override
        protected void onPostExecute(Void result) {
            Log.d(TAG, "InsertDeviceTask onPostExecute");
            databaseQueryListener.onDeviceAdded();
        }
    }

    private class RetrieveAllDevicesTask extends AsyncTask<Void, Void, List<Device>>{

        @Override
        protected List<Device> doInBackground(Void... voids) {
            // The DAO's list is passed unchanged to onPostExecute, which logs each entry and then
            // hands it to the listener.
            return bluetoothControllerDatabase.getDeviceDao().getAllDevices();
        }

        protected void onProgressUpdate() {

        }

        @Override
        protected void onPostExecute(List<Device> devicesList) {
            Log.d(TAG, "devicesList size: " + devicesList.size());
            for(Device device : devicesList)
                Log.d(TAG, device.toString());
            databaseQueryListener.onAllDevicesRetrieved(devicesList);
        }
    }

    private class UpdateDevicePairedStatusTask extends AsyncTask<Device, Void, Void>{

        @Override
        protected Void doInBackground(Device... devices) {
            Log.d(TAG, "UpdateDevicePairedStatusTask doInBackground ");
            // The update is keyed by MAC address, so any other fields changed on the Device are
            // not stored.
            bluetoothControllerDatabase.getDeviceDao().updatePairStatus(devices[0].getMacAddress(), devices[0].getPaired());
            return null;
        }

        protected void onProgressUpdate() {

        }

        @Override
        protected void onPostExecute(Void result) {
            Log.d(TAG, "UpdateDevicePairedStatusTask onPostExecute");
            databaseQueryListener.onDevicePairedStatusUpdated();
        }
    }

    private class CheckIfDevicePresentTask extends AsyncTask<BluetoothDevice, Void, Boolean>{
        /**
         * Set in doInBackground so that onPostExecute, which receives only the Boolean, can give
         * the listener the device the answer is about.
         */
        private BluetoothDevice device;
        @Override
        protected Boolean doInBackground(BluetoothDevice... devices) {
            Log.d(TAG, "CheckIfDevicePresentTask doInBackground ");
            device = devices[0];
            // The lookup uses only the Bluetooth hardware address, which matches the MAC address
            // used as the key in updates.
            return bluetoothControllerDatabase.getDeviceDao().isDevicePresent(devices[0].getAddress());
        }

        protected void onProgressUpdate() {

        }

        @Override
        protected void onPostExecute(Boolean devicePresent) {
            Log.d(TAG, "CheckIfDevicePresentTask " + devicePresent);

            if(devicePresent)
                databaseQueryListener.onDeviceExists(device);
            else
                databaseQueryListener.onDeviceDoesNotExist(device);
        }
    }

    private class DeleteAllDevicesTask extends AsyncTask<Void, Void, Void>{

        @Override
        protected Void doInBackground(Void... voids) {
            Log.d(TAG, "DeleteAllDevicesTask doInBackground");
            // The DAO clears every stored device, and the listener is not told when it finishes.
            bluetoothControllerDatabase.getDeviceDao().deleteAllDevices();
            return null;
        }

        protected void onProgressUpdate() {

        }

        protected void onPostExecute() {
            Log.d(TAG, "DeleteAllDevicesTask onPostExecute");
        }
    }

    /**
     * Unlike the other operations, this one reports nothing to the DatabaseQueryListener.
     */
    public void deleteAllDevices(){
        Log.d(TAG, "deleteAllDevices");
        DeleteAllDevicesTask deleteAllDevicesTask = new DeleteAllDevicesTask();
        deleteAllDevicesTask.execute();
    }
}
