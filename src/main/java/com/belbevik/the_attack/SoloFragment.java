/*
 * Builds the solo-game setup screen, where the player picks both sides' colours, the computer
 * level, the map size and the map background, then either starts a new game or resumes a saved
 * one. Gallery listeners keep the chosen colours and background in fields and refresh the matching
 * flag or map image. Launching sends those fields and the two spinner positions as Intent extras
 * to SoloPreGameActivity. Restoring reads the solo save for the host's player name, or the default
 * profile, and starts SoloGameActivity directly with the saved values. The listeners rely on views
 * that onCreateView assigns, so they must not fire before it has run.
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

import com.belbevik.the_attack.core.IA;
import com.belbevik.the_attack.core.Map;
import com.belbevik.the_attack.core.Pawn;
import com.belbevik.the_attack.core.Save;
import com.belbevik.the_attack.database.DatabaseDAO;

public class SoloFragment extends Fragment {
	
	/**
	 * Host activity, which supplies the context and playerName for both launch and restore.
	 */
	private ChoiceGameActivity main;
	
	private ImageView playerFlag, computerFlag, mapImageView, launchButton, restoreButton;
	private Spinner computerSpinner, mapSpinner;
	private Gallery playerColorChooser, computerColorChooser, mapBackgroundChooser;
	/**
	 * Colours are 1-based (see the position % length + 1 in the listeners), while mapBackground is
	 * a 0-based index into the Map arrays.
	 */
	private int playerColor = Pawn.BLUE, computerColor = Pawn.RED, mapBackground = 0;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.fragment_solo, container, false);
		
		// Throws ClassCastException if the fragment is attached to any other activity.
		main = (ChoiceGameActivity) getActivity();
		
		Typeface font = Typeface.createFromAsset(main.getAssets(), getResources().getString(R.string.font));
		TextView txt = (TextView) v.findViewById(R.id.textView1);
		txt.setTypeface(font);
		TextView txt1 = (TextView) v.findViewById(R.id.playerTextView);
		txt1.setTypeface(font);
		TextView txt2 = (TextView) v.findViewById(R.id.computerTextView);
		txt2.setTypeface(font);
		TextView txt3 = (TextView) v.findViewById(R.id.mapTextView);
		txt3.setTypeface(font);
		TextView txt4 = (TextView) v.findViewById(R.id.textView2);
		txt4.setTypeface(font);
		
		playerFlag = (ImageView) v.findViewById(R.id.playerFlag);
		playerFlag.setImageResource(Pawn.getFlag(playerColor));
		playerColorChooser = (Gallery) v.findViewById(R.id.playerColorChooser);
		playerColorChooser.setAdapter(new ColorAdapter(main, playerColor, computerColor));
		// The start position is PAWN_COLOR.length * 50 + (colour - 1), which the listener maps
		// back with modulo. For a length of 6 and colour 2 this is 301, and 301 % 6 + 1 = 2.
		playerColorChooser.setSelection(Pawn.PAWN_COLOR.length * 50 + (playerColor - 1));
		playerColorChooser.setOnItemClickListener(playerColorItemListener);
		
		computerSpinner = (Spinner) v.findViewById(R.id.computerSpinner);
		// The array holds only nulls and serves to give the spinner one entry per IA_LEVEL
		// element; at launch, the selected position + 1 becomes the level.
		computerSpinner.setAdapter(new IAArrayAdapter(main, R.layout.array_ia, new String[IA.IA_LEVEL.length]));
		computerFlag = (ImageView) v.findViewById(R.id.computerFlag);
		computerFlag.setImageResource(Pawn.getFlag(computerColor));
		computerColorChooser = (Gallery) v.findViewById(R.id.computerColorChooser);
		computerColorChooser.setAdapter(new ColorAdapter(main, computerColor, playerColor));
		computerColorChooser.setSelection(Pawn.PAWN_COLOR.length * 50 + (computerColor - 1));
		computerColorChooser.setOnItemClickListener(computerColorItemListener);
		
		mapSpinner = (Spinner) v.findViewById(R.id.mapSpinner);
		mapSpinner.setAdapter(new MapSizeArrayAdapter(main, R.layout.array_map, new String[Map.MAP_SIZE.length]));
		mapImageView = (ImageView) v.findViewById(R.id.mapSizeImageView);
		// mapBackground indexes MAP_ICON here and MAP_BACKGROUND at launch, so MAP_BACKGROUND
		// needs at least as many entries as MAP_ICON.
		mapImageView.setImageResource(Map.MAP_ICON[mapBackground]);
		mapBackgroundChooser = (Gallery) v.findViewById(R.id.mapBackgroundChooser);
		mapBackgroundChooser.setAdapter(new MapBackgroundAdapter(main, mapBackground));
		mapBackgroundChooser.setSelection(Map.MAP_ICON.length * 50 + (mapBackground));
		mapBackgroundChooser.setOnItemClickListener(MapBackgroundItemListener);
		
		launchButton = (ImageView) v.findViewById(R.id.launchSoloGameImageView);
		launchButton.setOnClickListener(launchGameListener);
		restoreButton = (ImageView) v.findViewById(R.id.restoreSoloGameImageView);
		restoreButton.setOnClickListener(restoreGameListener);
		
		return v;
	}
	
	public AdapterView.OnItemClickListener playerColorItemListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			// Both galleries get new adapters because each ColorAdapter is built with both
			// colours. Afterwards both selections are set back to their offset positions.
			playerColor = position % Pawn.PAWN_COLOR.length + 1;
			playerFlag.setImageResource(Pawn.getFlag(playerColor));
			playerColorChooser.setAdapter(new ColorAdapter(main, playerColor, computerColor));
			computerColorChooser.setAdapter(new ColorAdapter(main, computerColor, playerColor));
			playerColorChooser.setSelection(Pawn.PAWN_COLOR.length * 50 + (playerColor - 1));
			computerColorChooser.setSelection(Pawn.PAWN_COLOR.length * 50 + (computerColor - 1));
		}
	};
	
	public AdapterView.OnItemClickListener computerColorItemListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			// Mirror of the player listener, changing the computer colour and flag instead.
			computerColor = position % Pawn.PAWN_COLOR.length + 1;
			computerFlag.setImageResource(Pawn.getFlag(computerColor));
			playerColorChooser.setAdapter(new ColorAdapter(main, playerColor, computerColor));
			computerColorChooser.setAdapter(new ColorAdapter(main, computerColor, playerColor));
			playerColorChooser.setSelection(Pawn.PAWN_COLOR.length * 50 + (playerColor - 1));
			computerColorChooser.setSelection(Pawn.PAWN_COLOR.length * 50 + (computerColor - 1));
		}
	};
	
	public AdapterView.OnItemClickListener MapBackgroundItemListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			// No +1 here, since backgrounds index arrays from 0.
			mapBackground = position % Map.MAP_ICON.length;
			mapImageView.setImageResource(Map.MAP_ICON[mapBackground]);
			mapBackgroundChooser.setAdapter(new MapBackgroundAdapter(main, mapBackground));
			mapBackgroundChooser.setSelection(Map.MAP_ICON.length * 50 + (mapBackground));
		}
	};
	
	private View.OnClickListener launchGameListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			Intent intent = new Intent(main, com.belbevik.the_attack.SoloPreGameActivity.class);
			intent.putExtra("profile", main.playerName);
			intent.putExtra("player", playerColor);
			intent.putExtra("ia", computerColor);
			// Both spinners' positions are 0-based: level is shifted to start at 1, while map size
			// is read from MAP_SIZE at that position.
			intent.putExtra("level", computerSpinner.getSelectedItemPosition() + 1);
			intent.putExtra("mapsize", Map.MAP_SIZE[mapSpinner.getSelectedItemPosition()]);
			intent.putExtra("mapbackground", Map.MAP_BACKGROUND[mapBackground]);
			// Launch and restore share request code 2, and the result goes to the host activity
			// rather than to this fragment.
			main.startActivityForResult(intent, 2);
		}
	};

	private View.OnClickListener restoreGameListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// The connection is opened per click and closed on both branches before the activity
			// or toast starts.
			DatabaseDAO db = new DatabaseDAO(main);
			db.open();
			Save s;
			// With no player name set, the save stored under Profile.DEFAULT is used.
			if (main.playerName != null)
				s = db.getSave(Save.SOLO, main.playerName);
			else
				s = db.getSave(Save.SOLO, Profile.DEFAULT);
			if (s != null) {
				db.close();
				Intent intent = new Intent(main, com.belbevik.the_attack.SoloGameActivity.class);
				// The profile comes from the save, not from main.playerName. The saved map is
				// passed on, and the pre-game screen is skipped.
				intent.putExtra("profile", s.getProfile());
				intent.putExtra("player", s.getColor());
				intent.putExtra("ia", s.getIaColor());
				intent.putExtra("level", s.getIaLevel());
				intent.putExtra("map", s.getMap());
				intent.putExtra("mapsize", s.getMapSize());
				intent.putExtra("mapbackground", s.getMapBackground());
				main.startActivityForResult(intent, 2);
			} else {
				db.close();
				Toast.makeText(main, "No game found !", Toast.LENGTH_SHORT).show();
			}
		}
	};

}
