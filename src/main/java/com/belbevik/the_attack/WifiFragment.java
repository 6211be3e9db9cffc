/*
 * Runs the Wi-Fi setup for a two-device match over UDP, acting as host or as client. As host, a
 * background thread listens on the host port. It answers each TEST with TESTOK plus its color, map
 * size and background, and on a COLOR message shows the opponent so the user can accept (PREOK) or
 * refuse (PRENOK) before the host pre-game screen opens. As client, an AsyncTask broadcasts TEST
 * from the client port and gathers TESTOK replies into a device list; picking one sends COLOR,
 * then another thread waits for PREOK or PRENOK. The galleries and the map spinner set the values
 * these messages carry and the extras passed to the next activity.
 */
package com.belbevik.the_attack;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.net.DhcpInfo;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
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
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;

public class WifiFragment extends Fragment
{
	
	/**
	 * Port the host listens on; clients send TEST and COLOR here.
	 */
	private static final int hostUdpPort=8011;
	/**
	 * Port clients bind to receive. The host sends TESTOK, PREOK and PRENOK to the sender's
	 * address at this fixed port, not to the packet's source port.
	 */
	private static final int clientUdpPort=8012;
	/**
	 * Receive buffer size. A longer datagram would be cut to this many bytes, and only getLength()
	 * bytes are ever decoded.
	 */
	private static final int msgSize=65536;
	/**
	 * Discovery receive timeout in milliseconds. It applies to each receive, so a search ends only
	 * after 12 s pass with no datagram at all.
	 */
	private static final int timeout=12000;
	private ImageView playerHostFlag;
	private Gallery playerHostColorChooser;
	/**
	 * The host's own color, advertised in TESTOK, and the color a client later reports in COLOR.
	 */
	private int playerHostColor=Pawn.BLUE;
	private int playerHostOpponentColor=Pawn.RED;
	/**
	 * Client-side pair, set from the chosen host's color in showChooseColorDialog and changed by
	 * the client color gallery.
	 */
	private int playerClientColor=Pawn.RED;
	private int playerClientOpponentColor=Pawn.BLUE;
	private ImageView mapImageView;
	private Gallery mapBackgroundChooser;
	/**
	 * Index into Map.MAP_ICON and Map.MAP_BACKGROUND, kept within MAP_ICON's range by the modulo
	 * in MapBackgroundItemListener.
	 */
	private int mapBackground=0;
	private ProgressBar searchDevicesProgressBar;
	private ChoiceGameActivity main;
	private ImageView createGameImageView;
	private ImageView searchGameImageView;
	private ListView devicesListView;
	private TextView noDevicesFoundTextView;
	private Spinner mapSpinner;
	/**
	 * Kept in a field so the wait dialog's buttons can send on it and close it; closing it also
	 * ends the listener's blocking receive.
	 */
	private DatagramSocket hostUdpSocket;
	/**
	 * Shared by Discover, waitHost and the host-wait dialog's cancel listener. Discover and
	 * waitHost each replace it with a freshly bound socket.
	 */
	private DatagramSocket clientUdpSocket;
	/**
	 * Set on the UI thread to the address of the client whose COLOR arrived, then passed on as the
	 * ip extra.
	 */
	private String ip="";
	private ImageView playerClientFlag;
	private Gallery playerClientColorChooser;
	/**
	 * Hosts found by the last search, in reply order, so list positions index straight into it. It
	 * is filled on the Discover background thread and read in onPostExecute.
	 */
	private ArrayList<Device> connectedDevices=new ArrayList<Device>();
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) 
	{
		//generazione vista
		View v=inflater.inflate(R.layout.fragment_wifi, container, false);
		// The cast requires the host activity to be a ChoiceGameActivity. main is later the
		// context for dialogs, adapters, assets and intents.
		main=(ChoiceGameActivity) getActivity();
		
		Typeface font=Typeface.createFromAsset(main.getAssets(), getResources().getString(R.string.font));
		TextView txt=(TextView) v.findViewById(R.id.textView1);
		txt.setTypeface(font);
		TextView txt1=(TextView) v.findViewById(R.id.playerTextView);
		txt1.setTypeface(font);
		TextView txt2=(TextView) v.findViewById(R.id.noDevicesFoundTextView);
		txt2.setTypeface(font);
		TextView txt3=(TextView) v.findViewById(R.id.mapTextView);
		txt3.setTypeface(font);
		TextView txt4=(TextView) v.findViewById(R.id.textView2);
		txt4.setTypeface(font);
		
		playerHostFlag=(ImageView) v.findViewById(R.id.playerFlag);
		playerHostFlag.setImageResource(Pawn.getFlag(playerHostColor));
		
		playerHostColorChooser=(Gallery) v.findViewById(R.id.playerColorChooser);
		playerHostColorChooser.setAdapter(new ColorAdapter(main,playerHostColor,0));
		// This position agrees with the click mapping position%length+1. For example, with four
		// colors and color 2, 4*50+1=201 and 201%4+1=2.
		playerHostColorChooser.setSelection(Pawn.PAWN_COLOR.length*50+playerHostColor-1);
		playerHostColorChooser.setOnItemClickListener(playerHostColorItemListener);
		
		createGameImageView=(ImageView) v.findViewById(R.id.createGameImageView);
		createGameImageView.setOnClickListener(createGameListener);
		
		searchGameImageView=(ImageView) v.findViewById(R.id.searchGameImageView);
		searchGameImageView.setOnClickListener(searchGameListener);
		
		mapSpinner=(Spinner) v.findViewById(R.id.mapSpinner);
		// The spinner position indexes Map.MAP_SIZE both in TESTOK replies and in the host's
		// intent extras.
		mapSpinner.setAdapter(new MapSizeArrayAdapter(main,R.layout.array_map,new String[Map.MAP_SIZE.length]));
		
		mapImageView=(ImageView) v.findViewById(R.id.mapSizeImageView);
		mapImageView.setImageResource(Map.MAP_ICON[mapBackground]);
		
		mapBackgroundChooser=(Gallery) v.findViewById(R.id.mapBackgroundChooser);
		mapBackgroundChooser.setAdapter(new MapBackgroundAdapter(main,mapBackground));
		// Same mapping as for colors but without the +1, since backgrounds are zero-based: with
		// three icons and background 1, 3*50+1=151 and 151%3=1.
		mapBackgroundChooser.setSelection(Map.MAP_ICON.length*50+mapBackground);
		mapBackgroundChooser.setOnItemClickListener(MapBackgroundItemListener);
		
		devicesListView=(ListView) v.findViewById(R.id.devicesListView);
		// The same listener is set again in onPostExecute once results are shown.
		devicesListView.setOnItemClickListener(connectDeviceListener);
		
		searchDevicesProgressBar=(ProgressBar) v.findViewById(R.id.searchDevicesProgressBar);
		noDevicesFoundTextView=(TextView) v.findViewById(R.id.noDevicesFoundTextView);
		return v;
	}
    
	/****************************************************************************************
	 * Listener bottone apertura nuova partita dialog
	 * 
	 */

    private View.OnClickListener createGameListener= new View.OnClickListener() 
    {

        public void onClick(View v) 
        {
            // The wait dialog starts the listening thread itself, so a second tap can only come
            // after the dialog is dismissed.
            showWaitingClientDialog();
        }
    };
    
	/****************************************************************************************
	 * Listener bottone ricerca partita dialog
	 * 
	 */
    
    private View.OnClickListener searchGameListener=new View.OnClickListener() {
		
		public void onClick(View v) {
			// Each click runs a new task, which binds clientUdpPort afresh.
			new Discover().execute();			
		}
	};
	
	
	/****************************************************************************************
	 * Listener per cambiare colore pedina
	 * 
	 */
		
	public AdapterView.OnItemClickListener playerHostColorItemListener=new AdapterView.OnItemClickListener() 
	{
	    public void onItemClick(AdapterView<?> parent, View view, int position, long id) 
	    {
	    	// Colors are 1-based, so the wrap adds one. Position 5 with four colors gives 5%4+1=2.
	    	playerHostColor=position%Pawn.PAWN_COLOR.length+1;
	    	playerHostFlag.setImageResource(Pawn.getFlag(playerHostColor));
	    	playerHostColorChooser.setAdapter(new ColorAdapter(main,playerHostColor,-1));
	    	// Reselects with the same formula as in onCreateView, so the gallery stays on the
	    	// chosen color after the adapter is replaced.
	    	playerHostColorChooser.setSelection(Pawn.PAWN_COLOR.length*50+playerHostColor-1);
	    }
	};
	
	/****************************************************************************************
	 * Listener per cambiare colore pedina
	 * 
	 */
		
	public AdapterView.OnItemClickListener playerClientColorItemListener=new AdapterView.OnItemClickListener() 
	{
	    public void onItemClick(AdapterView<?> parent, View view, int position, long id) 
	    {
	    	// Same wrap as the host listener. The adapter also gets the host's color, held in
	    	// playerClientOpponentColor.
	    	playerClientColor=position%Pawn.PAWN_COLOR.length+1;
	    	playerClientFlag.setImageResource(Pawn.getFlag(playerClientColor));
	    	playerClientColorChooser.setAdapter(new ColorAdapter(main,playerClientColor,playerClientOpponentColor));
	    	playerClientColorChooser.setSelection(Pawn.PAWN_COLOR.length*50+playerClientColor-1);
	    }
	};
    
	/****************************************************************************************
	 * Listener per cambiare sfondo della mappa
	 * 
	 */
		
	public AdapterView.OnItemClickListener MapBackgroundItemListener=new AdapterView.OnItemClickListener() 
	{
	    public void onItemClick(AdapterView<?> parent, View view, int position, long id) 
	    {
	    	// The modulo keeps the index within Map.MAP_ICON, which is then used directly as an
	    	// array index.
	    	mapBackground=position%Map.MAP_ICON.length;
	    	mapImageView.setImageResource(Map.MAP_ICON[mapBackground]);
	    	mapBackgroundChooser.setAdapter(new MapBackgroundAdapter(main,mapBackground));
	    	mapBackgroundChooser.setSelection(Map.MAP_ICON.length*50+mapBackground);
	    }
	};
		
	/****************************************************************************************
	 * Listener per connettersi ad un dispositivo
	 * 
	 */
	
    private AdapterView.OnItemClickListener connectDeviceListener=new AdapterView.OnItemClickListener() 
    {
    	public void onItemClick(AdapterView<?> arg0, View v,int pos, long arg3) 
        {
        	try
        	{
        		// A position outside connectedDevices throws, and the empty catch drops the click.
        		final Device clicked=connectedDevices.get(pos);
        		showChooseColorDialog(clicked);
        	}
        	catch(Exception e){};
        }
    };
    
	/****************************************************************************************
	 * Genera ed apre dialog definendo i componenti 
	 * 
	 */
    
    private void showWaitingClientDialog()
    {
        final Dialog dialog= new Dialog(main);
		LayoutInflater inflater = (LayoutInflater)main.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	    View dialogView = inflater.inflate(R.layout.dialog_wait_opponent,null);
	    dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
	    dialog.setContentView(dialogView);
        // Not cancelable, so only the two buttons leave this wait.
        dialog.setCancelable(false);
		dialog.show();
		
		ProgressBar pb=(ProgressBar) dialog.findViewById(R.id.waitOpponentProgressBar);
		pb.getIndeterminateDrawable().setColorFilter(getResources().getColor(R.color.primary), android.graphics.PorterDuff.Mode.MULTIPLY);
		
		Typeface font=Typeface.createFromAsset(main.getAssets(), getResources().getString(R.string.font));
		TextView txt=(TextView) dialog.findViewById(R.id.quitGameDialogTextView);
		txt.setTypeface(font);
		TextView txt1=(TextView) dialog.findViewById(R.id.textView1);
		txt1.setTypeface(font);
		ImageView playerColorImageView=(ImageView) dialog.findViewById(R.id.colorHostImageView);
		playerColorImageView.setImageResource(Pawn.getFlag(playerHostColor));
		
		ImageView cancelDialogButton=(ImageView) dialog.findViewById(R.id.cancelWaitOpponentDialogButton);
		cancelDialogButton.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
			  // Closing the socket makes the listener's receive throw, which its catch absorbs and
			  // so ends that thread.
			  hostUdpSocket.close();
			  dialog.dismiss();
			}
		});

		// The thread gets this dialog so that, once a COLOR arrives, it can fill in the opponent's
		// flag and rewire both buttons.
		waitClient(dialog);
    }
    
	/****************************************************************************************
	 * mette in ascolto il server per i messaggi dei client
	 * 
	 */
	
    private void waitClient(final Dialog dial)
    {
    	Thread p=new Thread(new Runnable() 
    	{
    		@Override
    		public void run() 
    		{
    			try
    			{
	    			// Created unbound so setReuseAddress takes effect before bind, which lets a
	    			// later session rebind the same port.
	    			hostUdpSocket=new DatagramSocket(null);
	    			hostUdpSocket.setReuseAddress(true);
	    			hostUdpSocket.bind(new InetSocketAddress(hostUdpPort));
	    			while(true)
	    			{
	    				// A fresh buffer per datagram; the text is decoded from the first
	    				// getLength() bytes only.
	    				byte[] buffer=new byte[msgSize];
	    				DatagramPacket packetReceived=new DatagramPacket(buffer,buffer.length);
	    			    hostUdpSocket.receive(packetReceived);
	    			    
	        			final String receivedMessage=new String(packetReceived.getData(),0,packetReceived.getLength());
	        			final InetAddress clientIp=packetReceived.getAddress();
	        			// Messages are colon-separated, with the type in field 0. Types other than
	        			// TEST and COLOR fall through, and the loop receives again.
	        			final String[] msg=receivedMessage.split(":");
	        			
	        			if(msg[0].equals("TEST"))
	        				sendMessage("TESTOK:"+playerHostColor+":"+Map.MAP_SIZE[mapSpinner.getSelectedItemPosition()]+":"+Map.MAP_BACKGROUND[mapBackground],hostUdpSocket,clientIp,clientUdpPort);
	        			else if(msg[0].equals("COLOR"))
	        			{
	        				// A COLOR field that is missing, non-numeric or outside
	        				// 1..PAWN_COLOR.length gives -1, and the host keeps listening.
	        				final int opponentColorValue=parseColor(msg,1);
	        				if(opponentColorValue<0)
	        					continue;
	        				// The fields and views changed below are touched only on the UI
	        				// thread. This thread returns right after, leaving hostUdpSocket open
	        				// for whichever button sends the answer.
	        				main.runOnUiThread(new Runnable() 
			    			{
			    				public void run() 
			    				{
			    					ImageView opponentColor=(ImageView) dial.findViewById(R.id.colorOpponentImageView);
			    					playerHostOpponentColor=opponentColorValue;
			    					ip=clientIp.getHostAddress();
			    					opponentColor.setImageResource(Pawn.getFlag(playerHostOpponentColor));
			    					
			    					ProgressBar resultPB=(ProgressBar) dial.findViewById(R.id.waitOpponentProgressBar);
			    					resultPB.setVisibility(View.GONE);
			    					opponentColor.setVisibility(View.VISIBLE);
			    					
			    					ImageView okDialogButton=(ImageView) dial.findViewById(R.id.okWaitOpponentDialogButton);
			    					// Replaces the OK action: from now on it accepts this client
			    					// and opens the host pre-game screen.
			    					okDialogButton.setOnClickListener(new View.OnClickListener()
			    					{
			    						public void onClick(View v)
			    						{
			    							// The send runs off the UI thread because Android
			    							// refuses network I/O there. The close comes after the
			    							// send so PREOK goes out first.
			    							Thread p=new Thread(new Runnable() 
			    					    	{
			    					    		@Override
			    					    		public void run() 
			    					    		{
			    					    			sendMessage("PREOK",hostUdpSocket,clientIp,clientUdpPort);
			    					    			hostUdpSocket.close();
			    					    		}
			    					    	});
			    					    	p.start();
			    							dial.dismiss();
			    							// Map size and background are read again at this
			    							// moment from the spinner and mapBackground. The
			    							// opponent color and ip come from the COLOR message.
			    							Intent intent=new Intent(main,WifiHostPreGameActivity.class);
			    							intent.putExtra("player1", playerHostColor);
			    							intent.putExtra("player2", playerHostOpponentColor);
			    							intent.putExtra("ip", ip);
			    							intent.putExtra("mapsize",Map.MAP_SIZE[mapSpinner.getSelectedItemPosition()]);
			    							intent.putExtra("mapbackground",Map.MAP_BACKGROUND[mapBackground]);
			    							startActivity(intent);
			    						}
			    					});
			    					
			    					ImageView cancelDialogButton=(ImageView) dial.findViewById(R.id.cancelWaitOpponentDialogButton);
			    					// Replaces the earlier cancel action so the waiting client
			    					// gets PRENOK before the socket closes.
			    					cancelDialogButton.setOnClickListener(new View.OnClickListener()
			    					{
			    						public void onClick(View v)
			    						{
			    							Thread p=new Thread(new Runnable() 
			    					    	{
			    					    		@Override
			    					    		public void run() 
			    					    		{
			    					    			sendMessage("PRENOK",hostUdpSocket,clientIp,clientUdpPort);
				    					    		hostUdpSocket.close();
			    					    		}
			    					    	});
			    					    	p.start();
			    							dial.dismiss();
			    						}
			    					});
			    				}
			    			});
	        				// Only the first valid COLOR is handled. After this the socket is no
	        				// longer read, so later TEST probes get no reply.
	        				return;
	        			}
	    			}
    			}
    			catch(Exception e){};
    		}
    	});
    	
    	p.start();
    }
    
	/****************************************************************************************
	 * Genera ed apre dialog scelta colore del client
	 * 
	 */
    
	private void showChooseColorDialog(final Device host)
	{
        final Dialog dialog= new Dialog(main);
		LayoutInflater inflater = (LayoutInflater)main.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	    View dialogView = inflater.inflate(R.layout.dialog_choose_color,null);
	    dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
	    dialog.setContentView(dialogView);
        dialog.setCancelable(false);
		dialog.show();

		Typeface font=Typeface.createFromAsset(main.getAssets(), getResources().getString(R.string.font));
		TextView txt=(TextView) dialog.findViewById(R.id.quitGameDialogTextView);
		txt.setTypeface(font);
		TextView txt1=(TextView) dialog.findViewById(R.id.playerTextView);
		txt1.setTypeface(font);
		
		// The host's color comes from its TESTOK. The client starts on BLUE unless the host is
		// BLUE, in which case it starts on RED.
		playerClientOpponentColor=host.getColor();
		
		if(playerClientOpponentColor==Pawn.BLUE)
			playerClientColor=Pawn.RED;
		else
			playerClientColor=Pawn.BLUE;
		
		playerClientFlag=(ImageView) dialog.findViewById(R.id.playerFlag);
		playerClientFlag.setImageResource(Pawn.getFlag(playerClientColor));
		
		playerClientColorChooser=(Gallery) dialog.findViewById(R.id.playerColorChooser);
		playerClientColorChooser.setAdapter(new ColorAdapter(main,playerClientColor,playerClientOpponentColor));
		playerClientColorChooser.setSelection(Pawn.PAWN_COLOR.length*50+playerClientColor-1);
		playerClientColorChooser.setOnItemClickListener(playerClientColorItemListener);
		
		ImageView cancelDialogButton=(ImageView) dialog.findViewById(R.id.cancelQuitGameDialogButton);
		cancelDialogButton.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
			  dialog.dismiss();
			}
		});
		
		ImageView okDialogButton=(ImageView) dialog.findViewById(R.id.okQuitGameDialogButton);
		okDialogButton.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				// The thread reads playerClientColor when it runs, so COLOR carries the color
				// chosen in this dialog.
				dialog.dismiss();
    			Thread p=new Thread(new Runnable() 
		    	{
		    		@Override
		    		public void run() 
		    		{
		    			try
		    			{
		    				// Resolved on the background thread, since a name lookup may use the
		    				// network.
		    				InetAddress hostIp=InetAddress.getByName(host.getIp());
		    				// Both this socket and the one in waitHost bind clientUdpPort, because
		    				// the host always replies to that port. Address reuse lets the two
		    				// binds overlap. This one is local, so closing it leaves waitHost's.
		    				DatagramSocket colorUdpSocket=new DatagramSocket(null);
		    				colorUdpSocket.setReuseAddress(true);
		    				colorUdpSocket.bind(new InetSocketAddress(clientUdpPort));
		    				// COLOR goes to the host's listening port; the host's answer returns
		    				// to clientUdpPort, where waitHost listens.
		    				sendMessage("COLOR:"+playerClientColor,colorUdpSocket,hostIp,hostUdpPort);
		    				colorUdpSocket.close();
		    			}
		    			// No answer can come: say so; Back leaves the wait
		    			catch(Exception e){Util.showToast(main, "Connection failed !");};
		    		}
		    	});
		    	p.start();
				// The wait dialog and waitHost start at once on the UI thread, in parallel with
				// the COLOR send.
				showWaitingHostDialog(host);
			}
		});
		
	}
	
	/****************************************************************************************
	 * Genera ed apre dialog di attesa della risposta dell'host
	 * 
	 */
    
	private void showWaitingHostDialog(final Device host)
    {
        final Dialog dialog= new Dialog(main);
		LayoutInflater inflater = (LayoutInflater)main.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	    View dialogView = inflater.inflate(R.layout.dialog_wait_host,null);
	    dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
	    dialog.setContentView(dialogView);
        // Back leaves the wait: closing the socket makes the receive in waitHost throw, which
        // ends that thread and releases the client port.
        dialog.setCancelable(true);
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener()
        {
        	public void onCancel(DialogInterface d)
        	{
        		// Shares the field with waitHost, so this closes the socket that thread is blocked
        		// on.
        		clientUdpSocket.close();
        	}
        });
		dialog.show();
		
		Typeface font=Typeface.createFromAsset(main.getAssets(), getResources().getString(R.string.font));
		TextView txt=(TextView) dialog.findViewById(R.id.quitGameDialogTextView);
		txt.setTypeface(font);
		

		// Tints the spinner with the app's primary color, as on the host side.
		ProgressBar pb=(ProgressBar) dialog.findViewById(R.id.waitHostProgressBar);
		pb.getIndeterminateDrawable().setColorFilter(getResources().getColor(R.color.primary), android.graphics.PorterDuff.Mode.MULTIPLY);
		
		// The thread gets the Device so the map settings the host advertised can go into the
		// client's intent.
		waitHost(dialog,host);
    }
    
	/****************************************************************************************
	 * Ricevuto il messaggio per iniziare la partita, inizia l'activity pre game
	 * 
	 */
	
    private void waitHost(final Dialog dial,final Device host)
    {
    	Thread p=new Thread(new Runnable() 
    	{
    		@Override
    		public void run() 
    		{
    			try
    			{
    				// Binds clientUdpPort again, since Discover closes its own socket when its
    				// receive times out.
    				clientUdpSocket=new DatagramSocket(null);
    				clientUdpSocket.setReuseAddress(true);
    				clientUdpSocket.bind(new InetSocketAddress(clientUdpPort));
    				while(true)
    				{
	    				byte[] buffer=new byte[msgSize];
	    				DatagramPacket packetReceived=new DatagramPacket(buffer,buffer.length);
	    			    clientUdpSocket.receive(packetReceived);
	    			    
	        			String receivedMessage=new String(packetReceived.getData(),0,packetReceived.getLength());
	        			// The host address for the next screen is taken from the reply packet, not
	        			// from the Device.
	        			InetAddress hostIp=packetReceived.getAddress();
	        			final String[] msg=receivedMessage.split(":");
	        			
	        			// Only PREOK or PRENOK (or Back, which closes the socket) end the wait. Any
	        			// other message is ignored and the loop receives again.
	        			if(msg[0].equals("PREOK"))
	        			{
		    				// Closing first means no further replies are read once the game is
		    				// accepted.
		    				clientUdpSocket.close();
							dial.dismiss();
							Intent intent=new Intent(main,WifiClientPreGameActivity.class);
							intent.putExtra("player1", playerClientColor);
							intent.putExtra("player2", playerClientOpponentColor);
							intent.putExtra("ip", hostIp.getHostAddress());
							// Map size and background are the values the host sent in TESTOK and
							// stored in the Device.
							intent.putExtra("mapsize",host.getMapSize());
							intent.putExtra("mapbackground",host.getMapBackground());
							startActivity(intent);
							return;
	        			}
	        			else if(msg[0].equals("PRENOK"))
	        			{
	        				// A refusal just closes the wait. The device list stays, so the user
	        				// can pick again.
	        				clientUdpSocket.close();
	        				dial.dismiss();
	        				return;
	        			}
    				}
    			}
    			catch(Exception e){};
    		}
    	});
    	
    	p.start();
    }
	
	/****************************************************************************************
	 * Invia un messaggio sulla rete
	 * @param msg stringa di dati da inviare
	 * @param socket socket da cui inviare
	 * @param ip destinatario
	 * @param port porta usata
	 * 
	 */
	
    private void sendMessage(String msg,DatagramSocket socket,InetAddress ip,int port)
    {
		try 
			{
				// Encoded as UTF-8. The messages used here are ASCII, so the byte count equals the
				// character count.
				byte[] byteMessage=msg.getBytes("UTF-8");
				DatagramPacket packetToSend=new DatagramPacket(byteMessage,byteMessage.length,ip,port);
			    socket.send(packetToSend);
			} 
			catch (Exception e) {};
    }
    
    /****************************************************************************************
	 * Invia un messaggio di scoperta sulla rete broadcast
	 * 
	 */
	
    private void sendDiscoveryMessage()
    {
    	InetAddress broadcastAddress=null;
		try
		{
			// If no address is obtained, the check below throws, the catch absorbs it and nothing
			// is sent, so Discover just waits out its timeout.
			broadcastAddress=getBroadcastAddress();
			if(!broadcastAddress.equals(null))
			{
				String msg="TEST";
				// Sent to hostUdpPort at the subnet broadcast address, so any host listening on
				// the local network can answer.
				byte[] byteMessage=msg.getBytes();
				DatagramPacket packetToSend=new DatagramPacket(byteMessage, byteMessage.length,broadcastAddress,hostUdpPort);
			      
				// Needs clientUdpSocket to be bound already, which Discover does before calling
				// this.
				clientUdpSocket.setBroadcast(true);
				clientUdpSocket.send(packetToSend);
			}
		}
		catch (Exception e) {};


    }
	
	/****************************************************************************************
	 * Legge un colore di pedina da un campo del messaggio, -1 se assente o non valido
	 * 
	 */
	
	private static int parseColor(String[] fields,int index)
	{
		// A message with too few fields, such as a lone "COLOR", has length 1 <= 1 and gives -1.
		if(fields.length<=index)
			return -1;
		try
		{
			int color=Integer.parseInt(fields[index]);
			// Only 1..PAWN_COLOR.length is accepted: "COLOR:2" gives 2, while "COLOR:0" or
			// "COLOR:x" gives -1.
			return (color>=1&&color<=Pawn.PAWN_COLOR.length)?color:-1;
		}
		catch(NumberFormatException e)
		{
			return -1;
		}
	}
	
	/****************************************************************************************
	 * Calcola l'indirizzo broadcast della rete wifi dai dati DHCP
	 * 
	 */
	
	private InetAddress getBroadcastAddress() 
	{
		WifiManager wifiManager=(WifiManager) main.getSystemService(Context.WIFI_SERVICE);
		DhcpInfo dhcp=wifiManager.getDhcpInfo();
	    int broadcast=(dhcp.ipAddress&dhcp.netmask)|~dhcp.netmask;
	    byte[] quads=new byte[4];
	    // The lowest-order byte of the int becomes the first octet, matching the byte order
	    // DhcpInfo packs its addresses in.
	    for(int k=0;k<4;k++)
	        quads[k]=(byte)((broadcast>>k*8)&0xFF);
	    InetAddress address=null;
		try 
		{
			address=InetAddress.getByAddress(quads);
		} 
		catch (UnknownHostException e) {};
	    return address;
	}
	
	
	/****************************************************************************************
	 * Thread ricerca dispositivi in rete per partita
	 * 
	 */
	
    private class Discover extends AsyncTask<Void, Void, Void>
    {
    	@Override
        protected void onPreExecute()
        {
        	//predispongo l'activity
        	devicesListView.setVisibility(View.GONE);
        	// Hides both result views and clears the old list, so nothing stale shows while the
        	// search runs.
        	noDevicesFoundTextView.setVisibility(View.GONE);
        	searchDevicesProgressBar.setVisibility(View.VISIBLE);
        	searchDevicesProgressBar.getIndeterminateDrawable().setColorFilter(getResources().getColor(R.color.primary), android.graphics.PorterDuff.Mode.MULTIPLY);
        	connectedDevices.clear();
        }

        @Override
        protected Void doInBackground(Void... params)
        {
        	// The start time is taken once, when the broadcast is sent, so each ping is the time
        	// from that send until that host's reply arrived.
        	long startTimer;
        	try
    		{ 
        		clientUdpSocket=new DatagramSocket(null);
        		clientUdpSocket.setReuseAddress(true);
        		// Bound before sendDiscoveryMessage, which sends on this socket.
        		clientUdpSocket.bind(new InetSocketAddress(clientUdpPort));
        		connectedDevices.clear();
        		sendDiscoveryMessage();
        		startTimer=System.currentTimeMillis();
        		try
        		{
        			while(true)
            		{
        				byte[] buffer=new byte[msgSize];
    				    DatagramPacket packetReceived=new DatagramPacket(buffer,buffer.length);
    				    // The timeout is set again before each receive; each reply restarts the 12
    				    // s wait.
    				    clientUdpSocket.setSoTimeout(timeout);
    				    clientUdpSocket.receive(packetReceived);
    				    String receivedMessage=new String(packetReceived.getData(),0,packetReceived.getLength());
    				    String[] msg=receivedMessage.split(":");
    				    if(msg[0].equals("TESTOK"))
    				    {
    				    	long ping=System.currentTimeMillis()-startTimer;
    				    	int hostColor=parseColor(msg,1);
    				    	// A reply needs at least four fields. A bad color, a missing field or
    				    	// a non-numeric map value skips it, and the loop keeps receiving.
    				    	if(hostColor<0||msg.length<4)
    				    		continue;
    				    	int hostMapSize;
    				    	int hostMapBackground;
    				    	try
    				    	{
    				    		hostMapSize=Integer.parseInt(msg[2]);
    				    		hostMapBackground=Integer.parseInt(msg[3]);
    				    	}
    				    	catch(NumberFormatException e)
    				    	{
    				    		continue;
    				    	}
    				    	// getHostName may do a reverse lookup; it is done here, off the UI
    				    	// thread.
    				    	Device dev=new Device(packetReceived.getAddress().getHostName(),packetReceived.getAddress().getHostAddress(),hostColor,ping,hostMapSize,hostMapBackground);
    				        connectedDevices.add(dev);
    				    }
            		}
        		}
        		catch (IOException e) 
        		{
        			clientUdpSocket.close();
        		}
    		}
    		catch(Exception e) {e.printStackTrace();}
        	return null;
        }

        @Override
        protected void onPostExecute(Void result) 
        {
        	searchDevicesProgressBar.setVisibility(View.GONE);
        	// An empty result clears the adapter, so items from an earlier search cannot be
        	// clicked.
        	if(connectedDevices.size()==0)
        	{
        		devicesListView.setAdapter(null);
        		noDevicesFoundTextView.setVisibility(View.VISIBLE);
        	}
        	else
            {
        		devicesListView.setAdapter(new DeviceArrayAdapter(main,new String[connectedDevices.size()],connectedDevices));
        		devicesListView.setOnItemClickListener(connectDeviceListener);
        		devicesListView.setVisibility(View.VISIBLE);
            }
        	
        }
    }
	
}
