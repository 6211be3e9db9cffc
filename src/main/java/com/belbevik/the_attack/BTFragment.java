/*
 * Runs the Bluetooth setup for a two-device game: the host picks its color, map size and
 * background and waits for one RFCOMM connection, while the client searches for nearby devices,
 * connects to the one tapped and picks its own color. The exchange is a short text protocol. The
 * host sends TESTOK:color:size:background, the client answers COLOR:n, and the host replies PREOK
 * or PRENOK. On PREOK each side opens its own pre-game activity with both colors, the map values
 * and the peer's address. Blocking socket work runs on background threads that share the socket,
 * stream and color fields with the dialog button listeners.
 */
package com.belbevik.the_attack;

import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;

import com.belbevik.the_attack.core.Map;
import com.belbevik.the_attack.core.Pawn;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.UUID;

public class BTFragment extends Fragment {
    /**
     * Hosting activity, set in onCreateView; every toast, dialog, receiver registration and
     * activity start uses it as the Context.
     */
    private ChoiceGameActivity main;
    /**
     * Host's own color, sent as the second field of TESTOK and changed by
     * playerHostColorItemListener.
     */
    private int playerHostColor = Pawn.BLUE;
    /**
     * Filled from the client's COLOR message before the host's OK button can start the game.
     */
    private int playerHostOpponentColor = Pawn.RED;
    /**
     * Reset in showChooseColorDialog from the host's color, so this initial value is replaced
     * before it is sent.
     */
    private int playerClientColor = Pawn.RED;
    /**
     * Overwritten by the color field of a valid TESTOK; the client's color chooser and its
     * starting color depend on it.
     */
    private int playerClientOpponentColor = Pawn.BLUE;
    /**
     * Index into both Map.MAP_ICON and Map.MAP_BACKGROUND, kept in 0..MAP_ICON.length-1 by the
     * modulo in MapBackgroundItemListener.
     */
    private int mapBackground = 0;
    private ImageView playerHostFlag;
    private ImageView playerClientFlag;
    private Gallery playerHostColorChooser;
    private Gallery playerClientColorChooser;
    private ImageView createGameImageView;
    private ImageView searchGameImageView;
    private Spinner mapSpinner;
    private Gallery mapBackgroundChooser;
    private ImageView mapImageView;

    private BluetoothAdapter btAdapter;

    private BluetoothSocket hostSocket;
    private BluetoothServerSocket hostServerSocket;
    private InputStream hostInputStream;
    private OutputStream hostOutputStream;
    private BluetoothSocket clientSocket;
    private InputStream clientInputStream;
    private OutputStream clientOutputStream;
    private ListView devicesListView;
    private ProgressBar searchDevicesProgressBar;
    private TextView noDevicesFoundTextView;
    /**
     * Peer's Bluetooth address, set just before either side starts its pre-game activity and
     * passed on as the "ip" extra.
     */
    private String ip = "";
    /**
     * Client-side map background and size keep these defaults until a valid TESTOK replaces them
     * with the host's values.
     */
    private int clientMapBackground = Map.MAP_BACKGROUND[0];
    private int clientMapSize = 10;
    /**
     * Size of the buffer for each read; one read never returns more than this, so a longer message
     * would be seen in pieces.
     */
    private static final int msgSize = 65536;

    /**
     * Host listens and client connects with this same UUID; if the two differed, the client's
     * connect would not reach the host's server socket.
     */
    private static final UUID applicationUUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
    /**
     * Devices found in the current search, in arrival order; a row position in devicesListView is
     * used directly as an index here.
     */
    private ArrayList<BluetoothDevice > visibleDevices = new ArrayList<>();
    /** True while a search runs: its receivers are registered once. */
    private boolean discovering = false;
    /** True once the host cancelled its waiting dialog: listening then ends without a failure. */
    private volatile boolean hostCancelled = false;
    /**
     * Request code for the enable-Bluetooth prompt; in this class the click ends after the prompt,
     * so the user must tap again once Bluetooth is on.
     */
    private static final int REQUEST_ENABLE_BT = 2;

    /**
     * Host entry point: with no adapter it shows a toast, with Bluetooth off it asks to enable it,
     * and only with Bluetooth on does it open the waiting dialog and start listening.
     */
    private View.OnClickListener createGameListener = new View.OnClickListener() {
        @Override
        public void onClick(final View v) {
            btAdapter = BluetoothAdapter.getDefaultAdapter();
            if (btAdapter == null) {
                Util.showToast(main, getResources().getString(R.string.text_bluetooth_unavailable));
            } else {
                if (!btAdapter.isEnabled()) {
                    Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                    startActivityForResult(enableBtIntent, REQUEST_ENABLE_BT);
                } else {
                        showWaitingClientDialog();
                }
            }
        }
    };

    /**
     * Client entry point, with the same adapter checks as createGameListener, ending in a device
     * search.
     */
    private View.OnClickListener searchGameListener = new View.OnClickListener() {
        @Override
        public void onClick(final View v) {
            btAdapter = BluetoothAdapter.getDefaultAdapter();
            if (btAdapter == null) {
                Util.showToast(main, getResources().getString(R.string.text_bluetooth_unavailable));
            } else {
                if (!btAdapter.isEnabled()) {
                    Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                    startActivityForResult(enableBtIntent, REQUEST_ENABLE_BT);
                } else {
                    discover();
                }
            }
        }
    };
    /**
     * Turns a gallery position into a 1-based color: with 4 colors, position 205 gives 205 % 4 =
     * 1, so color 2. The gallery is then rebuilt and moved to length*50 + color-1, here 201, which
     * the same modulo maps back to color 2.
     */
    public AdapterView.OnItemClickListener playerHostColorItemListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
            playerHostColor = (position % Pawn.PAWN_COLOR.length)+1;
            playerHostFlag.setImageResource(Pawn.getFlag(playerHostColor));
            playerHostColorChooser.setAdapter(new ColorAdapter(main, playerHostColor, -1));
            playerHostColorChooser.setSelection(Pawn.PAWN_COLOR.length * 50 + playerHostColor-1);
        }
    };
    public AdapterView.OnItemClickListener playerClientColorItemListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
            // Same position-to-color mapping as the host listener, but the adapter also gets the
            // host's color, which the client dialog received in TESTOK.
            playerClientColor = (position % Pawn.PAWN_COLOR.length)+1;
            playerClientFlag.setImageResource(Pawn.getFlag(playerClientColor));
            playerClientColorChooser.setAdapter(new ColorAdapter(main, playerClientColor,playerClientOpponentColor));
            playerClientColorChooser.setSelection(Pawn.PAWN_COLOR.length * 50 + playerClientColor-1);
        }
    };
    /**
     * Position modulo the icon count gives the background index: with 3 icons, position 152 gives
     * 152 % 3 = 2. The gallery is then re-centred at 3*50 + 2 = 152.
     */
    public AdapterView.OnItemClickListener MapBackgroundItemListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
            mapBackground = position % Map.MAP_ICON.length;
            mapImageView.setImageResource(Map.MAP_ICON[mapBackground]);
            mapBackgroundChooser.setAdapter(new MapBackgroundAdapter(main, mapBackground));
            mapBackgroundChooser.setSelection(Map.MAP_ICON.length * 50 + mapBackground);
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_bluetooth, container, false);

        // The cast requires the hosting activity to be a ChoiceGameActivity; any other host fails
        // here with a ClassCastException.
        main = (ChoiceGameActivity) getActivity();
        Typeface font = Typeface.createFromAsset(main.getAssets(), getResources().getString(R.string.font));

        TextView txt = (TextView) v.findViewById(R.id.textView1);
        txt.setTypeface(font);

        TextView txt1 = (TextView) v.findViewById(R.id.playerTextView);
        txt1.setTypeface(font);

        TextView txt2 = (TextView) v.findViewById(R.id.noDevicesFoundTextView);
        txt2.setTypeface(font);

        TextView txt3 = (TextView) v.findViewById(R.id.mapTextView);
        txt3.setTypeface(font);

        TextView txt4 = (TextView) v.findViewById(R.id.textView2);
        txt4.setTypeface(font);

        playerHostFlag = (ImageView) v.findViewById(R.id.playerFlag);
        playerHostFlag.setImageResource(Pawn.getFlag(playerHostColor));

        playerHostColorChooser = (Gallery) v.findViewById(R.id.playerColorChooser);
        playerHostColorChooser.setAdapter(new ColorAdapter(main, playerHostColor,0));
        playerHostColorChooser.setSelection(Pawn.PAWN_COLOR.length * 50 + playerHostColor-1);
        playerHostColorChooser.setOnItemClickListener(playerHostColorItemListener);

        createGameImageView = (ImageView) v.findViewById(R.id.createGameImageView);
        createGameImageView.setOnClickListener(createGameListener);

        searchGameImageView = (ImageView) v.findViewById(R.id.searchGameImageView);
        searchGameImageView.setOnClickListener(searchGameListener);


        mapSpinner = (Spinner) v.findViewById(R.id.mapSpinner);
        // The array only sets the row count to Map.MAP_SIZE.length; the selected position is later
        // used as an index into Map.MAP_SIZE.
        mapSpinner.setAdapter(new MapSizeArrayAdapter(main, R.layout.array_map, new String[Map.MAP_SIZE.length]));

        mapImageView = (ImageView) v.findViewById(R.id.mapSizeImageView);
        mapImageView.setImageResource(Map.MAP_ICON[mapBackground]);

        mapBackgroundChooser = (Gallery) v.findViewById(R.id.mapBackgroundChooser);
        mapBackgroundChooser.setAdapter(new MapBackgroundAdapter(main, mapBackground));
        mapBackgroundChooser.setSelection(Map.MAP_ICON.length * 50 + mapBackground);
        mapBackgroundChooser.setOnItemClickListener(MapBackgroundItemListener);

        devicesListView = (ListView) v.findViewById(R.id.devicesListView);
        // Attached before any search, so rows from a previous search stay clickable.
        devicesListView.setOnItemClickListener(connectDeviceListener);
        searchDevicesProgressBar = (ProgressBar) v.findViewById(R.id.searchDevicesProgressBar);
        noDevicesFoundTextView = (TextView) v.findViewById(R.id.noDevicesFoundTextView);
        return v;
    }
    /**
     * Ends a search: it releases both receivers, clears the discovering flag and hides the
     * progress bar. It then shows either the empty-result text or the list built from
     * visibleDevices.
     */
    final BroadcastReceiver endDiscoveryReceiver = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if(action.equals(BluetoothAdapter.ACTION_DISCOVERY_FINISHED)){
                // Stops the adapter's discovery before the UI switches to results.
                btAdapter.cancelDiscovery();
                // The next search registers both receivers again
                main.unregisterReceiver(btReceiver);
                main.unregisterReceiver(this);
                discovering = false;
                searchDevicesProgressBar.setVisibility(View.GONE);
                if (visibleDevices.size() == 0){
                    devicesListView.setAdapter(null);
                    noDevicesFoundTextView.setVisibility(View.VISIBLE);
                }
                else{
                    // The adapter is built from visibleDevices, so row positions line up with the
                    // indices that connectDeviceListener reads.
                    devicesListView.setAdapter(new BTDeviceArrayAdapter(main, new String[visibleDevices.size()],visibleDevices));
                    devicesListView.setOnItemClickListener(connectDeviceListener);
                    devicesListView.setVisibility(View.VISIBLE);
                }
            }

        }
    };

    /**
     * Appends each ACTION_FOUND device to visibleDevices with no duplicate check; results are
     * shown only when endDiscoveryReceiver fires.
     */
    final BroadcastReceiver btReceiver = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if(action.equals(BluetoothDevice.ACTION_FOUND)){
                BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                visibleDevices.add(device);
            }
        }
    };

    /**
     * Client side of the handshake. A tap connects to the matching device, waits for a valid
     * TESTOK from the host, then opens the color dialog.
     */
    private  AdapterView.OnItemClickListener connectDeviceListener = new AdapterView.OnItemClickListener() {
        public void onItemClick(AdapterView<?> arg0, View v, int pos,
                                long arg3) {
            // pos indexes visibleDevices directly; the list is hidden while a new search clears
            // and refills it, so a visible row matches the current contents.
            final BluetoothDevice clicked = visibleDevices.get(pos);
            Thread p = new Thread(new Runnable() {
                public void run() {
                    // Blocks this thread until the socket connects or fails; on failure connect
                    // has already closed the socket and shown its toast.
                    boolean res = connect(clicked);
                    if (res) {
                        while(true) {
                            try {
                                byte[] buffer = new byte[msgSize];
                                int length = clientInputStream.read(buffer, 0, buffer.length);
                                if (length < 0)
                                    throw new IOException("end of stream");
                                // Each read is treated as exactly one whole message split on ':'.
                                // Short or non-numeric messages throw, the catch swallows the
                                // error, and the loop reads again. Only a well-formed TESTOK with
                                // a valid color, size and background ends the loop. A failed read
                                // or the end of the stream means the host is gone.
                                String[] msg = (new String(buffer, 0, length).split(":"));
                                if (msg[0].equals("TESTOK")) {
                                    int opponentColor = Integer.parseInt(msg[1]);
                                    int mapSize = Integer.parseInt(msg[2]);
                                    int background = Integer.parseInt(msg[3]);
                                    // All three values must match the local tables, so the size
                                    // and background later passed to the game are ones this build
                                    // knows.
                                    if (isValidColor(opponentColor) && isValidMapSize(mapSize) && isValidMapBackground(background)) {
                                        playerClientOpponentColor = opponentColor;
                                        clientMapSize = mapSize;
                                        clientMapBackground = background;
                                        break;
                                    }
                                }
                            } catch (IOException e) {
                                Util.showToast(main, "Connection failed !");
                                disconnect();
                                return;
                            } catch (Exception e) {
                            }
                        }
                        // The color dialog opens once a valid TESTOK arrived: by then
                        // playerClientOpponentColor, clientMapSize and clientMapBackground hold
                        // the host's values. After a failed connection the user stays on the list.
                        main.runOnUiThread(new Runnable() {
                            public void run() {
                                showChooseColorDialog(clicked);
                            }
                        });
                    }
                }
            });
            // The handshake runs on its own thread; the click does not wait for it.
            p.start();
        }
    };

    /**
     * Unregisters only while a search is still running, because endDiscoveryReceiver already
     * unregisters both receivers when a search ends normally.
     */
    @Override
    public void onDestroy() {
        // A search still running when the screen goes: its receivers are released
        if (discovering) {
            main.unregisterReceiver(btReceiver);
            main.unregisterReceiver(endDiscoveryReceiver);
        }
        super.onDestroy();
    }

    /**
     * Starts one device search at a time: a second call while one runs returns at once. It hides
     * old results, clears visibleDevices, starts discovery and registers the two receivers that
     * collect devices and end the search.
     */
    private void discover(){
        if (discovering)
            return;
        discovering = true;
        devicesListView.setVisibility(View.GONE);
        noDevicesFoundTextView.setVisibility(View.GONE);
        searchDevicesProgressBar.setVisibility(View.VISIBLE);
        searchDevicesProgressBar.getIndeterminateDrawable().setColorFilter(getResources().getColor(R.color.primary), PorterDuff.Mode.MULTIPLY);
        visibleDevices.clear();
        btAdapter.startDiscovery();
        main.registerReceiver(btReceiver, new IntentFilter(BluetoothDevice.ACTION_FOUND));
        main.registerReceiver(endDiscoveryReceiver, new IntentFilter(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));
    }

    /**
     * Blocks on accept until one client connects or the server socket is closed. It returns true
     * with the host socket and streams set, or false after any IOException. A false result from a
     * cancel shows no toast because hostCancelled is set first.
     */
    private boolean waitConnection(){
        boolean res;
        try {
            hostServerSocket = btAdapter.listenUsingInsecureRfcommWithServiceRecord("test", applicationUUID);
            // accept returns after the first incoming connection; the server socket is not closed
            // here and stays open until hostDisconnect.
            hostSocket = hostServerSocket.accept();
            hostInputStream = hostSocket.getInputStream();
            hostOutputStream = hostSocket.getOutputStream();
            res = true;
            Util.showToast(main, "Connected to : " + hostSocket.getRemoteDevice().getName());
        } catch (IOException e) {
            res = false;
            if (!hostCancelled)
                Util.showToast(main, "Connection failed !");
        }
        return res;
    }

    /**
     * Closes the server socket first, which also ends a pending accept with an IOException, then
     * the connected socket and streams. Any exception ends the method silently, so later closes in
     * the list are skipped.
     */
    private void hostDisconnect(){
        try {
            hostServerSocket.close();
            hostSocket.close();
            hostInputStream.close();
            hostOutputStream.close();
        } catch (Exception e) {
        }
    }

    /**
     * Opens the host's waiting dialog showing the host's flag, wires a cancel that stops
     * listening, then starts listening through waitClient.
     */
    private void showWaitingClientDialog(){
        final Dialog dialog = new Dialog(main);
        LayoutInflater vi = (LayoutInflater) main.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View dialogView = vi.inflate(R.layout.dialog_wait_opponent, null);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(dialogView);
        // Back and outside taps do not close the dialog; it ends only through its buttons or the
        // listening thread.
        dialog.setCancelable(false);
        dialog.show();

        Typeface font = Typeface.createFromAsset(main.getAssets(), getResources().getString(R.string.font));
        TextView txt = (TextView) dialog.findViewById(R.id.quitGameDialogTextView);
        txt.setTypeface(font);

        TextView txt1 = (TextView) dialog.findViewById(R.id.textView1);
        txt1.setTypeface(font);
        ProgressBar pb = (ProgressBar) dialog.findViewById(R.id.waitOpponentProgressBar);
        pb.getIndeterminateDrawable().setColorFilter(getResources().getColor(R.color.primary), PorterDuff.Mode.MULTIPLY);

        ImageView playerColorImageView = (ImageView) dialog.findViewById(R.id.colorHostImageView);
        playerColorImageView.setImageResource(Pawn.getFlag(playerHostColor));

        ImageView cancelDialogButton = (ImageView) dialog.findViewById(R.id.cancelWaitOpponentDialogButton);
        cancelDialogButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The flag is set before the sockets close, so the IOException this causes in the
                // listening thread shows no failure toast.
                hostCancelled = true;
                dialog.dismiss();
                hostDisconnect();
            }
        });
        // The cancel button set above dismisses the dialog and stops listening. Once a client
        // color arrives, waitClient sets a new cancel listener on the same button that also sends
        // PRENOK.
        hostCancelled = false;
        // hostCancelled is cleared before the thread starts, so a cancel from an earlier wait does
        // not hide this wait's failures.
        waitClient(dialog);
    }

    /**
     * Host side of the handshake. It asks for the device to be discoverable, then on a background
     * thread accepts one client, sends TESTOK and reads until a valid COLOR arrives. It then
     * switches the dialog to show the opponent's flag, with OK sending PREOK and starting the game
     * and cancel sending PRENOK.
     */
    private void waitClient(final Dialog dial){
        Intent discoverableIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_DISCOVERABLE);
        // Asks for 600 seconds of visibility so clients can find this device in their search.
        discoverableIntent.putExtra(BluetoothAdapter.EXTRA_DISCOVERABLE_DURATION, 600);
        startActivity(discoverableIntent);

        Thread p = new Thread(new Runnable() {
            public void run() {
                // On accept failure (waitConnection shows it) the else branch stops waiting.
                boolean res = waitConnection();
                if (res){
                    try {
                        // Fields are joined with ':' in the order the client parses them. With
                        // host color 1 and map size 10, the message begins "TESTOK:1:10:" and ends
                        // with the background value.
                        String response = "TESTOK:"+playerHostColor+":"+Map.MAP_SIZE[mapSpinner.getSelectedItemPosition()]+":"+Map.MAP_BACKGROUND[mapBackground];
                        hostOutputStream.write(response.getBytes());
                    } catch (IOException e) {hostDisconnect(); Util.showToast(main, "Connection failed !"); dial.dismiss(); return;}
                    while(true) {
                        try {
                            byte[] buffer = new byte[msgSize];
                            int length = hostInputStream.read(buffer, 0, buffer.length);
                            if (length < 0)
                                throw new IOException("end of stream");
                            // A valid COLOR ends this thread with the return below; another
                            // message leads to another read. A failed read or the end of the
                            // stream means the client is gone.
                            final String[] msg = (new String(buffer, 0, length).split(":"));
                            // Requires a second field that parses to a color in
                            // 1..PAWN_COLOR.length. "COLOR:x" gives -1 from parseValue and is
                            // rejected, and a bare "COLOR" fails the length check, so neither
                            // reaches parseInt below.
                            if (msg[0].equals("COLOR") && msg.length > 1 && isValidColor(parseValue(msg[1]))){
                                main.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        ImageView opponentColor = (ImageView) dial.findViewById(R.id.colorOpponentImageView);
                                        // parseInt cannot throw here because the same field
                                        // already passed parseValue and isValidColor.
                                        playerHostOpponentColor = Integer.parseInt(msg[1]);
                                        ip = hostSocket.getRemoteDevice().getAddress();
                                        opponentColor.setImageResource(Pawn.getFlag(playerHostOpponentColor));
                                        ProgressBar pb = (ProgressBar) dial.findViewById(R.id.waitOpponentProgressBar);
                                        pb.setVisibility(View.GONE);
                                        opponentColor.setVisibility(View.VISIBLE);
                                        ImageView okDialogButton = (ImageView) dial.findViewById(R.id.okWaitOpponentDialogButton);
                                        okDialogButton.setOnClickListener(new View.OnClickListener() {
                                            @Override
                                            public void onClick(View v) {
                                                // PREOK is written on its own thread, since socket
                                                // writes must stay off the UI thread. The dialog
                                                // closes and the pre-game activity starts without
                                                // waiting for that write.
                                                Thread p = new Thread(new Runnable() {
                                                    public void run() {
                                                        try {
                                                            String response = "PREOK";
                                                            hostOutputStream.write(response.getBytes());
                                                            hostDisconnect();
                                                        } catch (IOException e) {hostDisconnect();}
                                                    }
                                                });
                                                p.start();
                                                dial.dismiss();
                                                Intent intent = new Intent(main,BTHostPreGameActivity.class);
                                                intent.putExtra("player1", playerHostColor);
                                                intent.putExtra("player2",playerHostOpponentColor);
                                                intent.putExtra("ip", ip);
                                                // Map size and background are read again when OK is
                                                // tapped, using the same spinner position and
                                                // background index that built TESTOK.
                                                intent.putExtra("mapsize", Map.MAP_SIZE[mapSpinner.getSelectedItemPosition()]);
                                                intent.putExtra("mapbackground", Map.MAP_BACKGROUND[mapBackground]);
                                                startActivity(intent);
                                            }
                                        });
                                        ImageView cancelDialogButton = (ImageView) dial.findViewById(R.id.cancelWaitOpponentDialogButton);
                                        // Replaces the cancel listener from
                                        // showWaitingClientDialog: once a client is connected,
                                        // cancelling also tells it PRENOK before closing.
                                        cancelDialogButton.setOnClickListener(new View.OnClickListener() {
                                            @Override
                                            public void onClick(View v) {
                                                Thread p = new Thread(new Runnable() {
                                                    public void run() {
                                                        try {
                                                            String response = "PRENOK";
                                                            hostOutputStream.write(response.getBytes());
                                                            hostDisconnect();
                                                        } catch (IOException e) {hostDisconnect();}
                                                    }
                                                });
                                                p.start();
                                                dial.dismiss();
                                            }
                                        });
                                    }
                                });
                                // Ends the reader thread; from here on only the OK or cancel
                                // button uses the host stream.
                                return;
                            }
                        } catch (IOException e) {
                            hostDisconnect();
                            if (!hostCancelled)
                                Util.showToast(main, "Connection failed !");
                            dial.dismiss();
                            return;
                        }
                    }
                }
                else{
                    hostDisconnect();
                    dial.dismiss();
                    return;
                }
            }
        });
        p.start();
    }

    /**
     * Returns -1 for text that is not an integer; -1 is outside the 1-based color range, so
     * isValidColor rejects it.
     */
    private static int parseValue(String value) {
        try {
            return Integer.parseInt(value);
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    /**
     * Colors are 1-based: with 4 colors, 1..4 pass, while 0 and 5 fail.
     */
    private static boolean isValidColor(int color) {
        return color >= 1 && color <= Pawn.PAWN_COLOR.length;
    }

    /**
     * Accepts only sizes present in Map.MAP_SIZE, compared by value with a linear scan.
     */
    private static boolean isValidMapSize(int size) {
        for (int i = 0; i < Map.MAP_SIZE.length; i++) {
            if (Map.MAP_SIZE[i] == size) {
                return true;
            }
        }
        return false;
    }

    /**
     * Accepts only values present in Map.MAP_BACKGROUND, the same values the host sends, not
     * indices.
     */
    private static boolean isValidMapBackground(int background) {
        for (int i = 0; i < Map.MAP_BACKGROUND.length; i++) {
            if (Map.MAP_BACKGROUND[i] == background) {
                return true;
            }
        }
        return false;
    }

    /**
     * Opens the client socket to the chosen device and blocks until connected. It returns true
     * with the streams set, or false after closing what was opened and showing a toast.
     */
    private boolean connect(BluetoothDevice host){
        boolean res;
        try {
            clientSocket = host.createInsecureRfcommSocketToServiceRecord(applicationUUID);
            clientSocket.connect();
            clientInputStream = clientSocket.getInputStream();
            clientOutputStream = clientSocket.getOutputStream();
            res = true;
            Util.showToast(main, "Connected to : " + host.getName());
        } catch (IOException e) {
            res = false;
            disconnect();
            Util.showToast(main, "Connection failed !");
        }
        return res;
    }

    /**
     * Closes the client socket, then its streams; an exception stops the sequence and is only
     * printed. Several paths call it, including after a close has already happened.
     */
    private void disconnect(){
        try {
            clientSocket.close();
            clientInputStream.close();
            clientOutputStream.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Client color dialog, run on the UI thread after a valid TESTOK. OK sends COLOR:n and moves
     * to waiting for the host's answer, while cancel closes the connection.
     */
    private void showChooseColorDialog(final BluetoothDevice host){
        final Dialog dialog = new Dialog(main);
        LayoutInflater vi = (LayoutInflater) main.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View dialogView = vi.inflate(R.layout.dialog_choose_color, null);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(dialogView);
        dialog.setCancelable(false);
        dialog.show();

        Typeface font = Typeface.createFromAsset(main.getAssets(), getResources().getString(R.string.font));
        TextView txt = (TextView) dialog.findViewById(R.id.quitGameDialogTextView);
        txt.setTypeface(font);

        TextView txt1 = (TextView) dialog.findViewById(R.id.playerTextView);
        txt1.setTypeface(font);

        // Starts the client on a color the host does not hold: if the host sent BLUE the client
        // starts on RED, and for any other host color it starts on BLUE.
        playerClientColor = (playerClientOpponentColor == Pawn.BLUE)?  Pawn.RED : Pawn.BLUE;

        playerClientFlag = (ImageView) dialog.findViewById(R.id.playerFlag);
        playerClientFlag.setImageResource(Pawn.getFlag(playerClientColor));

        playerClientColorChooser = (Gallery) dialog.findViewById(R.id.playerColorChooser);
        playerClientColorChooser.setOnItemClickListener(playerClientColorItemListener);
        // The adapter gets the host's color as well as the client's.
        playerClientColorChooser.setAdapter(new ColorAdapter(main, playerClientColor, playerClientOpponentColor));
        playerClientColorChooser.setSelection(Pawn.PAWN_COLOR.length * 50 + playerClientColor-1);

        ImageView cancelDialogButton = (ImageView) dialog.findViewById(R.id.cancelQuitGameDialogButton);
        cancelDialogButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                disconnect();
            }
        });
        ImageView okDialogButton = (ImageView) dialog.findViewById(R.id.okQuitGameDialogButton);
        okDialogButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // COLOR is written on a background thread. The dialog switches to the waiting
                // dialog at once, without waiting for the write to finish.
                Thread p = new Thread(new Runnable() {
                    public void run() {
                        try {
                            String response = "COLOR:"+playerClientColor;
                            clientOutputStream.write(response.getBytes());
                        } catch (Exception e) {
                            dialog.dismiss();
                            disconnect();
                        }
                    }
                });
                p.start();
                dialog.dismiss();
                showWaitingHostDialog();
            }
        });
    }

    /**
     * Client's waiting dialog; this method wires no button, so the dialog closes only when
     * waitHost ends.
     */
    private void showWaitingHostDialog(){
        final Dialog dialog = new Dialog(main);
        LayoutInflater vi = (LayoutInflater) main.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View dialogView = vi.inflate(R.layout.dialog_wait_host, null);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(dialogView);
        dialog.setCancelable(false);
        dialog.show();

        Typeface font = Typeface.createFromAsset(main.getAssets(), getResources().getString(R.string.font));
        TextView txt = (TextView) dialog.findViewById(R.id.quitGameDialogTextView);
        txt.setTypeface(font);

        ProgressBar pb = (ProgressBar) dialog.findViewById(R.id.waitHostProgressBar);
        pb.getIndeterminateDrawable().setColorFilter(getResources().getColor(R.color.primary), PorterDuff.Mode.MULTIPLY);

        waitHost(dialog);
    }

    /**
     * Reads host messages on a background thread until PREOK starts the client's pre-game activity
     * with the values from TESTOK, or PRENOK or a failed read closes the connection.
     */
    private void waitHost(final Dialog dial){
        Thread p = new Thread(new Runnable() {
            public void run() {
                while(true) {
                    try {
                        byte[] buffer = new byte[msgSize];
                        int res = clientInputStream.read(buffer, 0, buffer.length);
                        if (res < 0)
                            throw new IOException("end of stream");
                        final String[] msg = (new String(buffer, 0, res).split(":"));

                        // PREOK and PRENOK are the only messages that end this loop. Anything
                        // else leads to another read. A failed read or the end of the stream
                        // means the host is gone.
                        if (msg[0].equals("PREOK")) {
                            // The address is read before disconnect closes the socket.
                            ip = clientSocket.getRemoteDevice().getAddress();
                            Intent intent = new Intent(main,BTClientPreGameActivity.class);
                            intent.putExtra("player1", playerClientColor);
                            intent.putExtra("player2",playerClientOpponentColor);
                            intent.putExtra("mapsize", clientMapSize);
                            intent.putExtra("mapbackground", clientMapBackground);
                            intent.putExtra("ip", ip);
                            dial.dismiss();
                            disconnect();
                            startActivity(intent);
                            return;
                        }
                        else if (msg[0].equals("PRENOK")) {
                            dial.dismiss();
                            disconnect();
                            return;
                        }
                    } catch (IOException e) {
                        disconnect();
                        Util.showToast(main, "Connection failed !");
                        dial.dismiss();
                        return;
                    } catch (Exception e) {}
                }
            }
        });
        p.start();
    }
}
