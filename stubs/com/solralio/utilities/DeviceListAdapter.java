/*
 * Stand-in for the Solralio payment SDK, which no registry serves: its list of Bluetooth devices,
 * a row of the given layout for each with the device's name and address.
 */
package com.solralio.utilities;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.solralio.payment_sdk.R;

import java.util.List;

public class DeviceListAdapter extends ArrayAdapter<BluetoothDevice> {
    public DeviceListAdapter(Context context, int resource, List<BluetoothDevice> devices) {
        super(context, resource, R.id.device_name, devices);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View row = super.getView(position, convertView, parent);
        BluetoothDevice device = getItem(position);
        ((TextView) row.findViewById(R.id.device_name)).setText(device.getName());
        ((TextView) row.findViewById(R.id.device_address)).setText(device.getAddress());
        return row;
    }
}
