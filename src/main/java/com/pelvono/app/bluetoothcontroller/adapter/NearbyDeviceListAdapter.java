/*
 * Backs a RecyclerView of nearby Bluetooth devices, where each row shows the name and address and
 * has a button whose state follows the device's paired flag. Devices arrive through
 * addBluetoothDevice, which appends them and redraws, and rows are bound by position from that
 * list. A click on a row's button puts the row's adapter position in the button's tag and passes
 * the button to the listener held by that row's holder. pairedStatus is kept as a parallel list of
 * flags, one per device.
 */
package com.pelvono.app.bluetoothcontroller.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.pelvono.app.R;
import com.pelvono.app.bluetoothcontroller.model.NearbyBluetoothDevice;

import java.util.ArrayList;
import java.util.List;

public class NearbyDeviceListAdapter extends RecyclerView.Adapter<NearbyDeviceListAdapter.NearbyDeviceListViewHolder> {
    public static final String TAG = "NearbyDeviceListAdapter";
    private List<NearbyBluetoothDevice> bluetoothDevices;
    private final Context context;
    /**
     * Parallel to bluetoothDevices: index i holds the flag for the device at index i, starting as
     * false.
     */
    private List<Boolean> pairedStatus;
    private int itemResource;
    private View.OnClickListener onAddButtonClickListener;

    public NearbyDeviceListAdapter(Context context, int resource, List<NearbyBluetoothDevice> objects, View.OnClickListener onAddButtonClickListener) {
        this.bluetoothDevices = objects;
        this.context = context;
        this.itemResource = resource;
        this.onAddButtonClickListener = onAddButtonClickListener;

        // Adds one false per starting device so the indexes line up; for example, three devices
        // give [false, false, false].
        this.pairedStatus = new ArrayList<>();
        for(int i=0; i<objects.size(); i++){
            pairedStatus.add(false);
        }
    }

    @Override
    public NearbyDeviceListAdapter.NearbyDeviceListViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(itemResource, parent, false);
        // Each holder keeps the listener that is current when it is created.
        return new NearbyDeviceListViewHolder(context, view, onAddButtonClickListener);
    }

    @Override
    public void onBindViewHolder(NearbyDeviceListViewHolder holder, int position) {
        holder.bindBluetoothDevice(bluetoothDevices.get(position));
    }

    @Override
    public int getItemCount() {
        return bluetoothDevices.size();
    }

    /**
     * The position must lie within pairedStatus, or List.set throws IndexOutOfBoundsException.
     */
    public void setPairedStatus(int position, boolean status){
        pairedStatus.set(position, status);
    }

    /**
     * Replaces the entry without notifying the RecyclerView, so the row shows the new device only
     * when it is next bound.
     */
    public void updateBluetoothDevice(int position, NearbyBluetoothDevice nearbyDevice){
        bluetoothDevices.set(position, nearbyDevice);
    }

    static class NearbyDeviceListViewHolder extends RecyclerView.ViewHolder {
        TextView foundDeviceNameText;
        TextView foundDeviceAddressText;
        Button addDeviceButton;
        View.OnClickListener onAddDeviceButtonClickedListener;
        private Context context;
        private NearbyBluetoothDevice nearbyBluetoothDevice;

        public NearbyDeviceListViewHolder(Context context, View itemView, final View.OnClickListener onAddDeviceButtonClickedListener) {
            super(itemView);
            this.context = context;
            this.onAddDeviceButtonClickedListener = onAddDeviceButtonClickedListener;
            foundDeviceNameText = itemView.findViewById(R.id.textViewFoundDeviceName);
            foundDeviceAddressText = itemView.findViewById(R.id.textViewFoundDeviceAddress);
            addDeviceButton = itemView.findViewById(R.id.addBtn);
            addDeviceButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (onAddDeviceButtonClickedListener != null) {
                        // The listener reads the row position from the view tag
                        v.setTag(getAdapterPosition());
                        // The tag is the boxed adapter position, so the listener can index the
                        // device list with it.
                        onAddDeviceButtonClickedListener.onClick(v);
                    }
                }
            });
        }

        public void bindBluetoothDevice(NearbyBluetoothDevice nearbyBluetoothDevice) {
            this.nearbyBluetoothDevice = nearbyBluetoothDevice;
            foundDeviceNameText.setText(nearbyBluetoothDevice.getBluetoothDevice().getName());
            foundDeviceAddressText.setText(nearbyBluetoothDevice.getBluetoothDevice().getAddress());

            // The button follows the device's own paired flag, not pairedStatus; an "Added" row is
            // disabled, so it cannot be added twice.
            if (nearbyBluetoothDevice.getPaired()) {
                addDeviceButton.setText("Added");
                addDeviceButton.setEnabled(false);
            } else {
                addDeviceButton.setText("Add");
                addDeviceButton.setEnabled(true);
            }
        }
    }

    /**
     * Holders that already exist keep the listener they got in onCreateViewHolder; only holders
     * created later use the new one.
     */
    public void setListener(View.OnClickListener onAddDeviceButtonClickedListener){
        this.onAddButtonClickListener = onAddDeviceButtonClickedListener;
    }

    public void addBluetoothDevice(NearbyBluetoothDevice bluetoothDevice){
        // Appends to both lists together so that index i still matches in each.
        bluetoothDevices.add(bluetoothDevice);
        pairedStatus.add(false);
        // Redraws every visible row, so the new device appears at the end.
        notifyDataSetChanged();
    }

    public void clear(){
        bluetoothDevices.clear();
        notifyDataSetChanged();
    }
}
