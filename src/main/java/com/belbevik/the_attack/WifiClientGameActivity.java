/*
 * Runs one side of a two-device game over UDP; this side waits for the peer's first message before
 * it can play. The screen shows the board grid and two graveyards, and turns alternate with a peer
 * at the address given in the intent. Each local move or battle is animated first. It is then sent
 * as action:fromX:fromY:toX:toY from local port 8012 to the peer's port 8011, and the same thread
 * blocks for the reply. Replies are mirrored and replayed on the UI thread as a peer move, a peer
 * battle or the end of the game. Selection state lives in selectedPawn and its grid position,
 * shared by the tap listener, the highlight helpers and the timers, while the clickability of grid
 * children decides which taps reach the listener.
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
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemLongClickListener;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.belbevik.the_attack.core.Map;
import com.belbevik.the_attack.core.Pawn;
import com.belbevik.the_attack.core.Player;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;

public class WifiClientGameActivity extends Activity {
	private int mapSize; // the size of the map (e.g. 8 = chess)
	private int mapBackground; // the background drawable of the map
	private Map map; // the map representing the game data
	private Player player0; // the backgound color player
	private Player player1; // the main player
	private Player player2; // the adversary
	private Pawn selectedPawn; // the pawn currently selected by the user
	private int selectedPawnGridPosX; // the x axis position of the selected pawn
	private int selectedPawnGridPosY; // the y axis position of the selected pawn
	private GridView mapGridView; // the graphical representation of the map
	private GridView graveYard1; // the graphic representation for the dead
									// pawns of player1
	private GridView graveYard2; // the graphic representation for the dead
									// pawns of player2
	private WifiClientGameActivity main; // the activity itself
	/**
	 * Reassigned each time a network thread opens a socket; connectionLost and the catch blocks
	 * close whichever socket was assigned last.
	 */
	private DatagramSocket clientUdpSocket;
	/**
	 * Peer address from the intent extra "ip", resolved with InetAddress.getByName on each send.
	 */
	private String ip;

	private static final int timeout = 5000;
	/**
	 * Port the peer listens on; every outgoing message is addressed here.
	 */
	private static final int hostUdpPort = 8011;
	/**
	 * Local port bound before each send or receive, so replies must come back to this port.
	 */
	private static final int clientUdpPort = 8012;
	/**
	 * Receive buffer size in bytes; DatagramSocket.receive cuts a longer datagram to fit.
	 */
	private static final int msgSize = 65536;

	/**
	 * Handles taps that reach the grid: an empty square moves the selected pawn, one of player1's
	 * pawns becomes the selection, and player2's pawn starts a battle. Which squares can reach
	 * here depends on the clickability set in cleaningMovingPossibilities and
	 * showingMovingPossibilities, since clickable children swallow taps.
	 */
	private OnItemClickListener mapTouchListener = new OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			
			// Grid positions run row by row: with mapSize 10, position 37 gives X 3 and Y 7, and X
			// * mapSize + Y maps back to 37.
			int X = position / mapSize;
			int Y = position % mapSize;
			Pawn touchedPawn = map.getPawn(X, Y);
			
			// Squares with player0's color are empty; with nothing selected, a tap on one does
			// nothing.
			if (touchedPawn.getColor() ==  player0.getColor()){  
				if (selectedPawn != null) {
					// Clean moving possibilities
					cleaningMovingPossibilities();
					ImageView fromIv = (ImageView) mapGridView
							.getChildAt(selectedPawnGridPosX * mapSize + selectedPawnGridPosY);
					ImageView toIv = (ImageView) mapGridView.getChildAt(mapSize
							* X + Y);

					// Removing selected pawn
					fromIv.setAlpha(50);
					// The move is drawn at once, but the map itself changes only when the timer
					// below fires.
					toIv.setAlpha(255);
					fromIv.setImageResource(R.drawable.ic_empty);
					toIv.setImageResource(selectedPawn.getDrawable());
					// Cleared at once so no second tap can act on it; the grid position fields
					// stay set for the timer.
					selectedPawn = null;
					// The timer reads selectedPawnGridPosX and selectedPawnGridPosY when it fires,
					// 500 ms from now, not now. They must keep the source square until then, so the
					// map blocks taps from now on. X and Y are captured here.
					CountDownTimer waitingTimer = new CountDownTimer(500, 500) {
						public void onTick(long millisUntilFinished) {}
						public void onFinish() {

							// move the pawns in map (simple move)
							map.movePawn(selectedPawnGridPosX,
									selectedPawnGridPosY, X, Y);
							// Rebuilding the adapters redraws every square from the moved map,
							// replacing the alpha and images set by hand above.
							drawMap(player1);
							saveGame();
							// Switch Player
							switchPlayer(0, selectedPawnGridPosX,
									selectedPawnGridPosY, X, Y);
						}
					};
					// No other pawn can be selected before this timer fires. The peer is then
					// sent action 0 with this side's own coordinates.
					makeMapUnclickable();
					waitingTimer.start();
				}
				
			} else if (touchedPawn.getColor() == player1.getColor()) {
			    	
					// Restores full alpha to the previous selection before the new one replaces
					// it.
					if (selectedPawn != null) {
						// clean moving possibilities
						cleaningMovingPossibilities();
						((ImageView) mapGridView
								.getChildAt(selectedPawnGridPosX * mapSize
										+ selectedPawnGridPosY)).setAlpha(255);
					}
	
					selectedPawn = touchedPawn;
					selectedPawnGridPosX = X;
					selectedPawnGridPosY = Y;
					((ImageView) view).setAlpha(200);
					// Needs selectedPawn and its position set first, which the three lines above
					// do.
					showingMovingPossibilities();
					
			} else if (touchedPawn.getColor() == player2.getColor()) {
				if (selectedPawn != null) {
					cleaningMovingPossibilities();
					
					// Cleared before the battle; animateBattle reads the attacker from the map at
					// the stored position, not from this field.
					selectedPawn = null;
					
					// Battle phase
					// Battle between selected pawn and the one choosen
					animateBattle(selectedPawnGridPosX,
							selectedPawnGridPosY, X, Y);
				}
			}
		}
	};

	/**
	 * Shows details only for player1's pawns; returns false, leaving the long press unconsumed.
	 */
	private OnItemLongClickListener mapLongTouchListener = new OnItemLongClickListener() {
		@Override
		public boolean onItemLongClick(AdapterView<?> parent, View view,
				int position, long id) {

			int X = position / mapSize;
			int Y = position % mapSize;
			Pawn touchedPawn = map.getPawn(X, Y);

			if (touchedPawn.getColor() == player1.getColor()){    	
				showPawnDetails(touchedPawn);  
			}
			return false;
		}
	};
	

    /** Called when the activity is first created. */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Reads the settings from the intent, builds the three players and the map, draws the
        // board, then covers the screen until the peer's first message arrives.
        super.onCreate(savedInstanceState);
        // Android requires requestWindowFeature to come before setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_solo_game);
        
        // Recover the game settings from the intent
        main = this;
        Intent intent = getIntent();
        // Defaults apply when an extra is missing: a 10 by 10 board and the space background; both
        // players fall back to the argument 0, the same one player0 is built with.
        mapSize = intent.getIntExtra("mapsize", 10);
        mapBackground = intent.getIntExtra("mapbackground", R.drawable.boardgame_space);
        player0 = new Player(0, mapSize);
        player1 = new Player(intent.getIntExtra("player1", 0), mapSize);
        player2 = new Player(intent.getIntExtra("player2", 0), mapSize);
        ip = intent.getStringExtra("ip");
    	map = new Map(player0, player1, player2, mapSize);
    	// The board layout arrives as a string in the "map" extra and is parsed by readMap; the
    	// map must exist before drawMap reads it.
    	map.readMap(intent.getStringExtra("map"));
    	
		mapGridView = (GridView) findViewById(R.id.mapGridView);
		// Columns equal mapSize, so child index X * mapSize + Y lines up with map coordinates.
		mapGridView.setNumColumns(mapSize);
		mapGridView.setBackgroundResource(mapBackground);
		graveYard1 = (GridView) findViewById(R.id.graveYard1GridView);
		graveYard1.setNumColumns(mapSize);
		graveYard2 = (GridView) findViewById(R.id.graveYard2GridView);
		graveYard2.setNumColumns(mapSize);
		drawMap(player1);
        
		// Wait for the opponent's first move
		waitFirstMove();
    }
    
    /**
     * Replaces all three adapters and rebinds both grid listeners; it runs after every change to
     * the map, so alpha and images set by hand are replaced by the adapters' output.
     */
    private void drawMap(Player player) {    	
		mapGridView.setAdapter(new MapAdapter(this, map, player.getColor()));
		mapGridView.setOnItemClickListener(mapTouchListener);
		mapGridView.setOnItemLongClickListener(mapLongTouchListener);
		graveYard1.setAdapter(new GraveYardAdapter(main, map, player1.getColor()));
		graveYard2.setAdapter(new GraveYardAdapter(main, map, player2.getColor()));
    }
    
    /**
     * Same grid adapter, but with -1 where a player's color would go; used once a flag falls,
     * before the end dialog. Listeners and graveyards are left unchanged.
     */
    private void showMap() {
		mapGridView.setAdapter(new MapAdapter(this, map, -1));
    }
    
    private void hideMap() {
		mapGridView.setAdapter(new MapAdapter(this, map, player0.getColor()));
    }
    
    // Clickable children consume the touch, so the grid's item listener is not called
    private void makeMapUnclickable() {
        // Only children that exist at this moment are changed; views the adapter creates later are
        // not affected.
        for (int i = 0; i < mapGridView.getChildCount(); i++) {
        	mapGridView.getChildAt(i).setClickable(true);
        }
    }
    
    /**
     * Ends the local turn: locks the board and hands the turn to showNextTurnDialog, which sends
     * it and waits for the reply. Action 0 is a move, 1 a battle.
     */
    private void switchPlayer(int action, int fromX, int fromY, int toX, int toY) {
    	makeMapUnclickable();
		showNextTurnDialog(action, fromX, fromY, toX, toY);
    }
	
    /**
     * Reveals both pawns at alpha 200 and resolves the battle in the map after 2 seconds, then
     * paints the outcome. After a further 500 ms it redraws and passes the turn as action 1. A
     * flag capture ends the game instead of passing the turn.
     */
    public void animateBattle(int attX, int attY, int defX, int defY) {
    	makeMapUnclickable();
    	final Pawn att = map.getPawn(attX, attY);
		final Pawn def = map.getPawn(defX, defY);
		final ImageView attIv = (ImageView) mapGridView
				.getChildAt(attX * mapSize + attY);
		final ImageView defIv = (ImageView) mapGridView
				.getChildAt(defX * mapSize + defY);
		
		attIv.setAlpha(200);
		defIv.setAlpha(200);
		// Both pawns show their own images, which reveals the defender during the 2-second wait.
		attIv.setImageResource(att.getDrawable());
		defIv.setImageResource(def.getDrawable());

		CountDownTimer battleTimer = new CountDownTimer(2000, 1000) {
			public void onTick(long millisUntilFinished) {	}
			public void onFinish() {
				// map.battle updates the map and names the outcome; the branches below only paint
				// the two squares to match it, and any other string paints nothing before the turn
				// passes.
				String res = map.battle(attX, attY, defX, defY);
				
				if  (res.equals("FLAG")) {
					// On "FLAG" the end dialog opens with player1 as winner, and sends the battle
					// to the peer as action 1.
					showMap();
					makeMapUnclickable();
					mapGridView.setOnItemClickListener(null);
					showEndGameDialog(player1,1,attX, attY, defX, defY);
					
				} else {
					
					if (res.equals("DRAWN")) {
						// DRAWN: both squares are emptied.
						attIv.setAlpha(50);
						defIv.setAlpha(50);
						attIv.setImageResource(R.drawable.ic_empty);
						defIv.setImageResource(R.drawable.ic_empty);
		
					} else if (res.equals("WIN")) {
						// WIN: the attacker's image moves onto the defender's square.
						attIv.setAlpha(50);
						defIv.setAlpha(255);
						attIv.setImageResource(R.drawable.ic_empty);
						defIv.setImageResource(att.getDrawable());
		
					} else if (res.equals("LOSS")) {
						// LOSS: the attacker's square empties and the defender's square shows
						// player2's hidden image.
						attIv.setAlpha(50);
						defIv.setAlpha(255);
						attIv.setImageResource(R.drawable.ic_empty);
						defIv.setImageResource(player2.getHiddenDrawable());
					}
					// The half-second pause keeps the outcome on screen before drawMap rebuilds
					// the board.
					CountDownTimer waitingTimer = new CountDownTimer(500, 500) {
						public void onTick(long millisUntilFinished) {
						}
						public void onFinish() {
							drawMap(player1);
							// Switch player
							switchPlayer(1, attX, attY, defX, defY);
						}
					};
					
					waitingTimer.start();
				}
			}
		};
		battleTimer.start();
    }
    
    /** The player2 user has attacked so animate the mapgridview */
    public void animateEnnemiesBattle(int attX, int attY, int defX, int defY) {
    	// Replays a battle the peer sent. Both timers start together, so the squares are revealed
    	// at 500 ms and the map resolves the battle at 2 s.
    	final Pawn att = map.getPawn(attX, attY);
		final Pawn def = map.getPawn(defX, defY);

		CountDownTimer waitingTimer = new CountDownTimer(500, 500) {
			public void onTick(long millisUntilFinished) {}
			public void onFinish() {
				// Locks the board so no tap can act while the peer's turn plays out.
				makeMapUnclickable();
				ImageView attIv = (ImageView) mapGridView.getChildAt(attX
						* mapSize + attY);
				ImageView defIv = (ImageView) mapGridView.getChildAt(defX
						* mapSize + defY);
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
				// Same outcomes as in animateBattle, but here a flag capture names player2 the
				// winner and sends action 1 back with the mirrored coordinates.
				if  (res.equals("FLAG")) {
					// won the flag
					showMap();
					makeMapUnclickable();
					mapGridView.setOnItemClickListener(null);
					showEndGameDialog(player2, 1,attX, attY, defX, defY);
					
				} else {
					drawMap(player1);
					// If player1 has no one-step move left, the game ends with player2 as winner,
					// and action 2 with zero coordinates is sent to the peer.
					if (getAllValidMoves(map,player1).size()==0){
						showEndGameDialog(player2, 2,0, 0, 0, 0);
					}
					saveGame();
				}
			}
		};
		battleTimer.start();
    }
    
    /** The player2 user has moved so animate the mapgridview */
    public void animateEnnemiesMove(int fromX, int fromY, int toX, int toY) {
    	// Replays a peer move: at 500 ms the source square is set to alpha 200, and at 2 s the map
    	// moves the pawn and the board is redrawn.
    	CountDownTimer waitingTimer = new CountDownTimer(500, 500) {
			public void onTick(long millisUntilFinished) {}
			public void onFinish() {
				makeMapUnclickable();
				((ImageView) mapGridView.getChildAt(fromX * mapSize + fromY))
						.setAlpha(200);
			}
		};
		waitingTimer.start();

		CountDownTimer moveTimer = new CountDownTimer(2000, 1000) {
			public void onTick(long millisUntilFinished) {}
			public void onFinish() {
				map.movePawn(fromX, fromY, toX, toY);
				// Draw map with new pawn position
				drawMap(player1);
				// if no move it is the end
				if (getAllValidMoves(map,player1).size()==0){
					// Action 2 with zero coordinates tells the peer the game is over.
					showEndGameDialog(player2, 2,0, 0, 0, 0);
				}
				saveGame();
			}
		};
		moveTimer.start();
    }
    
    /**
     * Marks reachable squares with alpha 100 and makes them unclickable, so taps on them reach
     * mapTouchListener; pawns of rank 0 or below get no marks. A Pawn.ECLAIREUR pawn scans each
     * direction up to the edge, a same-color pawn or a rank -3 square, and those stopping squares
     * are left unmarked. A square whose color is not 0 is marked and then ends the scan. Example:
     * with Y at 5, squares 4 and 3 empty and an enemy at 2, the leftward scan marks 4, 3 and 2.
     * Other pawns check only one neighbour on each side.
     */
    private void showingMovingPossibilities() {
		if (selectedPawn.getRank() > 0) {
			// Flag and bombs can not move...

			// left
			if (selectedPawnGridPosY > 0) {
				if (selectedPawn.getRank() == Pawn.ECLAIREUR) {
					for (int i = 1;
							selectedPawnGridPosY - i >= 0;
							i++) {
						Pawn testedPawn = map.getPawn(selectedPawnGridPosX,
								selectedPawnGridPosY - i);
						if (testedPawn.getColor() == selectedPawn.getColor()
								|| testedPawn.getRank() == -3){
							break;
						} else {
							// paint
							ImageView iv = (ImageView) mapGridView
									.getChildAt(selectedPawnGridPosX * mapSize
											+ selectedPawnGridPosY - i);
							iv.setAlpha(100);
							iv.setClickable(false);
							
							if (testedPawn.getColor() != 0) {
								// other color pawn
								break;
							}
						}	
					}
				} else {
					Pawn testedPawn = map.getPawn(selectedPawnGridPosX,
							selectedPawnGridPosY - 1);
					// The single neighbour is marked only if it is neither the mover's color nor
					// rank -3.
					if (testedPawn.getColor() != selectedPawn.getColor()
							&& testedPawn.getRank() != -3) {
						ImageView iv = (ImageView) mapGridView
								.getChildAt(selectedPawnGridPosX * mapSize
										+ selectedPawnGridPosY - 1);
						iv.setAlpha(100);
						iv.setClickable(false);
					}					
				}
			}
			
			// right
			if (selectedPawnGridPosY < mapSize - 1) {
				if (selectedPawn.getRank() == Pawn.ECLAIREUR) {
					for (int i = 1;
							selectedPawnGridPosY + i <= mapSize - 1;
							i++) {
						Pawn testedPawn = map.getPawn(selectedPawnGridPosX,
								selectedPawnGridPosY + i);
						if (testedPawn.getColor() == selectedPawn.getColor()
								|| testedPawn.getRank() == -3){
							break;
						} else {
				
							ImageView iv = (ImageView) mapGridView
									.getChildAt(selectedPawnGridPosX * mapSize
											+ selectedPawnGridPosY + i);
							iv.setAlpha(100);
							iv.setClickable(false);
							
							if (testedPawn.getColor() != 0) {
								// other color pawn
								break;
							}
						}	
					}
				} else {
					Pawn testedPawn = map.getPawn(selectedPawnGridPosX,
							selectedPawnGridPosY + 1);
					if (testedPawn.getColor() != selectedPawn.getColor()
							&& testedPawn.getRank() != -3) {
						ImageView iv = (ImageView) mapGridView
								.getChildAt(selectedPawnGridPosX * mapSize
										+ selectedPawnGridPosY + 1);
						iv.setAlpha(100);
						iv.setClickable(false);
					}					
				}
			}
			
			// up
			if (selectedPawnGridPosX > 0) {
				if (selectedPawn.getRank() == Pawn.ECLAIREUR) {
					for (int i = 1;
							selectedPawnGridPosX - i >= 0;
							i++) {
						Pawn testedPawn = map.getPawn(selectedPawnGridPosX - i,
								selectedPawnGridPosY);
						if (testedPawn.getColor() == selectedPawn.getColor()
								|| testedPawn.getRank() == -3){
							break;
						} else {
	
							ImageView iv = (ImageView) mapGridView
									.getChildAt((selectedPawnGridPosX - i)
											* mapSize + selectedPawnGridPosY);
							iv.setAlpha(100);
							iv.setClickable(false);
							if (testedPawn.getColor() != 0) {
								// other color pawn
								break;
							}
						}	
					}
				} else {
					Pawn testedPawn = map.getPawn(selectedPawnGridPosX - 1,
							selectedPawnGridPosY);
					if (testedPawn.getColor() != selectedPawn.getColor()
							&& testedPawn.getRank() != -3) {
						ImageView iv = (ImageView) mapGridView
								.getChildAt((selectedPawnGridPosX - 1)
										* mapSize + selectedPawnGridPosY);
						iv.setAlpha(100);
						iv.setClickable(false);
					}					
				}
			}
			
			// down
			if (selectedPawnGridPosX < mapSize - 1) {
				if (selectedPawn.getRank() == Pawn.ECLAIREUR) {
					for (int i = 1;
							selectedPawnGridPosX + i <= mapSize - 1;
							i++) {
						Pawn testedPawn = map.getPawn(selectedPawnGridPosX + i,
								selectedPawnGridPosY);
						if (testedPawn.getColor() == selectedPawn.getColor()
								|| testedPawn.getRank() == -3){
							break;
						} else {
	
							ImageView iv = (ImageView) mapGridView
									.getChildAt((selectedPawnGridPosX + i)
											* mapSize + selectedPawnGridPosY);
							iv.setAlpha(100);
							iv.setClickable(false);
							if (testedPawn.getColor() != 0) {
								// other color pawn
								break;
							}

						}	
					}
				} else {
					Pawn testedPawn = map.getPawn(selectedPawnGridPosX + 1,
							selectedPawnGridPosY);
					if (testedPawn.getColor() != selectedPawn.getColor()
							&& testedPawn.getRank() != -3) {
						ImageView iv = (ImageView) mapGridView
								.getChildAt((selectedPawnGridPosX + 1)
										* mapSize + selectedPawnGridPosY);
						iv.setAlpha(100);
						iv.setClickable(false);
					}					
				}
			}
		}
	}
    
    /**
     * Resets every existing square. player1's pawns are made unclickable so a tap can select them.
     * All other squares become clickable, which swallows taps on them until
     * showingMovingPossibilities frees them. Rank 0 squares get alpha 50 and the rest 255, which
     * also clears the 100 and 200 marks.
     */
    private void cleaningMovingPossibilities() {
		for (int i = 0; i < mapGridView.getChildCount(); i++) {
			ImageView iv = (ImageView) mapGridView.getChildAt(i);
			// Child i maps back to the map as row i / mapSize and column i % mapSize.
			Pawn testedPawn = map.getPawn(i / mapSize, i % mapSize);
			
			if (testedPawn.getColor() == player1.getColor()) {
				iv.setClickable(false);
			} else {
				iv.setClickable(true);
			}

			if (testedPawn.getRank() == 0) {
				// rank 0 squares are drawn faded
				iv.setAlpha(50);
			} else {
				iv.setAlpha(255);
			}			
		}
	}
    
	/**
	 * Shows a pawn's image, name, rank and spec in a dialog pinned to the top; the quantity view
	 * only gets the font, no text.
	 */
	private void showPawnDetails(Pawn pawn) {
		final Dialog dialog = new Dialog(this);
		LayoutInflater li = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View dialogView = li.inflate(R.layout.dialog_pawn_details, null);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE); // Hide the
																// default
																// title bar
		dialog.setContentView(dialogView);
		dialog.show();

		// Put the dialog on top
		Window window = dialog.getWindow();
		WindowManager.LayoutParams wlp = window.getAttributes();
		wlp.gravity = Gravity.TOP;
		// Clearing FLAG_DIM_BEHIND keeps the board at full brightness behind the dialog.
		wlp.flags &= ~WindowManager.LayoutParams.FLAG_DIM_BEHIND;
		window.setAttributes(wlp);

		ImageView pawnImage = (ImageView) dialog.findViewById(R.id.pawnImage);
		TextView pawnName = (TextView) dialog.findViewById(R.id.pawnName);
		TextView pawnRank = (TextView) dialog.findViewById(R.id.pawnRank);
		TextView pawnAmount = (TextView) dialog.findViewById(R.id.pawnQuantity);
		TextView pawnSpec = (TextView) dialog.findViewById(R.id.pawnSpec);
		pawnImage.setImageResource(pawn.getDrawable());
		pawnName.setText(getResources().getString(pawn.getName()));
		pawnRank.setText(getResources().getString(R.string.text_rank) + " "
				+ pawn.getRankStr());
		pawnSpec.setText(getResources().getString(pawn.getSpec()));

		// The font file path comes from the string resource R.string.font and is loaded from the
		// app's assets.
		Typeface font = Typeface.createFromAsset( getAssets(),
				getResources().getString(R.string.font) );
		pawnName.setTypeface(font);
		pawnRank.setTypeface(font);
		pawnAmount.setTypeface(font);
		pawnSpec.setTypeface(font);
	}
	
	/**
	 * Covers the screen with a waiting dialog and, on a new thread, listens once on clientUdpPort
	 * for the peer's first message. Only actions 0 and 1 are acted on; any other action dismisses
	 * the dialog and schedules nothing.
	 */
	private void waitFirstMove(){
		final Dialog dialog = new Dialog(this);
	
		LayoutInflater li = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View dialogView = li.inflate(R.layout.dialog_next_turn_wifi, null);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE); // Hide the
																// default
																// title bar
		dialog.setContentView(dialogView);
		// The dialog cannot be cancelled. It stays up until the background thread dismisses it on
		// receipt of a message or on a lost link.
		dialog.setCancelable(false);
		dialog.show();
		
		Typeface font = Typeface.createFromAsset(main.getAssets(), getResources()
				.getString(R.string.font));
		
		TextView txt = (TextView) dialog.findViewById(R.id.nextTurnDialogTextView);
		txt.setTypeface(font);
		TextView txt1 = (TextView) dialog.findViewById(R.id.TextView1);
		txt1.setTypeface(font);
		TextView txt2 = (TextView) dialog.findViewById(R.id.TextView2);
		txt2.setTypeface(font);
		
		ImageView winnerColor = (ImageView) dialog
				.findViewById(R.id.nextTurnColorImageView);
		// Shows player2's hidden image as the side whose turn it is.
		winnerColor.setImageResource(player2.getHiddenDrawable());

		Thread thread = new Thread( new Runnable() {

			@Override
			public void run() {
				// listen for the opponent's message
				byte[] buffer = new byte[msgSize];
				try {
					// Created unbound so that setReuseAddress can be applied before bind; the
					// option must be set before binding to take effect.
					clientUdpSocket = new DatagramSocket(null);
					clientUdpSocket.setReuseAddress(true);
					// Binds the wildcard address on clientUdpPort; receive below blocks with no
					// timeout until a datagram arrives.
					clientUdpSocket.bind(new InetSocketAddress(clientUdpPort));
					DatagramPacket packetReceived = new DatagramPacket(buffer,
							buffer.length);
					clientUdpSocket.receive(packetReceived);
					// Only getLength() bytes are decoded, so the rest of the 65536-byte buffer is
					// ignored.
					String receive = new String(packetReceived.getData(), 0,
							packetReceived.getLength());
					
					clientUdpSocket.close();
					dialog.dismiss();

					// received coordinates are mirrored for this side
					String[] tab = receive.split(":");
					// Expects at least five colon-separated numbers, action first; fewer fields or
					// non-numbers throw, and the catch below treats that as a lost link. With
					// mapSize 10, "0:6:3:5:3" becomes a move from (3, 6) to (4, 6).
					final int action = Integer.parseInt(tab[0]);
					final int fromX = mirroredCoordinate(tab[1]);
					final int fromY = mirroredCoordinate(tab[2]);
					final int toX = mirroredCoordinate(tab[3]);
					final int toY = mirroredCoordinate(tab[4]);
					
					if (action == 0) {
						// The map and views are only touched on the UI thread, so the replay is
						// posted there.
						main.runOnUiThread(new Runnable() {
							public void run() {
								drawMap(player1);
								// animate player2 move
								animateEnnemiesMove(fromX, fromY, toX, toY);
							}
						});
					} else if (action == 1) {
						main.runOnUiThread(new Runnable() {
							public void run() {
								drawMap(player1);
								// animate player2 battle
								animateEnnemiesBattle(fromX, fromY, toX, toY);
							}
						});
					}
				} catch (Exception e) {
					// Any failure, on the network or in parsing, closes the socket and ends the
					// game through connectionLost.
					connectionLost(dialog);
				}
			}
		});
		thread.start();
	}

	/**
	 * Sends the local turn to the peer, then waits on the same socket for the peer's turn while a
	 * non-cancelable dialog is shown. Replies are handled as in waitFirstMove, plus action 2,
	 * which names player1 the winner.
	 */
	private void showNextTurnDialog(final int action, final int fromX,
			final int fromY, final int toX, final int toY) {
		final Dialog dialog = new Dialog(this);
		LayoutInflater li = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View dialogView = li.inflate(R.layout.dialog_next_turn_wifi, null);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE); // Hide the
																// default
																// title bar
		dialog.setContentView(dialogView);
		dialog.setCancelable(false);
		dialog.show();

		Typeface font = Typeface.createFromAsset(main.getAssets(), getResources()
				.getString(R.string.font));
		
		TextView txt = (TextView) dialog.findViewById(R.id.nextTurnDialogTextView);
		txt.setTypeface(font);
		TextView txt1 = (TextView) dialog.findViewById(R.id.TextView1);
		txt1.setTypeface(font);
		TextView txt2 = (TextView) dialog.findViewById(R.id.TextView2);
		txt2.setTypeface(font);
		
		ImageView winnerColor = (ImageView) dialog
				.findViewById(R.id.nextTurnColorImageView);
		winnerColor.setImageResource(player2.getHiddenDrawable());

		Thread thread = new Thread( new Runnable() {

			@Override
			public void run() {
				
				try {
					clientUdpSocket = new DatagramSocket(null);
					clientUdpSocket.setReuseAddress(true);
					// Bound before sending, so the peer's reply to clientUdpPort arrives on this
					// same socket.
					clientUdpSocket.bind(new InetSocketAddress(clientUdpPort));
					// send data to server
					sendMessage(action+ ":" + fromX+":"+fromY+":"+toX+":"+toY, clientUdpSocket, InetAddress.getByName(ip), hostUdpPort);
					// wait for the opponent's answer
					byte[] buffer = new byte[msgSize];

					DatagramPacket packetReceived = new DatagramPacket(buffer,
							buffer.length);
					clientUdpSocket.receive(packetReceived);
					String receive = new String(packetReceived.getData(), 0,
							packetReceived.getLength());
					
					clientUdpSocket.close();
					dialog.dismiss();

					// received coordinates are mirrored for this side
					String[] tab = receive.split(":");
					// These locals shadow the method's parameters, which held the outgoing turn;
					// from here on the names refer to the incoming one.
					final int action = Integer.parseInt(tab[0]);
					final int fromX = mirroredCoordinate(tab[1]);
					final int fromY = mirroredCoordinate(tab[2]);
					final int toX = mirroredCoordinate(tab[3]);
					final int toY = mirroredCoordinate(tab[4]);
					if (action == 0) {
						main.runOnUiThread(new Runnable() {
							public void run() {
								drawMap(player1);
								// animate player2 move
								animateEnnemiesMove(fromX, fromY, toX, toY);
							}
						});
					} else if (action == 1) {
						main.runOnUiThread(new Runnable() {
							public void run() {
								drawMap(player1);
								// animate player2 battle
								animateEnnemiesBattle(fromX, fromY, toX, toY);
							}
						});
					} else if (action == 2) {
						main.runOnUiThread(new Runnable() {
							public void run() {
								// The peer reported it has no moves, so player1 wins;
								// showEndGameDialog also sends action 2 back with zero
								// coordinates.
								showEndGameDialog(player1,2,0, 0, 0, 0);
							}
						});		
					}
				}  catch (Exception e) {
					e.printStackTrace();
					connectionLost(dialog);
				}
			}
		});
		thread.start();
	}
	
	/**
	 * Shows the winner's hidden image in a non-cancelable dialog whose close button ends the
	 * activity. On a new thread it sends one final message to the peer without waiting for a
	 * reply. Action 1 carries the flag battle's coordinates; action 2 carries zeros.
	 */
	private void showEndGameDialog(final Player player, final int action, final int fromX,
			final int fromY, final int toX, final int toY) {
    	final Dialog dialog = new Dialog(this);
    
    	LayoutInflater li = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View dialogView = li.inflate(R.layout.dialog_end_game, null);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE); // Hide the
																// default
																// title bar
		dialog.setContentView(dialogView);
		dialog.setCancelable(false);
		dialog.show();

		Typeface font = Typeface.createFromAsset(main.getAssets(), getResources()
				.getString(R.string.font));
		
		TextView txt = (TextView) dialog.findViewById(R.id.endGameDialogTextView);
		txt.setTypeface(font);
		TextView txt1 = (TextView) dialog.findViewById(R.id.TextView1);
		txt1.setTypeface(font);
		TextView txt2 = (TextView) dialog.findViewById(R.id.TextView2);
		txt2.setTypeface(font);
		
		ImageView winnerColor = (ImageView) dialog
				.findViewById(R.id.winnerColorImageView);
		winnerColor.setImageResource(player.getHiddenDrawable());

		ImageView closeEndGameDialogButton = (ImageView) dialog.findViewById(R.id.closeEndGameDialogButton);
		closeEndGameDialogButton.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				dialog.dismiss();
				closeGame();
			}
		});

		Thread thread = new Thread( new Runnable() {

			@Override
			public void run() {
				
				try {
					clientUdpSocket = new DatagramSocket(null);
					clientUdpSocket.setReuseAddress(true);
					// As in showNextTurnDialog, this socket binds clientUdpPort locally and sends
					// to the peer's hostUdpPort.
					clientUdpSocket.bind(new InetSocketAddress(clientUdpPort));
					
					// action may be a move, a battle or the end of the game
					sendMessage(action+ ":" + fromX+":"+fromY+":"+toX+":"+toY, clientUdpSocket, InetAddress.getByName(ip), hostUdpPort);
				
					// No reply is expected, so the socket is closed right after the send.
					clientUdpSocket.close();
					
				}  catch (Exception e) {
					e.printStackTrace();
					clientUdpSocket.close();
				}
			}
		});
		thread.start();        
    }
	
	/**
	 * Asks before leaving: the ok button ends the activity through closeGame, while cancel only
	 * dismisses the dialog and the game goes on.
	 */
	private void showQuitGameDialog() {
		final Dialog dialog = new Dialog(this);
	
		LayoutInflater li = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View dialogView = li.inflate(R.layout.dialog_quit_game, null);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE); // Hide the
																// default
																// title bar
		dialog.setContentView(dialogView);
		dialog.setCancelable(false);
		dialog.show();

		Typeface font = Typeface.createFromAsset(main.getAssets(), getResources()
				.getString(R.string.font));
		
		TextView txt = (TextView) dialog.findViewById(R.id.quitGameDialogTextView);
		txt.setTypeface(font);
		
		ImageView quitGameDialogButton = (ImageView) dialog.findViewById(R.id.okQuitGameDialogButton);
		quitGameDialogButton.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				dialog.dismiss();
				closeGame();
			}
		});
		
		ImageView cancelGameDialogButton = (ImageView) dialog.findViewById(R.id.cancelQuitGameDialogButton);
		cancelGameDialogButton.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
	}
    
    private void saveGame() {
    }
    
    private int mirroredCoordinate(String value) {
    	// Both axes are flipped, turning the opponent's board half a turn. With mapSize 10, a
    	// received 2 becomes 7 and 0 becomes 9. Results outside 0..mapSize-1 throw
    	// NumberFormatException, which the receiving thread's catch turns into a lost link.
    	int coordinate = mapSize - 1 - Integer.parseInt(value);
    	if (coordinate < 0 || coordinate >= mapSize) {
    		throw new NumberFormatException("Coordinate out of range: " + value);
    	}
    	return coordinate;
    }
    
    /**
     * The link is lost: release the socket, say so, close the waiting dialog and end the game.
     */
    private void connectionLost(final Dialog dialog) {
    	// DatagramSocket.close has no effect on a socket that is already closed, so closing again
    	// here is harmless.
    	clientUdpSocket.close();
    	Util.showToast(main, "Connection failed !");
    	// This runs on a network thread, so dismissing the dialog and closing the game are posted
    	// to the UI thread.
    	main.runOnUiThread(new Runnable() {
    		public void run() {
    			dialog.dismiss();
    			closeGame();
    		}
    	});
    }
    
    /**
     * Encodes the text as UTF-8 and sends it as a single datagram to ip:port; any failure is
     * rethrown to the caller's catch.
     */
    private void sendMessage(String msg, DatagramSocket socket, InetAddress ip,int port) throws Exception {
    	byte[] byteMessage;
        DatagramPacket packetToSend;        
        try {
			byteMessage = msg.getBytes("UTF-8");
	        packetToSend = new DatagramPacket(byteMessage, byteMessage.length, ip, port);
			socket.send(packetToSend);
		} catch (Exception e) {
			// The caller learns of the failure
			throw e;
		}
    }
    
    /**
     * Every call to finish, including the default one from the back button, shows the quit dialog
     * instead of closing; closeGame is the real exit.
     */
    @Override
    public void finish() {
    	showQuitGameDialog();
    }
    
    public void closeGame() {
    	// Calls Activity.finish directly, bypassing the override above.
    	super.finish(); 	
    }
    
    /**
     * Lists one-step moves as {fromX, fromY, toX, toY} for every pawn of the player's color with
     * rank above 0; callers here only test whether the list is empty. A target is kept if it lies
     * on the board, is not rank -3 and does not hold the mover's color. For a pawn at (0, 0) with
     * mapSize 10, dir 1 gives toX -1 and dir 3 gives toY -1, and both are dropped. Longer
     * Pawn.ECLAIREUR steps are not listed; an emptiness check does not need them, since any such
     * step passes a free adjacent square first.
     */
    public ArrayList<int[]> getAllValidMoves(Map map, Player player) {
		ArrayList<int[]> validMoves = new ArrayList<int[]>();
		for (int fromX =0; fromX < mapSize; fromX++){
			for (int fromY =0; fromY < mapSize; fromY++){
				Pawn att = map.getPawn(fromX, fromY);
				if (att.getColor() ==player.getColor() && att.getRank()>0){
					// try all 4 directions
					for (int dir=0; dir <4;dir++){	
						int toX =0;
						int toY =0;
						// Directions 0 to 3 step down, up, right and left, using the same axes as
						// showingMovingPossibilities.
						if (dir==0){
							toX =fromX +1;
							toY =fromY;
						} else if (dir==1){
							toX =fromX -1;
							toY =fromY;
						} else if (dir==2){
							toX =fromX;
							toY =fromY+1;
						} else if (dir==3){
							toX =fromX;
							toY =fromY-1;
						}
						int[] move = {fromX,fromY,toX,toY};
						boolean validMove=true;
						// check bounds and the target square

						if (toX<=mapSize-1 && toX>=0 && toY<=mapSize-1 && toY>=0){
							if (map.getPawn(toX, toY).getRank()==-3){
								validMove=false;
							} else if (att.getColor() == map.getPawn(toX, toY).getColor()){
								validMove=false;
							}
						} else {
							validMove=false;
						}
						if (validMove){
							// Each kept move is also printed to standard output.
							System.out.println(move[0]+":"+move[1]+ " -> "+move[2]+":"+move[3]);
							validMoves.add(move);			
						}
					}
				}
			}
		}
		return validMoves;
	}
}
