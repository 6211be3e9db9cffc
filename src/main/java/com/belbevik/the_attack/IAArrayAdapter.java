/*
 * Renders the entries of the AI level spinner in the app's custom font, both in the closed field
 * and in the drop-down list. The label text comes from IA.IA_LEVEL at the row position, a table of
 * string resource ids. The array given to the constructor only fixes how many rows there are, so
 * it must not be longer than IA_LEVEL.
 */
package com.belbevik.the_attack;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.belbevik.the_attack.core.IA;

public class IAArrayAdapter extends ArrayAdapter<String> {
	private final Context context;

	public IAArrayAdapter(Context context, int textViewResourceId, String[] iaLevel) {
		super(context, textViewResourceId, iaLevel);
		this.context = context;
	}

	@Override
	public View getDropDownView(int position, View convertView, ViewGroup parent) {

		// Inflater : fabrique des views depuis xml
		LayoutInflater inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Each call inflates a new row and loads the font again; convertView is not reused.
		View rowView = inflater.inflate(R.layout.array_ia, parent, false);
		TextView iaTextView = (TextView) rowView.findViewById(R.id.iaTextView);
		Typeface font = Typeface.createFromAsset(context.getAssets(), context.getResources().getString(R.string.font)); 
		iaTextView.setTypeface(font);
		iaTextView.setText(context.getResources().getString(IA.IA_LEVEL[position]));
		
		return rowView;
	}
	
	/**
	 * Builds the same row as the drop-down, so the closed spinner shows the chosen level in the
	 * same style.
	 */
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		// Inflater : fabrique des views depuis xml
		LayoutInflater inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View rowView = inflater.inflate(R.layout.array_ia, parent, false);
		TextView iaTextView = (TextView) rowView.findViewById(R.id.iaTextView);
		Typeface font = Typeface.createFromAsset(context.getAssets(), context.getResources().getString(R.string.font)); 
		iaTextView.setTypeface(font);
		iaTextView.setText(context.getResources().getString(IA.IA_LEVEL[position]));

		return rowView;
	}
	
}
