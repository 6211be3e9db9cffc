/*
 * Lets player 1 place their pawns on their part of the board before a two-player game begins. The
 * pawn deck grid lists player 1's pawns, and the map grid shows the board cells from two fifths of
 * the way down. A tap on the deck puts a pawn into selectedPawn and hides it in the deck. Taps on
 * the map then place, pick up or swap pawns in the shared Map. The menu can fill the area at
 * random, reset it, or, once no pawn is held and every deck view is hidden, send the encoded map
 * to MultiPreGameActivity2.
 */
package com.belbevik.the_attack;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.belbevik.the_attack.core.Map;
import com.belbevik.the_attack.core.Pawn;
import com.belbevik.the_attack.core.Player;

import java.util.ArrayList;
import java.util.Random;

public class MultiPreGameActivity1 extends Activity{

	/* class variables */
	private ActionBar actionBar;
	/**
	 * The profile name is taken from the intent and passed on to the next screen.
	 */
	private String playerName;
	/**
	 * Color 0 marks the owner of empty placeholder pawns, so a selected pawn with rank 0 or color
	 * 0 means nothing is held.
	 */
	private Player player0;
	private Player player1;
	private Player player2;
	public Menu menu;
	private int mapSize;
	private int mapBackground;
	/**
	 * Rebuilt by reset, so all placements are lost on reset and before each random fill.
	 */
	private Map map;
	private Pawn selectedPawn;
	private GridView mapGridView;
	private GridView pawnDeckGridView;
	private ImageView selectedPawnImageView;
	private TextView selectedPawnNameTextView;
	private TextView selectedPawnRankTextView;
	private TextView selectedPawnSpecTextView;

	/* events handler */
	private AdapterView.OnItemClickListener pawnTouchListener = new AdapterView.OnItemClickListener() {
		// Pawn choice
		@Override
		public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
			// Taking from the deck is only allowed while the selection is empty, so a held pawn
			// can't be silently replaced.
			if (selectedPawn.getRank() == 0) {
				selectedPawn = player1.getPawnList().get(position);
				selectedPawnImageView.setImageResource(selectedPawn.getDrawable());
				selectedPawnNameTextView.setText(getResources().getString(selectedPawn.getName()));
				selectedPawnRankTextView.setText(getResources().getString(R.string.text_rank)+" "+selectedPawn.getRankStr());
				selectedPawnSpecTextView.setText(getResources().getString(selectedPawn.getSpec()));
				// Hiding the deck view marks this pawn as taken; the play action later checks that
				// no deck view is still visible.
				v.setVisibility(View.INVISIBLE);
				// The map listener is attached on the first pick, so the map ignores taps until a
				// pawn has been taken from the deck or a random fill has run.
				mapGridView.setOnItemClickListener(mapTouchListener);
			}
		}
	};
	private AdapterView.OnItemClickListener mapTouchListener = new AdapterView.OnItemClickListener() {
		// Map touch
		@Override
		public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
			// The map grid shows only the last three fifths of the board, so the grid position is
			// shifted by the hidden cells; for mapSize 10, position 5 becomes 45, giving X = 4 and
			// Y = 5.
			position += (mapSize*mapSize*2/5);
			int X = position / mapSize;
			int Y = position % mapSize;

			// A cell that was emptied by picking up a pawn holds an empty pawn, not null, so later
			// taps on it take the else branch, where swapping with an empty pawn gives the same
			// result.
			if (map.getPawn(X, Y) == null) {

				if (selectedPawn.getRank() == 0) {
					/* If empty pawn selected, keep an empty selection */
					selectedPawn = new Pawn(player0, 0, R.drawable.ic_empty);
				} else {
					/* If another pawn selected, add this one and make the selection empty */
					ImageView iv = ((ImageView) v);
					iv.setImageResource(selectedPawn.getDrawable());
					iv.setAlpha(255);
					map.addPawn(X, Y, selectedPawn);

					selectedPawn = new Pawn(player0, 0, R.drawable.ic_empty);
				}
			} else {
				if (selectedPawn.getRank() == 0) {
					/* If empty pawn selected, set selectedPawn to pawn on the map and make it empty */
					selectedPawn = map.getPawn(X, Y);
					// The cell gets a fresh empty pawn rather than null, and the faded alpha of
					// 100 marks it as free.
					map.addPawn(X, Y, new Pawn(player0, 0, R.drawable.ic_empty));
					ImageView iv = ((ImageView) v);
					iv.setImageResource(R.drawable.ic_empty);
					iv.setAlpha(100);
				} else {
					/* Place selectedPawn on the map and then selectedPawn is the pawn previously on the map */
					Pawn toSwitch = map.getPawn(X, Y);
					ImageView iv = ((ImageView) v);
					iv.setImageResource(selectedPawn.getDrawable());
					iv.setAlpha(255);
					map.addPawn(X, Y, selectedPawn);
					// Holding a pawn and tapping an occupied cell swaps them: the tapped pawn
					// becomes the new selection.
					selectedPawn = toSwitch;
				}
			}
			// The selection panel is refreshed after every case, including when the selection
			// becomes empty.
			selectedPawnImageView.setImageResource(selectedPawn.getDrawable());
			selectedPawnNameTextView.setText(getResources().getString(selectedPawn.getName()));
			selectedPawnRankTextView.setText(getResources().getString(R.string.text_rank)+" "+selectedPawn.getRankStr());
			selectedPawnSpecTextView.setText(getResources().getString(selectedPawn.getSpec()));
		}
	};

	/* methods */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_pre_solo_game);

		/* Configure action bar */
		actionBar = getActionBar();
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setHomeButtonEnabled(true);
		actionBar.setTitle("Multi game");
		actionBar.setLogo(R.drawable.ic_multi_white);

		/* Class variables initialization */
		Intent intent = getIntent();
		playerName = intent.getStringExtra("profile");
		// When extras are missing, the board defaults to size 10 and the boardgame background;
		// player colors default to 0.
		mapSize = intent.getIntExtra("mapsize", 10);
		mapBackground = intent.getIntExtra("mapbackground", R.drawable.boardgame);
		player0 = new Player(0, mapSize); 
		player1 = new Player(intent.getIntExtra("player1", 0), mapSize); 
		player2 = new Player(intent.getIntExtra("player2", 0), mapSize);
		
		/* Player 1 flag */
		((ImageView) findViewById(R.id.playerColorImageView)).setImageResource(player1.getHiddenDrawable());
				
		/* Map GridView */
		mapGridView = (GridView) findViewById(R.id.mapGridView);
		mapGridView.setNumColumns(mapSize);
		// The background drawable id is matched back to its index to pick the cut image; if no
		// entry matches, the grid keeps its default background.
		for (int i = 0; i < Map.MAP_BACKGROUND.length; i++) {
			if (Map.MAP_BACKGROUND[i] == mapBackground) {
				mapGridView.setBackgroundResource(Map.MAP_BACKGROUND_CUT1[i]);
			}
		}
		
		/* Pawn deck GridView */
		pawnDeckGridView = (GridView) findViewById(R.id.pawnsGridView);
		pawnDeckGridView.setNumColumns(mapSize);

		/* Typeface */
		Typeface font = Typeface.createFromAsset(getAssets(), getResources().getString(R.string.font));
		// The action bar title view is looked up by its platform id name and may not exist, hence
		// the null check.
		int titleId = getResources().getIdentifier("action_bar_title", "id", "android");
		TextView abTextView = ((TextView) findViewById(titleId));
		if (abTextView != null)
			abTextView.setTypeface(font);
		TextView txt = ((TextView) findViewById(R.id.textView1));
		txt.setTypeface(font);
		TextView txt1 = ((TextView) findViewById(R.id.textView2));
		txt1.setTypeface(font);
		TextView txt2 = ((TextView) findViewById(R.id.pawnName));
		txt2.setTypeface(font);
		TextView txt3 = ((TextView) findViewById(R.id.pawnRank));
		txt3.setTypeface(font);
		TextView txt4 = ((TextView) findViewById(R.id.pawnQuantity));
		txt4.setTypeface(font);	
		TextView txt5 = ((TextView) findViewById(R.id.pawnSpec));
		txt5.setTypeface(font);
		
		// onCreate only wires up the views; reset sets up the map, the selection and both grids.
		reset();
	}

	public void reset() { 
		/* Map and pawn initialization */
		map = new Map(player0, player1, player2, mapSize);
		// The selection starts empty, held by player0 with rank 0.
		selectedPawn = new Pawn(player0, 0, R.drawable.ic_empty);
		selectedPawnImageView = (ImageView) findViewById(R.id.pawnImage);
		selectedPawnNameTextView = (TextView) findViewById(R.id.pawnName);
		selectedPawnRankTextView = (TextView) findViewById(R.id.pawnRank);
		selectedPawnSpecTextView = (TextView) findViewById(R.id.pawnSpec);
		selectedPawnImageView.setImageResource(selectedPawn.getDrawable());
		selectedPawnNameTextView.setText(getResources().getString(selectedPawn.getName()));
		selectedPawnRankTextView.setText(getResources().getString(R.string.text_rank)+" "+selectedPawn.getRankStr());
		selectedPawnSpecTextView.setText(getResources().getString(selectedPawn.getSpec()));

		/* Map display */
		ArrayList<Pawn> emptyList = new ArrayList<Pawn>();
		// With mapSize 10, the grid gets 100*3/5 = 60 empty cells, matching the offset in
		// mapTouchListener.
		for (int i = 0; i < (mapSize*mapSize*3/5); ++i) {
			emptyList.add(new Pawn(player0, 0, R.drawable.ic_empty));
		}
		mapGridView.setAdapter(new PawnDeck1Adapter(this, emptyList));

		/* Pawn display */
		pawnDeckGridView.setAdapter(new PawnDeck1Adapter(this, player1.getPawnList()));
		pawnDeckGridView.setOnItemClickListener(pawnTouchListener);
		pawnDeckGridView.setVisibility(View.VISIBLE);

	}

	/**
	 * reset runs first, so a random fill never mixes with earlier manual placements.
	 */
	public void initializeRandom() {
		reset();
		int i;
		
		/* Empty pawns */
		ArrayList<Pawn> emptyList = new ArrayList<Pawn>();
		// The deck is replaced by empty placeholders of the same count (mapSize*mapSize*2/5),
		// leaving nothing to pick.
		for (i = 0; i < (mapSize*mapSize*2/5); ++i) {
			emptyList.add(new Pawn(player0, 0, R.drawable.ic_empty));
		}
		pawnDeckGridView.setAdapter(new PawnDeckEmptyAdapter(this, emptyList));
		
		/* Pawns to place */ 
		ArrayList<Pawn> pawnList = (ArrayList<Pawn>) player1.getPawnList().clone();
		
		/* Random pawns placement */
		Random randomGenerator = new Random();
		ArrayList<Pawn> placedPawnList = new ArrayList<Pawn>();
		// The first fifth of the shown area (rows 4 and 5 for mapSize 10) stays empty, so the
		// placed pawns line up with the right grid cells.
		for (int u = 0; u < (mapSize*mapSize*1/5); u++) {
			placedPawnList.add(new Pawn(player0, 0, R.drawable.ic_empty));
		}
		// The pawns fill the rows from mapSize*3/5 to the bottom; for mapSize 10 that is rows 6 to
		// 9, which is 40 cells.
		for (i = mapSize*3/5; i < mapSize; ++i) {
			for (int j = 0; j < mapSize; ++j) {
				// Each pawn is drawn at random and then removed from the list, so no pawn is
				// placed twice.
				int randomInt = randomGenerator.nextInt(pawnList.size());
				Pawn pawn = pawnList.get(randomInt);
				map.addPawn(i, j, pawn);
				placedPawnList.add(pawn);
				pawnList.remove(pawn);
			}
		}

		mapGridView.setAdapter(new PawnDeck1Adapter(this, placedPawnList));
		// The map listener is attached here because no deck tap has attached it after a random
		// fill.
		mapGridView.setOnItemClickListener(mapTouchListener);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		this.menu = menu;
		getMenuInflater().inflate(R.menu.pre_solo, menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.action_play:
			boolean ready = true;
			// Play is only allowed when no pawn is held (color 0) and none of the first
			// mapSize*mapSize*2/5 deck views is still visible.
			if (selectedPawn.getColor() == 0) {
				for (int i = 0; i < mapSize*mapSize*2/5; i++) {
					View v = pawnDeckGridView.getChildAt(i);
					if (v.getVisibility() == View.VISIBLE )
						ready = false;
				}
			} else {
				ready = false;
			}

			if (ready) {
				Intent intent= new Intent(this, MultiPreGameActivity2.class);
				intent.putExtra("profile", playerName);
				intent.putExtra("player1", player1.getColor());
				intent.putExtra("player2", player2.getColor());
				intent.putExtra("map", map.writeMap());
				intent.putExtra("mapsize", mapSize);
				intent.putExtra("mapbackground", mapBackground);
				startActivity(intent);
				// This screen is finished so that going back from the next step does not return to
				// the placement.
				finish();
			} else {
				Util.showToast(this, getResources().getString(R.string.text_all_pawns));
			}
			break;
		case R.id.action_random:
			initializeRandom();
			break;
		case R.id.action_reset:
			reset();
			break;
		// The action bar's home button just closes this screen, as enabled in onCreate.
		case android.R.id.home:
			finish();
			break;
		default:
			// Items not handled here go to the default handling, and only their result is
			// returned; handled items return true.
			return super.onOptionsItemSelected(item);

		}
		return true;
	}

}
