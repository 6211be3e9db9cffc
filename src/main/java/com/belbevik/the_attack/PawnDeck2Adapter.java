/*
 * Draws each Pawn of a list as an ImageView cell in a grid. A Pawn of color 0 is drawn at alpha
 * 100, and in the last third of the list it is also made clickable, with chosen positions made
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
public class PawnDeck2Adapter extends BaseAdapter{
	
	private Context context;
	private ArrayList<Pawn> pawnList;
	
	public PawnDeck2Adapter(Context c, ArrayList<Pawn> pawnList){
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
			// With 60 pawns the test is pos > 39, giving positions 40 to 59, the last two rows of
			// a 10-wide grid. With 15 pawns it is pos > 9, giving positions 10 to 14.
			if(pos>pawnList.size()*2/3-1){
				imageView.setClickable(true);
				if(pawnList.size()==60){
					// These positions are columns 2, 3, 6 and 7 of those two rows, the columns
					// initializeMapEmptyCenter gives rank -3. In the 5-wide case, 11 and 13 are
					// columns 1 and 3.
					if(pos==42 || pos==43 || pos==46 || pos==47 || pos==52 || pos==53 || pos==56 || pos==57){
						imageView.setVisibility(4);
						imageView.setClickable(true);
					}
				}else{
					if(pos==11 || pos==13){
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
