/*
 * Feeds pawn-color images to a Gallery, cycling through Pawn.PAWN_COLOR so that the long item
 * count repeats the palette. The constructor takes 1-based color ids and stores them 0-based to
 * compare with palette positions, while getColor turns a position back into an id by adding one.
 */
package com.belbevik.the_attack;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Gallery;
import android.widget.ImageView;

import com.belbevik.the_attack.core.Pawn;

public class ColorAdapter extends BaseAdapter {
	private Context context;
	private int selColor;
	private int unselColor;

	public ColorAdapter(Context c, int selColor, int unselColor) {
		this.context = c;
		// For example, a selColor of 1 becomes index 0, the first PAWN_COLOR entry.
		this.selColor = selColor - 1;
		this.unselColor = unselColor - 1;
	}

	public int getCount() {
		return 1200;
	}

	public int getColor(int position) {
		return position + 1;
	}

	public long getItemId(int position) {
		return 0;
	}

	public View getView(int pos, View convertView, ViewGroup parent) {
		// Java's % keeps the sign of pos, so a negative remainder is shifted up into range; with 6
		// colors, -1 becomes 5.
		int position = pos % Pawn.PAWN_COLOR.length;
		if (position < 0)
			position += Pawn.PAWN_COLOR.length;
		ImageView imageView;
		// Check if convertView null before create a new view.
		if (convertView == null) {
			imageView = new ImageView(context);
			imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
			imageView.setAdjustViewBounds(true);
			Gallery.LayoutParams layoutParams = new Gallery.LayoutParams(Gallery.LayoutParams.WRAP_CONTENT, Gallery.LayoutParams.MATCH_PARENT);
			imageView.setLayoutParams(layoutParams);
		} else {
			imageView = (ImageView) convertView;
		}

		imageView.setImageResource(Pawn.PAWN_COLOR[position]);
		// The selected color gets the dark highlight background.
		if (position == selColor) {

			imageView.setBackgroundColor(context.getResources().getColor(R.color.primaryDark));
			imageView.setClickable(true);
		}
		if (position == unselColor) {
			imageView.setClickable(true);
			// An alpha of 100 out of 255 dims the other color.
			imageView.setAlpha(100);
		}
		imageView.setPadding(0, 0, 0, 0);
		imageView.setAdjustViewBounds(true);
		return imageView;
	}

	@Override
	public Object getItem(int position) {
		return null;
	}
}
