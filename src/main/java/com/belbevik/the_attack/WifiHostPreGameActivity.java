/*
 * Host side of the set-up screen for a two-device wifi game. onCreate reads the board size,
 * colours and client address from the intent, builds the grids and starts a listener thread that
 * waits on UDP port 8011 for one datagram from the client and stores it in clientMap. Meanwhile
 * the player moves pawns from the deck grid onto the lower board rows through the two click
 * listeners, or has them placed at random. Play checks that the deck is empty and starts a waiting
 * thread that spins on clientReady, sends this board to the client and opens WifiHostGameActivity
 * with both boards merged. hostUdpSocket, clientMap and clientReady are shared by the UI and both
 * worker threads.
 */
package com.belbevik.the_attack;

import android.app.ActionBar;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.belbevik.the_attack.core.Map;
import com.belbevik.the_attack.core.Pawn;
import com.belbevik.the_attack.core.Player;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Random;

/**
 * Manage a wifi game as host
 * (pre game activity)
 *
 */

public class WifiHostPreGameActivity extends Activity { 

    //Network
    private static final int hostUdpPort = 8011;
    /**
     * Port on the client device that receives this host's board.
     */
    private static final int clientUdpPort = 8012;
    /**
     * Receive buffer size; a longer datagram is cut to this length.
     */
    private static final int msgSize = 64 * 1024;
    private static final int timeout = 5000;
    
	private ActionBar actionBar;
	
	//Player
	private String playerName;
	/**
	 * player0 owns every empty placeholder, so a selection of colour 0 means nothing is held;
	 * player1 is this device's player and player2 the opponent.
	 */
	private Player player1,player2,player0;
	
	//map
	private Map map;
	private int mapSize,mapBackground;
	/**
	 * Shows player1's pawns; a cell is hidden once its pawn has been taken, and Play reads those
	 * visibilities.
	 */
	private GridView pawnDeckGridView;
	/**
	 * Shows only the board rows from mapSize*2/5 down, so grid positions are offset before they
	 * are used on the board.
	 */
	private GridView mapGridView;
	
	//Selected pawn
	private Pawn selectedPawn;
	private TextView selectedPawnNameTextView, selectedPawnRankTextView, selectedPawnSpecTextView;
	private ImageView selectedPawnImageView;
	
	//Menu
	public Menu menu;
	
	//UDP socket
   	private DatagramSocket hostUdpSocket;
   	private DatagramSocket clientUdpSocket;
   	private String ip;
   	private String clientMap;
   	/**
   	 * Written by the listener thread and polled by the waiting thread; volatile makes the write,
   	 * and the clientMap stored before it, visible there.
   	 */
   	private volatile boolean clientReady = false;
	
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pre_solo_game);
        
        actionBar = getActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setHomeButtonEnabled(true);
        actionBar.setTitle("Wifi game");
        actionBar.setLogo(R.drawable.ic_wifi_white);
        
        //get parameters from intent
        Intent intent = getIntent();
        playerName = intent.getStringExtra("profile");
        mapSize = intent.getIntExtra("mapsize", 10);
        mapBackground = intent.getIntExtra("mapbackground", R.drawable.boardgame);
        player0 = new Player(0, mapSize);
        player1 = new Player(intent.getIntExtra("player1", 0),mapSize);
        player2 = new Player(intent.getIntExtra("player2", 0),mapSize);
        ImageView playerColorImageView = (ImageView)findViewById(R.id.playerColorImageView);
        playerColorImageView.setImageResource(player1.getHiddenDrawable());
        ip = intent.getStringExtra("ip");

        mapGridView = (GridView)findViewById(R.id.mapGridView);
        mapGridView.setNumColumns(mapSize);
        //Set map background
        for (int i=0;i<Map.MAP_BACKGROUND.length;i++){
        	// MAP_BACKGROUND and MAP_BACKGROUND_CUT1 are read as parallel arrays; the matching
        	// index picks the cut image, and with no match the layout's background stays.
        	if (Map.MAP_BACKGROUND[i]==mapBackground){
        		mapGridView.setBackgroundResource(Map.MAP_BACKGROUND_CUT1[i]);
        	}
        }
        
        pawnDeckGridView = (GridView)findViewById(R.id.pawnsGridView);
        pawnDeckGridView.setNumColumns(mapSize);
        
        //Typeface
 		Typeface font = Typeface.createFromAsset(getAssets(), getResources().getString(R.string.font));
 		int titleId = getResources().getIdentifier("action_bar_title", "id", "android");
 		TextView abTextView = (TextView) findViewById(titleId);
 		abTextView.setTypeface(font);
 		TextView txt = (TextView) findViewById(R.id.textView1);
		txt.setTypeface(font);
		TextView txt1 = (TextView) findViewById(R.id.textView2);
		txt1.setTypeface(font);
		TextView txt2 = (TextView) findViewById(R.id.pawnName);
		txt2.setTypeface(font);
		TextView txt3 = (TextView) findViewById(R.id.pawnRank);
		txt3.setTypeface(font);
		TextView txt4 = (TextView) findViewById(R.id.pawnQuantity);
		txt4.setTypeface(font);
		TextView txt5 = (TextView) findViewById(R.id.pawnSpec);
		txt5.setTypeface(font);
        
        reset();
        // Listening starts right away, so the client's board can arrive while this player is still
        // placing pawns.
        listenClient();
	}
	
	public void listenClient(){
    	Thread thread = new Thread(new Runnable() { 
            @Override 
            public void run() { 
           	try { 
           		// Created unbound so that address reuse can be set before bind, letting port 8011
           		// be bound again while an earlier socket on it lingers.
           		hostUdpSocket = new DatagramSocket(null);
           		hostUdpSocket.setReuseAddress(true);
           		//Bind the UDP socket and wait for the client map
        		hostUdpSocket.bind(new InetSocketAddress(hostUdpPort));
        		InetAddress clientAddress = InetAddress.getByName(ip);
        		byte[] buffer = new byte[msgSize];
        		DatagramPacket packetReceived = new DatagramPacket(buffer,buffer.length); 
        		do {
        			// receive shrinks the packet length to the last datagram, so it is reset to
        			// take a full-size datagram again.
        			packetReceived.setLength(buffer.length);
        			hostUdpSocket.receive(packetReceived);
        		} while (!clientAddress.equals(packetReceived.getAddress()));
        		String str = new String(packetReceived.getData(), 0, packetReceived.getLength());
    			// Decoded with the platform default charset.
    			clientMap = new String(packetReceived.getData(), 0, packetReceived.getLength());
    			clientReady = true;
           	}catch (Exception e) { 
           		e.printStackTrace();
           		// The wait ends on the closed socket: waitClient's send of the map fails there
           		hostUdpSocket.close();
           		// Setting the flag on failure too releases the waiting thread's loop, which would
           		// otherwise spin forever.
           		clientReady = true;
           	}

            } 

        }); 
        thread.start(); 
    }
	
	/**
	 * Rebuilds the board from scratch, clears the hand and refills both grids, so it also undoes
	 * any placement or random fill.
	 */
	public void reset(){
        //Initialize the map
        map = new Map(player0, player1, player2, mapSize);
        //Selected pawn
       	selectedPawn = new Pawn(player0,0,R.drawable.ic_empty);
       	selectedPawnImageView = (ImageView)findViewById(R.id.pawnImage);
        selectedPawnNameTextView = (TextView)findViewById(R.id.pawnName);
        selectedPawnRankTextView = (TextView)findViewById(R.id.pawnRank);
        selectedPawnSpecTextView = (TextView)findViewById(R.id.pawnSpec);
        selectedPawnImageView.setImageResource(selectedPawn.getDrawable());
        selectedPawnNameTextView.setText(getResources().getString(selectedPawn.getName()));
        selectedPawnRankTextView.setText(getResources().getString(R.string.text_rank) + " " + selectedPawn.getRankStr());
        selectedPawnSpecTextView.setText(getResources().getString(selectedPawn.getSpec()));
        //Set PawnDeck
        ArrayList<Pawn> emptyList = new ArrayList<Pawn>();
		// Size 10 gives 10*10*3/5 = 60 cells (six rows), size 5 gives 15 (three rows), matching
		// the shown part of the board.
		for (int i = 0; i < mapSize*mapSize*3/5; i++) {
			emptyList.add(new Pawn(player0, 0, R.drawable.ic_empty));
		}
		//Set empty map
	    mapGridView.setAdapter(new PawnDeck1Adapter(this, emptyList));
        //Set pawn deck
        pawnDeckGridView.setAdapter(new PawnDeck1Adapter(this, player1.getPawnList()));
        pawnDeckGridView.setOnItemClickListener(pawnTouchListener);
	}
	
	/**
	 * The dialog cannot be cancelled, so the player stays on it until waitClient either launches
	 * the game or finishes the screen.
	 */
	private void showWaitingClientDialog(){
		final Dialog dialog = new Dialog(this);
		LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
	        //inflate view into layout.Here second parameter is the root view of xml layout
	        View layout = inflater.inflate(R.layout.dialog_wait_client, null);
	        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
	        dialog.setContentView(layout);
	        dialog.setCancelable(false);
	        dialog.show();
	        Typeface font =Typeface.createFromAsset(getAssets(), getResources().getString(R.string.font));
	        TextView txt = (TextView) dialog.findViewById(R.id.quitGameDialogTextView);
	        txt.setTypeface(font);
	        ProgressBar pb = (ProgressBar) dialog.findViewById(R.id.waitClientProgressBar);
	        pb.getIndeterminateDrawable().setColorFilter(Color.rgb(0, 130, 255), PorterDuff.Mode.MULTIPLY);
	        waitClient(dialog);
	}
	
	private void waitClient(final Dialog dialog) {
        // Wait for the client in a thread
        Thread waitThread = new Thread(new Runnable() { 
            @Override 
            public void run() { 
            	try {
            		// Waits until the listener thread has stored the client's map or failed.
            		while (!clientReady){
            			
            		}
     				dialog.dismiss();
            		//initialize map
            		initializeMapEmptyCenter();
            		//Send map
                	sendMessage(map.writeReverseMap(), hostUdpSocket, InetAddress.getByName(ip), clientUdpPort);
                	// Releases port 8011 before the game screen starts.
                	hostUdpSocket.close();
                	
                    //launch WifiHostGameActivity
             		Intent intent = new Intent(WifiHostPreGameActivity.this, WifiHostGameActivity.class);
         		    intent.putExtra("player1", player1.getColor());
         			intent.putExtra("player2", player2.getColor());
         			// clientMap is set here because this point is reached only when the listener
         			// stored it before clientReady.
         			intent.putExtra("map", map.mergeMap(clientMap));
         			intent.putExtra("ip", ip);
         			intent.putExtra("mapsize", mapSize);
         			intent.putExtra("mapbackground", mapBackground);
         			startActivity(intent);
         			// Finishing keeps Back from returning to this set-up screen.
         			finish();
            			
            	}catch (Exception e) { 
            		
            		e.printStackTrace();
            		// The link is lost: the set-up ends
            		hostUdpSocket.close();
            		Util.showToast(WifiHostPreGameActivity.this, "Connection failed !");
            		// Dismissing the dialog and finishing are run on the UI thread.
            		runOnUiThread(new Runnable() {
            			@Override
            			public void run() {
            				dialog.dismiss();
            				finish();
            			}
            		});
            		
            	}
            } 
	 }); 
	 waitThread.start();
	}
	
	/**
	 * Closing makes a receive blocked in listenClient throw, so its catch block runs and sets
	 * clientReady.
	 */
	@Override
	protected void onDestroy() {
		// Leaving the screen releases the host port, also before the client's map came
		if (hostUdpSocket != null)
			hostUdpSocket.close();
		super.onDestroy();
	}
	
	/**
	 * Takes a pawn from the deck only when the hand is empty (rank 0); the position indexes
	 * player1.getPawnList() because the deck adapter is built from that list.
	 */
	private AdapterView.OnItemClickListener pawnTouchListener = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View view,
	            int position, long id) {
			if (selectedPawn.getRank()==0){
				selectedPawn = player1.getPawnList().get(position);
				selectedPawnImageView.setImageResource(selectedPawn.getDrawable());
				selectedPawnNameTextView.setText(getResources().getString(selectedPawn.getName()));
				selectedPawnRankTextView.setText(getResources().getString(R.string.text_rank) +" "+selectedPawn.getRankStr());
				selectedPawnSpecTextView.setText(getResources().getString(selectedPawn.getSpec()));
				// The hidden cell marks the pawn as out of the deck; Play later requires every
				// deck cell to be hidden.
				view.setVisibility(View.INVISIBLE);
				// Board taps do nothing until the first pawn has been picked.
				mapGridView.setOnItemClickListener(mapTouchListener);
			}
		}
	};
	
	/**
	 * Places, picks up or swaps pawns on the board with the held pawn, then redraws the selection
	 * panel in every case.
	 */
	private AdapterView.OnItemClickListener mapTouchListener = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View view,
	            int position, long id) {
			//get position
			int posOnMap=position + mapSize*mapSize*(2)/5;
			int X = posOnMap / mapSize;
			int Y = posOnMap % mapSize;
			// A cell that once held a pawn keeps a rank-0 placeholder, not null, so it takes the
			// else branch; swapping with that placeholder leaves the hand empty again.
			if (map.getPawn(X, Y)==null){
				if (selectedPawn.getRank()==0){
					selectedPawn = new Pawn(player0,0, R.drawable.ic_empty);
				}
				else{
					ImageView imageView = (ImageView)view;
					imageView.setImageResource(selectedPawn.getDrawable());
					// Placed pawns are drawn opaque and emptied cells faded (alpha 100).
					imageView.setAlpha(255);
					map.addPawn(X, Y, selectedPawn);
					selectedPawn = new Pawn(player0,0, R.drawable.ic_empty);
				}
			}
			else{
				if (selectedPawn.getRank()==0){
					//Remove pawn
					selectedPawn = map.getPawn(X, Y);
					map.addPawn(X, Y, new Pawn(player0, 0, R.drawable.ic_empty));
					ImageView imageView = (ImageView)view;
					imageView.setImageResource(R.drawable.ic_empty);
					imageView.setAlpha(100);
				}
				else{
					//Switch
					Pawn toSwitch = map.getPawn(X, Y);
					ImageView imageView = (ImageView)view;
					imageView.setImageResource(selectedPawn.getDrawable());
					imageView.setAlpha(255);
					map.addPawn(X, Y, selectedPawn);
					selectedPawn = toSwitch;
				}
			}
			selectedPawnImageView.setImageResource(selectedPawn.getDrawable());
			selectedPawnNameTextView.setText(getResources().getString(selectedPawn.getName()));
			selectedPawnRankTextView.setText(getResources().getString(R.string.text_rank) +" "+selectedPawn.getRankStr());
			selectedPawnSpecTextView.setText(getResources().getString(selectedPawn.getSpec()));
		}
	};
	
	/**
	 * Places every row from mapSize*3/5 to the last with randomly drawn pawns, e.g. rows 6 to 9
	 * (40 pawns) for size 10; player1 needs at least that many pawns, or nextInt receives 0.
	 */
	public void initializeRandom(){
		//Set empty map
		reset();
		ArrayList<Pawn> emptyList = new ArrayList<Pawn>();
		for (int i = 0; i < mapSize*mapSize*2/5; i++) {
			emptyList.add(new Pawn(player0, 0, R.drawable.ic_empty));
		}
		// The deck shows mapSize*mapSize*2/5 placeholders since all pawns are considered placed.
		pawnDeckGridView.setAdapter(new PawnDeckEmptyAdapter(this, emptyList));
		//Create a clone list of player pawns for not modifying the original
		ArrayList<Pawn> pawnList = (ArrayList<Pawn>) player1.getPawnList().clone();
		//Random generation of the player's rows of pawns
    	Random randomGenerator = new Random();
		int randomInt;
        Pawn pawn;
        ArrayList<Pawn> placedPawnList = new ArrayList<Pawn>();
        //Create empty pawn list to display it on the mapGridView
        for (int u=0;u<mapSize*mapSize*1/5;u++){
        	placedPawnList.add(new Pawn(player0,0,R.drawable.ic_empty));
        }
        //fill the map with those pawns
        for (int i = mapSize*3/5; i < mapSize; i++) {
        	for (int j = 0; j < mapSize; j++) {
        		//Choose randomly a pawn from the player pawns list
        		randomInt = randomGenerator.nextInt(pawnList.size());
        		pawn = pawnList.get(randomInt);
        		//Add this to the map
        		map.addPawn(i, j, pawn);
        		//Add to the list displayed in the GridView
        		placedPawnList.add(pawn);
        		//remove this from the player pawnList
        		pawnList.remove(pawn);
        	}
        }
        mapGridView.setAdapter(new PawnDeck1Adapter(this, placedPawnList));
        mapGridView.setOnItemClickListener(mapTouchListener);
	}
	
	/**
	 * Size 10 fills rows 4 and 5 with rank -3 on columns 2, 3, 6 and 7; size 5 fills row 2 with
	 * rank -3 on columns 1 and 3; other sizes leave these rows unchanged.
	 */
	public void initializeMapEmptyCenter(){
		//Fill the center rows of the board: rank -3 on some columns, empty elsewhere
		for (int i = mapSize*2/5; i < mapSize*3/5; i++){
			for (int j = 0; j < mapSize; j++) {
				if (mapSize==10){
					if(j==2 || j==3 || j==6 || j==7){
	        			map.addPawn(i, j, new Pawn(player0, -3, R.drawable.ic_empty));
	        		}
					else{
						map.addPawn(i, j, new Pawn(player0, 0, R.drawable.ic_empty));
					}
				}
    			else if (mapSize==5){
	        		if(j==1 || j==3){
	        			map.addPawn(i, j, new Pawn(player0, -3, R.drawable.ic_empty));
	        		}
    				else{
    					map.addPawn(i, j, new Pawn(player0, 0, R.drawable.ic_empty));
    				}
    			}
    		}
		}
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
	    // The menu is kept in a public field; the solo set-up menu is reused.
	    this.menu = menu;
		// Inflate the menu; this adds items to the action bar if it is present.
	    getMenuInflater().inflate(R.menu.pre_solo, menu);
	    return super.onCreateOptionsMenu(menu);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
	    boolean handled = true;
	    switch (item.getItemId()) {
	    case android.R.id.home:
	    	finish();
	    	break;
	    case R.id.action_random:
	    	initializeRandom();
	    	break;
	    case R.id.action_reset:
	    	reset();
	    	break;
	    case R.id.action_play:
	    	boolean ready=true;
	    	// Play needs an empty hand and no visible deck cell; for size 10 the first 40 deck
	    	// children are checked.
	    	if(selectedPawn.getColor()==0){
		    	for (int i=0;i<mapSize*mapSize*2/5;i++){
		    		//check if grid is empty
		    		View v = pawnDeckGridView.getChildAt(i);
		    		if (v.getVisibility()==View.VISIBLE){
		    			ready=false;
		    		}
		    	}
	    	}
	    	else{
	    		ready=false;
	    	}
	    	if (ready){
	    		showWaitingClientDialog();
	    	}else{
	    		Util.showToast(this, getResources().getString(R.string.text_all_pawns));
	    	}
	    	break;
	    default:
	        handled = super.onOptionsItemSelected(item);
	        break;
	    }
	    return handled;
	}
	
	/**
	 * Encodes the text as UTF-8 and sends it as one datagram, so the whole board goes or fails as
	 * a unit.
	 */
	private void sendMessage(String msg,DatagramSocket socket,InetAddress ip,int port) throws Exception{
        byte[] byteMessage;
		try {
			byteMessage = msg.getBytes("UTF-8");
			DatagramPacket packetToSend = new DatagramPacket(byteMessage, byteMessage.length, ip, port); 
            socket.send(packetToSend);  
		} catch (Exception e) {
			// The caller learns of the failure
			throw e;
		}
	}
}
