package com.belbevik.the_attack;

import android.app.Activity;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemLongClickListener;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.belbevik.the_attack.core.Map;
import com.belbevik.the_attack.core.Pawn;
import com.belbevik.the_attack.core.Player;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.UUID;

/**
 * The activity class to play a game via Bluetooth (client).
 *
 */
public class BTClientGameActivity extends Activity {

	// Constantes
	private static final int msgSize = 65536; //length of msg exchanged between 2 devices
    /**
     * Both devices must use this same UUID to find each other's RFCOMM service.
     */
    private static final UUID applicationUUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

    // Parameters of the game
	private String playerName;
	private int mapSize;
	private int mapBackground;
	private Player player0;
	private Player player1;
	private Player player2;
	private Map map;
	private String ip;
	private BTClientGameActivity main;
	
	// GUI objects
	private GridView mapGridView;
	private GridView graveYard1;
	private GridView graveYard2;
	
	// Variables used for the game
	private Pawn selectedPawn;
	private int selectedPawnGridPosX;
	private int selectedPawnGridPosY;
	private BluetoothAdapter btAdapter;
	private InputStream clientInputStream;
    private OutputStream clientOutputStream;
    private BluetoothSocket clientSocket;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
 		requestWindowFeature(Window.FEATURE_NO_TITLE);
    	setContentView(R.layout.activity_solo_game);
    	
    	main = this;
    	
 		//Parameters of the game from extras in the intent
 		Intent intent = getIntent();
 		playerName = intent.getStringExtra("profile");
 		mapSize = intent.getIntExtra("mapsize", 10);
 		mapBackground = intent.getIntExtra("mapbackground", R.drawable.boardgame_space);
 		player0 = new Player(0, mapSize);
 		player1 = new Player(intent.getIntExtra("player1", 0), mapSize);
 		player2  = new Player(intent.getIntExtra("player2", 0), mapSize);
 		ip = intent.getStringExtra("ip");
		map = new Map(player0, player1, player2, mapSize);
		map.readMap(intent.getStringExtra("map"));
 		
 		//Instanciation of GUI elements
 		mapGridView = (GridView)findViewById(R.id.mapGridView);
 		mapGridView.setNumColumns(mapSize);
 		mapGridView.setBackgroundResource(mapBackground);
 		graveYard1 = (GridView)findViewById(R.id.graveYard1GridView);
 		graveYard1.setNumColumns(mapSize);
 		graveYard2 = (GridView)findViewById(R.id.graveYard2GridView);
 		graveYard2.setNumColumns(mapSize);
 		
 		btAdapter = BluetoothAdapter.getDefaultAdapter();
        if (btAdapter == null) {
            Toast.makeText(this, "Bluetooth unavailable !", 2000).show();
        }
        else if(!btAdapter.isEnabled()){
        	Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
        	startActivityForResult(enableBtIntent, 2);
        }
        
        // The board is drawn from player1's point of view, which the player sees for the whole
        // game.
        drawMap(player1); //initialisation of map display
        // The client never moves first: it connects and then waits for the host's first move.
        waitFirstMove();
    }
    
    /**
     * Draw the state of the game.
     * @param player
     */
    private void drawMap(Player player) {
    	// The adapter and listeners are replaced on every redraw, so each call rebuilds the grid
    	// from the current map.
    	mapGridView.setAdapter(new MapAdapter(this, map, player.getColor()));
    	mapGridView.setOnItemClickListener(mapTouchListener); //link to events
    	mapGridView.setOnItemLongClickListener(mapLongTouchListener);
    	graveYard1.setAdapter(new GraveYardAdapter(main, map, player1.getColor()));
    	graveYard2.setAdapter(new GraveYardAdapter(main, map, player2.getColor()));
    }
    
    /**
     * Display the MapGridView without filters.
     */
    private void showMap() {
    	// Colour -1 matches no player, so no pawn is filtered.
    	mapGridView.setAdapter(new MapAdapter(this, map, -1));
    }
    
    /**
     * Display the MapGridView filtered with the color of player0.
     */
    private void hideMap() {
    	mapGridView.setAdapter(new MapAdapter(this, map, player0.getColor()));
    }
    
    /**
     * Remove the clickable property of each pawn.
     */
    private void makeMapUnclickable() {
    	for(int i = 0; i < mapGridView.getChildCount(); i++) {
    		ImageView iv = (ImageView) mapGridView.getChildAt(i);
    		// A clickable child consumes its own touches, so the GridView's item click listener no
    		// longer fires for that square; this blocks input even though it sets clickable to
    		// true.
    		iv.setClickable(true);
    	}
    }
    
    /**
     * Switch player at the end of a move or battle.
     * @param action
     * @param fromX
     * @param fromY
     * @param toX
     * @param toY
     */
    private void switchPlayer(int action, int fromX, int fromY, int toX, int toY) {
    	// The board is blocked before the move is sent, so nothing can be played until the reply
    	// arrives.
    	makeMapUnclickable();
    	showNextTurnDialog(action, fromX, fromY, toX, toY);
    }
    
    /**
     * Make animation and proceed the Battle.
     * @param attX
     * @param attY
     * @param defX
     * @param defY
     */
    public void animateBattle(int attX, int attY, int defX, int defY) {
    	makeMapUnclickable();
    	
    	//Get result of battle
    	final Pawn att = map.getPawn(attX, attY);
    	final Pawn def = map.getPawn(defX, defY);
    	//Pawns in the same game slot
    	final int attIndex = (map.getSize() * attX) + attY;
    	final int defIndex = (map.getSize() * defX) + defY;
    	//Get corresponding ImageViews
    	final ImageView attIv = (ImageView)mapGridView.getChildAt(attIndex);
    	final ImageView defIv = (ImageView)mapGridView.getChildAt(defIndex);
    	//Set Background color and image
    	attIv.setAlpha(200);
    	defIv.setAlpha(200);
		attIv.setImageResource(att.getDrawable());
		defIv.setImageResource(def.getDrawable());
    	
		//Set timer for each animation
    	CountDownTimer battleTimer = new CountDownTimer(2000, 1000) {

    		public void onTick(long millisUntilFinished) {}

    		public void onFinish() {
    			String res = map.battle(attX, attY, defX, defY);
    		
    			//Get result of fight
    			if(res.equals("FLAG")) { //flag captured
    				// When the flag is taken the whole board is shown without a filter, and item
    				// clicks are removed so no more moves can be made.
    				showMap();
    				makeMapUnclickable();
    				mapGridView.setOnItemClickListener(null);
    				showEndGameDialog(player1, attX, attY, defX, defY);
    			}
    			else {
    				if(res.equals("DRAWN")) {
    					attIv.setAlpha(50);
    					defIv.setAlpha(50);
    					attIv.setImageResource(R.drawable.ic_empty);
    					defIv.setImageResource(R.drawable.ic_empty);
    				}
    				else if(res.equals("WIN")) {
    					attIv.setAlpha(50);
    					defIv.setAlpha(255);
    					attIv.setImageResource(R.drawable.ic_empty);
    					// On a win the attacker's image moves onto the defender's square and the
    					// attacker's old square is shown as empty.
    					defIv.setImageResource(att.getDrawable());
    				}
    				else if(res.equals("LOSS")) {
    					attIv.setAlpha(50);
    					defIv.setAlpha(255);
    					attIv.setImageResource(R.drawable.ic_empty);
    					// On a loss the square shows the opponent's hidden image, so the rank of
    					// the defender is never revealed.
    					defIv.setImageResource(player2.getHiddenDrawable());	    				
    				}
    				
    				// The outcome stays visible for 500 ms before the board is redrawn and the
    				// move is sent to the other player.
    				CountDownTimer waitingTimer = new CountDownTimer(500, 500) {
			   		     public void onTick(long millisUntilFinished) {}
			
			   		     public void onFinish() {
			   		    	drawMap(player1);
			   		    	switchPlayer(1, attX, attY, defX, defY);
			   		    }
			   		};
			   		
			   		waitingTimer.start();
    			}
		    	
    		}
    	};
    	
    	battleTimer.start();
    }
    
    /**
     * Make animation of ennemies battle and proceed it.
     * @param attX
     * @param attY
     * @param defX
     * @param defY
     */
    public void animateEnnemiesBattle(final int attX, final int attY, final int defX, final int defY) {
    	//Get result of battle
    	final Pawn att = map.getPawn(attX, attY);
    	final Pawn def = map.getPawn(defX, defY);
    	
    	// Both timers start together: the pawns are revealed at 0.5 s and the battle is resolved
    	// at 2 s.
    	CountDownTimer waitingTimer = new CountDownTimer(500, 500) {
	   		     public void onTick(long millisUntilFinished) {}
	
	   		     public void onFinish() {
	   		    	makeMapUnclickable();
	    			//Pawns in the same game slot
	    	    	final int attIndex = (map.getSize() * attX) + attY;
	    	    	final int defIndex = (map.getSize() * defX) + defY;
	    	    	//Get corresponding ImageViews
	    	    	ImageView attIv = (ImageView)mapGridView.getChildAt(attIndex);
	    	    	ImageView defIv = (ImageView)mapGridView.getChildAt(defIndex);
	    	    	//Set Background color and image
	    	    	attIv.setAlpha(200);
	    	    	defIv.setAlpha(200);
	    			attIv.setImageResource(att.getDrawable());
	    			defIv.setImageResource(def.getDrawable());
	   		     }
	   		};
	   		
	   		waitingTimer.start();
    	
    	CountDownTimer battleTimer = new CountDownTimer(2000, 1000) {

    		public void onTick(long millisUntilFinished) {}

    		public void onFinish() {
    			String res = map.battle(attX, attY, defX, defY);
    		
    			//Get result of fight
    			if(res.equals("FLAG")) { //flag captured
    				showMap();
    				makeMapUnclickable();
    				mapGridView.setOnItemClickListener(null);
    				// The winner shown is the opponent, since it was their attack that took the
    				// flag.
    				showEndGameDialog(player2, attX, attY, defX, defY);
    			}
    			else {
    				drawMap(player1);
    				saveGame();
    			}
    		}
    	};
    	
    	battleTimer.start();
    }
    
    /**
     * Make animation of ennemies move.
     * @param fromX
     * @param fromY
     * @param toX
     * @param toY
     */
    public void animateEnnemiesMove(final int fromX, final int fromY, final int toX, final int toY) {
    	// Both timers start together: the origin square is highlighted at 0.5 s and the pawn moves
    	// at 2 s.
    	CountDownTimer waitingTimer = new CountDownTimer(500, 500) {
	   		     public void onTick(long millisUntilFinished) {}
	
	   		     public void onFinish() {
	   		    	makeMapUnclickable();
	    			ImageView fromIv = (ImageView)mapGridView.getChildAt(fromX*map.getSize()+fromY);
	    	    	fromIv.setAlpha(200);
	    	    	
	    	    }
	   		};
	   		
	   		waitingTimer.start();
    	
    	CountDownTimer moveTimer = new CountDownTimer(2000, 1000) {

    		public void onTick(long millisUntilFinished) {}

    		public void onFinish() {
    			map.movePawn(fromX, fromY, toX, toY);
    			drawMap(player1);
    			saveGame();
    		}
    	};
    	
    	moveTimer.start();
    }
    
    /**
     * Make the cases floored with the color of the player.
     */
    private void showingMovingPossibilities() {
    	// Ranks of 0 or below cannot move, so nothing is highlighted for them.
    	if(selectedPawn.getRank() > 0) { //not flag or bomb
	    	//West
	    	if(selectedPawnGridPosY > 0) {
	    		if(selectedPawn.getRank() == Pawn.ECLAIREUR) { //scout --> can move several slots
	    			// A scout moves any number of squares in a straight line; the scan stops
	    			// before an own pawn or a lake.
	    			for(int i = 1; selectedPawnGridPosY-i >= 0; i++) {
	    				Pawn p = map.getPawn(selectedPawnGridPosX, selectedPawnGridPosY-i);
	    				if(p.getColor() == selectedPawn.getColor()) break;
	    				if(p.getRank() == -3) break; //lake
	    				
	    				ImageView iv = (ImageView)mapGridView.getChildAt((selectedPawnGridPosX*mapSize)+selectedPawnGridPosY-i);
	    				iv.setAlpha(100);
	    				// Clearing clickable lets the touch reach mapTouchListener, so only
	    				// highlighted squares and the player's own pawns can be chosen.
	    				iv.setClickable(false);
	    				// The first square with a colour other than 0 is marked as a target and
	    				// then ends the scan, so a scout cannot pass through pawns.
	    				if(p.getColor() != 0) break;
	    				
	    			}
	    		}
	    		else {
	    			// Every other mobile pawn reaches only the next square, and only if it is
	    			// neither its own pawn nor a lake.
	    			Pawn p = map.getPawn(selectedPawnGridPosX, selectedPawnGridPosY-1);
		    		if(p.getColor() != selectedPawn.getColor() && p.getRank() != -3) {
		    			ImageView iv = (ImageView)mapGridView.getChildAt((selectedPawnGridPosX*mapSize)+selectedPawnGridPosY-1);
		    			iv.setAlpha(100);
		    			iv.setClickable(false);
		    		}
	    		}
	    	}
	    	//East
	    	if(selectedPawnGridPosY < mapSize-1) {
	    		if(selectedPawn.getRank() == Pawn.ECLAIREUR) { //scout --> can move several slots
	    			for(int i = 1; selectedPawnGridPosY+i <= mapSize-1; i++) {
	    				Pawn p = map.getPawn(selectedPawnGridPosX, selectedPawnGridPosY+i);
	    				if(p.getColor() == selectedPawn.getColor()) break;
	    				if(p.getRank() == -3) break; //lake
	    				
	    				ImageView iv = (ImageView)mapGridView.getChildAt((selectedPawnGridPosX*mapSize)+selectedPawnGridPosY+i);
	    				iv.setAlpha(100);
	    				iv.setClickable(false);
	    				if(p.getColor() != 0) break;
	    				
	    			}
	    		}
	    		else {
	    			Pawn p = map.getPawn(selectedPawnGridPosX, selectedPawnGridPosY+1);
		    		if(p.getColor() != selectedPawn.getColor() && p.getRank() != -3) {
		    			ImageView iv = (ImageView)mapGridView.getChildAt((selectedPawnGridPosX*mapSize)+selectedPawnGridPosY+1);
		    			iv.setAlpha(100);
		    			iv.setClickable(false);
		    		}
	    		}
	    	}
	    	//North
	    	if(selectedPawnGridPosX > 0) {
	    		if(selectedPawn.getRank() == Pawn.ECLAIREUR) { //scout --> can move several slots
	    			for(int i = 1; selectedPawnGridPosX-i >= 0; i++) {
	    				Pawn p = map.getPawn(selectedPawnGridPosX-i, selectedPawnGridPosY);
	    				if(p.getColor() == selectedPawn.getColor()) break;
	    				if(p.getRank() == -3) break; //lake
	    				
	    				ImageView iv = (ImageView)mapGridView.getChildAt(((selectedPawnGridPosX-i)*mapSize)+selectedPawnGridPosY);
	    				iv.setAlpha(100);
	    				iv.setClickable(false);
	    				if(p.getColor() != 0) break;
	    				
	    			}
	    		}
	    		else {
	    			Pawn p = map.getPawn(selectedPawnGridPosX-1, selectedPawnGridPosY);
		    		if(p.getColor() != selectedPawn.getColor() && p.getRank() != -3) {
		    			ImageView iv = (ImageView)mapGridView.getChildAt(((selectedPawnGridPosX-1)*mapSize)+selectedPawnGridPosY);
		    			iv.setAlpha(100);
		    			iv.setClickable(false);
		    		}
	    		}
	    	}
	    	//South
	    	if(selectedPawnGridPosX < mapSize-1) {
	    		if(selectedPawn.getRank() == Pawn.ECLAIREUR) { //scout --> can move several slots
	    			for(int i = 1; selectedPawnGridPosX+i <= mapSize-1; i++) {
	    				Pawn p = map.getPawn(selectedPawnGridPosX+i, selectedPawnGridPosY);
	    				if(p.getColor() == selectedPawn.getColor()) break;
	    				if(p.getRank() == -3) break; //lake

	    				ImageView iv = (ImageView)mapGridView.getChildAt(((selectedPawnGridPosX+i)*mapSize)+selectedPawnGridPosY);
	    				iv.setAlpha(100);
	    				iv.setClickable(false);
	    				if(p.getColor() != 0) break;
	    				
	    			}
	    		}
	    		else {
	    			Pawn p = map.getPawn(selectedPawnGridPosX+1, selectedPawnGridPosY);
		    		if(p.getColor() != selectedPawn.getColor() && p.getRank() != -3) {
		    			ImageView iv = (ImageView)mapGridView.getChildAt(((selectedPawnGridPosX+1)*mapSize)+selectedPawnGridPosY);
		    			iv.setAlpha(100);
		    			iv.setClickable(false);
		    		}
	    		}
	    	}
    	}
    }
    
    /**
     * Cleaning of the cases flooring color.
     */
    private void cleaningMovingPossibilities() {
    	for(int i = 0; i < mapGridView.getChildCount(); i++) {
    		ImageView iv = (ImageView) mapGridView.getChildAt(i);
    		Pawn p = map.getPawn(i / mapSize, i % mapSize);
    		// The player's own pawns stay selectable and every other square is blocked, until
    		// showingMovingPossibilities opens up the reachable squares again.
    		if(p.getColor() == player1.getColor()) {
    			iv.setClickable(false);
    		}
    		else {
    			iv.setClickable(true);
    		}
    		// Alpha uses the 0 to 255 range: 50 marks an empty square, 100 a reachable one, 200 a
    		// selected or fighting pawn and 255 a normal pawn.
    		if(p.getRank() == 0) { //empty
    			iv.setAlpha(50);
    		}
    		else {
    			iv.setAlpha(255);
    		}
    	}
    }
    
    /**
     * Handle click on pawn on the map.
     */
    private OnItemClickListener mapTouchListener = new OnItemClickListener() {
    	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
    		// This is the inverse of the row-major index: with mapSize 10, position 34 gives X = 3
    		// and Y = 4.
    		int X = position / mapSize;
    		int Y = position % mapSize;
 		
 			Pawn touchedPawn = map.getPawn(X, Y); //which pawn was touched ?
 			if(touchedPawn.getColor() == player0.getColor()) { //empty or lake
 				// The views are updated at once so the move shows immediately; the map itself
 				// changes 500 ms later in the timer.
 				if(selectedPawn != null) { //an other pawn was selected
 					cleaningMovingPossibilities();
 					// No other tap until the move is sent: it would change the stored origin.
 					makeMapUnclickable();
 					
 					final ImageView fromIv = (ImageView)mapGridView.getChildAt((selectedPawnGridPosX*mapSize)+selectedPawnGridPosY);
 	 				final ImageView toIv = (ImageView)mapGridView.getChildAt((mapSize*X)+Y);
 	 				
 	 				fromIv.setAlpha(50);
 	 				toIv.setAlpha(255);
 	 				fromIv.setImageResource(R.drawable.ic_empty);
 	 				toIv.setImageResource(selectedPawn.getDrawable());
 	 				selectedPawn = null;
 	    			
     				CountDownTimer waitingTimer = new CountDownTimer(500, 500) {
     		   		     public void onTick(long millisUntilFinished) {}
     		
     		   		     public void onFinish() {
     		   		    	// selectedPawn was already cleared, but selectedPawnGridPosX/Y still
     		   		    	// hold the origin square, because the board takes no tap meanwhile.
     		   		    	map.movePawn(selectedPawnGridPosX, selectedPawnGridPosY, X, Y);
     		   		    	drawMap(player1);
     		   		    	saveGame();
     		   		    	switchPlayer(0, selectedPawnGridPosX, selectedPawnGridPosY, X, Y);
     		   		    }
     		   		};
     		   		
     		   		waitingTimer.start();
 				}
 			}
 			else if(touchedPawn.getColor() == player1.getColor()) { //a pawn of player1
 				if(selectedPawn != null) {
 					cleaningMovingPossibilities();
 					((ImageView)mapGridView.getChildAt((selectedPawnGridPosX*mapSize)+selectedPawnGridPosY)).setAlpha(255);
 				}
 				selectedPawn = touchedPawn;
 				selectedPawnGridPosX = X;
 				selectedPawnGridPosY = Y;
 				((ImageView)view).setAlpha(200);
 				showingMovingPossibilities();
 				
 			}
 			else if(touchedPawn.getColor() == player2.getColor()) { //a pawn of player2
 				if(selectedPawn != null) {
 					cleaningMovingPossibilities();
 					selectedPawn = null;
 					// The attacker's position is read from the selection fields, which keep their
 					// values after selectedPawn is cleared.
 					animateBattle(selectedPawnGridPosX, selectedPawnGridPosY, X, Y);
 				}
 			}
 		}
    };
    
    /**
     * Handle long click on pawn on the map.
     */
    private OnItemLongClickListener mapLongTouchListener = new OnItemLongClickListener() {

		public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
			int X = position / mapSize;
    		int Y = position % mapSize;
 		
 			Pawn touchedPawn = map.getPawn(X, Y); //which pawn was touched ?
 			// Details are only shown for the player's own pawns, so the opponent's ranks stay
 			// hidden.
 			if(touchedPawn.getColor() == player1.getColor()) {
 				showPawnDetails(touchedPawn);
 			}
			
			return false;
		}
    	
    };
    
    /**
     * Display the details of a pawn.
     */
    private void showPawnDetails(Pawn p) {
    	Dialog dialog = new Dialog(this);
    	LayoutInflater inflater = (LayoutInflater) this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View mLoginFormView = inflater.inflate(R.layout.dialog_pawn_details, null);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(mLoginFormView);
        dialog.show();
        Window window = dialog.getWindow();  
        WindowManager.LayoutParams wlp = window.getAttributes();  
        wlp.gravity = Gravity.TOP;  
        wlp.flags &= ~WindowManager.LayoutParams.FLAG_DIM_BEHIND;  
        window.setAttributes(wlp);
        
        ImageView pawnImage = (ImageView) dialog.findViewById(R.id.pawnImage);
        TextView pawnName = (TextView) dialog.findViewById(R.id.pawnName);
        TextView pawnRank = (TextView) dialog.findViewById(R.id.pawnRank);
        TextView pawnAmount = (TextView) dialog.findViewById(R.id.pawnQuantity);
        TextView pawnSpec = (TextView) dialog.findViewById(R.id.pawnSpec);
        
        pawnImage.setImageResource(p.getDrawable());
        pawnName.setText(getResources().getString(p.getName()));
        pawnRank.setText(getResources().getString(R.string.text_rank) + " " + p.getRankStr());
        pawnSpec.setText(getResources().getString(p.getSpec()));
        
        Typeface font = Typeface.createFromAsset(getAssets(), getResources().getString(R.string.font));
        pawnName.setTypeface(font);
        pawnRank.setTypeface(font);
        pawnAmount.setTypeface(font);
        pawnSpec.setTypeface(font);
    }
    
    /**
     * Check that a position lies on the map.
     */
    private boolean isOnMap(int x, int y) {
    	// Both coordinates must lie in the range 0 to mapSize - 1.
    	return x >= 0 && x < mapSize && y >= 0 && y < mapSize;
    }
    
    /**
     * Connect to Host as a client.
     * @param host
     * @return true if the connection succeeded
     */
    private boolean connect(BluetoothDevice host) {
        // Any IOException closes the socket and leaves res false, and the streams keep their
        // previous values.
        boolean res = false;
        try {
        	// The host must offer a service with this same UUID, or the RFCOMM connection cannot
        	// find it.
        	clientSocket = host.createInsecureRfcommSocketToServiceRecord(applicationUUID);
            // connect() blocks until it succeeds or fails, so this method is only called from a
            // background thread.
            clientSocket.connect();
            clientInputStream = clientSocket.getInputStream();
            clientOutputStream = clientSocket.getOutputStream();
            res = true;
        }
        catch (IOException e) {
        	try {clientSocket.close();} catch (Exception e2) {}
        }
        
        return res;
    }
    
    /**
     * Disconnect multiplayer game.
     */
    private void disconnect() {
    	// Each exception is printed and the remaining close calls are skipped.
    	try {
    		clientSocket.close();
    		clientInputStream.close();
    		clientOutputStream.close();
    	}
    	catch(Exception e) {
    		e.printStackTrace();
    	}
    }
    
    /**
     * The link is lost or cannot be made: close the waiting dialog and, unless the player is
     * already leaving, say so and leave the game.
     */
    private void connectionLost(final Dialog dialog) {
    	main.runOnUiThread(new Runnable() {
    		public void run() {
    			dialog.dismiss();
    			if(!isFinishing()) {
    				Util.showToast(main, "Connection failed !");
    				closeGame();
    			}
    		}
    	});
    }
    
    /**
     * Wait for first move of other player.
     */
    private void waitFirstMove() {
		Dialog dialog = new Dialog(this);
    	LayoutInflater inflater = (LayoutInflater) this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View mLoginFormView = inflater.inflate(R.layout.dialog_next_turn_wifi, null);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(mLoginFormView);
        // The dialog cannot be cancelled, so the board cannot be used before the opponent's move
        // arrives.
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
        winnerColor.setImageResource(player2.getHiddenDrawable());
        
    	Thread p = new Thread(new Runnable() {
			public void run() {
				boolean res;
				try {
					BluetoothDevice host = btAdapter.getRemoteDevice(ip);
					res = connect(host);
					// On failure this thread ends (res = true) and the UI thread dismisses the
					// dialog and, unless the game is closing, starts a new waitFirstMove attempt
					// with a fresh dialog.
					if(!res) {
						//retry on the UI thread, replacing the current dialog
						main.runOnUiThread(new Runnable() {
							public void run() {
								dialog.dismiss();
								if(!isFinishing()) waitFirstMove();
							}
						});
						res = true;
					}
					else res = false;
		        }
		        catch (Exception e) {
		        	// Any other exception, such as a malformed address in ip, ends the game
		        	// without retrying.
		        	connectionLost(dialog);
		        	res = true;
		        }
				// The loop only runs after a successful connection; a parse exception leaves res
				// false, so reading goes on, while a lost link ends the game.
				while(!res) {
					try {
						byte[] buffer = new byte[msgSize]; //receive an array of bytes
				 		// The result of a single read is taken as one whole message; its length
				 		// comes from the bytes actually read, not from the size of the buffer.
				 		int length = clientInputStream.read(buffer, 0, buffer.length);
				 		if(length < 0) throw new IOException("link lost");
				 		String receive = new String(buffer, 0, length);
				 		dialog.dismiss();
				 		// A message has the form "action:fromX:fromY:toX:toY", for example
				 		// "0:3:4:3:5", with coordinates in the sender's own frame.
				 		String[] tab = receive.split(":"); //we cut the msg on ":"
            			final int action = Integer.parseInt(tab[0]); //0 = move, 1 = battle
            			// The opponent's board is rotated half a turn relative to ours, so each
            			// received coordinate is mirrored as mapSize - 1 - value; with mapSize 10,
            			// a received 2 becomes 7 and a received 0 becomes 9.
            			final int fromX = mapSize -1 - Integer.parseInt(tab[1]);
            			final int fromY = mapSize -1 - Integer.parseInt(tab[2]);
            			final int toX = mapSize -1 - Integer.parseInt(tab[3]);
            			final int toY = mapSize -1 - Integer.parseInt(tab[4]);
            			// Coordinates that fall off the map after mirroring are dropped, and the
            			// loop keeps reading for the next message.
            			if(!isOnMap(fromX, fromY) || !isOnMap(toX, toY)) {
            				res = false;
            			}
            			else if(action == 0) {
            				main.runOnUiThread(new Runnable() {
            					public void run() {
            						drawMap(player1);
            						animateEnnemiesMove(fromX, fromY, toX, toY);
            					}
            				});
            				
            				res = true;
            			}
            			else if(action == 1) {
            				main.runOnUiThread(new Runnable() {
            					public void run() {
            						drawMap(player1);
            						animateEnnemiesBattle(fromX, fromY, toX, toY);
            					}
            				});
            				
            				res = true;
            			}
            			else {
            				res = true;
            			}
					}
					catch(IOException e) {connectionLost(dialog); res = true;}
					catch(Exception e) {res = false;}
				}
			}
		});
	
		p.start();
	}
    
    /**
     * Send the move to the other player and wait for his move.
     * @param action
     * @param fromX
     * @param fromY
     * @param toX
     * @param toY
     */
    private void showNextTurnDialog(int action, int fromX, int fromY, int toX, int toY) {
    	Dialog dialog = new Dialog(this);
    	LayoutInflater inflater = (LayoutInflater) this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View mLoginFormView = inflater.inflate(R.layout.dialog_next_turn_wifi, null);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(mLoginFormView);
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
        winnerColor.setImageResource(player2.getHiddenDrawable());
    	
        Thread p = new Thread(new Runnable() {
			public void run() {
				boolean res;
				try {
					// Coordinates go out in this device's frame; the receiver mirrors them into
					// its own.
					String msg = action + ":" + fromX + ":" + fromY + ":" + toX + ":" + toY;
					clientOutputStream.write(msg.getBytes());
					res = false;
				}
				catch(Exception e) {
					// If sending fails, the link is gone: no reply is read and the game ends.
					connectionLost(dialog);
					return;
				}
				
		        while(!res) {
					try {
						byte[] buffer = new byte[msgSize]; //a tableau of bytes
				 		int length = clientInputStream.read(buffer, 0, buffer.length);
				 		if(length < 0) throw new IOException("link lost");
				 		String receive = new String(buffer, 0, length);
				 		dialog.dismiss();
				 		String[] tab = receive.split(":"); //that cut the msg on ":"
            			final int action = Integer.parseInt(tab[0]); //0 = move, 1 = battle
            			final int fromX = mapSize -1 - Integer.parseInt(tab[1]);
            			final int fromY = mapSize -1 - Integer.parseInt(tab[2]);
            			final int toX = mapSize -1 - Integer.parseInt(tab[3]);
            			final int toY = mapSize -1 - Integer.parseInt(tab[4]);
            			if(!isOnMap(fromX, fromY) || !isOnMap(toX, toY)) {
            				res = false;
            			}
            			else if(action == 0) {
            				main.runOnUiThread(new Runnable() {
            					public void run() {
            						drawMap(player1);
            						animateEnnemiesMove(fromX, fromY, toX, toY);
            					}
            				});
            				
            				res = true;
            			}
            			else if(action == 1) {
            				main.runOnUiThread(new Runnable() {
            					public void run() {
            						drawMap(player1);
            						animateEnnemiesBattle(fromX, fromY, toX, toY);
            					}
            				});
            				
            				res = true;
            			}
            			else {
            				res = true;
            			}
					}
					catch(IOException e) {connectionLost(dialog); res = true;}
					catch(Exception e) {res = false;}
				}
			}
		});
	
		p.start();
    }
    
    /**
     * Display dialog at the end of the game.
     * @param player
     * @param fromX
     * @param fromY
     * @param toX
     * @param toY
     */
    private void showEndGameDialog(final Player player, final int fromX, final int fromY, final int toX, final int toY) {
    	final Dialog dialog = new Dialog(this);
    	LayoutInflater inflater = (LayoutInflater) this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View mLoginFormView = inflater.inflate(R.layout.dialog_end_game, null);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(mLoginFormView);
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
        closeEndGameDialogButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				dialog.dismiss();
				closeGame();
			}
        });
        
        Thread p = new Thread(new Runnable() {
			public void run() {
				try {
					// Sent as a battle (action 1) by the side that took the flag only, so the
					// other device also plays out the battle that took the flag.
					String msg = "1:" + fromX + ":" + fromY + ":" + toX + ":" + toY;
            		clientOutputStream.write(msg.getBytes());
				}
				catch(Exception e) {
					e.printStackTrace();
				}
			}
		});
	
		if(player == player1) p.start();
    	
    }
    
    /**
     * Dialog to prompt if player really want to quit.
     */
    private void showQuitGameDialog() {
    	Dialog dialog = new Dialog(this);
    	LayoutInflater inflater = (LayoutInflater) this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View mLoginFormView = inflater.inflate(R.layout.dialog_quit_game, null);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(mLoginFormView);
        dialog.setCancelable(false);
        dialog.show();
        Typeface font = Typeface.createFromAsset(main.getAssets(), getResources().getString(R.string.font));
        TextView txt = (TextView) dialog.findViewById(R.id.quitGameDialogTextView);
        txt.setTypeface(font);
        
        ImageView quitGameDialogButton = (ImageView) dialog.findViewById(R.id.okQuitGameDialogButton);
        quitGameDialogButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				dialog.dismiss();
				closeGame();
			}
        });
        
        ImageView cancelGameDialogButton = (ImageView) dialog.findViewById(R.id.cancelQuitGameDialogButton);
        cancelGameDialogButton.setOnClickListener(new OnClickListener() {
        	
        	@Override
        	public void onClick(View v) {
	    		dialog.dismiss();
        	}
        });
    }
    
    /**
     * Save the current game.
     */
    private void saveGame() {
    	//TODO finish to implement
    }
    
    /**
     * Finish the activity.
     */
    @Override
    public void finish() {
    	showQuitGameDialog();
    }
    
    /**
     * Finish the activity if you choose to quit.
     */
    public void closeGame() {
    	disconnect();
    	// Only this path really ends the activity, after the Bluetooth link has been closed.
    	super.finish();
    }

}
