package com.belbevik.the_attack;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.belbevik.the_attack.core.Map;

/**
 * Graveyard grid adapter: the dead pawns of one color, in the order they died.
 */
public class GraveYardAdapter extends BaseAdapter {

	private Context context;
	private Map map;
	private int color;

	public GraveYardAdapter(Context c, Map map, int color){
		context = c;
		this.map = map;
		this.color = color;
	}

	public int getCount() {
		return map.getDeadCount(color);
	}

	public Object getItem(int position) {
		return null;
	}

	public long getItemId(int position) {
		return 0;
	}

	public View getView(int pos, View convertView, ViewGroup parent) {
		ImageView imageView;
		if (convertView == null) {
			imageView = new ImageView(context);
			imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
		} else {
			imageView = (ImageView) convertView;
		}
		imageView.setImageResource(map.getDeadPawn(color, pos).getDrawable());
		imageView.setPadding(0,0,0,0);
		imageView.setAdjustViewBounds(true);
		return imageView;
	}

}
