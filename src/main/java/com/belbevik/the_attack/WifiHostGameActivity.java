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

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;

/**
 * Host side of a two-device game over UDP. The host always plays and views the board as player1,
 * and the opponent's moves arrive as player2's.
 */
public class WifiHostGameActivity extends Activity {

	// Host and Client Ports for the Sockets
	private final static int hostUdpPort = 8011;
	/**
	 * The host binds hostUdpPort and sends every message to clientUdpPort, so the client must use
	 * the opposite pair.
	 */
	private final static int clientUdpPort = 8012;	
	/**
	 * 65536 bytes is larger than any UDP payload, so a received datagram always fits in the
	 * buffer.
	 */
	private final static int msgSize = 65536;
	
	private String ip;
	private DatagramSocket hostUdpSocket;
	private DatagramSocket clientUdpSocket;

	// Setting up attributes
	private Map map;
	private Player player0;
	private Player player1;
	private Player player2;
	private WifiHostGameActivity main;

	// For manipulation on the map and pawns
	private Pawn selectedPawn;
	/**
	 * Board row and column of the selected pawn. The move timer reads them after selectedPawn is
	 * cleared, so they must still hold the origin when it fires.
	 */
	private int selectedPawnGridPosX;
	private int selectedPawnGridPosY;
	private GridView mapGridView;
	private GridView graveYard1;
	private GridView graveYard2;
	private int mapSize;
	private int mapBackground;


	/******************************************************************************
	* Initialization Function - called when you start the activity  
	******************************************************************************/
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_solo_game);
		main=this;

		//Getting datas of the intent 
		Intent intent=getIntent();
		// If the extras are missing, the game falls back to a 10 by 10 board with the space
		// background.
		mapSize=intent.getIntExtra("mapsize",10);
		mapBackground=intent.getIntExtra("mapbackground",R.drawable.boardgame_space);
		player0=new Player(0,mapSize);
		player1=new Player(intent.getIntExtra("player1",0),mapSize);
		player2=new Player(intent.getIntExtra("player2",0),mapSize);
		ip = intent.getStringExtra("ip");


		// Map Settings
		map=new Map(player0,player1,player2,mapSize);
		map.readMap(intent.getStringExtra("map"));

		// Defining the main MAP where the action takes place
		mapGridView = (GridView) findViewById(R.id.mapGridView);
		mapGridView.setNumColumns(mapSize);
		// Adding the background image (if used) for the MAP
		mapGridView.setBackgroundResource(mapBackground);

		// Adding the two sides GRAVEYARDS for each player
		graveYard1 = (GridView) findViewById(R.id.graveYard1GridView);
		graveYard1.setNumColumns(mapSize);
		graveYard2 = (GridView) findViewById(R.id.graveYard2GridView);
		graveYard2.setNumColumns(mapSize);
		drawMap(player1);
	}

	/******************************************************************************
	* Drawing the MAP, the Graveyard and the adaptation function...
	******************************************************************************/
	private void drawMap(Player player){
		mapGridView.setAdapter(new MapAdapter(this, map, player.getColor()));
		mapGridView.setOnItemClickListener(mapTouchListener);
		mapGridView.setOnItemLongClickListener(mapLongTouchListener);
		graveYard1.setAdapter(new GraveYardAdapter(main, map, player1.getColor()));
		graveYard2.setAdapter(new GraveYardAdapter(main, map, player2.getColor()));
	}
	private void showMap(){
		mapGridView.setAdapter(new MapAdapter(this, map,-1));		
	}
	/**
	 * In a GridView a clickable child consumes the touch, so onItemClick does not fire for it.
	 * Marking every cell clickable blocks all taps until the cells are rebuilt or reset.
	 */
	private void makeMapUnclickable(){
		for(int i=0;i<mapGridView.getChildCount();i++){
			mapGridView.getChildAt(i).setClickable(true);				
		}
	}

	/******************************************************************************
	* Switching Turns function - switch from one player to another
	******************************************************************************/
	private void switchPlayer(int action, int fromX, int fromY, int toX, int toY){
		// Taps are blocked first, so the player cannot act again while waiting for the client's
		// reply.
		makeMapUnclickable();
		showNextTurnDialog(action, fromX, fromY, toX, toY);
	}

	/******************************************************************************
	* Battle Animation function - Visual Effect when a battle opens
	******************************************************************************/
	public void animateBattle(final int attX, final int attY,final int defX, final int defY){
		makeMapUnclickable();
		final Pawn att = map.getPawn(attX, attY);
		final Pawn def = map.getPawn(defX, defY);
		final ImageView attIv=(ImageView)mapGridView.getChildAt(attX*mapSize+attY);
		final ImageView defIv=(ImageView)mapGridView.getChildAt(defX*mapSize+defY);
		attIv.setAlpha(200);
		defIv.setAlpha(200);
		attIv.setImageResource(att.getDrawable());
		defIv.setImageResource(def.getDrawable());

		// Waiting a bit - before the fight happens
		CountDownTimer battleTimer=new CountDownTimer(2000,1000){
			public void onTick(long millisUntilFinished){}			
			public void onFinish(){
				// Only "FLAG", "DRAWN", "WIN" and "LOSS" update the cells. Any other result still
				// passes the turn.
				String res=map.battle(attX, attY, defX, defY);
				if(res.equals("FLAG")){
					showMap();
					makeMapUnclickable();
					mapGridView.setOnItemClickListener(null);
					// Action 1 means a flag capture. showEndGameDialog also sends this result to
					// the client.
					showEndGameDialog(player1, 1,attX,attY,defX,defY);
				}
				else {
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
						// On a win the attacker's image moves onto the defender's cell.
						defIv.setImageResource(att.getDrawable());
					}
					else if(res.equals("LOSS")){
						attIv.setAlpha(50);
						defIv.setAlpha(255);
						attIv.setImageResource(R.drawable.ic_empty);			
						// On a loss the defender stays in place, drawn with player2's hidden face.
						defIv.setImageResource(player2.getHiddenDrawable());
					}
					// Leaves the result on screen for half a second before the board is redrawn
					// and the turn handed over.
					CountDownTimer waitingTimer=new CountDownTimer(500,500){
						public void onTick(long millisUntilFinished){}			
						public void onFinish(){
							drawMap(player1);
							// Action 1 marks a battle, so the client replays it as one.
							switchPlayer(1, attX, attY, defX, defY);						
						}
					};
					waitingTimer.start();
				}
			}
		};
		battleTimer.start();
	}

	public void animateEnnemiesBattle(final int attX, final int attY, final int defX, final int defY){
		final Pawn att = map.getPawn(attX, attY);
		final Pawn def = map.getPawn(defX, defY);

		// Waiting a bit before showing the move
		CountDownTimer waitingTimer=new CountDownTimer(500,500){
			public void onTick(long millisUntilFinished){}			
			public void onFinish(){
				makeMapUnclickable();
				ImageView attIv=(ImageView)mapGridView.getChildAt(attX*mapSize+attY);
				ImageView defIv=(ImageView)mapGridView.getChildAt(defX*mapSize+defY);
				attIv.setAlpha(200);
				defIv.setAlpha(200);
				attIv.setImageResource(att.getDrawable());
				defIv.setImageResource(def.getDrawable());
			}
		};
		waitingTimer.start();
		// Waiting a bit - before the fight happens
		CountDownTimer battleTimer=new CountDownTimer(2000,1000){
			public void onTick(long millisUntilFinished){}			
			public void onFinish(){
				String res=map.battle(attX, attY, defX, defY);
				// If player 2 has captured the flag, he wins the game
				if(res.equals("FLAG")){
					showMap();
					makeMapUnclickable();
					mapGridView.setOnItemClickListener(null);
					showEndGameDialog(player2, 1,attX,attY,defX,defY);
				}
				else {
					drawMap(player1);
					// After the client's attack, if player1 has no legal step left, player2 wins
					// with action 2.
					if(getAllValidMoves(map,player1).size()==0){
						showEndGameDialog(player2,2,0,0,0,0);
					}
					saveGame();
				}
			}
		};
		battleTimer.start();
	}


	public void animateEnnemiesMove(final int fromX, final int fromY, final int toX, final int toY){

		// Waiting a bit before showing the move
		CountDownTimer waitingTimer=new CountDownTimer(500,500){
			public void onTick(long millisUntilFinished){}			
			public void onFinish(){
				makeMapUnclickable();
				ImageView fromIv=(ImageView)mapGridView.getChildAt(fromX*mapSize+fromY);
				fromIv.setAlpha(200);
			}
		};
		waitingTimer.start();
		CountDownTimer moveTimer=new CountDownTimer(2000,1000){
			public void onTick(long millisUntilFinished){}			
			public void onFinish(){
				map.movePawn(fromX, fromY, toX, toY);
				drawMap(player1);
				if(getAllValidMoves(map,player1).size()==0){
					showEndGameDialog(player2, 2, 0, 0, 0, 0);					
				}
				saveGame();
			}
		};
		moveTimer.start();
	}



	/******************************************************************************    
	* Movement Possibilities function - Show all the available move possibilities for the selected pawn
	******************************************************************************/
	private void showingMovingPossibilities() {
		// Only pawns with a positive rank can move. Rank 2 slides any number of cells in a
		// straight line, and every other rank steps one cell.
		if(selectedPawn.getRank()>0){
			// LEFT
			if(selectedPawnGridPosY>0){
				if(selectedPawn.getRank()==Pawn.ECLAIREUR){
					int i=1;
					while(selectedPawnGridPosY-i>=0){
						Pawn testedPawn=map.getPawn(selectedPawnGridPosX, (selectedPawnGridPosY-i));
						// The slide stops before a friendly pawn or a rank -3 obstacle, and
						// neither is marked.
						if(testedPawn.getColor()==selectedPawn.getColor() || testedPawn.getRank()==-3){
							break;
						}					
						else {
							// Reachable cells are dimmed to 100 and made non-clickable. Together
							// with the player's own pawns, they are then the only cells that pass
							// taps to onItemClick.
							ImageView iv = (ImageView)mapGridView.getChildAt(selectedPawnGridPosX*mapSize+selectedPawnGridPosY-i);
							iv.setAlpha(100);
							iv.setClickable(false);
							// A cell whose color is not 0 is still marked as a target, but the
							// slide cannot go past it.
							if(testedPawn.getColor()!=0){
								break;
							}
						}
						i++;
					}

				}
				else {
					Pawn testedPawn=map.getPawn(selectedPawnGridPosX, (selectedPawnGridPosY-1));
					// A single step may land on any cell except a friendly pawn or an obstacle.
					if(testedPawn.getColor()!=selectedPawn.getColor() && testedPawn.getRank()!=-3){
						ImageView iv = (ImageView)mapGridView.getChildAt(selectedPawnGridPosX*mapSize+selectedPawnGridPosY-1);
						iv.setAlpha(100);
						iv.setClickable(false);
					}
				}
			}

			// RIGHT
			if(selectedPawnGridPosY<mapSize-1){
				if(selectedPawn.getRank()==Pawn.ECLAIREUR){
					int i=1;
					while(selectedPawnGridPosY+i<=mapSize-1){
						Pawn testedPawn=map.getPawn(selectedPawnGridPosX, (selectedPawnGridPosY+i));
						if(testedPawn.getColor()==selectedPawn.getColor() || testedPawn.getRank()==-3){
							break;
						}					
						else {
							ImageView iv = (ImageView)mapGridView.getChildAt(selectedPawnGridPosX*mapSize+selectedPawnGridPosY+i);
							iv.setAlpha(100);
							iv.setClickable(false);
							if(testedPawn.getColor()!=0){
								break;
							}
						}
						i++;
					}

				}
				else {
					Pawn testedPawn=map.getPawn(selectedPawnGridPosX, (selectedPawnGridPosY+1));
					if(testedPawn.getColor()!=selectedPawn.getColor() && testedPawn.getRank()!=-3){
						ImageView iv = (ImageView)mapGridView.getChildAt(selectedPawnGridPosX*mapSize+selectedPawnGridPosY+1);
						iv.setAlpha(100);
						iv.setClickable(false);
					}
				}
			}


			// UP
			if(selectedPawnGridPosX>0){
				if(selectedPawn.getRank()==Pawn.ECLAIREUR){
					int i=1;
					while(selectedPawnGridPosX-i>=0){
						Pawn testedPawn=map.getPawn(selectedPawnGridPosX-i, selectedPawnGridPosY);
						if(testedPawn.getColor()==selectedPawn.getColor() || testedPawn.getRank()==-3){
							break;
						}					
						else {
							ImageView iv = (ImageView)mapGridView.getChildAt((selectedPawnGridPosX-i)*mapSize+selectedPawnGridPosY);
							iv.setAlpha(100);
							iv.setClickable(false);
							if(testedPawn.getColor()!=0){
								break;
							}
						}
						i++;
					}

				}
				else {
					Pawn testedPawn=map.getPawn(selectedPawnGridPosX-1, selectedPawnGridPosY);
					if(testedPawn.getColor()!=selectedPawn.getColor() && testedPawn.getRank()!=-3){
						ImageView iv = (ImageView)mapGridView.getChildAt((selectedPawnGridPosX-1)*mapSize+selectedPawnGridPosY);
						iv.setAlpha(100);
						iv.setClickable(false);
					}
				}
			}

			// DOWN
			if(selectedPawnGridPosX<mapSize-1){
				if(selectedPawn.getRank()==Pawn.ECLAIREUR){
					int i=1;
					while(selectedPawnGridPosX+i<=mapSize-1){
						Pawn testedPawn=map.getPawn(selectedPawnGridPosX+i, selectedPawnGridPosY);
						if(testedPawn.getColor()==selectedPawn.getColor() || testedPawn.getRank()==-3){
							break;
						}					
						else {
							ImageView iv = (ImageView)mapGridView.getChildAt((selectedPawnGridPosX+i)*mapSize+selectedPawnGridPosY);
							iv.setAlpha(100);
							iv.setClickable(false);
							if(testedPawn.getColor()!=0){
								break;
							}
						}
						i++;
					}

				}
				else {
					Pawn testedPawn=map.getPawn(selectedPawnGridPosX+1, selectedPawnGridPosY);
					if(testedPawn.getColor()!=selectedPawn.getColor() && testedPawn.getRank()!=-3){
						ImageView iv = (ImageView)mapGridView.getChildAt((selectedPawnGridPosX+1)*mapSize+selectedPawnGridPosY);
						iv.setAlpha(100);
						iv.setClickable(false);
					}
				}
			}
		}
	}

	/******************************************************************************
	* Cleaning Movement Possibilities function- Clean all possibilities for a pawn
	******************************************************************************/
	private void cleaningMovingPossibilities() {
		// Returns every cell to the idle state. Own pawns take taps and all other cells swallow
		// them, so the only possible action is a selection. Rank 0 cells are faded to 50.
		for(int i=0;i<mapGridView.getChildCount();i++){
			ImageView iv=(ImageView)mapGridView.getChildAt(i);
			// Child index i maps to row i / mapSize and column i % mapSize. With mapSize 10, index
			// 37 is row 3, column 7.
			Pawn testedPawn=map.getPawn(i/mapSize,i%mapSize);
			if(testedPawn.getColor()==player1.getColor()){
				iv.setClickable(false);
			}
			else iv.setClickable(true);
			if(testedPawn.getRank()==0){
				iv.setAlpha(50);
			}
			else iv.setAlpha(255);
		}
	}


	/******************************************************************************    
	* Map Touch Function - All the action happens here
	******************************************************************************/
	private AdapterView.OnItemClickListener mapTouchListener = new AdapterView.OnItemClickListener() {
		@Override 	  
		public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {
			final int X=(position/mapSize);
			final int Y=(position%mapSize);

			Pawn touchedPawn=map.getPawn(X,Y);			

			// If the player touches an empty cell
			if(touchedPawn.getColor()==player0.getColor()){	
				// If a pawn is selected, it moves to this cell
				if(selectedPawn!=null){
					cleaningMovingPossibilities();	


					final ImageView fromIv=(ImageView)mapGridView.getChildAt(selectedPawnGridPosX*mapSize+selectedPawnGridPosY);
					final ImageView toIv=(ImageView)mapGridView.getChildAt(X*mapSize+Y);
					// The move is drawn at once, but the map itself changes only when the timer
					// fires 500 ms later.
					fromIv.setAlpha(50);
					toIv.setAlpha(255);
					fromIv.setImageResource(R.drawable.ic_empty);			
					toIv.setImageResource(selectedPawn.getDrawable());
					// Only selectedPawn is cleared. The timer still reads selectedPawnGridPosX and
					// selectedPawnGridPosY as the origin, so the map blocks taps until it fires.
					selectedPawn=null;
					CountDownTimer waitingTimer=new CountDownTimer(500,500){
						public void onTick(long millisUntilFinished){}			
						public void onFinish(){
							map.movePawn(selectedPawnGridPosX, selectedPawnGridPosY, X, Y);
							drawMap(player1);
							saveGame();							
							// Action 0 tells the client this was a plain move.
							switchPlayer(0, selectedPawnGridPosX, selectedPawnGridPosY, X, Y);
						}
					};
					makeMapUnclickable();
					waitingTimer.start();
				}					
			}

			// If the player touches one of his own pawn (same color as him)
			else if(touchedPawn.getColor()==player1.getColor()){	
				// If a pawn has already been selected, the selection is removed
				if(selectedPawn!=null){
					// On re-selection, the previous highlights are cleared and the old pawn's
					// alpha restored before the new pawn is marked.
					cleaningMovingPossibilities();	
					ImageView iv=(ImageView)mapGridView.getChildAt(selectedPawnGridPosX*mapSize+selectedPawnGridPosY);
					iv.setAlpha(255);
				}					
				//Selecting the Pawn 
				selectedPawn=touchedPawn;
				selectedPawnGridPosX=X;
				selectedPawnGridPosY=Y;
				((ImageView)view).setAlpha(200);			
				showingMovingPossibilities();
			}

			// If the player touches an ennemy pawn. Attacking the pawn
			else if(touchedPawn.getColor()==player2.getColor() && selectedPawn!=null){		
				cleaningMovingPossibilities();
				// animateBattle takes the origin from the position fields, which clearing
				// selectedPawn leaves intact.
				selectedPawn=null;
				animateBattle(selectedPawnGridPosX, selectedPawnGridPosY, X, Y);	
			}
		}
	};

	/******************************************************************************    
	* Map Long Touch function - Show details for a pawn
	******************************************************************************/
	private AdapterView.OnItemLongClickListener mapLongTouchListener = new AdapterView.OnItemLongClickListener() 
	{  
		@Override
		public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
			int X=(position/mapSize);
			int Y=(position%mapSize);		
			Pawn touchedPawn=map.getPawn(X,Y);	

			// Showing the details for the pawns (only for the pawns of player 1)
			if(touchedPawn.getColor()==player1.getColor()){
				showPawnDetails(touchedPawn);
			}
			return false;
		}			 
	};

	/******************************************************************************
	* Pawn Details function - Show details for a pawn in function
	******************************************************************************/
	private void showPawnDetails(Pawn p){
		// Creating a new (manual) dialog box
		final Dialog dialog=new Dialog(this);
		LayoutInflater inflater=(LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View dialogView=inflater.inflate(R.layout.dialog_pawn_details, null);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(dialogView);				
		dialog.show();
		Window window =dialog.getWindow();
		WindowManager.LayoutParams wlp=window.getAttributes();
		wlp.gravity=Gravity.TOP;
		// Clears the dim-behind flag so the board stays fully visible under the details panel at
		// the top.
		wlp.flags &= ~WindowManager.LayoutParams.FLAG_DIM_BEHIND;
		window.setAttributes(wlp);

		ImageView pawnImage=(ImageView)dialog.findViewById(R.id.pawnImage);
		TextView pawnName=(TextView)dialog.findViewById(R.id.pawnName);
		TextView pawnRank=(TextView)dialog.findViewById(R.id.pawnRank);
		TextView pawnAmount=(TextView)dialog.findViewById(R.id.pawnQuantity);
		TextView pawnSpec=(TextView)dialog.findViewById(R.id.pawnSpec);

		pawnImage.setImageResource(p.getDrawable());
		pawnName.setText(getResources().getString(p.getName()));
		pawnRank.setText(getResources().getString(R.string.text_rank)+" "+p.getRankStr());
		pawnSpec.setText(getResources().getString(p.getSpec()));

		Typeface font = Typeface.createFromAsset(getAssets(),getResources().getString(R.string.font));
		pawnName.setTypeface(font);
		pawnRank.setTypeface(font);
		pawnAmount.setTypeface(font);
		pawnSpec.setTypeface(font);
	}

	/******************************************************************************
	* Next Turn function - sends the move to the client and waits for its answer
	******************************************************************************/
	private void showNextTurnDialog(final int action, final int fromX, final int fromY, final int toX, final int toY){
		// Creating a new (manual) dialog box
		final Dialog dialog=new Dialog(this);
		LayoutInflater inflater=(LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View dialogView=inflater.inflate(R.layout.dialog_next_turn_wifi, null);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(dialogView);	
		// The dialog cannot be cancelled. It stays until the client's answer arrives or the link
		// is lost.
		dialog.setCancelable(false);			
		dialog.show();

		Typeface font = Typeface.createFromAsset(main.getAssets(),getResources().getString(R.string.font));
		TextView txt = (TextView)dialog.findViewById(R.id.nextTurnDialogTextView);
		txt.setTypeface(font);
		TextView txt1 = (TextView)dialog.findViewById(R.id.TextView1);
		txt1.setTypeface(font);
		TextView txt2 = (TextView)dialog.findViewById(R.id.TextView2);
		txt2.setTypeface(font);
		ImageView winnerColor=(ImageView)dialog.findViewById(R.id.nextTurnColorImageView);
		winnerColor.setImageResource(player2.getHiddenDrawable());


		// Network I/O runs off the UI thread, and results come back through runOnUiThread because
		// views may only be changed on the UI thread.
		Thread p = new Thread(new Runnable() {
			@Override
			public void run() {
				try{
					// The socket is created unbound so that address reuse can be set before bind.
					// This lets port 8011 be bound again each turn right after the previous socket
					// closed, including by the end-game sender.
					hostUdpSocket=new DatagramSocket(null);
					hostUdpSocket.setReuseAddress(true);
					hostUdpSocket.bind(new InetSocketAddress(hostUdpPort));	
					// Wire format is "action:fromX:fromY:toX:toY" in the sender's own coordinates.
					// Action 0 is a move, 1 a battle and 2 the end of the game.
					String message=action+":"+fromX+":"+fromY+":"+toX+":"+toY;
					sendMessage(message,hostUdpSocket,InetAddress.getByName(ip),clientUdpPort);


					byte[] buffer = new byte[msgSize];
					DatagramPacket packetReceived = new DatagramPacket(buffer, buffer.length);
					String [] tab;
					do {
						// receive shrinks the packet length to the last datagram, so the length is
						// reset to the full buffer before each call.
						packetReceived.setLength(buffer.length);
						hostUdpSocket.receive(packetReceived);
						String receive = new String(packetReceived.getData(),0,packetReceived.getLength());
						tab = receive.split(":");
					} while(!isWellFormedMove(tab));
					hostUdpSocket.close();
					dialog.dismiss();

					final int action=Integer.parseInt(tab[0]);
					// The client sees the board turned by 180 degrees, so each coordinate c
					// becomes mapSize-1-c. With mapSize 10, client row 2 is host row 7.
					final int fromX=mapSize-1-Integer.parseInt(tab[1]);
					final int fromY=mapSize-1-Integer.parseInt(tab[2]);
					final int toX=mapSize-1-Integer.parseInt(tab[3]);
					final int toY=mapSize-1-Integer.parseInt(tab[4]);				

					// Action 2 from the client ends the game with player1 as the winner. Any other
					// action value is ignored.
					if(action==0){
						main.runOnUiThread(new Runnable(){
							@Override
							public void run() {
								drawMap(player1);
								animateEnnemiesMove(fromX, fromY, toX, toY);
							}
						});
					}
					else if(action==1){
						main.runOnUiThread(new Runnable(){
							@Override
							public void run() {
								drawMap(player1);
								animateEnnemiesBattle(fromX, fromY, toX, toY);
							}

						});
					}
					else if(action==2){
						main.runOnUiThread(new Runnable(){
							@Override
							public void run() {
								// This sends action 2 back to the client as well.
								showEndGameDialog(player1, 2, 0, 0, 0, 0);
							}

						});
					}
				} catch(Exception e){
					e.printStackTrace();
					// The link is lost: the game ends
					hostUdpSocket.close();
					Util.showToast(main, "Connection failed !");
					main.runOnUiThread(new Runnable(){
						@Override
						public void run() {
							dialog.dismiss();
							closeGame();
						}
					});
				}
			}
		});
		p.start();
	}


	/******************************************************************************
	* End Game function - shows end game dialog
	******************************************************************************/
	private void showEndGameDialog(final Player player, final int action, final int attX, final int attY, final int fromX, final int fromY){
		// Creating a new (manual) dialog box
		final Dialog dialog=new Dialog(this);
		LayoutInflater inflater=(LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View dialogView=inflater.inflate(R.layout.dialog_end_game, null);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(dialogView);	
		dialog.setCancelable(false);			
		dialog.show();

		Typeface font = Typeface.createFromAsset(main.getAssets(),getResources().getString(R.string.font));
		TextView txt = (TextView)dialog.findViewById(R.id.endGameDialogTextView);
		txt.setTypeface(font);
		TextView txt1 = (TextView)dialog.findViewById(R.id.TextView1);
		txt1.setTypeface(font);
		TextView txt2 = (TextView)dialog.findViewById(R.id.TextView2);
		txt2.setTypeface(font);
		ImageView winnerColor=(ImageView)dialog.findViewById(R.id.winnerColorImageView);
		winnerColor.setImageResource(player.getHiddenDrawable());
		ImageView closeEndGameDialogButton=(ImageView)dialog.findViewById(R.id.closeEndGameDialogButton);
		closeEndGameDialogButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
				closeGame();
			}
		});
		
		// The result is sent once and no reply is awaited.
		Thread p = new Thread(new Runnable() {
			@Override
			public void run() {
				try{
					hostUdpSocket=new DatagramSocket(null);
					hostUdpSocket.setReuseAddress(true);
					hostUdpSocket.bind(new InetSocketAddress(hostUdpPort));	
					// Uses the same wire format as a turn. Action 1 is a flag capture and 2 a side
					// left with no moves; for action 2 all coordinates are zero.
					String message=action+":"+attX+":"+attY+":"+fromX+":"+fromY;
					sendMessage(message,hostUdpSocket,InetAddress.getByName(ip),clientUdpPort);
					hostUdpSocket.close();					
				} catch(Exception e){
					e.printStackTrace();
					hostUdpSocket.close();
				}
			}
		});
		p.start();
	}

	/******************************************************************************
	* Show alert asking for quitting the game
	******************************************************************************/
	private void showQuitGameDialog(){
		// Creating a new (manual) dialog box
		final Dialog dialog=new Dialog(this);
		LayoutInflater inflater=(LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View dialogView=inflater.inflate(R.layout.dialog_quit_game, null);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(dialogView);	
		dialog.setCancelable(false);			
		dialog.show();

		Typeface font = Typeface.createFromAsset(main.getAssets(),getResources().getString(R.string.font));
		TextView txt = (TextView)dialog.findViewById(R.id.quitGameDialogTextView);
		txt.setTypeface(font);

		ImageView quitGameDialogButton=(ImageView)dialog.findViewById(R.id.okQuitGameDialogButton);
		quitGameDialogButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
				closeGame();
			}
		});

		ImageView cancelGameDialogButton=(ImageView)dialog.findViewById(R.id.cancelQuitGameDialogButton);
		cancelGameDialogButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
	}

	/******************************************************************************
	 * Save Game function - does nothing in network games
	 ******************************************************************************/
	private void saveGame(){
		
	}

	/******************************************************************************    
	* return function - Check if the user wants to close the app when pressing the return button
	******************************************************************************/
	@Override
	public void finish() {
		// The back button and any other call to finish() only ask for confirmation. closeGame() is
		// the real exit.
		showQuitGameDialog();
	}

	/******************************************************************************
	* Force the activity to close
	******************************************************************************/
	public void closeGame(){
		// Calls the Activity's own finish directly, skipping the confirmation override above.
		super.finish();
	}

	/******************************************************************************
	* Send Message function - Helper function to send a message through udp
	 * @param msg - the message
	 * @param udpSocket - the socket 
	 * @param remoteAddress - the adress of the remote device
	 * @param remotePort - the port of the remote device
	 ******************************************************************************/
	private boolean isWellFormedMove(String[] tab){
		// Accepts at least five fields and ignores any extra ones. The action may be any integer,
		// but all four coordinates must lie in 0..mapSize-1, so a mirrored coordinate stays on the
		// board.
		if(tab.length<5){
			return false;
		}
		try{
			Integer.parseInt(tab[0]);
			for(int i=1;i<5;i++){
				int v=Integer.parseInt(tab[i]);
				if(v<0 || v>=mapSize){
					return false;
				}
			}
		} catch(NumberFormatException e){
			return false;
		}
		return true;
	}

	/**
	 * Sends msg as one UTF-8 datagram. A failure is passed on to the caller, so a lost message
	 * is not taken for a sent one.
	 */
	private void sendMessage(final String msg, final DatagramSocket udpSocket, final InetAddress remoteAddress, final int remotePort) throws Exception{
		try{
			byte[] byteMessage = msg.getBytes("UTF-8");
			// Preparing the packet to send the message (with the address and port ready to receive the message)
			DatagramPacket packetToSend = new DatagramPacket(byteMessage, byteMessage.length, remoteAddress, remotePort);
			// Sending message
			udpSocket.send(packetToSend);
		} catch (Exception e){throw e;}
	}
	
	/******************************************************************************
	* Get all the valid moves possible for a player given a certain board
	 * @param map - the board to use to determine the valid moves for a player
	 * @param player - the player 
	 * @return list of all valid moves (a move is represented by four integer: [fromX][fromY] -> [toX][toY] 
	 ******************************************************************************/
	public ArrayList<int[]> getAllValidMoves(Map map, Player player) {
		// Lists single steps only, even for rank 2 pawns. An empty result means the player cannot
		// move at all, which both callers treat as a loss.
		ArrayList<int[]> validMoves = new ArrayList<int[]>();
		// Looking all pawns on the map
		for (int fromX = 0; fromX < mapSize; fromX++) {
			for (int fromY = 0; fromY < mapSize; fromY++) {	
				// Getting the origin pawn					
				Pawn att = map.getPawn(fromX, fromY);
				// If the pawn belongs to the player and can move
				if (att.getColor() == player.getColor() && att.getRank() > 0) {					
					for (int dir = 0; dir < 4; dir++) {
						int toX = 0, toY = 0;
						if (dir == 0) {
							toX = fromX + 1;
							toY = fromY;
						} else if (dir == 1){
							toX = fromX - 1;
							toY = fromY;
						} else if (dir == 2){
							toX = fromX;
							toY = fromY + 1;
						} else if (dir == 3) {
							toX = fromX;
							toY = fromY - 1;
						}
						// Planned move 
						int[] move = new int[]{fromX, fromY, toX, toY};
						boolean validMove = true;
						
						// Checking that the destination is on the map
						if(toX <= mapSize-1 && toX >= 0 && toY  <= mapSize-1 && toY >= 0 ){
							// Checking that we are not hitting an obstacle	
							if (map.getPawn(toX, toY).getRank() == -3) {
								validMove = false;
							}
							// Checking that the destination does not hold one of our own pawns
							else if (att.getColor() == map.getPawn(toX, toY).getColor()) {
								validMove = false;
							}
						} else {
							validMove = false;
						}						
						
						if(validMove){
							System.out.println(""+ move[0] +":"+ move[1]+ " -> "+ move[2] +":"+ move[3]);
							validMoves.add(move);
						}	
					}
				}
			}
		}
		return validMoves;
	}
	
	
}
