/*
 * Renders the board size spinner in the app's custom font, in both the closed field and the
 * drop-down list. Each label is built from Map.MAP_SIZE at the row position, not from the
 * constructor's array. That array only sets the row count, so it must not be longer than MAP_SIZE.
 */
package com.belbevik.the_attack;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.belbevik.the_attack.core.Map;

public class MapSizeArrayAdapter extends ArrayAdapter<String> {
	private final Context context;

	public MapSizeArrayAdapter(Context context, int textViewResourceId, String[] mapSize) {
		super(context, textViewResourceId, mapSize);
		this.context = context;
	}

	@Override
	public View getDropDownView(int position, View convertView, ViewGroup parent) {

		// Inflater : fabrique des views depuis xml
		LayoutInflater inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View rowView = inflater.inflate(R.layout.array_map, parent, false);
		TextView mapTextView = (TextView) rowView.findViewById(R.id.mapTextView);
		Typeface font = Typeface.createFromAsset(context.getAssets(), context.getResources().getString(R.string.font)); 
		mapTextView.setTypeface(font);
		// A size value of 10 at this position gives the label "10 x 10".
		mapTextView.setText(Map.MAP_SIZE[position]+" x "+Map.MAP_SIZE[position]);
		
		return rowView;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		// Inflater : fabrique des views depuis xml
		LayoutInflater inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Each call inflates a new row and reloads the font; convertView is not reused.
		View rowView = inflater.inflate(R.layout.array_map, parent, false);
		TextView mapTextView = (TextView) rowView.findViewById(R.id.mapTextView);
		Typeface font = Typeface.createFromAsset(context.getAssets(), context.getResources().getString(R.string.font)); 
		mapTextView.setTypeface(font);
		// Uses the same text as the drop-down row, so the closed spinner shows the chosen size in
		// the same style.
		mapTextView.setText(Map.MAP_SIZE[position]+" x "+Map.MAP_SIZE[position]);

		return rowView;
	}
	
}
