package com.belbevik.the_attack;

import android.app.ActionBar;
import android.app.Activity;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;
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

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Random;
import java.util.UUID;

public class BTHostPreGameActivity extends Activity {

	private static final int msgSize = 65536;
	public Menu menu;
	private ActionBar actionBar;
	private GridView pawnDeckGridView;
	private GridView mapGridView;
	private Map map;
	private Player player1;
	private Player player2;
	private Player player0;
	private Pawn selectedPawn;
	private TextView selectedPawnNameTextView;
	private TextView selectedPawnRankTextView;
	private TextView selectedPawnSpecTextView;
	private ImageView selectedPawnImageView;
	private String playerName;
	private int mapSize;
	private int mapBackground;
	private String ip;
	private BluetoothAdapter btAdapter;
	private InputStream hostInputStream;
	private OutputStream hostOutputStream;
	private BluetoothSocket hostSocket;
	private BluetoothServerSocket hostServerSocket;
	// volatile: written by the listening thread, polled by the waiting thread
	private volatile boolean clientReady=false;
	// Set by the listening thread when listening fails or the client is gone before its map
	private volatile boolean clientLost=false;
	private String clientMap;
	private static final UUID applicationUUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_pre_solo_game);
		
		actionBar = getActionBar();
		actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setHomeButtonEnabled(true);
        actionBar.setTitle("Bluetooth game");
        actionBar.setLogo(R.drawable.ic_bluetooth_white);
		
		Intent intent = getIntent();
		playerName = intent.getStringExtra("profile");
		
		//Get extra
		mapSize = intent.getIntExtra("mapsize", 10);
		mapBackground = intent.getIntExtra("mapbackground",R.drawable.boardgame);
		player0 = new Player(0, mapSize);
		player1 = new Player(intent.getIntExtra("player1",0), mapSize);
		player2 = new Player(intent.getIntExtra("player2",0), mapSize);
		((ImageView)findViewById(R.id.playerColorImageView)).setImageResource(player1.getHiddenDrawable());
		ip = intent.getStringExtra("ip");
		
		//Get map grid view
	    mapGridView = (GridView)findViewById(R.id.mapGridView);
	    mapGridView.setNumColumns(mapSize);
	    //set background
	    for(int i =0;i<Map.MAP_BACKGROUND.length;i++){
	    	if(Map.MAP_BACKGROUND[i] == mapBackground){
	    		mapGridView.setBackgroundResource(Map.MAP_BACKGROUND_CUT1[i]);
	    	}
	    }
	    //get pawn deck grid view
	    pawnDeckGridView = (GridView) findViewById(R.id.pawnsGridView);
		pawnDeckGridView.setNumColumns(mapSize);	
		
		Typeface font = Typeface.createFromAsset(getAssets(),
				getResources().getString(R.string.font));
		int titleId = getResources().getIdentifier("action_bar_title", "id",
				"android");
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
		
		//set up bluetooth
		btAdapter=BluetoothAdapter.getDefaultAdapter();
		if(btAdapter == null){
			Util.showToast(this, "Bluetooth unavailable !");

		}else{
			if (!btAdapter.isEnabled()){
			Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
			startActivityForResult(enableBtIntent, 2);
			}
		}
		((ImageView)findViewById(R.id.playerColorImageView)).setImageResource(player1.getHiddenDrawable());
		reset();
		// Listening starts at creation, so a client can connect and send its map while the host is
		// still arranging pawns. Without Bluetooth, or with it off, listening fails, and play then
		// tells it.
		listenClient();
	}
	 
	public void reset(){
	    map = new Map(player0,player1,player2,mapSize);
	    // A rank-0 placeholder marks "no pawn held" for both touch listeners.
	    selectedPawn = new Pawn(player0,0,R.drawable.ic_empty);
	    selectedPawnImageView = (ImageView) findViewById(R.id.pawnImage);
	    selectedPawnNameTextView = (TextView) findViewById(R.id.pawnName);
	    selectedPawnRankTextView = (TextView) findViewById(R.id.pawnRank);
	    selectedPawnSpecTextView = (TextView) findViewById(R.id.pawnSpec);
	    
	    selectedPawnImageView.setImageResource(selectedPawn.getDrawable());
	    selectedPawnNameTextView.setText(getResources().getString(selectedPawn.getName()));
	    selectedPawnRankTextView.setText(getResources().getString(R.string.text_rank)+" "+selectedPawn.getRankStr());
	    selectedPawnSpecTextView.setText(getResources().getString(selectedPawn.getSpec()));
	    ArrayList<Pawn> emptyList = new ArrayList<Pawn>();
	    // The map grid holds 3/5 of the board: 60 cells (six rows) for mapSize 10, 15 for mapSize
	    // 5. Multiplying before dividing keeps the integer result exact for these sizes.
	    for(int i = 0; i < mapSize*mapSize*3/5; i++){
			emptyList.add( new Pawn(player0,0,R.drawable.ic_empty));
		}
	    mapGridView.setAdapter(new PawnDeck1Adapter(this, emptyList));
		pawnDeckGridView.setAdapter(new PawnDeck1Adapter(this, player1.getPawnList()));
		pawnDeckGridView.setOnItemClickListener(pawnTouchListener);
	}
	
	//To do when move alone on pawn deck
	private AdapterView.OnItemClickListener pawnTouchListener = new AdapterView.OnItemClickListener(){
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			
			// Rank 0 means nothing is held. A click while a pawn is held does nothing.
			if(selectedPawn.getRank() == 0){
				//Select pawn
				selectedPawn = player1.getPawnList().get(position);
				selectedPawnImageView.setImageResource(selectedPawn.getDrawable());
				selectedPawnNameTextView.setText(getResources().getString(selectedPawn.getName()));
			    selectedPawnRankTextView.setText(getResources().getString(R.string.text_rank)+" "+selectedPawn.getRankStr());
			    selectedPawnSpecTextView.setText(getResources().getString(selectedPawn.getSpec()));
	
				//Disable watching this view
			    view.setVisibility(View.INVISIBLE);
			    //set mapTouchListener
			    mapGridView.setOnItemClickListener(mapTouchListener);
			    
			}
		}	
	};
	
	//To do when move alone on map
		private AdapterView.OnItemClickListener mapTouchListener = new AdapterView.OnItemClickListener(){
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				// The map grid shows only the lower 3/5 of the board, so the hidden top 2/5 of
				// cells is added back. With mapSize 10 the offset is 40: grid position 0 is X=4,
				// Y=0, and position 59 is X=9, Y=9.
				int posOnMap = position+mapSize*mapSize*2/5;
				int X = posOnMap/mapSize;
				int Y = posOnMap%mapSize;
				
				//add pawn to map by click on empty cell
				if(map.getPawn(X, Y) == null){
					//Replace empty by empty
					if(selectedPawn.getRank() == 0){
						 selectedPawn = new Pawn(player0,0,R.drawable.ic_empty);
					}else{
					//Add pawn on map
						ImageView iv = (ImageView) view;
					//dansmagrille a la case correspondante
						((ImageView) iv).setImageResource(selectedPawn.getDrawable());
						iv.setAlpha(255);//visible now
					//dans la map de la partie
						map.addPawn(X, Y, selectedPawn);
					selectedPawn = new Pawn(player0,0,R.drawable.ic_empty);
					}
				
				//switch pawns by click on non empty cell
				}else{
					if(selectedPawn.getRank() == 0){
						Pawn temp = map.getPawn(X,Y);
						selectedPawn = temp;
						//remove this pawn from map
						map.addPawn(X, Y, new Pawn(player0, 0, R.drawable.ic_empty));
						//remove this pawn from grid
						ImageView iv = (ImageView) view;
						((ImageView) iv).setImageResource(R.drawable.ic_empty);
						// A dimmed cell shows an empty square. Placed pawns are drawn at full
						// alpha.
						iv.setAlpha(100);
					}else{
						Pawn temp = map.getPawn(X, Y);
						ImageView iv = (ImageView) view;
						//Add new pawn to grid
						((ImageView) iv).setImageResource(selectedPawn.getDrawable());
						iv.setAlpha(255);
						//Add new pawn to map
						map.addPawn(X, Y, selectedPawn);
						//change selected Pawn
						selectedPawn = temp;
					}					
				}
				//set selected pawn
				selectedPawnImageView.setImageResource(selectedPawn.getDrawable());
				selectedPawnNameTextView.setText(getResources().getString(selectedPawn.getName()));
			    selectedPawnRankTextView.setText(getResources().getString(R.string.text_rank)+" "+selectedPawn.getRankStr());
			    selectedPawnSpecTextView.setText(getResources().getString(selectedPawn.getSpec()));
			}
		};
	public void initializeRandom(){
		reset();
		//get a ArrayList of size*size*2/5 black pawns
		ArrayList<Pawn> emptyList = new ArrayList<Pawn>();
		// One placeholder per pawn: 2/5 of the board, 40 cells for mapSize 10.
		for(int i=0;i<mapSize*mapSize*2/5;i++){
			emptyList.add(new Pawn(player0,0,R.drawable.ic_empty));
		}
		//set pawnGridView with black pawns
		pawnDeckGridView.setAdapter(new PawnDeckEmptyAdapter(this, emptyList));
		
		//clone pawnList from player1
		ArrayList<Pawn> pawnList = (ArrayList<Pawn>) player1.getPawnList().clone();
		Random randomGenerator = new Random();
		//adapt gridview to the code
		ArrayList<Pawn> placedPawnList = new ArrayList<Pawn>();
		// These empty cells stand for the center rows at the top of the map grid: 20 cells (two
		// rows) for mapSize 10, 5 cells (one row) for mapSize 5.
		for(int i = 0; i < mapSize*mapSize*1/5; i++){
			placedPawnList.add(new Pawn(player0,0,R.drawable.ic_empty));
		}
		//placer au hasard 
		for(int i =mapSize*3/5; i < mapSize;i++){
			for(int j = 0; j < mapSize; j++){
				int randomInt= randomGenerator.nextInt(pawnList.size());
				Pawn pawn = pawnList.get(randomInt);
				map.addPawn(i, j, pawn);
				placedPawnList.add(pawn);
				// Removing the drawn pawn places each pawn once. The clone keeps player1's own
				// list whole; the Pawn objects are shared.
				pawnList.remove(pawn);
			}
		}
		mapGridView.setAdapter(new PawnDeck1Adapter(this,placedPawnList));
		mapGridView.setOnItemClickListener(mapTouchListener);
		
	}
	
	public void initializeMapEmptyCenter(){
		// Center rows only: rows 4 and 5 for mapSize 10, row 2 for mapSize 5. Other sizes leave
		// the center unset. Runs just before sending, so it overwrites nothing the player placed.
		for(int i=mapSize*2/5; i < mapSize*3/5;i++){
			for(int j = 0; j < mapSize; j++){
				if(mapSize==10){
					if(j==2 || j==3 || j==6 || j==7){
						map.addPawn(i, j, new Pawn(player0, -3, R.drawable.ic_empty));
					}else{
						map.addPawn(i, j, new Pawn(player0, 0, R.drawable.ic_empty));
					}					
				}else if (mapSize==5){
					if(j==1 || j==3){
						map.addPawn(i, j, new Pawn(player0, -3, R.drawable.ic_empty));
					}else{
						map.addPawn(i, j, new Pawn(player0, 0, R.drawable.ic_empty));
					}
				}
			}
		}		
	}

	private boolean waitConnection(){
	    boolean res = false;
	    try{
	    	// The client must connect with the same UUID.
	    	hostServerSocket = btAdapter.listenUsingInsecureRfcommWithServiceRecord("test", applicationUUID);
	    	// accept() blocks until a client connects, which is why this runs on the listening
	    	// thread. Any IOException returns false and leaves the streams null.
	    	hostSocket = hostServerSocket.accept();
		   	hostInputStream = hostSocket.getInputStream();
		   	hostOutputStream = hostSocket.getOutputStream();
	  		res = true;
		}  
		catch(IOException e){}
	    return res;
	}  
		  
	/**
	 * The link to the client failed or is gone: shows it, releases the sockets and closes the
	 * waiting dialog and this screen.
	 */
	private void connectionFailed(final Dialog dialog){
		Util.showToast(this, "Connection failed !");
		hostDisconnect();
		runOnUiThread(new Runnable() {
			public void run() {
				dialog.dismiss();
				finish();
			}
		});
	}

	private void hostDisconnect(){
		try{
			hostServerSocket.close();
			hostSocket.close();
			hostInputStream.close();
			hostOutputStream.close();
		}catch(Exception e){}
	}

	//start listening if client sends a map to host(ready)
	public void listenClient(){
		// Thread runs in background until client ready
		Thread listenThread  = new Thread(new Runnable() {
	        @Override
	        public void run() {
	            boolean res = btAdapter != null && waitConnection();
			    	if(res){
			    		while(true){
			    			try {
			    				
			    				byte[] buffer = new byte[msgSize];
			    				// The client's cells end with "=" (the graveyards are still empty):
			    				// a map that comes in several reads is read on up to it. A failed
			    				// read or the end of the stream (-1 fails in new String) means the
			    				// client is gone.
			    				int length = hostInputStream.read(buffer,0,buffer.length);
			    				String receive = new String(buffer, 0, length);
			    				while (!receive.contains("="))
			    					receive += new String(buffer, 0, hostInputStream.read(buffer,0,buffer.length));
			     				clientMap = receive;
			     				// Set after clientMap is written: the volatile write makes
			     				// clientMap visible to the waiting thread once it sees the flag,
			     				// so these two lines must keep this order.
			     				clientReady = true;
			     				break;
			    			}catch(Exception ex){break;}  
			    		}    	  
		    		}
		    		clientLost = !clientReady;
	        }
		});
		
		listenThread.start();	
	}
    

	private void showWaitingClientDialog() {

		final Dialog dialog = new Dialog(this);
		LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
		View layout = inflater.inflate(R.layout.dialog_wait_client, null);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(layout);
		dialog.setCancelable(false);

		dialog.show();

		Typeface font = Typeface.createFromAsset(getAssets(),
				getResources().getString(R.string.font));
		TextView txt = (TextView) dialog
				.findViewById(R.id.quitGameDialogTextView);
		txt.setTypeface(font);
		ProgressBar pb = (ProgressBar) dialog
				.findViewById(R.id.waitClientProgressBar);
		pb.getIndeterminateDrawable().setColorFilter(Color.rgb(0, 130, 255),
				PorterDuff.Mode.MULTIPLY);
		
		//start waiting for client to finish
		waitClient(dialog);
	}

	//wait until client is ready, then send host map and start game
	private void waitClient(final Dialog dialog){
		
		// Thread runs in background until client ready
		Thread waitThread  = new Thread(new Runnable() {
	        @Override
	        public void run() {
	        	try {
	        		//wait until clientReady, or until the client is lost
	        	  while (!clientReady && !clientLost) {}
	        	  if (clientLost)
	        		  throw new IOException("client lost");
	        	  initializeMapEmptyCenter();
	        	  //write initial reverse map
	        	  String msg = map.writeReverseMap();
	        	  hostOutputStream.write(msg.getBytes());
	        	  //start game
	        	  Intent intent = new Intent(BTHostPreGameActivity.this,BTHostGameActivity.class);
	        	  intent.putExtra("player1", player1.getColor());
	        	  intent.putExtra("player2", player2.getColor());
	        	  //send merged map
	        	  intent.putExtra("map", map.mergeMap(clientMap));
	        	  intent.putExtra("mapsize", mapSize);
	        	  intent.putExtra("mapbackground", mapBackground);
	        	  intent.putExtra("ip", ip);
	        	  dialog.dismiss();
	        	  //close socket
	        	  hostDisconnect();
	        	  startActivity(intent);
	        	  finish();
	        	} catch (Exception e) {
	        	  e.printStackTrace();
	        	  connectionFailed(dialog);
	        	}
	        }
		});
		waitThread.start();
	}
	
	@Override
	protected void onDestroy() {
		// Leaving the screen releases the listening socket, also before any client came
		hostDisconnect();
		super.onDestroy();
	}

	 @Override
	 public boolean onCreateOptionsMenu(Menu menu) {
		 this.menu = menu;
	 	getMenuInflater().inflate(R.menu.pre_solo, menu);
	 	return super.onCreateOptionsMenu(menu); 	
	 }
	 
	 @Override
	 public boolean onOptionsItemSelected(MenuItem item) {
	 	
	 	boolean flag = true;
	 	switch(item.getItemId()){
	 	
	 	case android.R.id.home:
	 		finish();
	 		break;
	 		
	 	/* Random Menu Item */
	 	
	 	case R.id.action_random:
	     	initializeRandom();
	        break;

	 	/* Reset Menu Item */

	 	case R.id.action_reset:
	     	reset();
	        break;
	        
	 	case R.id.action_play:
	 		// Check if deck is empty
	 	    boolean ready = true;
	 	    // A selection whose color isn't 0 is a pawn still held and not yet placed.
	 	    if(selectedPawn.getColor() != 0){
	 	       	ready = false;
	 	    }else{
	 	       	// One deck cell per pawn: 40 for mapSize 10, 10 for mapSize 5.
	 	       	for(int i =0;i < this.mapSize*this.mapSize*2/5; i++){
	 	       		View v = pawnDeckGridView.getChildAt(i);
	 	       		if(v.getVisibility()==View.VISIBLE){
	 	       			ready = false;
	 	       		}
	 	       	   
	 	       	}
	 	    }
	 	    	  	    	  
	 	    if(ready){
	 	    	//show dialog
				showWaitingClientDialog();   			
	 	    	
	 	    }else{	   	    	
	 	    	Util.showToast(this, getResources().getString(R.string.text_all_pawns));
	 	    }
	 	    break;
	     
	 	default:
	 		flag = super.onOptionsItemSelected(item);
	 		break;
	 	}
	 	return flag;
	}
}
