/*
 * Fills a list with one score row per pawn type: the pawn's picture, the formula "amount x pawn
 * score x level" and its product. The constructor copies the pawn-to-count map into two parallel
 * lists, and getView reads both at the row's position. The values array passed to the superclass
 * only sets how many rows the list asks for.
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
import java.util.HashMap;
import java.util.Map;

public class ScoreDetailsArrayAdapter extends ArrayAdapter<String> {

	private final Context context;
	private final ArrayList<Pawn> pawnsList = new ArrayList<Pawn>();
	private final ArrayList<Integer> pawnsAmountList = new ArrayList<Integer>();
	private final int ia_level;

	public ScoreDetailsArrayAdapter(Context context, String[] values,
			HashMap<Pawn, Integer> pawnsMap, int ia_level) {
		super(context, R.layout.array_score_details, values);
		this.context = context;
		this.ia_level = ia_level;
		// Entries are appended in pairs, so index i in both lists refers to the same pawn; HashMap
		// iteration order is unspecified, so row order is not fixed.
		for (Map.Entry<Pawn, Integer> entry : pawnsMap.entrySet()) {
			pawnsList.add(entry.getKey());
			pawnsAmountList.add(entry.getValue());
		}
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// inflate UI from XML file
		View rowView;
		LayoutInflater inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// A fresh row is inflated on every call and convertView is not reused.
		rowView = inflater.inflate(R.layout.array_score_details, parent, false);
		// get data from data array
		ImageView pawnPicture = (ImageView) rowView
				.findViewById(R.id.pawnImageView);
		TextView pawnNumber = (TextView) rowView
				.findViewById(R.id.pawnTextView);
		TextView score = (TextView) rowView.findViewById(R.id.pawnTextView2);
		Pawn pw = pawnsList.get(position);
		// The list requests positions up to values.length - 1, so values must not have more
		// entries than pawnsMap, or these get calls throw IndexOutOfBoundsException.
		int amount = pawnsAmountList.get(position);
		// show data on textView and imageView
		pawnPicture.setImageResource(pw.getDrawable());
		int pawnScore;
		// Bombs score 30, flags 100 and other pawns 10 per rank; for example 2 pawns of rank 5 at
		// level 3 show "2 x 50 x 3" and 300.
		if (pw.getRank() == Pawn.BOMB) {
			pawnScore = 30;
		} else if (pw.getRank() == Pawn.FLAG) {
			pawnScore = 100;
		} else {
			pawnScore = pw.getRank() * 10;
		}
		pawnNumber.setText(amount + " x " + pawnScore + " x " + ia_level);
		score.setText(String.valueOf(amount * pawnScore * ia_level));
		return rowView;
	}

}
