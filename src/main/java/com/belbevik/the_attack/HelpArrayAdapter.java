/*
 * Draws one help row per blue pawn: its picture, name, rank, amount and special ability. Below
 * these it shows two strips of red pawn pictures, one for the pawns it defeats and one for the
 * pawns that defeat it. Pawn.defeat decides which strip each red pawn goes in. A button in the row
 * toggles a details section open and shut. The row count comes from the values array, so
 * bluePawnsList must be at least that long.
 */
package com.belbevik.the_attack;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.belbevik.the_attack.core.Pawn;

import java.util.ArrayList;

public class HelpArrayAdapter extends ArrayAdapter<String> {
	private final Context context;
	private final ArrayList<Pawn> bluePawnsList;
	private final ArrayList<Pawn> redPawnsList;

	public HelpArrayAdapter(Context context, String[] values, ArrayList<Pawn> bluePawnsList, ArrayList<Pawn> redPawnsList) {
		super(context, R.layout.array_help, values);
		this.context = context;
		this.bluePawnsList = bluePawnsList;
		this.redPawnsList = redPawnsList;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		// Inflater : fabrique des views depuis xml
		LayoutInflater inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View rowView = inflater.inflate(R.layout.array_help, parent, false);
		ImageView pawnImageView = (ImageView) rowView.findViewById(R.id.pawnImage);
		TextView pawnNameTextView = (TextView) rowView.findViewById(R.id.pawnName);
		TextView pawnRankTextView = (TextView) rowView.findViewById(R.id.pawnRank);
		TextView pawnAmountTextView = (TextView) rowView.findViewById(R.id.pawnAmount);
		TextView pawnSpecTextView = (TextView) rowView.findViewById(R.id.pawnSpec);
		LinearLayout defeatPawnLayout = (LinearLayout) rowView.findViewById(R.id.defeatPawnLayout);
		LinearLayout defeatedByPawnLayout = (LinearLayout) rowView.findViewById(R.id.defeatedByPawnLayout);

		// i and j are the next free child index in the defeat and defeated-by strips; starting at
		// 1 leaves child 0 of each strip untouched.
		int i = 1;
		int j = 1;
		// The custom face is loaded from assets again on every call, so once per row drawn.
		Typeface font = Typeface.createFromAsset(context.getAssets(), context.getResources().getString(R.string.font)); 
		Pawn pawn = bluePawnsList.get(position);
		pawnImageView.setImageResource(pawn.getDrawable());
		pawnNameTextView.setTypeface(font);
		pawnNameTextView.setText(context.getResources().getString(pawn.getName()));
		pawnRankTextView.setTypeface(font);
		pawnRankTextView.setText(context.getResources().getString(R.string.text_rank)+" "+pawn.getRankStr());
		pawnSpecTextView.setTypeface(font);
		pawnSpecTextView.setText(context.getResources().getString(R.string.text_spec)+" "+context.getResources().getString(pawn.getSpec()));
		pawnAmountTextView.setTypeface(font);
		pawnAmountTextView.setText(context.getResources().getString(R.string.text_amount)+" "+pawn.getAmount());
		TextView textView = (TextView)rowView.findViewById(R.id.pawnWin);
		textView.setTypeface(font);
		textView = (TextView)rowView.findViewById(R.id.pawnLose);
		textView.setTypeface(font);

		ImageView iv;

		for (Pawn pawn2 : redPawnsList) {
			// A result of -1 puts the red pawn in the defeated-by strip, 1 puts it in the defeat
			// strip, and 2 puts it in both. Any other result, such as 0, shows it in neither. Each
			// strip needs a child at every index reached: with twelve red pawns an index can reach
			// 12, so a strip may need up to thirteen children.
			switch(pawn.defeat(pawn2)) {
			case -1 : 	iv = (ImageView) defeatedByPawnLayout.getChildAt(j);
			iv.setImageResource(pawn2.getDrawable());
			iv.setVisibility(View.VISIBLE);
			j++;
			break;
			case 1 : 	iv = (ImageView) defeatPawnLayout.getChildAt(i);
			iv.setImageResource(pawn2.getDrawable());
			iv.setVisibility(View.VISIBLE);
			i++;
			break;
			case 2 : 	
				iv = (ImageView) defeatPawnLayout.getChildAt(i);
				iv.setImageResource(pawn2.getDrawable());
				iv.setVisibility(View.VISIBLE);
				i++;

				iv = (ImageView) defeatedByPawnLayout.getChildAt(j);
				iv.setImageResource(pawn2.getDrawable());
				iv.setVisibility(View.VISIBLE);
				j++;
				break;
			}
		}

		// Listener sur bouton détails
		final LinearLayout detailsLayout = (LinearLayout) rowView.findViewById(R.id.detailsLayout);
		final ImageView showDetails = (ImageView) rowView.findViewById(R.id.showDetailsImageView);
		showDetails.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Only GONE and VISIBLE are toggled, so a details layout left INVISIBLE would not
				// change on click. The icon flips to match the new state.
				if(detailsLayout.getVisibility() == View.GONE) {
					detailsLayout.setVisibility(View.VISIBLE);
					showDetails.setImageResource(R.drawable.ic_hide_details);
				} else if(detailsLayout.getVisibility() == View.VISIBLE) {
					detailsLayout.setVisibility(View.GONE);
					showDetails.setImageResource(R.drawable.ic_show_details);
				}
			}
		});

		return rowView;
	}

}
