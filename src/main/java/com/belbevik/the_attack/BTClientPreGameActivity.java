package com.belbevik.the_attack;

import android.app.ActionBar;
import android.app.Activity;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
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
import android.widget.AdapterView.OnItemClickListener;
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

/**
 * Client side of a Bluetooth game setup. The player lays out pawns, then connects to the host at
 * `ip`, sends its own map, waits for the host's map, and opens BTClientGameActivity with the
 * merged map.
 */
public class BTClientPreGameActivity extends Activity {
	
	private ActionBar actionBar;

	private Map map;
	private Pawn selectedPawn;
	private Player player0;
	private Player player1;
	private Player player2;
	private GridView mapGridView;
	private GridView pawnDeckGridView;
	public Menu menu;
	private int mapSize;
	private String playerName;
	private int mapBackground;
	private ImageView selectedPawnImageView;
	private TextView selectedPawnNameTextView;
	private TextView selectedPawnRankTextView;
	private TextView selectedPawnSpecTextView;
	private String ip;
	private String hostMap;
	private BluetoothAdapter btAdapter;

	/**
	 * This is the standard Serial Port Profile UUID. The host must listen on the same UUID or
	 * connect() fails.
	 */
	private static final UUID applicationUUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
	/**
	 * Each read of the host's map takes at most this many bytes.
	 */
	private static final int msgSize = 65536;

	private BluetoothSocket clientSocket;
	private InputStream clientInputStream;
	private OutputStream clientOutputStream;

	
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
		mapSize = intent.getIntExtra("mapsize", 10);
		mapBackground = intent.getIntExtra("mapbackground", R.drawable.boardgame);
		player0 = new Player(0, mapSize);
		player1 = new Player(intent.getIntExtra("player1", 0), mapSize);
		player2 = new Player(intent.getIntExtra("player2", 0), mapSize);
		((ImageView)findViewById(R.id.playerColorImageView)).setImageResource(player1.getHiddenDrawable());
		ip = intent.getStringExtra("ip");
		

		// Set the cut map background matching the chosen background
		mapGridView = (GridView)findViewById(R.id.mapGridView);
		mapGridView.setNumColumns(mapSize);
		// Only a background found in MAP_BACKGROUND gets its cut variant. Otherwise the grid keeps
		// its default background.
		for (int i=0; i<Map.MAP_BACKGROUND.length; i++)
			if (Map.MAP_BACKGROUND[i]==mapBackground)
				mapGridView.setBackgroundResource(Map.MAP_BACKGROUND_CUT1[i]);
		pawnDeckGridView = (GridView)findViewById(R.id.pawnsGridView);
		pawnDeckGridView.setNumColumns(mapSize);

		// Custom font loading
		Typeface font = Typeface.createFromAsset(getAssets(), getResources().getString(R.string.font));
		// The action bar title has no public id, so it is looked up by its framework name.
		int titleId = getResources().getIdentifier("action_bar_title", "id",  "android");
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
		
		// Turn the BT adapter on if possible
		btAdapter = BluetoothAdapter.getDefaultAdapter();
		if (btAdapter == null) {
			Util.showToast(this, "Bluetooth unavailable !");
		} else if (!btAdapter.isEnabled()) {
			Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
			// Asks the user to enable Bluetooth. The connection attempt later needs the adapter
			// on.
			startActivityForResult(enableBtIntent, 2);
		}

		((ImageView)findViewById(R.id.playerColorImageView)).setImageResource(player1.getHiddenDrawable());
		
		reset();
	}

	public void reset() {
		map = new Map(player0, player1, player2, mapSize);
		
		// A rank-0 player0 pawn stands for "nothing held". The listeners test for it with
		// getRank()==0 or getColor()==0.
		selectedPawn = new Pawn(player0, 0, R.drawable.ic_empty);
		selectedPawnImageView = (ImageView)findViewById(R.id.pawnImage);
		selectedPawnNameTextView = (TextView)findViewById(R.id.pawnName);
		selectedPawnRankTextView = (TextView)findViewById(R.id.pawnRank);
		selectedPawnSpecTextView = (TextView)findViewById(R.id.pawnSpec);
		selectedPawnImageView.setImageResource(selectedPawn.getDrawable());
		selectedPawnNameTextView.setText(getResources().getString(selectedPawn.getName()));
		selectedPawnRankTextView.setText(getResources().getString(R.string.text_rank) + " " + selectedPawn.getRankStr());
		selectedPawnSpecTextView.setText(getResources().getString(selectedPawn.getSpec()));
		
		ArrayList<Pawn> emptyList = new ArrayList<Pawn>();
		// The map grid shows only rows from 2/5 of the map down. For mapSize 10 that is 60 cells:
		// 20 in the centre and 40 on the player's side.
		for (int i=0; i<mapSize*mapSize*3/5; i++) 
			emptyList.add(new Pawn(player0, 0, R.drawable.ic_empty));
		mapGridView.setAdapter(new PawnDeck1Adapter(this, emptyList));
		pawnDeckGridView.setAdapter(new PawnDeck1Adapter(this, player1.getPawnList()));
		pawnDeckGridView.setOnItemClickListener(pawnTouchListener);
		
	}
	
	public void initializeRandom() {
		reset();
		
		// Fill the deck with empty pawns
		ArrayList<Pawn> emptyList = new ArrayList<Pawn>();
		// Every pawn gets placed, so the deck shows only empty cells. For mapSize 10 that is
		// 10*10*2/5 = 40.
		for (int i=0; i<mapSize*mapSize*2/5; i++) 
			emptyList.add(new Pawn(player0, 0, R.drawable.ic_empty));
		// Replace the adapter to match this list.
		pawnDeckGridView.setAdapter(new PawnDeckEmptyAdapter(this, emptyList));
		
		// Copy the player pawns list
		ArrayList<Pawn> pawnList = (ArrayList<Pawn>) (player1.getPawnList()).clone();
		Random randomGenerator = new Random();
		// List of the pawns displayed on the map grid
		ArrayList<Pawn> placedPawnList = new ArrayList<Pawn>();
		// Empty cases for the center of the map
		for (int z=0; z<mapSize*mapSize*1/5; z++)
			placedPawnList.add(new Pawn(player0, 0, R.drawable.ic_empty));
		// For each position, choose a pawn at random. This pawn will be added to the map and removed from the list.
		for (int i=mapSize*3/5; i<mapSize; i++) {
			for (int j=0; j<mapSize; j++) {
				int r = randomGenerator.nextInt(pawnList.size());
				Pawn pawn = pawnList.get(r);
				map.addPawn(i, j, pawn);
				placedPawnList.add(pawn);
				pawnList.remove(pawn);
			}
		}
		// Let's print the map
		mapGridView.setAdapter(new PawnDeck1Adapter(this, placedPawnList));
		mapGridView.setOnItemClickListener(mapTouchListener);
	}
	
	/**
	 * Fills the centre rows. Rank -3 goes in columns 2,3,6,7 for size 10 and columns 1,3 for size
	 * 5. Other sizes are left untouched.
	 */
	public void initializeMapEmptyCenter() {
		for (int i=mapSize*2/5; i<mapSize*3/5; i++) {
			for (int j=0; j<mapSize; j++) {
				if (mapSize == 10) {
					if (j==2 || j==3 || j==6 || j==7)
						map.addPawn(i, j, new Pawn(player0, -3, R.drawable.ic_empty));
					else
						map.addPawn(i, j, new Pawn(player0, 0, R.drawable.ic_empty));
				} else if (mapSize == 5) {
					if (j==1 || j==3)
						map.addPawn(i, j, new Pawn(player0, -3, R.drawable.ic_empty));
					else
						map.addPawn(i, j, new Pawn(player0, 0, R.drawable.ic_empty));
				}
			}
		}
	}
	
	// Displays the selected pawn information
	// Hides this Pawn in the deck grid view
	private OnItemClickListener pawnTouchListener = new OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			// A deck pawn can be picked only when nothing is held. Its deck cell is hidden, and
			// the play check counts visible cells.
			if (selectedPawn.getRank()==0) {
				selectedPawn = player1.getPawnList().get(position);
				selectedPawnImageView.setImageResource(selectedPawn.getDrawable());
				selectedPawnNameTextView.setText(getResources().getString(selectedPawn.getName()));
				selectedPawnRankTextView.setText(getResources().getString(R.string.text_rank) + " " + selectedPawn.getRankStr());
				selectedPawnSpecTextView.setText(getResources().getString(selectedPawn.getSpec()));
				view.setVisibility(View.INVISIBLE);
				mapGridView.setOnItemClickListener(mapTouchListener);
			}    	
		}
	};

	private OnItemClickListener mapTouchListener = new OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			// Get X and Y in the map table from the touched case ID
			int posOnMap = position + (mapSize*mapSize*2)/5;
			int X = posOnMap/mapSize;
			int Y = posOnMap%mapSize;
			
			// Only never-filled cells are null. A cell cleared below holds a rank-0 placeholder,
			// so later taps on it take the else branch.
			if (map.getPawn(X, Y)==null) { // Add the pawn to the map if it is empty
				if (selectedPawn.getRank()==0) // Allows to take away a pawn without replace it :
					selectedPawn = new Pawn(player0, 0, R.drawable.ic_empty);
				else {
					ImageView iv = (ImageView) view;
					iv.setImageResource(selectedPawn.getDrawable());
					iv.setAlpha(255);
					map.addPawn(X, Y, selectedPawn);
					selectedPawn = new Pawn(player0, 0, R.drawable.ic_empty); // The pawn disappears from the deck
				}
			}	
			else // The selected case is not empty
				if (selectedPawn.getRank()==0) { // Replace the selected pawn by the pawn contained in this case
					selectedPawn = map.getPawn(X, Y);
					map.addPawn(X, Y, new Pawn(player0, 0, R.drawable.ic_empty));
					ImageView iv = (ImageView) view;
					iv.setImageResource(R.drawable.ic_empty);
					// Alpha 100 dims a cleared cell. A filled cell is reset to 255.
					iv.setAlpha(100);
				}
				else { // Switch this pawn and the pawn contained in this case
					Pawn toSwitch = map.getPawn(X, Y);
					ImageView iv = (ImageView) view;
					iv.setImageResource(selectedPawn.getDrawable());
					iv.setAlpha(255);
					map.addPawn(X, Y, selectedPawn);
					selectedPawn = toSwitch;
				}
			
			selectedPawnImageView.setImageResource(selectedPawn.getDrawable());
			selectedPawnNameTextView.setText(getResources().getString(selectedPawn.getName()));
			selectedPawnRankTextView.setText(getResources().getString(R.string.text_rank) + " " + selectedPawn.getRankStr());
			selectedPawnSpecTextView.setText(getResources().getString(selectedPawn.getSpec()));
		}
	};

	/**
	 * connect() blocks, so this runs only from waitHost's thread. An insecure socket does not
	 * require an authenticated link. It returns false on any IOException, and closes the socket.
	 */
	private boolean connect(BluetoothDevice host) {
		boolean res = false;
		try {
			clientSocket = host.createInsecureRfcommSocketToServiceRecord(applicationUUID);
			clientSocket.connect();
			clientInputStream = clientSocket.getInputStream();
			clientOutputStream = clientSocket.getOutputStream();
			res = true;
		}
		catch (IOException e) {disconnect();}
		return res;
	}

	/**
	 * Errors while closing are printed and ignored, so a half-closed connection does not stop the
	 * caller.
	 */
	private void disconnect() {
		try {
			clientSocket.close();
			clientInputStream.close();
			clientOutputStream.close();
		} 
		catch (Exception e) {e.printStackTrace();}
	}
	
	/**
	 * The link to the host failed or is gone: shows it, releases the socket and closes the waiting
	 * dialog and this screen.
	 */
	private void connectionFailed(final Dialog dialog) {
		Util.showToast(this, "Connection failed !");
		disconnect();
		runOnUiThread(new Runnable() {
			public void run() {
				dialog.dismiss();
				finish();
			}
		});
	}

	private void showWaitingHostDialog() {
		Dialog dialog = new Dialog(this);
		LayoutInflater inflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View dialogView = inflater.inflate(R.layout.dialog_wait_host, null);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(dialogView);
		dialog.setCancelable(false);
		dialog.show();
		
		Typeface font = Typeface.createFromAsset(getAssets(), getResources().getString(R.string.font));
		TextView txt = (TextView)dialog.findViewById(R.id.quitGameDialogTextView);
		txt.setTypeface(font);
		
		ProgressBar pb = (ProgressBar)dialog.findViewById(R.id.waitHostProgressBar);
		pb.getIndeterminateDrawable().setColorFilter(Color.rgb(0, 130, 255), PorterDuff.Mode.MULTIPLY);
		
		waitHost(dialog);
	}
	
	/**
	 * Runs on a separate thread because connecting and reading block. The client writes its map
	 * first, then reads the host's reply up to the end of its cells.
	 */
	private void waitHost(Dialog dial) {
		final Dialog dialog = dial;
		Thread p = new Thread(new Runnable(){
			public void run(){
				try {
					BluetoothDevice host = btAdapter.getRemoteDevice(ip);
					boolean res = connect(host);
					if (!res) {
						connectionFailed(dialog);
						return;
					}
					String msg = map.writeReverseMap();
					clientOutputStream.write(msg.getBytes());
				} catch (Exception e) {connectionFailed(dialog); return;}

				// A bad message restarts the wait; a failed read or the end of the stream means
				// the host is gone. The loop exits only after a message has been handled.
				while (true) {
					try {
						byte buffer[] = new byte[msgSize];
						int length;
						length = clientInputStream.read(buffer, 0, buffer.length);
						if (length < 0)
							throw new IOException("end of stream");
						String receive = new String (buffer, 0, length);
						// The host's cells end with "=" (the graveyards are still empty): a map
						// that comes in several reads is read on up to it.
						while (!receive.contains("="))
							receive += new String (buffer, 0, clientInputStream.read(buffer, 0, buffer.length));
						hostMap = receive;

						Intent intent = new Intent(BTClientPreGameActivity.this, BTClientGameActivity.class);
						intent.putExtra("player1", player1.getColor());
						intent.putExtra("player2", player2.getColor());
						intent.putExtra("map", map.mergeMap(hostMap));
						intent.putExtra("mapsize", mapSize);
						intent.putExtra("mapbackground", mapBackground);
						intent.putExtra("ip", ip);
						// The dialog is dismissed and the socket closed before the game activity
						// starts. The game activity receives `ip` instead of this connection.
						dialog.dismiss();
						disconnect();
						startActivity(intent);
						BTClientPreGameActivity.this.finish();
						// The connection is closed, stop reading
						return;
					} catch (IOException e) {
						connectionFailed(dialog);
						return;
					} catch (Exception e) {}
				}
			}
		});  
		p.start();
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
		case android.R.id.home:
			this.finish();
			break;
		case R.id.action_random:
			initializeRandom();
			break;
		case R.id.action_reset:
			reset();
			break;
		case R.id.action_play:
			// Go to the BT client game activity
			boolean ready = true;
			// If no pawn is held, check that the player 1 has put all his pawns into the grid
			if (selectedPawn.getColor()==0) {
				// Setup is complete only when no deck cell is still visible. Picking a pawn hides
				// its cell.
				for (int i=0; i<mapSize*mapSize*2/5; i++) {
					View v = pawnDeckGridView.getChildAt(i);
					// A pawn is visible
					if (v.getVisibility()==View.VISIBLE) {
						ready = false;
					}
				}
			} else {
				ready = false; // A pawn is still held
			}
			if (ready)
				showWaitingHostDialog();
			else
				Util.showToast(this, getResources().getString(R.string.text_all_pawns));
			break;
		default:
			return super.onOptionsItemSelected(item);
		}
		return true;
	}
}
