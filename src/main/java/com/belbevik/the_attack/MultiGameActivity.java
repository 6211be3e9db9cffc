/*
 * Runs a two-player game on one device in which the players take turns on a shared square board.
 * Taps go through mapTouchListener: tapping one of your own pawns selects it and highlights the
 * cells it can reach, and tapping a highlighted cell either shows a move or starts a battle
 * reveal. switchPlayer then covers the board with a dialog. When the next player dismisses it,
 * that player's view is drawn and the previous action is replayed and applied to the Map, which
 * also saves the game and checks whether the new player can still move. Whether a cell's view is
 * clickable decides whether a tap on it reaches the item listener, so clickable state is how the
 * board is locked and unlocked.
 */
package com.belbevik.the_attack;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.belbevik.the_attack.core.Map;
import com.belbevik.the_attack.core.Pawn;
import com.belbevik.the_attack.core.Player;
import com.belbevik.the_attack.core.Save;
import com.belbevik.the_attack.database.DatabaseDAO;

import java.util.ArrayList;

public class MultiGameActivity extends Activity {

	/**
	 * Side length of the square board; cell (X, Y) is list position X*mapSize+Y, so on a 10-wide
	 * board cell (3, 7) is position 37.
	 */
	private int mapSize;
	
	private Map map;
	private int mapBackground;
	private String playerName;
	private GridView mapGridView;
	private GridView graveYard1;
	private GridView graveYard2;
	/**
	 * Pawn chosen by the current player's last tap on an own pawn, or null; its grid coordinates
	 * below are still read by timers and animateBattle after it is reset to null.
	 */
	private Pawn selectedPawn;
	private int selectedPawnGridPosX;
	private int selectedPawnGridPosY;
	/**
	 * Built with 0; a tapped cell with this color is handled as a move target rather than a pawn,
	 * and hideMap renders the board with this color.
	 */
	private Player player0;
	private Player player1;
	private Player player2;
	/**
	 * Alternates only between player1 and player2, starting with player1, and is switched in
	 * switchPlayer before the next-turn dialog appears.
	 */
	private Player currentPlayer;
	/**
	 * Alias of the activity used to reach it from the anonymous listeners and timers.
	 */
	private MultiGameActivity main;

	// On créé un objet listener qui s'occupe de la gestion des simples clics
	private AdapterView.OnItemClickListener mapTouchListener = new AdapterView.OnItemClickListener() {
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		    // Row and column come from the flat position, e.g. position 37 on a 10-wide board
		    // gives X=3, Y=7.
		    final int X = position/mapSize;
			final int Y = position%mapSize;
			final Pawn touchedPawn = map.getPawn(X, Y);
			
			// Taps on cells whose views are clickable never arrive here, so with a pawn selected
			// this branch is only reached through a highlighted empty cell. The move is only drawn
			// here; the Map changes in animateEnnemiesMove once the opponent's turn opens.
			if(touchedPawn.getColor() == player0.getColor()){
				if(selectedPawn != null){
					cleaningMovingPossibilities();
					final ImageView fromIv = (ImageView)mapGridView.getChildAt(selectedPawnGridPosX*mapSize+selectedPawnGridPosY);
					final ImageView toIv = (ImageView)mapGridView.getChildAt(X*mapSize+Y);
					// The vacated cell is dimmed to the alpha used for empty squares, and the
					// target is shown at full opacity with the moving pawn's image.
					fromIv.setAlpha(50);
					toIv.setAlpha(255);
					fromIv.setImageResource(R.drawable.ic_empty);
					toIv.setImageResource(selectedPawn.getDrawable());
					selectedPawn = null;
					// The 500 ms pause lets the moved pawn show before the map is hidden.
					// selectedPawnGridPosX/Y are read when the timer fires, so the board is
					// blocked until then.
					makeMapUnclickable();
					CountDownTimer waitingTimer = new CountDownTimer(500, 500) {
						public void onTick(long millisUntilFinished) {
						}
						public void onFinish() {
							switchPlayer(0, selectedPawnGridPosX, selectedPawnGridPosY, X, Y);
						}
					}.start();
				}
			}else if(touchedPawn.getColor() == currentPlayer.getColor()){
				if(selectedPawn != null){
					cleaningMovingPossibilities();
					((ImageView)mapGridView.getChildAt(selectedPawnGridPosX*mapSize+selectedPawnGridPosY)).setAlpha(255);
				}
				selectedPawn = touchedPawn;
				selectedPawnGridPosX = X;
				selectedPawnGridPosY = Y;
				((ImageView)view).setAlpha(200);
				showingMovingPossibilities();
			}else if(touchedPawn.getColor() != currentPlayer.getColor()){
				if(selectedPawn != null){
					cleaningMovingPossibilities();
					selectedPawn = null;
					animateBattle(selectedPawnGridPosX, selectedPawnGridPosY, X, Y);
				}
			}
		}
	};

	// Ce listener gère l'action nécessaire au long clic
	private AdapterView.OnItemLongClickListener mapLongTouchListener = new AdapterView.OnItemLongClickListener() {
		public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
			final int X = position/mapSize;
			final int Y = position%mapSize;
			final Pawn touchedPawn = map.getPawn(X, Y);
			
			if(touchedPawn.getColor() == currentPlayer.getColor()){
				showPawnDetails(touchedPawn);
			}
			// Returning false leaves the long press unconsumed; details are shown only for the
			// current player's pawns.
			return false;
		}
	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_solo_game);
		main = this;

		final Intent intent = getIntent();
		playerName = intent.getStringExtra("profile");
		// A missing extra falls back to a 10-wide board, and the player colors fall back to 0.
		mapSize = intent.getIntExtra("mapsize", 10);
		mapBackground = intent.getIntExtra("mapbackground", R.drawable.boardgame_space);
		player0 = new Player(0, mapSize);
		player1 = new Player(intent.getIntExtra("player1", 0), mapSize);
		player2 = new Player(intent.getIntExtra("player2", 0), mapSize);
		map = new Map(player0, player1, player2, mapSize);
		map.readMap(intent.getStringExtra("map"));
		// Player one always opens the game; the board is drawn for them and then hidden again by
		// the first-turn dialog.
		this.currentPlayer = player1;

		mapGridView = (GridView)findViewById(R.id.mapGridView);
		mapGridView.setNumColumns(mapSize);
		mapGridView.setBackgroundResource(mapBackground);
		graveYard1 = (GridView)findViewById(R.id.graveYard1GridView);
		graveYard1.setNumColumns(mapSize);
		graveYard2 = (GridView)findViewById(R.id.graveYard2GridView);
		graveYard2.setNumColumns(mapSize);

		drawMap(currentPlayer);
		showFirstTurnDialog();
		
	}
	
	/**
	 * Rebuilds the board for the given player's color and rebinds both tap listeners; replacing
	 * the adapter recreates the cells, so alpha and clickable tweaks made on child views do not
	 * survive it.
	 */
	private void drawMap(Player player){
		mapGridView.setAdapter(new MapAdapter(this, map, player.getColor()));
		mapGridView.setOnItemClickListener(mapTouchListener);
		mapGridView.setOnItemLongClickListener(mapLongTouchListener);
		graveYard1.setAdapter(new GraveYardAdapter(main, map, player1.getColor()));
		graveYard2.setAdapter(new GraveYardAdapter(main, map, player2.getColor()));
	}
	
	/**
	 * Renders with -1 and is called only once a flag is taken, so the final board can be seen.
	 */
	private void showMap(){
		mapGridView.setAdapter(new MapAdapter(this, map, -1));
	}
	
	/**
	 * Renders with player0's color and keeps the existing listeners; it is used while a turn
	 * dialog is over the board.
	 */
	private void hideMap(){
		mapGridView.setAdapter(new MapAdapter(this, map, player0.getColor()));
	}
	
	/**
	 * A clickable child handles its own touches, so setting every cell clickable stops taps from
	 * reaching the grid's item listeners.
	 */
	private void makeMapUnclickable(){
		for(int i=0 ; i < mapGridView.getChildCount() ; i++){
			mapGridView.getChildAt(i).setClickable(true);
		}
	}
	
	/**
	 * action is 0 for a move and 1 for a battle; the coordinates travel through the dialog so the
	 * incoming player sees the action replayed.
	 */
	private void switchPlayer(int action, int fromX, int fromY, int toX, int toY){
		makeMapUnclickable();
		hideMap();
		if(currentPlayer.equals(player1)){
			this.currentPlayer = player2;
		}else{
			this.currentPlayer = player1;
		}
		showNextTurnDialog(currentPlayer, action, fromX, fromY, toX, toY);
	}
	
	/**
	 * Reveals both pawns for two seconds and then asks the Map for the outcome string; the
	 * attacker's player does not switch until that result has been drawn.
	 */
	public void animateBattle(final int attX, final int attY, final int defX, final int defY){
		makeMapUnclickable();
		final Pawn att = map.getPawn(attX, attY);
		final Pawn def = map.getPawn(defX, defY);

		final ImageView attIv = (ImageView)mapGridView.getChildAt(mapSize*attX+attY);
		final ImageView defIv = (ImageView)mapGridView.getChildAt(mapSize*defX+defY);
		attIv.setAlpha(200);
		defIv.setAlpha(200);
		attIv.setImageResource(att.getDrawable());
		defIv.setImageResource(def.getDrawable());
		
		CountDownTimer battleTimer = new CountDownTimer(2000, 1000) {
			@Override
			public void onTick(long millisUntilFinished) {}

			@Override
			public void onFinish() {
				// Each outcome other than FLAG leaves the result on screen for 500 ms and then
				// hands the turn over with action 1.
				String res = map.simulateBattle(attX, attY, defX, defY);
				// Capturing the flag ends the game here with the current player as winner, and
				// removing the click listener leaves the board frozen.
				if(res.equals("FLAG")){
					showMap();
					makeMapUnclickable();
					mapGridView.setOnItemClickListener(null);
					showEndGameDialog(currentPlayer);
				}else{
					if(res.equals("DRAWN")){
						attIv.setAlpha(50);
						defIv.setAlpha(50);
						attIv.setImageResource(R.drawable.ic_empty);
						defIv.setImageResource(R.drawable.ic_empty);
					}else if(res.equals("WIN")){
						attIv.setAlpha(50);
						defIv.setAlpha(255);
						attIv.setImageResource(R.drawable.ic_empty);
						defIv.setImageResource(att.getDrawable());
					}else if(res.equals("LOSS")){
						attIv.setAlpha(50);
						defIv.setAlpha(255);
						attIv.setImageResource(R.drawable.ic_empty);
						if(currentPlayer.equals(player1)){
							defIv.setImageResource(player2.getHiddenDrawable());
						}else{
							defIv.setImageResource(player1.getHiddenDrawable());
						}
					}
					CountDownTimer waitingTimer = new CountDownTimer(500, 500) {
						public void onTick(long millisUntilFinished) {
						}
						public void onFinish() {
							switchPlayer(1, attX, attY, defX, defY);
						}
					}.start();
				}
			}
		}.start();
	}
	
    /**
     * Replays the previous player's battle for the incoming player and applies it with map.battle.
     * Both timers start at once: at 500 ms the two pawns are revealed, and at 2000 ms the Map is
     * updated and redrawn. att and def are read before the battle, so their images are the
     * pre-battle ones.
     */
    public void animateEnnemiesBattle(final int attX, final int attY, final int defX, final int defY){
    	final Pawn att = map.getPawn(attX, attY);
		final Pawn def = map.getPawn(defX, defY);
		CountDownTimer waitingTimer = new CountDownTimer(500, 500) {
			public void onTick(long millisUntilFinished) {
			}
			public void onFinish() {
				makeMapUnclickable();
	    		final ImageView attIv = (ImageView)mapGridView.getChildAt(attX*mapSize+attY);
	    		final ImageView defIv = (ImageView)mapGridView.getChildAt(defX*mapSize+defY);
	    		attIv.setAlpha(200);
	    		defIv.setAlpha(200);
	    		attIv.setImageResource(att.getDrawable());
	    		defIv.setImageResource(def.getDrawable());
			}
		}.start();
		
		CountDownTimer battleTimer = new CountDownTimer(2000, 1000) {
			@Override
			public void onTick(long millisUntilFinished) {}

			@Override
			public void onFinish() {
				map.battle(attX, attY, defX, defY);
				// The save is written only as player1's turn begins, after the pending action has
				// been applied to the Map.
				if(currentPlayer.equals(player1)){
					saveGame();
				}
				drawMap(currentPlayer);
				// If the player about to play has no legal move, the other player wins at once.
				if(getAllValidMoves(map, currentPlayer).size() == 0){
					noMovePossible(currentPlayer);
				}
			}
		}.start();
    }
	
	/**
	 * Same timing as animateEnnemiesBattle: the source cell is highlighted at 500 ms, and at 2000
	 * ms the pawn is moved in the Map, the game is saved on player1's turns and the board is
	 * redrawn.
	 */
	public void animateEnnemiesMove(final int fromX, final int fromY, final int toX, final int toY){
		CountDownTimer waitingTimer = new CountDownTimer(500, 500) {
			public void onTick(long millisUntilFinished) {
			}
			public void onFinish() {
				makeMapUnclickable();
	    		((ImageView)mapGridView.getChildAt(fromX*mapSize+fromY)).setAlpha(200);
			}
		}.start();
		
		CountDownTimer moveTimer = new CountDownTimer(2000, 1000) {
			@Override
			public void onTick(long millisUntilFinished) {}

			@Override
			public void onFinish() {
				map.movePawn(fromX, fromY, toX, toY);
				if(currentPlayer.equals(player1)){
					saveGame();
				}
				drawMap(currentPlayer);
				if(getAllValidMoves(map, currentPlayer).size() == 0){
					noMovePossible(currentPlayer);
				}
			}
		}.start();
	}
	
    /**
     * The winner is whichever of player1 and player2 is not the stuck player.
     */
    public void noMovePossible(Player player){
    	if(player1.equals(player)){
    		showEndGameDialog(player2);
    	}else{
    		showEndGameDialog(player1);
    	}
    }
	
	/**
	 * Marks the cells the selected pawn can reach, at alpha 100 and not clickable so that taps on
	 * them reach the item listener. Pawns of rank 0 or below never move. Each of the four
	 * directions is first checked against the board edge, and cells of the pawn's own color and
	 * rank -3 cells are never marked.
	 */
	private void showingMovingPossibilities(){
		int testingX;
		int testingY;
		Pawn testedPawn;
		ImageView iv;
		int i;
		if(selectedPawn.getRank() > 0){
			if(selectedPawnGridPosY > 0){
				// The ECLAIREUR slides along the line and stops before its own pawns or a rank -3
				// cell. It marks each empty cell and the first enemy it meets, then stops after
				// that enemy.
				if(selectedPawn.getRank() == Pawn.ECLAIREUR){
	    			i = 1;
	    			testingY = selectedPawnGridPosY - 1;
	    			while(testingY >= 0){
	    				testedPawn = map.getPawn(selectedPawnGridPosX, testingY);
	    				if(testedPawn.getColor() == selectedPawn.getColor() || testedPawn.getRank() == -3){
	    					break;
	    				}else{
	    					// The index equals cell (X, testingY), since testingY is posY-i; on a
	    					// 10-wide board, from (4,5) over empties at (4,4) and (4,3) to an
	    					// enemy at (4,2), it marks 44, 43 and 42 and stops.
	    					iv = (ImageView) mapGridView.getChildAt(selectedPawnGridPosX*mapSize+selectedPawnGridPosY-i);
	        				iv.setAlpha(100);
	        				iv.setClickable(false);
	    					if(testedPawn.getColor() != 0){
	    						break;
	    					}
	    				}
	    				i=i+1;
	    				testingY=testingY-1;
	    			}
	    		}else{
	    			// Other ranks reach only the adjacent cell, which may be empty or hold an
	    			// enemy.
	    			testedPawn = map.getPawn(selectedPawnGridPosX,selectedPawnGridPosY-1);
	    			if(testedPawn.getColor() != selectedPawn.getColor() && testedPawn.getRank() != -3){
	    				iv = (ImageView) mapGridView.getChildAt(selectedPawnGridPosX*mapSize+selectedPawnGridPosY-1);
	    				iv.setAlpha(100);
	    				iv.setClickable(false);
	    			}
	    		}
			}
			if(selectedPawnGridPosY < mapSize-1){
				if(selectedPawn.getRank() == Pawn.ECLAIREUR){
	    			i = 1;
	    			testingY = selectedPawnGridPosY + 1;
	    			while(testingY <= mapSize-1){
	    				testedPawn = map.getPawn(selectedPawnGridPosX, testingY);
	    				if(testedPawn.getColor() == selectedPawn.getColor() || testedPawn.getRank() == -3){
	    					break;
	    				}else{
	    					iv = (ImageView) mapGridView.getChildAt(selectedPawnGridPosX*mapSize+selectedPawnGridPosY+i);
	        				iv.setAlpha(100);
	        				iv.setClickable(false);
	    					if(testedPawn.getColor() != 0){
	    						break;
	    					}
	    				}
	    				i=i+1;
	    				testingY=testingY+1;
	    			}
	    		}else{
	    			testedPawn = map.getPawn(selectedPawnGridPosX,selectedPawnGridPosY+1);
	    			if(testedPawn.getColor() != selectedPawn.getColor() && testedPawn.getRank() != -3){
	    				iv = (ImageView) mapGridView.getChildAt(selectedPawnGridPosX*mapSize+selectedPawnGridPosY+1);
	    				iv.setAlpha(100);
	    				iv.setClickable(false);
	    			}
	    		}
			}
			if(selectedPawnGridPosX > 0){
				if(selectedPawn.getRank() == Pawn.ECLAIREUR){
	    			i = 1;
	    			testingX = selectedPawnGridPosX - 1;
	    			while(testingX >= 0){
	    				testedPawn = map.getPawn(testingX, selectedPawnGridPosY);
	    				if(testedPawn.getColor() == selectedPawn.getColor() || testedPawn.getRank() == -3){
	    					break;
	    				}else{
	    					iv = (ImageView) mapGridView.getChildAt((selectedPawnGridPosX-i)*mapSize+selectedPawnGridPosY);
	        				iv.setAlpha(100);
	        				iv.setClickable(false);
	    					if(testedPawn.getColor() != 0){
	    						break;
	    					}
	    				}
	    				i=i+1;
	    				testingX=testingX-1;
	    			}
	    		}else{
	    			testedPawn = map.getPawn(selectedPawnGridPosX-1,selectedPawnGridPosY);
	    			if(testedPawn.getColor() != selectedPawn.getColor() && testedPawn.getRank() != -3){
	    				iv = (ImageView) mapGridView.getChildAt((selectedPawnGridPosX-1)*mapSize+selectedPawnGridPosY);
	    				iv.setAlpha(100);
	    				iv.setClickable(false);
	    			}
	    		}
			}
			if(selectedPawnGridPosX < mapSize-1){
				if(selectedPawn.getRank() == Pawn.ECLAIREUR){
	    			i = 1;
	    			testingX = selectedPawnGridPosX + 1;
	    			while(testingX <= mapSize-1){
	    				testedPawn = map.getPawn(testingX, selectedPawnGridPosY);
	    				if(testedPawn.getColor() == selectedPawn.getColor() || testedPawn.getRank() == -3){
	    					break;
	    				}else{
	    					iv = (ImageView) mapGridView.getChildAt((selectedPawnGridPosX+i)*mapSize+selectedPawnGridPosY);
	        				iv.setAlpha(100);
	        				iv.setClickable(false);
	    					if(testedPawn.getColor() != 0){
	    						break;
	    					}
	    				}
	    				i=i+1;
	    				testingX=testingX+1;
	    			}
	    		}else{
	    			testedPawn = map.getPawn(selectedPawnGridPosX+1,selectedPawnGridPosY);
	    			if(testedPawn.getColor() != selectedPawn.getColor() && testedPawn.getRank() != -3){
	    				iv = (ImageView) mapGridView.getChildAt((selectedPawnGridPosX+1)*mapSize+selectedPawnGridPosY);
	    				iv.setAlpha(100);
	    				iv.setClickable(false);
	    			}
	    		}
			}
    	}
	}

	/**
	 * Resets every cell after a selection ends: cells of the current player's pawns are left
	 * tappable and all others are blocked. Rank 0 cells get the empty-square alpha and the rest
	 * are fully opaque, which also clears the selection and reach highlights.
	 */
	private void cleaningMovingPossibilities(){
		ImageView iv;
		Pawn testedPawn;
		for(int i=0 ; i < mapGridView.getChildCount() ; i++){
			iv = (ImageView) mapGridView.getChildAt(i);
			testedPawn = map.getPawn(i/mapSize, i%mapSize);
			if(testedPawn.getColor() == currentPlayer.getColor()){
				iv.setClickable(false);
			}else{
				iv.setClickable(true);
			}
			if(testedPawn.getRank() == 0){
				iv.setAlpha(50);
			}else{
				iv.setAlpha(255);
			}
		}
	}
	
    private void showPawnDetails(Pawn pawn) {
        final Dialog dialog = new Dialog(this);
        final LayoutInflater inflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        final View dialogView = inflater.inflate(R.layout.dialog_pawn_details, null);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(dialogView);
        dialog.show();
        
        final Window window = dialog.getWindow();
        WindowManager.LayoutParams wlp = window.getAttributes();
        // Pinned to the top without dimming, so the board stays visible behind the details.
        wlp.gravity = Gravity.TOP;
        wlp.flags &= ~WindowManager.LayoutParams.FLAG_DIM_BEHIND;
        window.setAttributes(wlp);

        ImageView pawnImage = (ImageView) dialog.findViewById(R.id.pawnImage);
        TextView pawnName = (TextView) dialog.findViewById(R.id.pawnName);
        TextView pawnRank = (TextView) dialog.findViewById(R.id.pawnRank);
        TextView pawnAmount = (TextView) dialog.findViewById(R.id.pawnQuantity);
        TextView pawnSpec = (TextView) dialog.findViewById(R.id.pawnSpec);

        pawnImage.setImageResource(pawn.getDrawable());
        pawnName.setText(getResources().getString(pawn.getName()));
        pawnRank.setText(getResources().getString(R.string.text_rank) + " " + pawn.getRankStr());
        pawnSpec.setText(getResources().getString(pawn.getSpec()));

        Typeface font = Typeface.createFromAsset(getAssets(), getResources().getString(R.string.font));
        pawnName.setTypeface(font);
        pawnRank.setTypeface(font);
        pawnAmount.setTypeface(font);
        pawnSpec.setTypeface(font);
    }
	
    /**
     * Not cancelable, so the board stays hidden until player1 presses the close button, which
     * draws player1's view.
     */
    private void showFirstTurnDialog(){
        hideMap();
        final Dialog dialog = new Dialog(this);
        final LayoutInflater inflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        final View dialogView = inflater.inflate(R.layout.dialog_next_turn, null);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(dialogView);
        dialog.setCancelable(false);
        dialog.show();
        
        Typeface font = Typeface.createFromAsset(main.getAssets(), getResources().getString(R.string.font));
        TextView txt = (TextView) dialog.findViewById(R.id.nextTurnDialogTextView);
        txt.setTypeface(font);
        txt.setText(getResources().getString(R.string.text_first_turn));
        TextView txt1 = (TextView) dialog.findViewById(R.id.TextView1);
        txt1.setTypeface(font);
        TextView txt2 = (TextView) dialog.findViewById(R.id.TextView2);
        txt2.setTypeface(font);
        ImageView winnerColor = (ImageView) dialog.findViewById(R.id.nextTurnColorImageView);
        winnerColor.setImageResource(player1.getHiddenDrawable());
        ImageView closeEndGameDialogButton = (ImageView) dialog.findViewById(R.id.closeNextTurnDialogButton);
        closeEndGameDialogButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
            	dialog.dismiss();
            	drawMap(player1);
            }
        });
    }
    
    /**
     * Only the close button dismisses it. Callers pass action 0 or 1; either way the board is
     * redrawn for the incoming player and the previous player's move or battle is replayed on it.
     */
    private void showNextTurnDialog(final Player player, final int action, final int fromX, final int fromY, final int toX, final int toY){
        hideMap();
        final Dialog dialog = new Dialog(this);
        final LayoutInflater inflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        final View dialogView = inflater.inflate(R.layout.dialog_next_turn, null);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(dialogView);
        dialog.setCancelable(false);
        dialog.show();
        
        Typeface font = Typeface.createFromAsset(main.getAssets(), getResources().getString(R.string.font));
        TextView txt = (TextView) dialog.findViewById(R.id.nextTurnDialogTextView);
        txt.setTypeface(font);
        TextView txt1 = (TextView) dialog.findViewById(R.id.TextView1);
        txt1.setTypeface(font);
        TextView txt2 = (TextView) dialog.findViewById(R.id.TextView2);
        txt2.setTypeface(font);
        ImageView winnerColor = (ImageView) dialog.findViewById(R.id.nextTurnColorImageView);
        winnerColor.setImageResource(player.getHiddenDrawable());
        ImageView closeEndGameDialogButton = (ImageView) dialog.findViewById(R.id.closeNextTurnDialogButton);
        closeEndGameDialogButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
            	dialog.dismiss();
            	if(action == 0){
            		drawMap(player);
            		animateEnnemiesMove(fromX, fromY, toX, toY);
            	}else if(action == 1){
            		drawMap(player);
            		animateEnnemiesBattle(fromX, fromY, toX, toY);
            	}
            }
        });
    }
	
    /**
     * player is the winner whose image is shown; the only way out is the close button, which
     * closes the activity.
     */
    private void showEndGameDialog(final Player player){
        // A finished game can't be restored: its save goes, as the solo game's does.
        DatabaseDAO db = new DatabaseDAO(this);
        db.open();
        db.deleteSave(Save.MULTI, playerName);
        db.close();
        final Dialog dialog = new Dialog(this);
        final LayoutInflater inflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        final View dialogView = inflater.inflate(R.layout.dialog_end_game, null);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(dialogView);
        dialog.setCancelable(false);
        dialog.show();
        
        Typeface font = Typeface.createFromAsset(main.getAssets(), getResources().getString(R.string.font));
        TextView txt = (TextView) dialog.findViewById(R.id.endGameDialogTextView);
        txt.setTypeface(font);
        TextView txt1 = (TextView) dialog.findViewById(R.id.TextView1);
        txt1.setTypeface(font);
        TextView txt2 = (TextView) dialog.findViewById(R.id.TextView2);
        txt2.setTypeface(font);
        ImageView winnerColor = (ImageView) dialog.findViewById(R.id.winnerColorImageView);
        winnerColor.setImageResource(player.getHiddenDrawable());
        ImageView closeEndGameDialogButton = (ImageView) dialog.findViewById(R.id.closeEndGameDialogButton);
        closeEndGameDialogButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
            	dialog.dismiss();
            	closeGame();
            }
        });
    }
	
    /**
     * Back or cancel only dismisses the dialog; confirming goes through closeGame, which really
     * finishes the activity.
     */
    private void showQuitGameDialog(){
        final Dialog dialog = new Dialog(this);
        final LayoutInflater inflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        final View dialogView = inflater.inflate(R.layout.dialog_quit_game, null);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(dialogView);
        dialog.setCancelable(false);
        dialog.show();
        
        Typeface font = Typeface.createFromAsset(main.getAssets(), getResources().getString(R.string.font));
        TextView txt = (TextView) dialog.findViewById(R.id.quitGameDialogTextView);
        txt.setTypeface(font);

        ImageView quitGameDialogButton = (ImageView) dialog.findViewById(R.id.okQuitGameDialogButton);
        quitGameDialogButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
            	dialog.dismiss();
            	closeGame();
            }
        });

        ImageView cancelGameDialogButton = (ImageView) dialog.findViewById(R.id.cancelQuitGameDialogButton);
        cancelGameDialogButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
            	dialog.dismiss();
            }
        });
    }
    
	/**
	 * Deleting before adding keeps at most one multiplayer save per profile name; the board is
	 * stored as the string from writeMap, beside the size, background and both player colors.
	 */
	private void saveGame(){
		DatabaseDAO db = new DatabaseDAO(this);
		db.open();
		db.deleteSave(Save.MULTI, playerName);
		db.addSave(Save.MULTI, playerName, mapSize, mapBackground, player1.getColor(), player2.getColor(), 0, map.writeMap());
		db.close();
	}
	
	/**
	 * Any finish() call, including the default back-button path, asks for confirmation instead of
	 * closing.
	 */
	public void finish() {
		showQuitGameDialog();
	}
	
	/**
	 * Bypasses the overridden finish so the activity actually closes.
	 */
	public void closeGame(){
		super.finish();
	}
	
	// Permet la récupération de tous les mouvements disponibles pour un joueur donné
	public ArrayList<int[]> getAllValidMoves(Map map, Player player){
		// Each entry is {fromX, fromY, toX, toY}, and only single-step moves are listed. That is
		// enough to tell whether any move exists, since a sliding move must also pass through the
		// adjacent cell.
		ArrayList<int[]> validMoves = new ArrayList<int[]>();
		for(int fromX=0 ; fromX < mapSize ; fromX++){
    		for(int fromY=0 ; fromY < mapSize ; fromY++){
    			Pawn att = map.getPawn(fromX, fromY);
    			// Only pawns of rank above 0 that belong to the player are tried in the four
    			// directions.
    			if(att.getColor() == player.getColor() && att.getRank() > 0){
    				for(int dir=0 ; dir < 4 ; dir++){
        				int toX = 0;
        				int toY = 0;
        				if(dir == 0){
        					toX = fromX+1;
        					toY = fromY;
        				}else if(dir == 1){
        					toX = fromX-1;
        					toY = fromY;
        				}else if(dir == 2){
        					toX = fromX;
        					toY = fromY+1;
        				}else if(dir == 3){
        					toX = fromX;
        					toY = fromY-1;
        				}
        				int[] move = {fromX, fromY, toX, toY};
        				boolean validMove = true;
        				
        				// A step is rejected when it leaves the board, enters a rank -3 cell or
        				// lands on the player's own pawn; empty and enemy cells are kept.
        				if(toX > mapSize-1 || toX < 0 
        						|| toY > mapSize-1 || toY < 0){
        					validMove = false;
        				}else if(map.getPawn(toX, toY).getRank() == -3){
        					validMove = false;
        				}else if(att.getColor() == map.getPawn(toX, toY).getColor()){
        					validMove = false;
        				}
        				
        				if(validMove){
        					validMoves.add(move);
        				}
        			}
    			}
    		}
    	}
		return validMoves;
	}

}
