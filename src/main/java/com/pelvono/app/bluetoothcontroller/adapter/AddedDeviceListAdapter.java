/*
 * Feeds a list widget with rows for stored Device entries, each row showing the device name and
 * address from one row layout. getCount and getView both read the values field, which
 * setDeviceList can swap without touching the list held by the ArrayAdapter superclass.
 */
package com.pelvono.app.bluetoothcontroller.adapter;

import android.content.Context;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.pelvono.app.R;
import com.pelvono.app.bluetoothcontroller.model.Device;

import java.util.List;

public class AddedDeviceListAdapter extends ArrayAdapter<Device> {
    public static final String TAG = "AddedDeviceListAdapter";
    /**
     * The list that sets the row count and supplies each row's text; it starts as the same list
     * given to the superclass.
     */
    private List<Device> values;
    private final Context context;

    public AddedDeviceListAdapter(Context context, List<Device> objects) {
        super(context, R.layout.row_layout_added_device_list_item, objects);
        this.context = context;
        this.values = objects;
    }

    /**
     * Swaps only the list read by getCount and getView; the ArrayAdapter's own list stays the one
     * given to the constructor.
     */
    public void setDeviceList(List<Device> values){
        this.values = values;
    }

    @Override
    public int getCount() {
        return values.size();
    }

    @Override
    public View getView(int position, View convertView, @Nullable ViewGroup parent) {
        LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // Each call builds a fresh row, and passing false leaves attaching it to the list view
        // itself.
        View rowView = inflater.inflate(R.layout.row_layout_added_device_list_item, parent, false);

        TextView deviceNameTextView = rowView.findViewById(R.id.device_name_text_view);
        // The position indexes values directly, so it must be below values.size(), which getCount
        // reports.
        deviceNameTextView.setText(values.get(position).getDeviceName());

        TextView deviceAddressTextView = rowView.findViewById(R.id.device_address_text_view);
        deviceAddressTextView.setText(values.get(position).getDeviceAddress());

        return rowView;
    }

    private static class ViewHolder {
        TextView deviceName;
        TextView deviceMacAddress;
    }
}
