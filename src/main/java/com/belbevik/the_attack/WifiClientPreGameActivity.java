/*
 * Runs the client side of a Wi-Fi game's set-up: the player lays out their pawns on their part of
 * the board, then swaps layouts with the host over UDP and starts the game screen. onCreate reads
 * the board size, background, colors and host address from the starting intent, and reset builds a
 * fresh Map and fills two grids: the board rows and the deck of player1's pawns. Taps move one
 * held pawn, selectedPawn, between deck, hand and board, and the Map is updated along with each
 * grid cell. The play item checks that the hand is empty and no deck cell is still shown, then a
 * worker thread sends the local layout, waits for the host's reply and passes the merged map to
 * WifiClientGameActivity.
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

public class WifiClientPreGameActivity extends Activity
{
    public Menu menu;
    private ActionBar actionBar;
    private String ip;
    private String playerName;
    /**
     * player0 is built with 0 and owns every blank placeholder pawn; player1 is this device's side
     * and player2 the other side, both colors taken from the intent.
     */
    private Player player0, player1, player2;
    /**
     * The pawn in hand. A rank-0 pawn means nothing is held, and both tap handlers test
     * getRank()==0 for that.
     */
    private Pawn selectedPawn;
    private Map map;
    private int mapSize;
    private int mapBackground;

    /**
     * Layout string received from the host; it is merged with map before the game screen starts.
     */
    private String hostMap;

    private TextView selectedPawnNameTextView;
    private TextView selectedPawnRankTextView;
    private TextView selectedPawnSpecTextView;

    private GridView mapGridView;
    private GridView pawnDeckGridView;

    private ImageView selectedPawnImageView;

    private DatagramSocket hostUdpSocket;
    private DatagramSocket clientUdpSocket;

    /**
     * The layout is sent to hostUdpPort on the host's address, and the reply is read on
     * clientUdpPort bound locally.
     */
    private static final int hostUdpPort = 8011;
    private static final int clientUdpPort = 8012;

    /**
     * 65536 bytes covers the largest possible UDP datagram, so the host's layout is read in a
     * single receive.
     */
    private static final int msgSize = 65536;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pre_solo_game);
        actionBar = getActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setHomeButtonEnabled(true);
        actionBar.setTitle("Wifi game");
        actionBar.setLogo(R.drawable.ic_wifi_white);

        Intent intent = getIntent();
        playerName=intent.getStringExtra("profile");
        // Without extras the board is 10 by 10 on the boardgame background.
        mapSize = intent.getIntExtra("mapsize", 10);
        mapBackground = intent.getIntExtra("mapbackground",R.drawable.boardgame);

        player0 = new Player(0,mapSize);
        player1 = new Player(intent.getIntExtra("player1", 0),mapSize);
        player2 = new Player(intent.getIntExtra("player2", 0),mapSize);

        ((ImageView) findViewById(R.id.playerColorImageView)).setImageResource(player1.getHiddenDrawable());

        ip = intent.getStringExtra("ip");

        mapGridView = (GridView) findViewById(R.id.mapGridView);
        mapGridView.setNumColumns(mapSize);

        // MAP_BACKGROUND and MAP_BACKGROUND_CUT1 are read as parallel arrays: the index of the
        // chosen background picks its cut version for the board grid. With no match the grid keeps
        // its layout background.
        for (int i = 0; i < Map.MAP_BACKGROUND.length; i++) {
            if (Map.MAP_BACKGROUND[i] == mapBackground) {
                mapGridView.setBackgroundResource(Map.MAP_BACKGROUND_CUT1[i]);
            }
        }

        pawnDeckGridView = (GridView) findViewById(R.id.pawnsGridView);
        // The deck uses the board's column count, so each deck row lines up with a board row.
        pawnDeckGridView.setNumColumns(mapSize);

        final Typeface font = Typeface.createFromAsset(getAssets(), getResources().getString(R.string.font));

        // The action bar's title view is found through the framework id "action_bar_title" so it
        // can take the game font as well.
        int titleId = getResources().getIdentifier("action_bar_title", "id", "android");
        TextView abTextView = (TextView) findViewById(titleId);
        abTextView.setTypeface(font);

        TextView textView1 = (TextView) findViewById(R.id.textView1);
        textView1.setTypeface(font);
        TextView textView2 = (TextView) findViewById(R.id.textView2);
        textView2.setTypeface(font);

        TextView pawnNameTextView2 = (TextView) findViewById(R.id.pawnName);
        pawnNameTextView2.setTypeface(font);

        TextView pawnRankTextView2 = (TextView) findViewById(R.id.pawnRank);
        pawnRankTextView2.setTypeface(font);

        TextView pawnQuantityTextView2 = (TextView) findViewById(R.id.pawnQuantity);
        pawnQuantityTextView2.setTypeface(font);

        TextView pawnSpecTextView2 = (TextView) findViewById(R.id.pawnSpec);
        pawnSpecTextView2.setTypeface(font);
        
        ((ImageView) findViewById(R.id.playerColorImageView)).setImageResource(player1.getHiddenDrawable());

        // reset builds map and fills both grids, so it must run after the grid views are looked up
        // above.
        reset();
    }

    public void reset() // Clear the pawn placement
    {
        // Initialize the map
        map = new Map(player0,player1,player2,mapSize);
        // A blank rank-0 hand, so the first deck tap can pick a pawn.
        selectedPawn = new Pawn(player0,0,R.drawable.ic_empty);

        // References to the graphical elements
        selectedPawnImageView = (ImageView) findViewById(R.id.pawnImage);
        selectedPawnNameTextView = (TextView) findViewById(R.id.pawnName);
        selectedPawnRankTextView = (TextView) findViewById(R.id.pawnRank);
        selectedPawnSpecTextView = (TextView) findViewById(R.id.pawnSpec);

        // Show the empty selected pawn
        selectedPawnImageView.setImageResource(selectedPawn.getDrawable());
        selectedPawnNameTextView.setText(getResources().getString(selectedPawn.getName()));
        selectedPawnRankTextView.setText(getResources().getString(R.string.text_rank) + " " + selectedPawn.getRankStr());
        selectedPawnSpecTextView.setText(getResources().getString(selectedPawn.getSpec()));

        //Initialize the map
        ArrayList<Pawn> emptyList = new ArrayList<Pawn>();
        // The map grid shows the rows from 2/5 down: mapSize*mapSize*3/5 blank cells, as taps map
        // only onto those rows.
        for(int i=0; i<mapSize*mapSize*3/5; i++)
        {
            emptyList.add(new Pawn(player0,0,R.drawable.ic_empty));
        }
        mapGridView.setAdapter(new PawnDeck1Adapter(this, emptyList));
        // The deck shows player1's list directly, so a deck position is also an index into
        // player1.getPawnList() in pawnTouchListener.
        pawnDeckGridView.setAdapter(new PawnDeck1Adapter(this, player1.getPawnList()));

        // At first only the deck listens; the board gets mapTouchListener once a pawn has been
        // picked or after a random layout.
        pawnDeckGridView.setOnItemClickListener(pawnTouchListener);
    }

    private void showWaitingHostDialog()
    {
        final Dialog dialog = new Dialog(this);
        LayoutInflater inflater = (LayoutInflater) this.getSystemService(LAYOUT_INFLATER_SERVICE);
        View customView = inflater.inflate(R.layout.dialog_wait_host, null);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(customView);
        // Not cancelable, so the back key can't close it while the worker thread waits; waitHost
        // closes it.
        dialog.setCancelable(false);
        dialog.show();

        final Typeface font = Typeface.createFromAsset(getAssets(), getResources().getString(R.string.font));
        TextView dialogTextView = (TextView) dialog.findViewById(R.id.quitGameDialogTextView);
        dialogTextView.setTypeface(font);

        ProgressBar progressBar = (ProgressBar) dialog.findViewById(R.id.waitHostProgressBar);
        progressBar.getIndeterminateDrawable().setColorFilter(Color.rgb(0,130,255), PorterDuff.Mode.MULTIPLY);

        // Network calls run on a new thread, since Android does not allow network access on the
        // main thread.
        waitHost(dialog);
    }

    private void waitHost(final Dialog dialog) {
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {

                    // Created unbound so SO_REUSEADDR can be set, which has to happen before bind.
                    clientUdpSocket = new DatagramSocket(null);
                    clientUdpSocket.setReuseAddress(true);
                    clientUdpSocket.bind(new InetSocketAddress(clientUdpPort));
                    // The local layout is sent first; the host's layout is then awaited on the
                    // same socket.
                    sendMessage(map.writeReverseMap(), clientUdpSocket, InetAddress.getByName(ip), hostUdpPort);

                    byte[] buffer = new byte[msgSize];
                    DatagramPacket packetReceived = new DatagramPacket(buffer, buffer.length);

                    // Blocks with no timeout set until a datagram arrives or the socket fails.
                    clientUdpSocket.receive(packetReceived);
                    // Only getLength bytes are decoded; the rest of the buffer is ignored.
                    hostMap = new String(packetReceived.getData(), 0, packetReceived.getLength());

                    clientUdpSocket.close();

                    dialog.dismiss();
                    Intent intent = new Intent(WifiClientPreGameActivity.this, WifiClientGameActivity.class);
                    intent.putExtra("player1", player1.getColor());
                    intent.putExtra("player2", player2.getColor());
                    // The game screen gets the merged layout, together with both colors, the host
                    // address and the board settings.
                    intent.putExtra("map",map.mergeMap(hostMap));
                    intent.putExtra("ip", ip);
                    intent.putExtra("mapsize", mapSize);
                    intent.putExtra("mapbackground", mapBackground);
                    startActivity(intent);
                    // finish removes this screen, so going back from the game does not return to
                    // set-up.
                    finish();

                } catch (Exception e) {
                    e.printStackTrace();
                    // The link is lost: the set-up ends
                    clientUdpSocket.close();
                    Util.showToast(WifiClientPreGameActivity.this, "Connection failed !");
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
        thread.start();
    }

    public void initializeRandom() // Place the player's pawns randomly
    {
        // reset first, so a manual layout in progress is cleared and every pawn starts back in the
        // deck.
        reset();

        // All pawns go to the board, so the deck is replaced by mapSize*mapSize*2/5 blank entries
        // from PawnDeckEmptyAdapter.
        ArrayList<Pawn> emptyList = new ArrayList<Pawn>();
        for(int i=0; i<mapSize*mapSize*2/5; i++)
        {
            emptyList.add(new Pawn(player0,0,R.drawable.ic_empty));
        }

        pawnDeckGridView.setAdapter(new PawnDeckEmptyAdapter(this, emptyList));

        @SuppressWarnings("unchecked")
        ArrayList<Pawn> pawnList = (ArrayList<Pawn>) player1.getPawnList().clone();

        Random randomGenerator = new Random(); // Construct a new Random number generator
        ArrayList<Pawn> placedPawnList = new ArrayList<Pawn>();
        // The first mapSize*mapSize/5 board-grid cells stay blank. For size 10 that is 20 cells,
        // rows 4 and 5, before the pawns for rows 6 to 9.
        for(int i=0; i<mapSize*mapSize*1/5; i++)
        {
            placedPawnList.add(new Pawn(player0,0,R.drawable.ic_empty));
        }

        // Rows mapSize*3/5 to the bottom are filled row by row, in the same order the grid shows
        // its cells. Each cell draws a random remaining pawn, and removing it keeps any pawn from
        // being placed twice.
        for( int i=(mapSize*3/5); i<mapSize; i++ )
        {
            for( int j=0; j<mapSize; j++ )
            {
                int randomInt = randomGenerator.nextInt(pawnList.size());
                Pawn pawn = pawnList.get(randomInt);
                map.addPawn(i, j, pawn);
                placedPawnList.add(pawn);
                pawnList.remove(pawn);
            }
        }

        mapGridView.setAdapter(new PawnDeck1Adapter(this, placedPawnList));
        // The board listens right away, so randomly placed pawns can still be moved by hand.
        mapGridView.setOnItemClickListener(mapTouchListener);
    }

    /**
     * Fills the center rows, mapSize*2/5 up to mapSize*3/5, with player0 placeholders: rank -3 in
     * columns 2, 3, 6 and 7 for size 10 or in columns 1 and 3 for size 5, rank 0 elsewhere. Size
     * 10 covers rows 4 and 5, size 5 row 2; other sizes are left untouched.
     */
    public void initializeMapEmptyCenter()
    {
        for( int i=(mapSize*2/5); i<(mapSize*3/5); i++ ) {
            for( int j=0; j<mapSize; j++ ) {
                if (mapSize==10)
                {
                    if (j == 2 || j == 3 || j == 6 || j == 7 ) {
                        map.addPawn(i, j, new Pawn(player0,-3,R.drawable.ic_empty));
                    } else {
                        map.addPawn(i, j, new Pawn(player0,0,R.drawable.ic_empty));
                    }
                } else if (mapSize==5)
                {
                    if (j == 1|| j == 3) {
                        map.addPawn(i, j, new Pawn(player0,-3,R.drawable.ic_empty));
                    } else {
                        map.addPawn(i, j, new Pawn(player0,0,R.drawable.ic_empty));
                    }                
                }
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        this.menu = menu;
        getMenuInflater().inflate(R.menu.pre_solo, menu);

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        switch (item.getItemId())
        {
            case R.id.action_random:{
                this.initializeRandom();
                return true;
            }
            case R.id.action_reset:{
                this.reset();
                return true;
            }
            case android.R.id.home:
            {
                this.finish();
                return true;
            }
            case R.id.action_play:{
                // Play needs an empty hand and every deck cell hidden.
                boolean ready = true;
                if(selectedPawn.getColor()== 0){
                    // A deck cell still visible means its pawn has not been placed yet.
                    for( int i=0; i<(mapSize*mapSize*2/5); i++){
                        View childView = pawnDeckGridView.getChildAt(i);
                        if(childView.getVisibility() == View.VISIBLE){
                            ready = false;
                        }
                    }
                } else{
                        ready = false;
                }
                if(ready){
                    showWaitingHostDialog();
                }else{
                    Util.showToast(this,getResources().getString(R.string.text_all_pawns));
                }
                return true;
            }
        }
        return super.onOptionsItemSelected(item);
    }

    private AdapterView.OnItemClickListener pawnTouchListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // Only with an empty hand, so a pawn already held is not replaced and lost.
            if ( selectedPawn.getRank()==0 ) {
                selectedPawn = player1.getPawnList().get(position);
                selectedPawnImageView.setImageResource(selectedPawn.getDrawable());
                selectedPawnNameTextView.setText(getResources().getString(selectedPawn.getName()));
                selectedPawnRankTextView.setText(getResources().getString(R.string.text_rank) + " " + selectedPawn.getRankStr());
                selectedPawnSpecTextView.setText(getResources().getString(selectedPawn.getSpec()));

                // Hide the chosen pawn in the deck
                view.setVisibility(View.INVISIBLE);
                mapGridView.setOnItemClickListener(mapTouchListener);
            }
        }
    };

    private AdapterView.OnItemClickListener mapTouchListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // The board grid starts at row mapSize*2/5, so that many cells are added first. Size
            // 10, position 25: 25 + 40 = 65, so X = 6 and Y = 5.
            int newPosition = position + (mapSize * mapSize * 2 / 5);
            int X = newPosition / mapSize;
            int Y = newPosition % mapSize;

            // No pawn on the cell: with an empty hand the tap only resets the hand; otherwise the
            // held pawn is placed at full opacity.
            if (map.getPawn(X, Y) == null) {
                if (selectedPawn.getRank() == 0) {
                    selectedPawn = new Pawn(player0,0,R.drawable.ic_empty);
                } else {
                    ImageView iv = (ImageView) view;
                    iv.setImageResource(selectedPawn.getDrawable());
                    iv.setAlpha(255);
                    map.addPawn(X, Y, selectedPawn);
                    selectedPawn = new Pawn(player0,0,R.drawable.ic_empty);

                }
            } else {
                // Occupied cell with an empty hand: the pawn is picked up and a faded blank
                // placeholder is left in its place.
                if (selectedPawn.getRank() == 0) {
                    selectedPawn = map.getPawn(X, Y);
                    map.addPawn(X,Y,new Pawn(player0,0,R.drawable.ic_empty));
                    ImageView iv = (ImageView) view;
                    iv.setImageResource(R.drawable.ic_empty);
                    iv.setAlpha(100);
                } else {
                    // Occupied cell while holding a pawn: the two swap, and the displaced pawn
                    // becomes the one in hand.
                    Pawn toSwitch = map.getPawn(X,Y);
                    ImageView iv = (ImageView) view;
                    iv.setImageResource(selectedPawn.getDrawable());
                    iv.setAlpha(255);
                    map.addPawn(X, Y, selectedPawn);
                    selectedPawn = toSwitch;
                }
            }

            // The info panel always shows what is now in hand, blank included.
            selectedPawnImageView.setImageResource(selectedPawn.getDrawable());
            selectedPawnNameTextView.setText(getResources().getString(selectedPawn.getName()));
            selectedPawnRankTextView.setText(getResources().getString(R.string.text_rank) + " " + selectedPawn.getRankStr());
            selectedPawnSpecTextView.setText(getResources().getString(selectedPawn.getSpec()));
        }
    };

    private void sendMessage(String msg, DatagramSocket udpSocket, InetAddress targetAddress, int port) throws Exception {
        try {
            // The whole message goes out as one UTF-8 datagram.
            byte[] byteMessage = msg.getBytes("UTF-8");
            DatagramPacket packetToSend = new DatagramPacket(byteMessage, byteMessage.length, targetAddress, port);
            udpSocket.send(packetToSend);
        } catch (Exception e) {
            // The caller learns of the failure
            throw e;
        }
    }
}
