/*
 * Feeds the game board grid one cell image per square, reading each pawn from the Map. It hides
 * opponents' pieces according to the current player's colour. Cells are numbered row by row, and a
 * view handed back for reuse is reset before each cell is drawn.
 */
package com.belbevik.the_attack;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.belbevik.the_attack.core.Map;
import com.belbevik.the_attack.core.Pawn;

public class MapAdapter extends BaseAdapter {

	private Context context;
	private Map map;
	private int color;

	public MapAdapter(Context c, Map map, int currentPlayerColor){
		context = c;	
		this.map = map;
		this.color = currentPlayerColor;
	}

	public int getCount() {
		// The cell count is size times size, so a size of 10 gives 100 cells.
		return map.getSize()*map.getSize();
	}

	public Object getItem(int position) {
		return null;
	}

	public long getItemId(int position) {
		return 0;
	}

	public View getView(int pos, View convertView, ViewGroup parent) {
		// Turns the flat position into two coordinates: with size 10, position 23 reads getPawn(2,
		// 3).
		Pawn pawn = map.getPawn(pos/map.getSize(),pos%map.getSize());

		ImageView imageView;
		if (convertView == null) {  // if it's not recycled, initialize some attributes
			imageView = new ImageView(context);
			imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
		} else {
			imageView = (ImageView) convertView;
		}
		// A recycled view first gets back a new view's state (no picture for a null pawn).
		imageView.setImageDrawable(null);
		// setAlpha takes 0 to 255, where 255 is fully opaque; the cells with no player below use
		// 50, so they are drawn faintly.
		imageView.setAlpha(255);
		imageView.setVisibility(View.VISIBLE);
		imageView.setClickable(false);
		if(pawn != null) {

			// Couleur 0 : case sans joueur
			if(pawn.getColor() == 0) {
				imageView.setClickable(true);
				imageView.setImageResource(pawn.getDrawable());
				imageView.setAlpha(50);
				// Rang -3 : case interdite
				if (pawn.getRank()==-3)
					imageView.setVisibility(View.INVISIBLE);
			// Couleur -1 : spectateur, voit tous les pions
			} else if(color == -1) {
				imageView.setImageResource(pawn.getDrawable());
				imageView.setClickable(true);
			} else if(pawn.getColor() == color) {
				imageView.setImageResource(pawn.getDrawable());
			} else if(pawn.getColor() != color) {
				imageView.setClickable(true);
				imageView.setImageResource(Pawn.getEmpty(pawn.getColor()));
			}
		}

		imageView.setPadding(0,0,0,0);
		imageView.setAdjustViewBounds(true);
		return imageView;
	}  


}
