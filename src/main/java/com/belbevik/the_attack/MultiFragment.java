/*
 * A setup screen for a two-player game on one device, hosted by ChoiceGameActivity. It lets each
 * player pick a pawn color and lets them choose a map background and a map size. The color
 * galleries, the background gallery and the size spinner write their choices into this fragment's
 * fields. The launch button sends those fields as extras to MultiPreGameActivity1. The restore
 * button reads the multi-player save from DatabaseDAO for the current or default profile, then
 * either starts MultiGameActivity with the saved values or shows a toast when there is none.
 */
package com.belbevik.the_attack;

import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.belbevik.the_attack.core.Map;
import com.belbevik.the_attack.core.Pawn;
import com.belbevik.the_attack.core.Save;
import com.belbevik.the_attack.database.DatabaseDAO;

public class MultiFragment extends Fragment {

	/**
	 * Set in onCreateView, so the listeners must not run before the view is created; used as
	 * Context for adapters, intents and the database, and as the source of playerName.
	 */
	private ChoiceGameActivity main;

	/**
	 * Colors are 1-based here, because the gallery listeners add 1 to the wrapped position.
	 */
	private int player1Color = Pawn.BLUE;
	private int player2Color = Pawn.RED;
	/**
	 * A 0-based index shared by Map.MAP_ICON (the preview) and Map.MAP_BACKGROUND (the value sent
	 * to the next screen), so both arrays must keep the same order.
	 */
	private int mapBackground=0;
	
	private ImageView player1Flag;
	private ImageView player2Flag;
	private Gallery player1ColorChooser;
	private Gallery player2ColorChooser;
	private Gallery mapBackgroundChooser;
	private Spinner mapSpinner;
	private ImageView mapImageView;
	private ImageView launchButton;
	private ImageView restoreButton;
	
	public AdapterView.OnItemClickListener player1ColorItemListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
			// The position is wrapped by the number of colors and shifted to 1-based; with 6
			// colors, position 14 gives 14 % 6 + 1 = 3.
			player1Color = position%Pawn.PAWN_COLOR.length+1;
			player1Flag.setImageResource(Pawn.getFlag(player1Color));
			// Both adapters are rebuilt because each one is given both players' colors, so a
			// change by one player affects what the other gallery receives.
			player1ColorChooser.setAdapter(new ColorAdapter(main, player1Color, player2Color));
			player2ColorChooser.setAdapter(new ColorAdapter(main, player2Color, player1Color));
			// The selection index length*50 + color - 1 points at the chosen color far down the
			// list, wrapping back to it through the same modulo.
			player1ColorChooser.setSelection(Pawn.PAWN_COLOR.length*50+player1Color-1);
			player2ColorChooser.setSelection(Pawn.PAWN_COLOR.length*50+player2Color-1);	
		} 	
	};

	public AdapterView.OnItemClickListener player2ColorItemListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
			player2Color = position%Pawn.PAWN_COLOR.length+1;
			player2Flag.setImageResource(Pawn.getFlag(player2Color));
			player2ColorChooser.setAdapter(new ColorAdapter(main, player2Color, player1Color));	
			player1ColorChooser.setAdapter(new ColorAdapter(main, player1Color, player2Color));
			player1ColorChooser.setSelection(Pawn.PAWN_COLOR.length*50+player1Color-1);
			player2ColorChooser.setSelection(Pawn.PAWN_COLOR.length*50+player2Color-1);	
		} 	
	};
	
	public AdapterView.OnItemClickListener MapBackgroundItemListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
			// Unlike the colors, the background index stays 0-based, so it can index MAP_ICON and
			// MAP_BACKGROUND directly.
			mapBackground = position%Map.MAP_ICON.length;
			mapImageView.setImageResource(Map.MAP_ICON[mapBackground]);
			mapBackgroundChooser.setAdapter(new MapBackgroundAdapter(main, mapBackground));
			mapBackgroundChooser.setSelection(Map.MAP_ICON.length*50+mapBackground);
		} 	
	};
	
	private View.OnClickListener launchGameListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {        	
        	Intent intent = new Intent(main, MultiPreGameActivity1.class);
			intent.putExtra("profile", main.playerName);
			intent.putExtra("player1", player1Color);
			intent.putExtra("player2", player2Color);
			// The spinner position indexes Map.MAP_SIZE, so the spinner items must be listed in
			// the same order as that array.
			intent.putExtra("mapsize", Map.MAP_SIZE[mapSpinner.getSelectedItemPosition()]);
			// The drawable id is sent rather than the index; MultiPreGameActivity1 looks it up
			// again in MAP_BACKGROUND to find the matching cut image.
			intent.putExtra("mapbackground", Map.MAP_BACKGROUND[mapBackground]);
			startActivity(intent);
        }
    };	
	
	private View.OnClickListener restoreGameListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {  	

    		DatabaseDAO db = new DatabaseDAO(main);
    		db.open();
    		Save s;
    		
    		// With no profile name on the host activity, the save stored under Profile.DEFAULT is
    		// read instead.
    		if (main.playerName != null) {
    			s = db.getSave(Save.MULTI,main.playerName);
    		} else {
    			s = db.getSave(Save.MULTI,Profile.DEFAULT);
    		}
    		    		 
    		// The database is closed on both branches before the activity starts or the toast
    		// shows.
    		if (s != null) {
    			db.close();
        		Intent intent = new Intent(main, MultiGameActivity.class);
    			intent.putExtra("profile", s.getProfile());
    			// The save's own color becomes player 1 and its IA color becomes player 2,
    			// matching the extras a new game sends.
    			intent.putExtra("player1", s.getColor());
    			intent.putExtra("player2", s.getIaColor());
    			intent.putExtra("map", s.getMap());
    			intent.putExtra("mapsize", s.getMapSize());
    			intent.putExtra("mapbackground", s.getMapBackground());
    			startActivity(intent);
    		} else {
    			db.close();
    			Toast.makeText(main, "No game found !", Toast.LENGTH_SHORT).show();
    		}
        }
    };	
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
	
		/* Inflate the layout for this fragment */
		View v = inflater.inflate(R.layout.fragment_multi, container, false);
			
		// The host must be a ChoiceGameActivity, or this cast throws.
		main = (ChoiceGameActivity) getActivity();
		
		// The font asset path comes from a string resource, and the font is applied to each label
		// below.
		Typeface font = Typeface.createFromAsset(main.getAssets(), getResources().getString(R.string.font));
		
		TextView txt = ((TextView) v.findViewById(R.id.textView1));
		txt.setTypeface(font);
		TextView txt1 = ((TextView) v.findViewById(R.id.player1TextView));
		txt1.setTypeface(font);
		TextView txt2 = ((TextView) v.findViewById(R.id.player2TextView));
		txt2.setTypeface(font);
		TextView txt3 = ((TextView) v.findViewById(R.id.mapTextView));
		txt3.setTypeface(font);
		TextView txt4 = ((TextView) v.findViewById(R.id.textView2));
		txt4.setTypeface(font);
		
		player1Flag = (ImageView) v.findViewById(R.id.player1Flag);
		player1Flag.setImageResource(Pawn.getFlag(player1Color));
		player1ColorChooser = (Gallery) v.findViewById(R.id.player1ColorChooser);
		player1ColorChooser.setAdapter(new ColorAdapter(main,player1Color, player2Color));
		// Sets the starting selection with the same length*50 offset the listeners use, so the
		// gallery opens on the default color.
		player1ColorChooser.setSelection(Pawn.PAWN_COLOR.length*50+(player1Color-1));
		player1ColorChooser.setOnItemClickListener(player1ColorItemListener);
		
		player2Flag = (ImageView) v.findViewById(R.id.player2Flag);
		player2Flag.setImageResource(Pawn.getFlag(player2Color));
		player2ColorChooser = (Gallery) v.findViewById(R.id.player2ColorChooser);
		player2ColorChooser.setAdapter(new ColorAdapter(main,player2Color,player1Color));
		player2ColorChooser.setSelection(Pawn.PAWN_COLOR.length*50+(player2Color-1));
		player2ColorChooser.setOnItemClickListener(player2ColorItemListener);
		
		mapSpinner=(Spinner) v.findViewById(R.id.mapSpinner);
		// The array only sets how many rows the spinner has, one per entry in Map.MAP_SIZE; its
		// elements are left null.
		mapSpinner.setAdapter(new MapSizeArrayAdapter(main, R.layout.array_map, new String[Map.MAP_SIZE.length]));

		mapImageView = (ImageView) v.findViewById(R.id.mapSizeImageView);
		// The preview starts on background 0, matching the initial value of mapBackground.
		mapImageView.setImageResource(Map.MAP_ICON[mapBackground]);
		
		mapBackgroundChooser = (Gallery) v.findViewById(R.id.mapBackgroundChooser);
		mapBackgroundChooser.setAdapter(new MapBackgroundAdapter(main, mapBackground));
		mapBackgroundChooser.setSelection(Map.MAP_ICON.length*50+mapBackground);
		mapBackgroundChooser.setOnItemClickListener(MapBackgroundItemListener);
				
		/* play game */
		launchButton = (ImageView) v.findViewById(R.id.launchMultiGameImageView);
		launchButton.setOnClickListener(launchGameListener);
		
		/* restore game */
		restoreButton = (ImageView) v.findViewById(R.id.restoreMultiGameImageView);
		restoreButton.setOnClickListener(restoreGameListener);
			
		return v;
	}

}
