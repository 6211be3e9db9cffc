/*
 * Runs the host side of a two-device Bluetooth game played with pawns on a square grid. onCreate
 * reads the map and the players from the launching intent, draws the board from player1's side,
 * and starts a thread that blocks until a guest opens an RFCOMM link. Each local turn is animated
 * with CountDownTimers, applied to the shared Map, and then sent as "action:fromX:fromY:toX:toY"
 * by showNextTurnDialog. That method keeps a dialog up while a background thread reads the guest's
 * reply and replays it through animateEnnemiesMove or animateEnnemiesBattle. A battle that returns
 * FLAG ends the game, and closeGame drops the link before the activity really finishes.
 */
package com.belbevik.the_attack;

import android.app.Activity;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;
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
import android.widget.Toast;

import com.belbevik.the_attack.core.Map;
import com.belbevik.the_attack.core.Pawn;
import com.belbevik.the_attack.core.Player;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.UUID;

public class BTHostGameActivity extends Activity {

	private String playerName;
	/**
	 * Side length of the square board; a GridView position p maps to row p / mapSize and column p
	 * % mapSize, and back as row*mapSize+column.
	 */
	private int mapSize;
	private int mapBackground;
	/**
	 * Built with id 0. A tap on a cell of its color is handled as a move to that cell, and the
	 * scout scan treats color 0 as a cell it can pass through.
	 */
	private Player player0;
	/**
	 * The host's own side: its pawns can be selected, and the board and long-press details are
	 * drawn for its color.
	 */
	private Player player1;
	/**
	 * The guest's side; its pawns are shown with its hidden drawable, and it is named the winner
	 * when the guest takes the flag.
	 */
	private Player player2;
	private Map map;
	private GridView mapGridView;
	private GridView graveYard1;
	private GridView graveYard2;
	/**
	 * Same object as this, kept for runOnUiThread and asset lookups from inner classes.
	 */
	private BTHostGameActivity main;
	/**
	 * Row and column of the selected pawn. The move timer reads them 500 ms after the tap, so they
	 * must not change before the move is sent.
	 */
	private int selectedPawnGridPosX;
	private int selectedPawnGridPosY;
	/**
	 * Null when nothing is selected; taps on free or enemy cells act only while this is set.
	 */
	private Pawn selectedPawn;
	
	private String ip;
	
	
	/**
	 * Null on a device without Bluetooth. waitConnection then fails on its first call, and the
	 * game closes.
	 */
	private BluetoothAdapter btAdapter;
	/**
	 * The socket and streams are set by waitConnection on a background thread; showNextTurnDialog
	 * writes to and reads from them, and hostDisconnect closes them.
	 */
	private BluetoothSocket hostSocket;
	private BluetoothServerSocket hostServerSocket;
	private InputStream hostInputStream;
	private OutputStream hostOutputStream;
	/**
	 * Size of the buffer for one read; each read is parsed as one whole message.
	 */
	private final static int msgSize = 65536;
	/**
	 * The guest must connect with this same UUID for accept() to pair the two devices.
	 */
	private static final UUID applicationUUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must come before setContentView, which Android requires for window features.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_solo_game);
		
		this.main = this;
		
		// Get Game and session informations
		Intent intent = getIntent();
		playerName = intent.getStringExtra("profile");
		// Falls back to a 10x10 board and the space background when the intent carries no values.
		this.mapSize = intent.getIntExtra("mapsize", 10);
		this.mapBackground = intent.getIntExtra("mapbackground", R.drawable.boardgame_space);
		this.player0 = new Player(0, this.mapSize);
		this.player1 = new Player(intent.getIntExtra("player1", 0), this.mapSize);
		this.player2 = new Player(intent.getIntExtra("player2", 0), this.mapSize);
		this.ip = intent.getStringExtra("ip");
		// The Map is built empty from the three players and then filled from the serialized map
		// string in the intent.
		this.map = new Map(this.player0, this.player1, this.player2, this.mapSize);
		this.map.readMap(intent.getStringExtra("map"));
		
		// Link with layout
		this.mapGridView = (GridView) this.findViewById(R.id.mapGridView);
		// One column per board column, so the flat GridView forms a square with mapSize*mapSize
		// cells.
		this.mapGridView.setNumColumns(this.mapSize);
		this.mapGridView.setBackgroundResource(this.mapBackground); //Set background map image
		this.graveYard1 = (GridView) this.findViewById(R.id.graveYard1GridView);
		this.graveYard1.setNumColumns(this.mapSize);
		this.graveYard2 = (GridView) this.findViewById(R.id.graveYard2GridView);
		this.graveYard2.setNumColumns(this.mapSize);
	
		// Bluetooth settings
		this.btAdapter = BluetoothAdapter.getDefaultAdapter();
		// Without an adapter only a toast is shown; the connection thread then fails and closes
		// the game.
		if(this.btAdapter == null){
			Toast.makeText(this, "Bluetooth unavailable !", 2000).show();
		}
		else if(!this.btAdapter.isEnabled()){
			Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
    		this.startActivityForResult(enableBtIntent, 2);
		}
		
		// The board is drawn from player1's side: its pawns are visible and the guest's are
		// hidden.
		drawMap(this.player1);
		
		// accept() blocks until a guest connects, so it runs off the UI thread; if no link is
		// made, the game closes.
		Thread p = new Thread(new Runnable(){
			@Override
			public void run(){
				boolean res = waitConnection();
				if(!res)
					closeGame(); // Impossible recevoir la connection	
			}});
		p.start();
		
	}
	
	/**
	 * Draw the map and graveyards
	 */
	private void drawMap(Player player){
		// Each call builds fresh adapters, so every cell view is recreated from the Map's current
		// state, and the touch listeners are attached again.
		this.mapGridView.setAdapter(new MapAdapter(this, this.map, player.getColor()));
		this.mapGridView.setOnItemClickListener(mapTouchListener);
		this.mapGridView.setOnItemLongClickListener(mapLongTouchListener);
		this.graveYard1.setAdapter(new GraveYardAdapter(main, this.map, this.player1.getColor()));
		this.graveYard2.setAdapter(new GraveYardAdapter(main, this.map, this.player2.getColor()));
	}
	
	private void showMap(){
		// Passing -1 instead of a player color draws every pawn face up; it is used only once a
		// flag has been taken.
		this.mapGridView.setAdapter(new MapAdapter(this, this.map, -1)); // Show other player pawns
	}
	
	private AdapterView.OnItemClickListener mapTouchListener = new AdapterView.OnItemClickListener(){
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			// Decodes the tapped cell; for example, with mapSize 10, position 37 gives X 3 and Y
			// 7.
			int X = position / BTHostGameActivity.this.mapSize;
			int Y = position % BTHostGameActivity.this.mapSize;
			Pawn touchedPawn = BTHostGameActivity.this.map.getPawn(X,Y);
						
			//Move selected pawn to empty case
			if(touchedPawn.getColor() == BTHostGameActivity.this.player0.getColor()){
				if(BTHostGameActivity.this.selectedPawn != null){
					cleaningMovingPossibilities();
					// No other tap until the move is sent: it would change the stored origin.
					makeMapUnclickable();
					// The views are swapped on screen at once, while the Map itself is updated
					// only when the timer ends.
					ImageView fromIv = (ImageView) BTHostGameActivity.this.mapGridView.getChildAt(BTHostGameActivity.this.selectedPawnGridPosX*BTHostGameActivity.this.mapSize + BTHostGameActivity.this.selectedPawnGridPosY);
					ImageView toIv = (ImageView) BTHostGameActivity.this.mapGridView.getChildAt(BTHostGameActivity.this.mapSize*X + Y);
					fromIv.setAlpha(50);
					toIv.setAlpha(255);
					fromIv.setImageResource(R.drawable.ic_empty);
					toIv.setImageResource(BTHostGameActivity.this.selectedPawn.getDrawable());
					
					BTHostGameActivity.this.selectedPawn = null;
										
					// After 500 ms the Map applies the move, the board is redrawn, and the move is
					// sent to the guest as action 0.
					CountDownTimer waitingTimer = new CountDownTimer(500, 500){
						@Override
						public void onTick(long millisUntilFinished) {}

						@Override
						public void onFinish() {
							BTHostGameActivity.this.map.movePawn(BTHostGameActivity.this.selectedPawnGridPosX, BTHostGameActivity.this.selectedPawnGridPosY, X, Y);
							drawMap(BTHostGameActivity.this.player1);
							BTHostGameActivity.this.saveGame();
							switchPlayer(0, BTHostGameActivity.this.selectedPawnGridPosX, BTHostGameActivity.this.selectedPawnGridPosY, X, Y);
						}	
					};waitingTimer.start();
				}					
			}
			
			//Select ally pawn
			else if(touchedPawn.getColor() == BTHostGameActivity.this.player1.getColor()){							
				// Reselecting another ally first restores the previous pawn to full opacity and
				// clears its highlighted targets.
				if(BTHostGameActivity.this.selectedPawn != null){
					cleaningMovingPossibilities();
					ImageView iv = (ImageView) BTHostGameActivity.this.mapGridView.getChildAt(BTHostGameActivity.this.selectedPawnGridPosX*BTHostGameActivity.this.map.getSize() + BTHostGameActivity.this.selectedPawnGridPosY);
					iv.setAlpha(255);
				}
				BTHostGameActivity.this.selectedPawn = touchedPawn;
				BTHostGameActivity.this.selectedPawnGridPosX = X;
				BTHostGameActivity.this.selectedPawnGridPosY = Y;
				ImageView iv = (ImageView) view;
				// Alpha 200 marks the selected pawn, and 100 marks the cells it can reach.
				iv.setAlpha(200);
				showingMovingPossibilities();
			}
			
			//Select ennemy pawn
			else if(touchedPawn.getColor() == BTHostGameActivity.this.player2.getColor()){							
				// An enemy cell delivers a click only when it was highlighted as a target, so this
				// starts an attack from the stored origin.
				if(BTHostGameActivity.this.selectedPawn != null){
					cleaningMovingPossibilities();
					BTHostGameActivity.this.selectedPawn = null;
					animateBattle(BTHostGameActivity.this.selectedPawnGridPosX, BTHostGameActivity.this.selectedPawnGridPosY, X, Y);
				}			
			}
		}};
	
	/**
	 * A clickable child consumes its own touches, so the GridView's item click never fires for it.
	 * Making every cell clickable therefore blocks board input until cleaningMovingPossibilities
	 * or showingMovingPossibilities clears the flag on chosen cells.
	 */
	private void makeMapUnclickable(){
		for(int i=0; i<this.mapGridView.getChildCount(); i++){
			this.mapGridView.getChildAt(i).setClickable(true);
		}
	}
	
	/**
	 * action is 0 for a move and 1 for a battle; the board is locked while the dialog waits for
	 * the guest's answer.
	 */
	private void switchPlayer(int action, int fromX, int fromY, int toX, int toY){
		makeMapUnclickable();
		showNextTurnDialog(action, fromX, fromY, toX, toY);
	}

	/**
	 * Shows both pawns face up at alpha 200 for two seconds, then lets Map.battle decide the
	 * result and update the board.
	 */
	public void animateBattle(final int attX, final int attY, final int defX, final int defY){
		makeMapUnclickable();
		final Pawn att = BTHostGameActivity.this.map.getPawn(attX,attY);
		final Pawn def = BTHostGameActivity.this.map.getPawn(defX,defY);
		final ImageView attIv = (ImageView) BTHostGameActivity.this.mapGridView.getChildAt(BTHostGameActivity.this.map.getSize()*attX + attY);
		final ImageView defIv = (ImageView) BTHostGameActivity.this.mapGridView.getChildAt(BTHostGameActivity.this.map.getSize()*defX + defY);
		attIv.setAlpha(200);
		defIv.setAlpha(200);
		attIv.setImageResource(att.getDrawable());
		defIv.setImageResource(def.getDrawable());
		CountDownTimer battleTimer = new CountDownTimer(2000, 1000){

			@Override
			public void onTick(long millisUntilFinished) {}

			@Override
			public void onFinish() {
				String res = BTHostGameActivity.this.map.battle(attX, attY, defX, defY);
				// FLAG means the host won. The board is revealed, taps are disabled for good, and
				// the final battle is sent from showEndGameDialog instead of switchPlayer.
				if(res.equals("FLAG")){
					showMap();
					makeMapUnclickable();
					BTHostGameActivity.this.mapGridView.setOnItemClickListener(null);
					BTHostGameActivity.this.showEndGameDialog(BTHostGameActivity.this.player1, attX, attY, defX, defY);
				}
				else{
					if(res.equals("DRAWN")){
						attIv.setAlpha(50);
						defIv.setAlpha(50);
						attIv.setImageResource(R.drawable.ic_empty);
						defIv.setImageResource(R.drawable.ic_empty);
					}
					else if(res.equals("WIN")){
						attIv.setAlpha(50);
						defIv.setAlpha(255);
						attIv.setImageResource(R.drawable.ic_empty);
						defIv.setImageResource(att.getDrawable());
					}
					else if(res.equals("LOSS")){
						attIv.setAlpha(50);
						defIv.setAlpha(255);
						attIv.setImageResource(R.drawable.ic_empty);
						defIv.setImageResource(BTHostGameActivity.this.player2.getHiddenDrawable());
					}
					//Timer d'attente de résultat avant de faire la Grid View
					CountDownTimer waitingTimer = new CountDownTimer(500, 500){
						@Override
						public void onTick(long millisUntilFinished) {}
	
						@Override
						public void onFinish() {
							// After a further 500 ms the board is rebuilt from the Map, and the
							// battle is sent to the guest as action 1.
							drawMap(BTHostGameActivity.this.player1);
							switchPlayer(1, attX, attY, defX, defY);
						}	
					};waitingTimer.start();				
				}
			}	
		};battleTimer.start();
	}
	
	/**
	 * Replays a guest attack. Both timers start together, so the pawns are revealed at 0.5 s and
	 * the battle is resolved at 2 s.
	 */
	public void animateEnnemiesBattle(final int attX, final int attY, final int defX, final int defY){
		final Pawn att = BTHostGameActivity.this.map.getPawn(attX,attY);
		final Pawn def = BTHostGameActivity.this.map.getPawn(defX,defY);
		
		CountDownTimer waitingTimer = new CountDownTimer(500, 500){
			@Override
			public void onTick(long millisUntilFinished) {}

			@Override
			public void onFinish() {
				makeMapUnclickable();
				ImageView attIv = (ImageView) BTHostGameActivity.this.mapGridView.getChildAt(attX * BTHostGameActivity.this.map.getSize() + attY);
				ImageView defIv = (ImageView) BTHostGameActivity.this.mapGridView.getChildAt(defX * BTHostGameActivity.this.map.getSize() + defY);
				attIv.setAlpha(200);
				defIv.setAlpha(200);
				attIv.setImageResource(att.getDrawable());
				defIv.setImageResource(def.getDrawable());
			}	
		};waitingTimer.start();
		
		CountDownTimer battleTimer = new CountDownTimer(2000, 1000){
			@Override
			public void onTick(long millisUntilFinished) {}
	
			@Override
			public void onFinish() {
				String res = BTHostGameActivity.this.map.battle(attX, attY, defX, defY);
				if(res.equals("FLAG")){
					showMap();
					makeMapUnclickable();
					BTHostGameActivity.this.mapGridView.setOnItemClickListener(null);
					// The guest took the flag, so player2 is shown as the winner;
					// showEndGameDialog sends nothing in that case.
					BTHostGameActivity.this.showEndGameDialog(player2, attX, attY, defX, defY);
				}
				else{						
					// Redrawing restores the normal board with player1's pawns selectable, which
					// hands the turn back to the host.
					drawMap(BTHostGameActivity.this.player1);
					saveGame();
				}
			}	
		};battleTimer.start();
	}
	
	/**
	 * Ennemy move pawn
	 */
	public void animateEnnemiesMove(final int fromX, final int fromY, final int toX, final int toY){
		// Highlights the origin cell at 0.5 s, and the parallel 2 s timer then applies the move
		// and redraws.
		CountDownTimer waitingTimer = new CountDownTimer(500, 500){
			@Override
			public void onTick(long millisUntilFinished) {
			}
			@Override
			public void onFinish() {
				makeMapUnclickable();
				ImageView iv = (ImageView) BTHostGameActivity.this.mapGridView.getChildAt(fromX * BTHostGameActivity.this.map.getSize() + fromY);
				iv.setAlpha(200);
			}	
		};waitingTimer.start();
		
		CountDownTimer moveTimer = new CountDownTimer(2000, 1000){

			@Override
			public void onTick(long millisUntilFinished) {}
			
			@Override
			public void onFinish() {
				BTHostGameActivity.this.map.movePawn(fromX, fromY, toX, toY);
				drawMap(BTHostGameActivity.this.player1);
				saveGame();
			}	
		};moveTimer.start();
	}
	
	/**
	 * Prepare pawn for moving select possible case
	 */
	private void showingMovingPossibilities(){
		// Pawns with rank 0 or below never move, so nothing is highlighted for them.
		if(this.selectedPawn.getRank()>0){
			// The four blocks check left (Y-1), right (Y+1), up (X-1) and down (X+1), each only
			// when the pawn is not on that edge.
			if(this.selectedPawnGridPosY>0){
				// A scout walks outward in a straight line. Each cell that is neither its own
				// color nor rank -3 is highlighted. The walk goes past free cells (color 0) and
				// stops after the first enemy, or at the first blocked cell without highlighting
				// it.
				if(this.selectedPawn.getRank()==Pawn.ECLAIREUR){
					for(int i=1; selectedPawnGridPosY-i>=0; i++){
						Pawn p = BTHostGameActivity.this.map.getPawn(selectedPawnGridPosX, selectedPawnGridPosY-i);
						// For example, a scout at (4,4) with (4,3) and (4,2) free and an enemy at
						// (4,1) gets those three cells highlighted, and the walk stops there.
						if((p.getColor()!=this.selectedPawn.getColor())&&(p.getRank()!=-3)){
							ImageView iv = (ImageView) BTHostGameActivity.this.mapGridView.getChildAt(selectedPawnGridPosX*BTHostGameActivity.this.mapSize + selectedPawnGridPosY-i);
							iv.setAlpha(100);
							// Clearing clickable lets taps on this cell reach mapTouchListener.
							iv.setClickable(false);
							if(p.getColor()==0)
								continue;
						}
						break;
					}
				}
				else{
					// Any other moving pawn may step only to the one neighboring cell, under the
					// same color and rank -3 rules.
					Pawn p = BTHostGameActivity.this.map.getPawn(selectedPawnGridPosX, selectedPawnGridPosY-1);
					if((p.getColor()!=this.selectedPawn.getColor())&&(p.getRank()!=-3)){
						ImageView iv = (ImageView) BTHostGameActivity.this.mapGridView.getChildAt(selectedPawnGridPosX*BTHostGameActivity.this.mapSize + selectedPawnGridPosY-1);
						iv.setAlpha(100);
						iv.setClickable(false);
					}
				}
			}
			if(this.selectedPawnGridPosY<this.mapSize-1){
				if(this.selectedPawn.getRank()==Pawn.ECLAIREUR){
					for(int i=1; selectedPawnGridPosY+i<=BTHostGameActivity.this.mapSize-1; i++){
						Pawn p = BTHostGameActivity.this.map.getPawn(selectedPawnGridPosX, selectedPawnGridPosY+i);
						if((p.getColor()!=this.selectedPawn.getColor())&&(p.getRank()!=-3)){
							ImageView iv = (ImageView) BTHostGameActivity.this.mapGridView.getChildAt(selectedPawnGridPosX*BTHostGameActivity.this.mapSize + selectedPawnGridPosY+i);
							iv.setAlpha(100);
							iv.setClickable(false);
							if(p.getColor()==0)
								continue;
						}
						break;
					}
				}
				else{
					Pawn p = BTHostGameActivity.this.map.getPawn(selectedPawnGridPosX, selectedPawnGridPosY+1);
					if((p.getColor()!=this.selectedPawn.getColor())&&(p.getRank()!=-3)){
						ImageView iv = (ImageView) BTHostGameActivity.this.mapGridView.getChildAt(selectedPawnGridPosX*BTHostGameActivity.this.mapSize + selectedPawnGridPosY+1);
						iv.setAlpha(100);
						iv.setClickable(false);
					}
				}
			}
			if(this.selectedPawnGridPosX>0){
				if(this.selectedPawn.getRank()==Pawn.ECLAIREUR){
					for(int i=1; selectedPawnGridPosX-i>=0; i++){
						Pawn p = BTHostGameActivity.this.map.getPawn(selectedPawnGridPosX-i, selectedPawnGridPosY);
						if((p.getColor()!=this.selectedPawn.getColor())&&(p.getRank()!=-3)){
							ImageView iv = (ImageView) BTHostGameActivity.this.mapGridView.getChildAt((selectedPawnGridPosX-i)*BTHostGameActivity.this.mapSize + selectedPawnGridPosY);
							iv.setAlpha(100);
							iv.setClickable(false);
							if(p.getColor()==0)
								continue;
						}
						break;
					}
				}
				else{
					Pawn p = BTHostGameActivity.this.map.getPawn(selectedPawnGridPosX-1, selectedPawnGridPosY);
					if((p.getColor()!=this.selectedPawn.getColor())&&(p.getRank()!=-3)){
						ImageView iv = (ImageView) BTHostGameActivity.this.mapGridView.getChildAt((selectedPawnGridPosX-1)*BTHostGameActivity.this.mapSize + selectedPawnGridPosY);
						iv.setAlpha(100);
						iv.setClickable(false);
					}
				}
			}
			if(this.selectedPawnGridPosX<this.mapSize-1){
				if(this.selectedPawn.getRank()==Pawn.ECLAIREUR){
					for(int i=1; selectedPawnGridPosX+i<=BTHostGameActivity.this.mapSize-1; i++){
						Pawn p = BTHostGameActivity.this.map.getPawn(selectedPawnGridPosX+i, selectedPawnGridPosY);
						if((p.getColor()!=this.selectedPawn.getColor())&&(p.getRank()!=-3)){
							ImageView iv = (ImageView) BTHostGameActivity.this.mapGridView.getChildAt((selectedPawnGridPosX+i)*BTHostGameActivity.this.mapSize + selectedPawnGridPosY);
							iv.setAlpha(100);
							iv.setClickable(false);
							if(p.getColor()==0)
								continue;
						}
						// This is the last direction, so returning ends the scan just as break
						// would.
						return;
					}
				}
				else{
					Pawn p = BTHostGameActivity.this.map.getPawn(selectedPawnGridPosX+1, selectedPawnGridPosY);
					if((p.getColor()!=this.selectedPawn.getColor())&&(p.getRank()!=-3)){
						ImageView iv = (ImageView) BTHostGameActivity.this.mapGridView.getChildAt((selectedPawnGridPosX+1)*BTHostGameActivity.this.mapSize + selectedPawnGridPosY);
						iv.setAlpha(100);
						iv.setClickable(false);
					}
				}
			}
		}
	}

	/**
	 * Clean case prepared for moving pawn
	 */
	private void cleaningMovingPossibilities(){
		// Resets every cell. The host's pawns become tappable, and every other cell is blocked by
		// being made clickable. Rank-0 cells are dimmed to 50, and the rest are shown at full
		// opacity.
		for(int i=0; i<BTHostGameActivity.this.mapGridView.getChildCount(); i++){
			ImageView iv = (ImageView) BTHostGameActivity.this.mapGridView.getChildAt(i);
			Pawn p = BTHostGameActivity.this.map.getPawn(i / BTHostGameActivity.this.mapSize, i % BTHostGameActivity.this.mapSize);
			if(p.getColor()==BTHostGameActivity.this.player1.getColor())
				iv.setClickable(false);
			else
				iv.setClickable(true);
			if(p.getRank()==0)
				iv.setAlpha(50);
			else
				iv.setAlpha(255);
		}
	}
	
	private AdapterView.OnItemLongClickListener mapLongTouchListener = new AdapterView.OnItemLongClickListener(){
		@Override
		public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
			int X = position / BTHostGameActivity.this.mapSize;
			int Y = position % BTHostGameActivity.this.mapSize;
			Pawn p = BTHostGameActivity.this.map.getPawn(X, Y);
			// Details are shown only for the host's own pawns, so long-pressing a hidden enemy
			// reveals nothing; returning false leaves the long click unconsumed.
			if(p.getColor()==player1.getColor())
				showPawnDetails(p);
			return false;
		}};
	
	private void showPawnDetails(Pawn p){		
		Dialog dialog = new Dialog(this);
		LayoutInflater inflater = (LayoutInflater) this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View dialogView = inflater.inflate(R.layout.dialog_pawn_details, null);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(dialogView);		
		dialog.show();
		Window window = dialog.getWindow();
		// The dialog is placed at the top, and the dim flag is cleared so the board stays visible
		// under it.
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
		pawnName.setText(this.getResources().getString(p.getName()));
		// Produces the localized rank label followed by a space and the pawn's rank text.
		pawnRank.setText(new StringBuilder(this.getResources().getString(R.string.text_rank)).append(" ").append(p.getRankStr()).toString());
		pawnSpec.setText(this.getResources().getString(p.getSpec()));
		
		Typeface font = Typeface.createFromAsset(this.getAssets(), getResources().getString(R.string.font));
		pawnName.setTypeface(font);
		pawnRank.setTypeface(font);
		pawnAmount.setTypeface(font);
		pawnSpec.setTypeface(font);
	}
	
	private boolean waitConnection(){
		// Any failure, including a missing adapter or a failed accept(), returns false so the
		// caller can close the game.
		boolean res = false;
		try {
			// The server socket is kept in a field so hostDisconnect can close it later.
			this.hostServerSocket = this.btAdapter.listenUsingInsecureRfcommWithServiceRecord("test", applicationUUID);
			this.hostSocket = hostServerSocket.accept();
			this.hostInputStream = this.hostSocket.getInputStream();
			this.hostOutputStream = this.hostSocket.getOutputStream();
			res = true;
		} catch (Exception e) {}
		return res;
	}
	
	private boolean isOnMap(int x, int y){
		// Rejects coordinates outside 0..mapSize-1 on either axis; used on the guest's coordinates
		// after they are mirrored.
		return x >= 0 && x < this.mapSize && y >= 0 && y < this.mapSize;
	}
	
	private void hostDisconnect(){
		// Exceptions are swallowed, including those from fields that stay null when no link was
		// made, so closeGame still reaches super.finish.
		try{
			this.hostServerSocket.close();
			this.hostSocket.close();
			this.hostInputStream.close();
			this.hostOutputStream.close();
		}
		catch(Exception e){}
	}
	
	/**
	 * The link is lost: close the waiting dialog and, unless the player is already leaving, say
	 * so and leave the game.
	 */
	private void connectionLost(final Dialog dialog){
		this.main.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				dialog.dismiss();
				// If the activity is already finishing, closeGame already ran, so it is not run
				// again.
				if(!BTHostGameActivity.this.isFinishing()){
					Util.showToast(BTHostGameActivity.this.main, "Connection failed !");
					BTHostGameActivity.this.closeGame();
				}
			}});
	}

	/**
	 * Sends the host's turn and then blocks a background thread until the guest replies. The
	 * non-cancelable dialog covers the board while it waits.
	 */
	private void showNextTurnDialog(int action, int fromX, int fromY, int toX, int toY){
		Dialog dialog = new Dialog(this);
		LayoutInflater inflater = (LayoutInflater) this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View dialogView = inflater.inflate(R.layout.dialog_next_turn_wifi, null);
		
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(dialogView);
		dialog.setCancelable(false); // Can't be cancel
		dialog.show();
		
		Typeface font = Typeface.createFromAsset(this.main.getAssets(), getResources().getString(R.string.font));
		
		TextView txt = (TextView) dialog.findViewById(R.id.nextTurnDialogTextView);
		txt.setTypeface(font);

		TextView txt1 = (TextView) dialog.findViewById(R.id.TextView1);
		txt1.setTypeface(font);
		
		TextView txt2 = (TextView) dialog.findViewById(R.id.TextView2);
		txt2.setTypeface(font);
		
		ImageView winnerColor = (ImageView) dialog.findViewById(R.id.nextTurnColorImageView);
		// Shows player2's hidden image to mark whose turn it is.
		winnerColor.setImageResource(this.player2.getHiddenDrawable());
		
		Thread p = new Thread(new Runnable(){
			@Override
			public void run(){
				String receive;
				int i=0;
				try {
					// For example, a battle from (3,4) to (2,4) is sent as "1:3:4:2:4".
					String msg = new StringBuilder().append(action).append(":").append(fromX).append(":").append(fromY).append(":").append(toX).append(":").append(toY).toString(); // State sent to the guest
					BTHostGameActivity.this.hostOutputStream.write(msg.getBytes());
				} catch (Exception e1) {
					// If the send fails the link is gone: no reply is read and the game ends.
					connectionLost(dialog);
					return;
				}
				// Wait for the guest's move, retrying on a bad message; a lost link ends the game
				while(i==0){
					try{
						byte[] buffer = new byte[msgSize];
						// A return value of -1 means the stream has ended; it is turned into an
						// IOException so it is handled as a lost link.
						int length = BTHostGameActivity.this.hostInputStream.read(buffer, 0, buffer.length);
						if(length < 0) throw new IOException("link lost");
						receive = new String(buffer, 0, length);
						dialog.dismiss();
						// A message with fewer than five fields, or with a field that is not a
						// number, throws into the generic catch below, and the loop reads again.
						String tab[] = receive.split(":");
						final int action = Integer.parseInt(tab[0]);
						// Guest coordinates are mirrored
						final int fromX = BTHostGameActivity.this.mapSize - 1 - Integer.parseInt(tab[1]);
						final int fromY = BTHostGameActivity.this.mapSize - 1 - Integer.parseInt(tab[2]);
						final int toX = BTHostGameActivity.this.mapSize - 1 - Integer.parseInt(tab[3]);
						final int toY = BTHostGameActivity.this.mapSize - 1 - Integer.parseInt(tab[4]);
						// An off-board move is dropped, and the loop waits for another message.
						if(!isOnMap(fromX, fromY) || !isOnMap(toX, toY))
							continue;
						// Only actions 0 and 1 are replayed; any other value ends the wait without
						// changing the board.
						if(action == 0){
							// Rendre l'état à l'utilisateur
							BTHostGameActivity.this.main.runOnUiThread(new Runnable() {
						        @Override
						        public void run() {
						        	drawMap(BTHostGameActivity.this.player1);
						        	// Ennemy move pawn
						        	animateEnnemiesMove(fromX, fromY, toX, toY);
						        }});
						}
						else if(action == 1){
							// Rendre l'état à l'utilisateur
							BTHostGameActivity.this.main.runOnUiThread(new Runnable() {
						        @Override
						        public void run() {
						        	drawMap(BTHostGameActivity.this.player1);
						        	// Ennemy battle
						        	animateEnnemiesBattle(fromX, fromY, toX, toY);
						        }});
						}
						// Ends the wait; the next send happens only after the host plays again.
						i=1;
					}
					catch(IOException e){connectionLost(dialog); i=1;}
					catch(Exception e){i=0;}
				}
			}
		});
		p.start();
	}

	
	/**
	 * When the host took the flag, sends the final battle as action 1, so the guest sees it before
	 * its own end screen.
	 */
	private void showEndGameDialog(Player player, int fromX, int fromY, int toX, int toY){
		Dialog dialog = new Dialog(this);
		LayoutInflater inflater = (LayoutInflater) this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View dialogView = inflater.inflate(R.layout.dialog_end_game, null);

		
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(dialogView);
		dialog.setCancelable(false); // Can't be cancel
		dialog.show();

		Typeface font = Typeface.createFromAsset(this.main.getAssets(), getResources().getString(R.string.font));
		
		TextView txt = (TextView) dialog.findViewById(R.id.endGameDialogTextView);
		txt.setTypeface(font);
		
		TextView txt1 = (TextView) dialog.findViewById(R.id.TextView1);
		txt1.setTypeface(font);
		
		TextView txt2 = (TextView) dialog.findViewById(R.id.TextView2);
		txt2.setTypeface(font);
		
		ImageView winnerColor = (ImageView) dialog.findViewById(R.id.winnerColorImageView);
		// The winner's hidden image shows which side took the flag.
		winnerColor.setImageResource(player.getHiddenDrawable());
		
		ImageView closeEndGameDialogButton = (ImageView) dialog.findViewById(R.id.closeEndGameDialogButton);
		// Closing the dialog is the only way out, since it cannot be cancelled; it leads to
		// closeGame.
		closeEndGameDialogButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				dialog.dismiss();
				BTHostGameActivity.this.closeGame();
			}
		});
		
		Thread p = new Thread(new Runnable(){
			@Override
			public void run(){
				try {
					String msg = new StringBuilder().append("1").append(":").append(fromX).append(":").append(fromY).append(":").append(toX).append(":").append(toY).toString(); // State sent to the guest
					BTHostGameActivity.this.hostOutputStream.write(msg.getBytes());
				} catch (Exception e1) {
					e1.printStackTrace();
				}
			}});
		if(player == this.player1) p.start();
	}
	
	private void showQuitGameDialog(){
		Dialog dialog = new Dialog(this);
		LayoutInflater inflater = (LayoutInflater) this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View dialogView = inflater.inflate(R.layout.dialog_quit_game, null);

		
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(dialogView);
		dialog.setCancelable(false); // Can't be cancel
		dialog.show();

		Typeface font = Typeface.createFromAsset(this.main.getAssets(), getResources().getString(R.string.font));
		
		TextView txt = (TextView) dialog.findViewById(R.id.quitGameDialogTextView);
		txt.setTypeface(font);
		
		ImageView quitGameDialogButton = (ImageView) dialog.findViewById(R.id.okQuitGameDialogButton);
		// Confirming drops the link and leaves, while cancelling only closes the dialog and the
		// game goes on.
		quitGameDialogButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				dialog.dismiss();
				BTHostGameActivity.this.closeGame();
			}
		});

		ImageView cancelGameDialogButton = (ImageView) dialog.findViewById(R.id.cancelQuitGameDialogButton);
		cancelGameDialogButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
	}
		

	private void saveGame(){}

	@Override
	public void finish(){
		showQuitGameDialog();
	}
	
	public void closeGame(){
		// The Bluetooth link is closed before finishing, then the activity ends without showing
		// the quit dialog again.
		hostDisconnect();
		super.finish();
	}


}
