/*
 * Builds one list row per device, showing its name, a ping icon, its colour flag, the board size
 * and a small picture of the board background. The row count comes from the values array given to
 * the superclass, but each row's data is read from devicesList at the same position, so
 * devicesList must hold at least as many entries as values. Each call inflates a fresh row and
 * does not reuse convertView.
 */
package com.belbevik.the_attack;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.belbevik.the_attack.core.Pawn;

import java.util.ArrayList;

public class DeviceArrayAdapter extends ArrayAdapter<String> {
	private final Context context;
	private final ArrayList<Device> devicesList;

	public DeviceArrayAdapter(Context context, String[] values, ArrayList<Device> devicesList) {
		super(context, R.layout.array_device, values);
		this.context = context;
		this.devicesList = devicesList;

	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		// Inflater : fabrique des views depuis xml
		LayoutInflater inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View rowView = inflater.inflate(R.layout.array_device, parent, false);
		TextView deviceNameTextView = (TextView) rowView.findViewById(R.id.deviceNameTextView);
		ImageView deviceColorImageView = (ImageView) rowView.findViewById(R.id.hostColorImageView);
		ImageView devicePingImageView = (ImageView) rowView.findViewById(R.id.devicePingImageView);
		TextView mapSizeTextView = (TextView) rowView.findViewById(R.id.mapSizeTextView);
		ImageView mapBackgroundImageView = (ImageView) rowView.findViewById(R.id.mapBackgroundImageView);
		
		// On remplit les views depuis le tableau
		Device device = devicesList.get(position);
		deviceNameTextView.setText(device.getName());
		// A ping below 1000 shows green, below 3000 yellow and below 5000 red. For example, 2500
		// fails the first test and passes the second, so it shows yellow. A ping of 5000 or more
		// sets no icon, so the row keeps whatever the layout declares.
		if(device.getPing() < 1000L){
			devicePingImageView.setImageResource(R.drawable.ic_ping_green);
		} else if(device.getPing() < 3000L) {
			devicePingImageView.setImageResource(R.drawable.ic_ping_yellow);
		} else if(device.getPing() < 5000L) {
			devicePingImageView.setImageResource(R.drawable.ic_ping_red);
		}
		deviceColorImageView.setImageResource(Pawn.getFlag(device.getColor()));
		// The one size value fills both sides of the label, so a size of 8 reads "8 x 8".
		mapSizeTextView.setText(device.getMapSize()+" x "+device.getMapSize());
		// The device reports the full board drawable id, and each of the four known ids maps to
		// its small icon. Any other id leaves the image as the layout declares.
		switch(device.getMapBackground()) {
			case R.drawable.boardgame :
				mapBackgroundImageView.setImageResource(R.drawable.ic_map_classic);
				break;
			case R.drawable.boardgame_sand:
				mapBackgroundImageView.setImageResource(R.drawable.ic_map_sand);
				break;
			case R.drawable.boardgame_snow:
				mapBackgroundImageView.setImageResource(R.drawable.ic_map_snow);
				break;
			case R.drawable.boardgame_space:
				mapBackgroundImageView.setImageResource(R.drawable.ic_map_space);
				break;
		}
		

		return rowView;
	}
}
