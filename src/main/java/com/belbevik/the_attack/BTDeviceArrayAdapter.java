/*
 * Builds one list row per Bluetooth device, showing its name, address and an icon chosen from its
 * device class. The String values given to the superclass set how many rows there are, while
 * getView reads each row's device from devicesList at the same position, so the two lists must
 * match index for index.
 */
package com.belbevik.the_attack;

import android.bluetooth.BluetoothClass;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

public class BTDeviceArrayAdapter extends ArrayAdapter<String> {
	private final Context context;
	private final ArrayList<BluetoothDevice> devicesList;

	public BTDeviceArrayAdapter(Context context, String[] values, ArrayList<BluetoothDevice> devicesList) {
		super(context, R.layout.array_btdevice, values);
		this.context = context;
		this.devicesList = devicesList;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		LayoutInflater inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// A fresh row is inflated on every call; convertView is never reused.
		View rowView = inflater.inflate(R.layout.array_btdevice, parent, false);
		TextView deviceNameTextView = (TextView) rowView.findViewById(R.id.deviceNameTextView);
		TextView deviceAddressTextView = (TextView) rowView.findViewById(R.id.deviceAddressTextView);
		ImageView deviceTypeImageView = (ImageView) rowView.findViewById(R.id.deviceTypeImageView);

		// devicesList needs at least as many entries as values, since each row position indexes it
		// directly.
		BluetoothDevice dev = devicesList.get(position);
		// Laptops and smartphones get their own icons; any other device class shows the unknown
		// icon.
		switch (dev.getBluetoothClass().getDeviceClass()) {
			case BluetoothClass.Device.COMPUTER_LAPTOP:
				deviceTypeImageView.setImageResource(R.drawable.ic_computer);
				break;
			case BluetoothClass.Device.PHONE_SMART:
				deviceTypeImageView.setImageResource(R.drawable.ic_smartphone);
				break;
			default:
				deviceTypeImageView.setImageResource(R.drawable.ic_unknown);
				break;
		}
		deviceNameTextView.setText(dev.getName());
		deviceAddressTextView.setText(dev.getAddress());
		return rowView;
	}
}
