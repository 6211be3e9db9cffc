/*
 * Gives each Pawn of a list an ImageView cell that always stays INVISIBLE. The grid keeps its size
 * and layout but shows nothing. initializeRandom uses it to blank the pawn deck once every pawn is
 * on the map.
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
public class PawnDeckEmptyAdapter extends BaseAdapter{
	
	private Context context;
	private ArrayList<Pawn> pawnList;
	
	public PawnDeckEmptyAdapter(Context c, ArrayList<Pawn> pawnList){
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
		// 4 is View.INVISIBLE. It is set on new and recycled views alike, so no cell from this
		// adapter is ever shown, although its image is still set.
		imageView.setVisibility(4);
		imageView.setImageResource(p.getDrawable());
		imageView.setPadding(0, 0, 0, 0);
		imageView.setAdjustViewBounds(true);
		return imageView;
	}	
}
