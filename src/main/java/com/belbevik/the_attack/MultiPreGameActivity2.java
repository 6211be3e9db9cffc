package com.belbevik.the_attack;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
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

/**
 * Setup screen where player2 places its pawns before a multi game. The map grid shows player2's
 * placement rows and the centre rows. The deck grid lists the pawns still to place.
 */
public class MultiPreGameActivity2 extends Activity{
	
	private ActionBar actionBar;
	public Menu menu;
	
	private TextView selectedPawnNameTextView, selectedPawnRankTextView, selectedPawnSpecTextView;
	private ImageView selectedPawnImageView;

	private Map map;
	private Player player0, player1, player2;
	private Pawn selectedPawn;
	private String mapIntent, playerName;
	private int mapSize, mapBackground;
	
	private GridView mapGridView, pawnDeckGridView;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_pre_solo_game);
		
		actionBar = getActionBar();
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setHomeButtonEnabled(true);
		actionBar.setTitle("Multi game");
		actionBar.setLogo(R.drawable.ic_multi_white);
		
		Intent intent = getIntent();
		playerName = intent.getStringExtra("profile");
   		mapSize = intent.getIntExtra("mapsize", 10);
   		mapBackground = intent.getIntExtra("mapbackground", R.drawable.boardgame);
		// player0 has color 0 and owns every empty placeholder pawn. The play check relies on a
		// held pawn of color 0 meaning nothing is held.
		player0 = new Player(0, mapSize);
		// Missing "player1" or "player2" extras fall back to color 0, the same color as player0.
		player1 = new Player(intent.getIntExtra("player1", 0), mapSize);
		player2 = new Player(intent.getIntExtra("player2", 0), mapSize);
		
		ImageView playerCurrentImageView = (ImageView) findViewById(R.id.playerColorImageView);
		playerCurrentImageView.setImageResource(player2.getHiddenDrawable());
		
		
		mapIntent = intent.getStringExtra("map");
		mapGridView = (GridView) findViewById(R.id.mapGridView);
		mapGridView.setNumColumns(mapSize);
		// The index that matches mapBackground in MAP_BACKGROUND picks the entry at the same index
		// of MAP_BACKGROUND_CUT2. With no match the grid keeps its layout background.
		for(int i=0; i<Map.MAP_BACKGROUND.length; i++){
			if(Map.MAP_BACKGROUND[i] == mapBackground){
				mapGridView.setBackgroundResource(Map.MAP_BACKGROUND_CUT2[i]);
			}
		}
		pawnDeckGridView = (GridView) findViewById(R.id.pawnsGridView);
		pawnDeckGridView.setNumColumns(mapSize);
		
		Typeface font = Typeface.createFromAsset(getAssets(), getResources().getString(R.string.font));
		// The platform action bar title has no public id, so it is looked up by name in the
		// "android" package.
		int titleId = getResources().getIdentifier("action_bar_title", "id", "android");
		TextView abTextView = (TextView) findViewById(titleId);
		if (abTextView != null)
			abTextView.setTypeface(font);
		TextView txt = (TextView)findViewById(R.id.textView1); 
		txt.setTypeface(font);
		TextView txt1 = (TextView)findViewById(R.id.textView2); 
		txt1.setTypeface(font);
		TextView txt2 = (TextView)findViewById(R.id.pawnName); 
		txt2.setTypeface(font);
		TextView txt3 = (TextView)findViewById(R.id.pawnRank); 
		txt3.setTypeface(font);
		TextView txt4 = (TextView)findViewById(R.id.pawnQuantity); 
		txt4.setTypeface(font); 
		TextView txt5 = (TextView)findViewById(R.id.pawnSpec); 
		txt5.setTypeface(font);
		
		reset();
	}//Fin onCreate
	
	/**
	 * Reset the View, delete selected pawn (set to an empty pawn), and reload the map from the intent
	 * At the end of the method we have a full empty map at mapGridView, and a full pawn deck
	 */
	public void reset(){
		// Rebuilds the map from the intent string, so every pawn placed since is dropped.
		map = new Map(player0, player1, player2, mapSize);
		map.readMap(mapIntent); //Remplissage de l'array avec la map recu de l'intent
		// A rank-0 pawn stands for "nothing held"; both listeners test getRank()==0 for this.
		selectedPawn = new Pawn(player0, 0, R.drawable.ic_empty);
		
		//Initialisation des TextView/ImageView
		selectedPawnImageView = (ImageView) findViewById(R.id.pawnImage);
		selectedPawnNameTextView = (TextView) findViewById(R.id.pawnName);
		selectedPawnRankTextView = (TextView) findViewById(R.id.pawnRank);
		selectedPawnSpecTextView = (TextView) findViewById(R.id.pawnSpec);
		selectedPawnImageView.setImageResource(selectedPawn.getDrawable());
		selectedPawnNameTextView.setText(getResources().getString(selectedPawn.getName()));
		selectedPawnRankTextView.setText(getResources().getString(R.string.text_rank) + " " + selectedPawn.getRankStr());
		selectedPawnSpecTextView.setText(getResources().getString(selectedPawn.getSpec()));
		
		ArrayList<Pawn> emptyList = new ArrayList<Pawn>();
		// 3/5 of the board: 60 cells (four placement rows and two centre rows) for mapSize 10, 15
		// cells for mapSize 5.
		for(int i=0; i<mapSize*mapSize*3/5; i++){
			emptyList.add(new Pawn(player0, 0, R.drawable.ic_empty));
		}
		mapGridView.setAdapter(new PawnDeck2Adapter(this, emptyList));
		// The deck adapter uses player2's own list, so a deck position is also the index into
		// getPawnList(), as pawnTouchListener assumes.
		pawnDeckGridView.setAdapter(new PawnDeck2Adapter(this, player2.getPawnList()));
		pawnDeckGridView.setOnItemClickListener(pawnTouchListener);
		pawnDeckGridView.setVisibility(View.VISIBLE);
	}
	
	/**
	 * Initialize the map and the pawnDeck with random positions
	 * Listener affecting (mapTouchListener) for touching on pawns
	 * At the end of the method we have the map full with a random deck position and a deckPawn disabled
	 */
	public void initializeRandom(){
		reset();
		
		//Empty the pawnDeck
		ArrayList<Pawn> emptyList = new ArrayList<Pawn>();
		for(int i=0; i<mapSize*mapSize*2/5; i++){
			emptyList.add(new Pawn(player0, 0, R.drawable.ic_empty));
		}
		// Every deck cell becomes invisible, so the play check treats all pawns as placed.
		pawnDeckGridView.setAdapter(new PawnDeckEmptyAdapter(this, emptyList));
		
		//Arrays
		ArrayList<Pawn> pawnList = (ArrayList<Pawn>) player2.getPawnList().clone();
		Random randomGenerator = new Random();
		ArrayList<Pawn> placedPawnList = new ArrayList<Pawn>();
		
		//Represent the part of the map filled by the player
		for(int i=0; i<mapSize*2/5; i++){
			for(int j=0; j<mapSize; j++){
				//Get a pawn from the pawnList by a random pick and add it to the gridView and the map
				int randomInt = randomGenerator.nextInt(pawnList.size());
				Pawn pawn = pawnList.get(randomInt);
				map.addPawn(i, j, pawn);
				placedPawnList.add(pawn);
				pawnList.remove(pawn);
			}
		}
		//Represent the part of the map EMPTY
		for(int u=0;u<mapSize*mapSize*1/5; u++){
			placedPawnList.add(new Pawn(player0, 0, R.drawable.ic_empty));
		}
		
		//Show the map
		mapGridView.setAdapter(new PawnDeck2Adapter(this, placedPawnList));
		// The random layout can still be rearranged by hand through the map listener.
		mapGridView.setOnItemClickListener(mapTouchListener);
	}//Fin initializeRandom
	
	/**
	 * Create and add the rivers boxes (or water zone)
	 */
	public void initializeMapEmptyCenter(){
		//Represent the EMPTY part of the map
		for(int i=mapSize*2/5; i<mapSize*3/5; i++){
			for(int j=0; j<mapSize; j++){
				if(mapSize==10){
					if(j==2 || j==3 || j==6 || j==7){
						map.addPawn(i, j, new Pawn(player0, -3, R.drawable.ic_empty));
					}else{
						map.addPawn(i, j, new Pawn(player0, 0, R.drawable.ic_empty));
					}
				}else if(mapSize==5){
					if(j==1 || j==3){
						map.addPawn(i, j, new Pawn(player0, -3, R.drawable.ic_empty));
					}else{
						map.addPawn(i, j, new Pawn(player0, 0, R.drawable.ic_empty));
					}
				}
			}
		}
	}//FIN initializeMapEmptyCenter
	
	//Method called when user touch a pawn in the pawnDeck
	private AdapterView.OnItemClickListener pawnTouchListener = new AdapterView.OnItemClickListener(){//Listener of the gridView when user touch a pawn when there is NO selected pawn
		public void onItemClick(AdapterView<?> parent, View view, int position, long id){
			// A deck tap is ignored while a pawn is held.
			if(selectedPawn.getRank()==0){//Change selected pawn
				selectedPawn = player2.getPawnList().get(position);
				selectedPawnImageView.setImageResource(selectedPawn.getDrawable());
				selectedPawnNameTextView.setText(getResources().getString(selectedPawn.getName()));
				selectedPawnRankTextView.setText(getResources().getString(R.string.text_rank) + " " + selectedPawn.getRankStr());
				selectedPawnSpecTextView.setText(getResources().getString(selectedPawn.getSpec()));
				//Make invisible
				view.setVisibility(View.INVISIBLE);
				mapGridView.setOnItemClickListener(mapTouchListener);
			}
		}
	};
	/**
	 * Listener of the map: places, picks up or swaps the selected pawn
	 */
	private AdapterView.OnItemClickListener mapTouchListener = new AdapterView.OnItemClickListener(){
		public void onItemClick(AdapterView<?> parent, View view, int position, long id){
			//x, y represent the position of the touched pawn
			int X = position/mapSize;
			int Y = position%mapSize;
			//Case when the selected position is empty
			if(map.getPawn(X, Y)==null){//If there is no pawn in that position
				if(selectedPawn.getRank()==0){//Case when no pawn are from the map are selected
					selectedPawn = new Pawn(player0, 0, R.drawable.ic_empty);
				}else{//Case when a pawn of the map is selected, so he is now displayed and set to the new position
					ImageView iv = (ImageView) view;
					iv.setImageResource(selectedPawn.getDrawable());
					iv.setAlpha(255);
					map.addPawn(X, Y, selectedPawn);
					selectedPawn = new Pawn(player0, 0, R.drawable.ic_empty);
				}
			//Case when the selected position already have a pawn
			}else{
				if(selectedPawn.getRank()==0){//Case when no pawn are from the map are selected
					// Picking up leaves a rank-0 placeholder rather than null, so the cell later
					// goes through the swap branch below.
					selectedPawn = map.getPawn(X, Y);
					//Move the selected pawn touched off the map
					map.addPawn(X, Y, new Pawn(player0, 0, R.drawable.ic_empty));
					//Concerning view display
					ImageView iv = (ImageView) view;
					iv.setImageResource(R.drawable.ic_empty);
					iv.setAlpha(100);
				}else{//Case when a pawn of the map is selected
					//Move the selected pawn and the old pawn
					Pawn toSwitch= map.getPawn(X, Y);
					ImageView iv = (ImageView) view;
					//Concerning view display
					iv.setImageResource(selectedPawn.getDrawable());
					iv.setAlpha(255);
					map.addPawn(X, Y, selectedPawn);
					//Concerning pawn switch
					selectedPawn = toSwitch;
				}
			}
			//Concerning selectedPawn display
			selectedPawnImageView.setImageResource(selectedPawn.getDrawable());
			selectedPawnNameTextView.setText(getResources().getString(selectedPawn.getName()));
			selectedPawnRankTextView.setText(getResources().getString(R.string.text_rank) + " " + selectedPawn.getRankStr());
			selectedPawnSpecTextView.setText(getResources().getString(selectedPawn.getSpec()));
		}
	};
	
	//---ACTIONBAR SECTION---
	/**
	 * Called when the options menu of the actionbar is created
	*/
	@Override
	public boolean onCreateOptionsMenu(Menu menu){
		this.menu = menu;
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.pre_solo, menu);
		return super.onCreateOptionsMenu(menu);
	}//Fin onCreateOptionsMenu

	/**
	 * Called when a user touch an action of the actionbar
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item){
		boolean ret = true;
		boolean ready=true;
		switch (item.getItemId()){
     		case android.R.id.home://App icon button
     			finish();
     			break;
     		case R.id.action_random: 
     			initializeRandom();
     			break;
     		case R.id.action_reset:
     			reset();
     			break;
     		case R.id.action_play:
     			// A held pawn belongs to player2. Color 0 means the hand is empty, and only then
     			// is the deck checked.
     			if(selectedPawn.getColor()==0){
     				for(int i=0; i<mapSize*mapSize*2/5; i++){
         				// The deck holds mapSize*mapSize*2/5 pawns: 40 or 10.
         				View v = pawnDeckGridView.getChildAt(i);
         				//A pawn still visible in the deck is not placed yet
         				if(v.getVisibility()==View.VISIBLE)
             				ready=false;
         			}
     			}else{
     				ready=false;
     			}
     			if(ready){
     				// Must run before writeMap() so the centre rows and rivers are part of the map
     				// string.
     				initializeMapEmptyCenter();						//We add the rivers
     				// The extra keys are the same ones this activity reads in onCreate.
     				Intent intent = new Intent(this, MultiGameActivity.class);			//Construction intent
         			intent.putExtra("profile", playerName);
         			intent.putExtra("player1", player1.getColor());		//Intent player color
         			intent.putExtra("player2", player2.getColor());		//Intent player color
         			intent.putExtra("map", map.writeMap());					//Intent map string
         			intent.putExtra("mapsize", mapSize);				//Intent map size
         			intent.putExtra("mapbackground", mapBackground);	//Intent map background
         			startActivity(intent);
         			finish();
     			}else{
     				Util.showToast(this, getResources().getString(R.string.text_all_pawns));
     			}
     			break;
     		default: // If we got here, the user's action was not recognized.
     			// Invoke the superclass to handle it.
				ret = super.onOptionsItemSelected(item);
     			break;
		}
		return ret;
	}//Fin onOptionsItemSelected
	//---ACTIONBAR SECTION---
}//FIN MultiPreGameActivity2
