/*
 * Draws each Pawn of a list as an ImageView cell in a grid. A Pawn of color 0 is drawn at alpha
 * 100, and in the first third of the list it is also made clickable, with chosen positions made
 * INVISIBLE. getItem returns null and getItemId returns 0, so callers read cells through getPawn.
 */
package com.belbevik.the_attack;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.belbevik.the_attack.core.Pawn;

import java.util.ArrayList;

/**
 * Adapter adapted to implement the pawnList
 *
 */
public class PawnDeck1Adapter extends BaseAdapter{
	
	private Context context;
	private ArrayList<Pawn> pawnList;
	
	/**
	 * The list is kept by reference, so changes made to it later show up at the next redraw.
	 */
	public PawnDeck1Adapter(Context c, ArrayList<Pawn> pawnList){
		context = c;
		this.pawnList = pawnList;
	}
	
	public int getCount(){
		return pawnList.size();
	}
	
	public Pawn getPawn(int position){
		return pawnList.get(position);
	}
	
	public long getItemId(int position){
		return 0;
	}
	
	public Object getItem(int position){
		return null;
	}
	
	public View getView(int pos, View convertView, ViewGroup parent){
		Pawn p = pawnList.get(pos);
		ImageView imageView;
		if (convertView == null){
		    imageView = new ImageView(context);
		    imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
		}else{
		    imageView = (ImageView) convertView;
		}
		
		// A recycled view first gets back a new view's state; only empty pawns (color 0) are then
		// dimmed and get their visibility and clickability set here.
		imageView.setAlpha(255);
		imageView.setVisibility(View.VISIBLE);
		imageView.setClickable(false);
		if(p.getColor()==0){
			imageView.setAlpha(100);
			imageView.setVisibility(0);
			// With 60 pawns this covers positions 0 to 19, two rows of a 10-wide grid. Positions
			// 2, 3, 6, 7, 12, 13, 16 and 17 are columns 2, 3, 6 and 7, the same columns
			// initializeMapEmptyCenter gives rank -3. With 15 pawns it covers 0 to 4, and
			// positions 1 and 3 are hidden.
			if(pos<pawnList.size()/3){
				imageView.setClickable(true);
				if(pawnList.size()==60){
					if(pos==2 || pos==3 || pos==6 || pos==7 || pos==12 || pos==13 || pos==16 || pos==17){
						// 4 is View.INVISIBLE: the cell keeps its grid slot but draws nothing.
						imageView.setVisibility(4);
						imageView.setClickable(true);
					}
				}else{
					if(pos==1 || pos==3){
						imageView.setVisibility(4);
						imageView.setClickable(true);
					}
				}
			}
		}

		imageView.setImageResource(p.getDrawable());
		imageView.setPadding(0, 0, 0, 0);
		imageView.setAdjustViewBounds(true);
		return imageView;
	}
}
