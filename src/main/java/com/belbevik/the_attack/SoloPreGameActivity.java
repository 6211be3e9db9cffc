/*
 * Lets the player place their pawns on their side of the board before a solo game against the
 * computer, then launches that game. onCreate reads the profile, board size, background, colours
 * and level from the launching intent and calls reset, which builds a fresh Map and fills the
 * board grid with placeholders and the deck grid with the player's pawns. Tapping a deck cell puts
 * a pawn in hand and enables the board listener, which places, lifts or swaps pawns; a rank-0
 * selectedPawn stands for an empty hand. The play action checks that every pawn is placed, fills
 * the computer's rows and the centre, counts the game in the profile and starts SoloGameActivity,
 * whose result is passed back before this screen finishes.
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
import android.widget.AdapterView.OnItemClickListener;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.belbevik.the_attack.core.IA;
import com.belbevik.the_attack.core.Map;
import com.belbevik.the_attack.core.Pawn;
import com.belbevik.the_attack.core.Player;
import com.belbevik.the_attack.database.DatabaseDAO;

import java.util.ArrayList;
import java.util.Random;

public class SoloPreGameActivity extends Activity {

	private ActionBar actionBar;
	public Menu menu;

	private GridView mapGridView, pawnDeckGridView;
	/**
	 * Board model written by addPawn during placement and serialised with writeMap at launch; each
	 * reset replaces it.
	 */
	private Map map;
	private int mapSize, mapBackground;

	/**
	 * player0 owns every placeholder and centre pawn, and the play check relies on its colour
	 * being 0; player1 is the human, built from the intent's colour.
	 */
	private Player player0, player1;
	private IA playerIA;
	/**
	 * Pawn in hand; a rank-0 placeholder owned by player0 means nothing is held, which both
	 * listeners and the play check rely on.
	 */
	private Pawn selectedPawn;
	private ImageView selectedPawnImageView;
	private TextView selectedPawnNameTextView, selectedPawnRankTextView, selectedPawnSpecTextView;

	private String playerName;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_pre_solo_game);

		// Instantiate the Action Bar
		actionBar = getActionBar();
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setHomeButtonEnabled(true);
		actionBar.setTitle("Solo game");
		actionBar.setLogo(R.drawable.ic_solo_white);

		// Get Intent data
		Intent i = getIntent();
		playerName = i.getStringExtra("profile");
		// Without these extras the board is 10 wide with the space background.
		mapSize = i.getIntExtra("mapsize", 10);
		mapBackground = i.getIntExtra("mapbackground", R.drawable.boardgame_space);
		player0 = new Player(0, mapSize);
		player1 = new Player(i.getIntExtra("player", 0), mapSize);
		playerIA = new IA(i.getIntExtra("ia", 0), mapSize, i.getIntExtra("level", 0));

		// Instantiate Map
		mapGridView = (GridView) findViewById(R.id.mapGridView);
		mapGridView.setNumColumns(mapSize);
		// Uses the cut background at the same index as the chosen background; if none matches, the
		// grid keeps its layout background.
		for(int J = 0; J < Map.MAP_BACKGROUND.length; J++){
			if(Map.MAP_BACKGROUND[J] == mapBackground ){ mapGridView.setBackgroundResource(Map.MAP_BACKGROUND_CUT1[J]);}
		}

		pawnDeckGridView = (GridView) findViewById(R.id.pawnsGridView);
		pawnDeckGridView.setNumColumns(mapSize);

		// Set Typeface
		Typeface font = Typeface.createFromAsset(getAssets(), getResources().getString(R.string.font));
		// Looks up the platform's action-bar title view by name; it can be absent, hence the null
		// check.
		int titleId = getResources().getIdentifier("action_bar_title", "id", "android");
		TextView abTextView = (TextView) findViewById(titleId);
		if (abTextView != null)
			abTextView.setTypeface(font);
		TextView tv1 = (TextView) findViewById(R.id.textView1);
		tv1.setTypeface(font);
		TextView tv2 = (TextView) findViewById(R.id.textView2);
		tv2.setTypeface(font);
		TextView pawnNameTV = (TextView) findViewById(R.id.pawnName);
		pawnNameTV.setTypeface(font);
		TextView pawnRankTV = (TextView) findViewById(R.id.pawnRank);
		pawnRankTV.setTypeface(font);
		TextView pawnQuantityTV = (TextView) findViewById(R.id.pawnQuantity);
		pawnQuantityTV.setTypeface(font);
		TextView pawnSpecTV = (TextView) findViewById(R.id.pawnSpec);
		pawnSpecTV.setTypeface(font);

		// Set playercolor
		ImageView playerColor = (ImageView) findViewById(R.id.playerColorImageView);
		playerColor.setImageResource(player1.getHiddenDrawable());

		// Initialize Map
		reset();

	}

	// Reset function
	public void reset() {

		// Generate the map
		map = new Map(player0, player1, playerIA, mapSize);

		// Reset selected pawn
		selectedPawn = new Pawn(player0, 0, R.drawable.ic_empty);
		// Views are looked up again on every reset; the listeners update them through these
		// fields.
		selectedPawnImageView = (ImageView) findViewById(R.id.pawnImage);
		selectedPawnNameTextView = (TextView) findViewById(R.id.pawnName);
		selectedPawnRankTextView = (TextView) findViewById(R.id.pawnRank);
		selectedPawnSpecTextView = (TextView) findViewById(R.id.pawnSpec);

		selectedPawnImageView.setImageResource(selectedPawn.getDrawable());
		selectedPawnNameTextView.setText(getResources().getString(selectedPawn.getName()));
		selectedPawnRankTextView.setText(getResources().getString(R.string.text_rank) + " "
				+ selectedPawn.getRankStr());
		selectedPawnSpecTextView.setText(getResources().getString(selectedPawn.getSpec()));

		// Generate empty Pawn ArrayList
		ArrayList<Pawn> ArrayListPawn = new ArrayList<Pawn>();
		// The board grid shows only the bottom three fifths of the rows: for mapSize 10 that is
		// 10*10*3/5 = 60 cells (rows 4 to 9), for 5 it is 15. mapTouchListener adds back the
		// hidden two fifths to turn a cell index into board coordinates.
		for (int i = 0; i < mapSize * mapSize * 3 / 5; i++) {
			ArrayListPawn.add(new Pawn(player0, 0, R.drawable.ic_empty));
		}

		// Generate a clear map
		PawnDeck1Adapter pawnDeck1Adapter = new PawnDeck1Adapter(SoloPreGameActivity.this, ArrayListPawn);
		this.mapGridView.setAdapter(pawnDeck1Adapter);

		// Generate pawn decks
		PawnDeck1Adapter playerPawnDeck1Adapter = new PawnDeck1Adapter(this, player1.getPawnList());
		this.pawnDeckGridView.setAdapter(playerPawnDeck1Adapter);

		// The board listener is not set here; pawnTouchListener installs it once a pawn is taken
		// from the deck.
		this.pawnDeckGridView.setOnItemClickListener(this.pawnTouchListener);

	}

	// This is the onItemClickListener of the pawnDeckGridView, the function change the UI and the variables
	private OnItemClickListener pawnTouchListener = new OnItemClickListener() {

		// Ignores taps while a pawn is in hand, so a held pawn is never replaced. The tapped cell
		// is hidden rather than removed, which keeps positions aligned with player1's pawn list
		// and lets the play action count visible cells to find unplaced pawns.
		@Override
		public void onItemClick(AdapterView<?> parent, View v, int position, long id) {

			// If no pawn is currently selected
			if (selectedPawn.getRank() == 0) {

				// Select the pawn
				selectedPawn = player1.getPawnList().get(position);

				// Change UI properties and variable content
				selectedPawnImageView.setImageResource(selectedPawn.getDrawable());
				selectedPawnNameTextView.setText(getResources().getString(selectedPawn.getName()));
				selectedPawnRankTextView.setText(getResources().getString(R.string.text_rank) + " "
						+ selectedPawn.getRankStr());
				selectedPawnSpecTextView.setText((getResources().getString(selectedPawn.getSpec())));
				v.setVisibility(View.INVISIBLE);

				// Change mapTouchListener
				mapGridView.setOnItemClickListener(mapTouchListener);

			}

		}

	};

	// This is the onItemClickListener of the MapGridView, the function change the UI and the variables
	private OnItemClickListener mapTouchListener = new OnItemClickListener() {

		// Three cases on the tapped square: an empty (null) square takes the held pawn; with an
		// empty hand, an occupied square gives up its pawn and is shown faded (alpha 100); with a
		// pawn held, the two are swapped. Lifting or swapping with a placeholder leaves a rank-0
		// pawn in hand, which is an empty hand.
		@Override
		public void onItemClick(AdapterView<?> parent, View v, int position, long id) {

			// Translate position in (X;Y)
			position += mapSize * mapSize * 2 / 5;
			// Example with mapSize 10: tapped cell 23 becomes 23 + 40 = 63, so X = 6 (row) and Y =
			// 3 (column).
			int X = position / mapSize;
			int Y = position % mapSize;

			// If the destination is empty, move the selected pawn there
			if (map.getPawn(X, Y) == null) {
				if (selectedPawn.getRank() == 0) {
					selectedPawn = new Pawn(player0, 0, R.drawable.ic_empty);
				} else {
					ImageView destinationView = (ImageView) v;
					destinationView.setImageResource(selectedPawn.getDrawable());
					destinationView.setAlpha(255);

					map.addPawn(X, Y, selectedPawn);
					selectedPawn = new Pawn(player0, 0, R.drawable.ic_empty);
				}
			}

			// If there's an obstacle, try to switch the pawn and the obstacle
			else {

				if (selectedPawn.getRank() == 0) {
					selectedPawn = map.getPawn(X, Y);
					// A placeholder rather than null is stored, so the square still counts as
					// occupied and a later placement there goes through the swap branch.
					map.addPawn(X, Y, new Pawn(player0, 0, R.drawable.ic_empty));
					ImageView destinationView = (ImageView) v;
					destinationView.setImageResource(R.drawable.ic_empty);
					destinationView.setAlpha(100);
				} else {
					Pawn destinationPawn = map.getPawn(X, Y);
					ImageView destinationView = (ImageView) v;
					destinationView.setImageResource(selectedPawn.getDrawable());
					destinationView.setAlpha(255);

					map.addPawn(X, Y, selectedPawn);
					selectedPawn = destinationPawn;
				}
			}

			// Change UI properties and variable content
			selectedPawnImageView.setImageResource(selectedPawn.getDrawable());
			selectedPawnNameTextView.setText(getResources().getString(selectedPawn.getName()));
			selectedPawnRankTextView.setText(getResources().getString(R.string.text_rank) + " "
					+ selectedPawn.getRankStr());
			selectedPawnSpecTextView.setText((getResources().getString(selectedPawn.getSpec())));

		}

	};

	// AI Initialize pawns functions
	public void initializeEasyIAPawns() {
		// Fills the computer's rows 0 to mapSize*2/5 - 1 (rows 0 to 3 on a 10 board, 40 squares)
		// with pawns drawn at random and removed from the list returned by playerIA.getPawnList().
		// That list must hold at least that many pawns; drawing from an empty list makes nextInt
		// throw IllegalArgumentException.
		ArrayList<Pawn> arrayListPawn = playerIA.getPawnList();

		Random rand = new Random();
		for (int x = 0; x < mapSize * 2 / 5; x++) {
			for (int y = 0; y < mapSize; y++) {
				int select = rand.nextInt(arrayListPawn.size());
				Pawn p = arrayListPawn.get(select);
				map.addPawn(x, y, p);
				// remove(Object) drops the first element equal to p, so the same pawn is not drawn
				// twice.
				arrayListPawn.remove(p);
			}
		}
	}

	public void initializeModerateIAPawns() {
		ArrayList<Pawn> arrayListPawn = playerIA.getPawnList();

		Random rand = new Random();
		int flag_rand = mapSize;
		int select;

		for (int x = 0; x < mapSize * 2 / 5; x++) {
			for (int y = 0; y < mapSize; y++) {
				// In row 0 the draw window starts at mapSize and shrinks by one per pick while
				// each removal shifts the remaining pawns down into it, so the front row gets
				// exactly the first mapSize pawns of the list in random order. Later rows draw
				// from the whole remaining list, as in the easy mode.
				if (x < 1) {
					select = rand.nextInt(flag_rand);
					flag_rand--;
				} else {
					select = rand.nextInt(arrayListPawn.size());
				}
				Pawn p = arrayListPawn.get(select);
				map.addPawn(x, y, p);
				arrayListPawn.remove(p);
			}
		}
	}

	/**
	 * Follows the same steps as initializeModerateIAPawns: the first mapSize pawns of the list
	 * fill row 0, the rest are drawn at random.
	 */
	public void initializeHardIAPawns() {
		ArrayList<Pawn> arrayListPawn = playerIA.getPawnList();

		Random rand = new Random();
		int flag_rand = mapSize;
		int select;

		for (int x = 0; x < mapSize * 2 / 5; x++) {
			for (int y = 0; y < mapSize; y++) {
				if (x < 1) {
					select = rand.nextInt(flag_rand);
					flag_rand--;
				} else {
					select = rand.nextInt(arrayListPawn.size());
				}
				Pawn p = arrayListPawn.get(select);
				map.addPawn(x, y, p);
				arrayListPawn.remove(p);
			}
		}
	}

	// Initialize pawns randomly
	public void initializeRandom() {
		// Starts from a fresh board and hand, so earlier placements are discarded.
		reset();

		ArrayList<Pawn> ArrayListPawn = new ArrayList<Pawn>();
		for (int i = 0; i < mapSize * mapSize * 2 / 5; i++) {
			ArrayListPawn.add(new Pawn(player0, 0, R.drawable.ic_empty));
		}

		// The deck gets mapSize*mapSize*2/5 placeholders in an empty-looking adapter, since every
		// pawn will be on the board.
		PawnDeckEmptyAdapter pawnDeckEmptyAdapter = new PawnDeckEmptyAdapter(SoloPreGameActivity.this, ArrayListPawn);
		this.pawnDeckGridView.setAdapter(pawnDeckEmptyAdapter);

		// Draws from a shallow clone so player1's own pawn list keeps all its pawns.
		ArrayList<Pawn> playerPawnList = (ArrayList<Pawn>) player1.getPawnList().clone();
		Random rand = new Random();

		ArrayListPawn = new ArrayList<Pawn>();
		// The board grid list must line up with its cells: first mapSize*mapSize/5 placeholders
		// for the centre rows, then the pawns in row-major order. For mapSize 10 that is 20
		// placeholders plus 40 pawns in rows 6 to 9, matching the 60 cells.
		for (int i = 0; i < mapSize * mapSize * 1 / 5; i++) {
			ArrayListPawn.add(new Pawn(player0, 0, R.drawable.ic_empty));
		}

		for (int x = mapSize * 3 / 5; x < mapSize; x++) {
			for (int y = 0; y < mapSize; y++) {
				int select = rand.nextInt(playerPawnList.size());
				Pawn p = playerPawnList.get(select);
				map.addPawn(x, y, p);
				ArrayListPawn.add(p);
				playerPawnList.remove(p);
			}
		}

		PawnDeck1Adapter pawnDeck1Adapter = new PawnDeck1Adapter(SoloPreGameActivity.this, ArrayListPawn);
		this.mapGridView.setAdapter(pawnDeck1Adapter);
		
		// Installed here because no deck tap will happen to enable rearranging.
		this.mapGridView.setOnItemClickListener(mapTouchListener);
	}

	// Initialize central squares obstacles
	public void initializeMapEmptyCenter() {

		// Writes the centre rows mapSize*2/5 to mapSize*3/5 - 1 (rows 4 and 5 on a 10 board, row 2
		// on a 5 board) after the player's placement, so these pawns are what the map holds there
		// at launch. Listed columns get rank -3 pawns, the rest rank-0 placeholders; other sizes
		// leave the centre unchanged.
		for (int x = mapSize * 2 / 5; x < mapSize * 3 / 5; x++) {
			for (int y = 0; y < mapSize; y++) {
				if (mapSize == 10) {
					if (y == 2 || y == 3 || y == 6 || y == 7) {
						map.addPawn(x, y, new Pawn(player0, -3, R.drawable.ic_empty));
					} else {
						map.addPawn(x, y, new Pawn(player0, 0, R.drawable.ic_empty));
					}
				} else if (mapSize == 5) {
					if (y == 1 || y == 3) {
						map.addPawn(x, y, new Pawn(player0, -3, R.drawable.ic_empty));
					} else {
						map.addPawn(x, y, new Pawn(player0, 0, R.drawable.ic_empty));
					}
				}
			}
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Store the menu reference
		this.menu = menu;

		// Inflate the menu; this adds items to the action bar if it is present
		getMenuInflater().inflate(R.menu.pre_solo, menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		// Handle presses on the action bar items
		switch (item.getItemId()) {

		case android.R.id.home:
			finish();
			return true;

		case R.id.action_random:

			initializeRandom();

			return true;

		case R.id.action_reset:

			reset();

			return true;

		case R.id.action_play:

			// Check if all pawns were placed
			boolean flag = true;
			// A held pawn whose colour is not 0 was lifted and not put back. Otherwise each of the
			// first mapSize*mapSize*2/5 deck children must have been hidden by pawnTouchListener.
			if (selectedPawn.getColor() == 0) {
				for (int X = 0; X < mapSize * mapSize * 2 / 5; X++) {
					View pawnGrid = pawnDeckGridView.getChildAt(X);
					if (pawnGrid.getVisibility() == View.VISIBLE)
						flag = false;
				}
			} else {
				flag = false; // Selected Pawn not placed
			}

			if (flag) {

				// Initialize the IA pawns
				switch (playerIA.getLevel()) {

				case IA.EASY:
					initializeEasyIAPawns();
					break;

				case IA.MODERATE:
					initializeModerateIAPawns();
					break;

				case IA.HARD:
					initializeHardIAPawns();
					break;
				}

				// Initialize the center of the map
				initializeMapEmptyCenter();

				Intent gameActivity = new Intent(this, SoloGameActivity.class);
				gameActivity.putExtra("profile", this.playerName);
				gameActivity.putExtra("player", player1.getColor());
				gameActivity.putExtra("ia", playerIA.getColor());
				gameActivity.putExtra("level", playerIA.getLevel());
				gameActivity.putExtra("map", map.writeMap());
				gameActivity.putExtra("mapsize", mapSize);
				gameActivity.putExtra("mapbackground", mapBackground);

				// The named profile's games-played count goes up before the game starts, whatever
				// its outcome.
				DatabaseDAO db = new DatabaseDAO(this);
				db.open();
				Profile profile = db.getProfile(this.playerName);
				profile.setGamePlayedNumber(profile.getGamePlayedNumber() + 1);
				db.updateProfile(profile);
				db.close();

				// Request code 2 is matched in onActivityResult.
				startActivityForResult(gameActivity, 2);
			}

			else {
				Util.showToast(this, getResources().getString(R.string.text_all_pawns));
			}

			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int responseCode, Intent data) {
		super.onActivityResult(requestCode, responseCode, data);
		// Forwards the game's result and data to the caller; this screen finishes after any
		// result, so leaving the game never returns to placement.
		if (requestCode == 2) {
			this.setResult(responseCode, data);
		}
		this.finish();
	}
}
