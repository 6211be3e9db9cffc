/*
 * Supplies images for a Gallery of board backgrounds that seems to scroll without end. It reports
 * 1200 items and wraps each position onto the Map.MAP_ICON table. The entry whose wrapped index
 * equals selBackground gets a highlight.
 */
package com.belbevik.the_attack;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Gallery;
import android.widget.ImageView;

import com.belbevik.the_attack.core.Map;

public class MapBackgroundAdapter extends BaseAdapter {

	private Context context;
	private int selBackground;


	public MapBackgroundAdapter(Context context, int selBackground){
		this.context = context;	
		this.selBackground = selBackground;
	}


	public int getCount() {
		return 1200;
	}

	public Object getItem(int position) {
		return null;
	}

	public long getItemId(int position) {
		return 0;
	}

	public int getColor(int position) {
		return position;
	}

	public View getView(int pos, View convertView, ViewGroup parent) {
		
		// "Tour de magie" qui permet d'avoir l'effet de défilement infini
		int m = pos%Map.MAP_ICON.length;
		if(m < 0)
			m += Map.MAP_ICON.length;
		
		ImageView imageView;
		if (convertView == null) {  // if it's not recycled, initialize some attributes
			imageView = new ImageView(context);
			imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
			imageView.setAdjustViewBounds(true);
			Gallery.LayoutParams lp = new Gallery.LayoutParams(Gallery.LayoutParams.WRAP_CONTENT,
					Gallery.LayoutParams.MATCH_PARENT);
			imageView.setLayoutParams(lp);
			
		} else {
			imageView = (ImageView) convertView;
		}
		
		imageView.setImageResource(Map.MAP_ICON[m]);
		// Every repeat of the selected icon matches, not just one position, because the comparison
		// uses the wrapped index.
		if(m == selBackground) {
			imageView.setBackgroundColor(context.getResources().getColor(R.color.primaryDark));
			imageView.setClickable(true);
		}

		return imageView;
	}  



}
