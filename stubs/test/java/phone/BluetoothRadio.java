/*
 * Stand-in for the phone's Bluetooth radio: Robolectric shadows of BluetoothAdapter,
 * BluetoothDevice, BluetoothSocket and BluetoothServerSocket (the members the app calls), with
 * RFCOMM carried over loopback TCP. Settings (system properties): bt.address and bt.name (this
 * phone), bt.port (the loopback port this phone listens on), bt.peers (the phones a search finds,
 * "Name@AA:BB:CC:DD:EE:FF@port,..."), bt.enabled (false: Bluetooth starts off) and bt.none (true:
 * the phone has no Bluetooth, as with ShadowBluetoothAdapter.setIsBluetoothSupported(false)).
 * Each getDefaultAdapter() gives an adapter that keeps the settings as they are then, so one JVM
 * can be two phones: set the other phone's settings before acting as it.
 * A connection first sends one line "address<TAB>name", so that accept() knows its peer.
 * Requests to switch Bluetooth on or to become discoverable are granted (grant).
 */
package phone;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothClass;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

public class BluetoothRadio {

	/** Time a search takes before it reports the peers it found. */
	public static final long DISCOVERY_MS = 1000;

	/** The phone's answer to a request to switch Bluetooth on or to become discoverable: granted. */
	public static boolean grant(Intent intent) {
		String action = intent.getAction();
		if (!BluetoothAdapter.ACTION_REQUEST_ENABLE.equals(action) && !BluetoothAdapter.ACTION_REQUEST_DISCOVERABLE.equals(action))
			return false;
		Adapter.switchOn(true);
		return true;
	}

	@Implements(BluetoothAdapter.class)
	public static class Adapter extends ShadowBluetoothAdapter {
		/** On or off for the whole phone (each test's application is a new phone); null: as bt.enabled says. */
		private static Boolean on;
		private static Object phone;
		String address, name, peers;
		int port;

		static synchronized void switchOn(Boolean enabled) {
			phone = RuntimeEnvironment.getApplication();
			on = enabled;
		}

		static synchronized boolean isOn() {
			if (phone != RuntimeEnvironment.getApplication())
				switchOn(null);
			return on != null ? on : !"false".equals(System.getProperty("bt.enabled"));
		}

		@Implementation
		protected static BluetoothAdapter getDefaultAdapter() {
			boolean supported = ReflectionHelpers.getStaticField(ShadowBluetoothAdapter.class, "isBluetoothSupported");
			if (!supported || Boolean.getBoolean("bt.none"))
				return null;
			BluetoothAdapter adapter = Shadow.newInstanceOf(BluetoothAdapter.class);
			Adapter radio = Shadow.extract(adapter);
			radio.address = System.getProperty("bt.address", "02:00:00:00:00:00");
			radio.name = System.getProperty("bt.name", "Phone");
			radio.port = Integer.getInteger("bt.port", 0);
			radio.peers = System.getProperty("bt.peers", "");
			return adapter;
		}

		@Implementation
		protected boolean isEnabled() {
			return isOn();
		}

		@Implementation
		protected boolean enable() {
			switchOn(true);
			return true;
		}

		@Implementation
		protected boolean disable() {
			switchOn(false);
			return true;
		}

		/** Reports each peer with ACTION_FOUND, then ACTION_DISCOVERY_FINISHED, after DISCOVERY_MS. */
		@Implementation
		protected boolean startDiscovery() {
			if (!isEnabled())
				return false;
			final List<BluetoothDevice> found = peers();
			new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
				@Override
				public void run() {
					Context app = RuntimeEnvironment.getApplication();
					for (BluetoothDevice device : found) {
						Intent intent = new Intent(BluetoothDevice.ACTION_FOUND);
						intent.putExtra(BluetoothDevice.EXTRA_DEVICE, device);
						intent.putExtra(BluetoothDevice.EXTRA_NAME, device.getName());
						intent.putExtra(BluetoothDevice.EXTRA_CLASS, device.getBluetoothClass());
						app.sendBroadcast(intent);
					}
					app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));
				}
			}, DISCOVERY_MS);
			return true;
		}

		@Implementation
		protected BluetoothDevice getRemoteDevice(String address) {
			for (BluetoothDevice peer : peers())
				if (peer.getAddress().equalsIgnoreCase(address))
					return peer;
			return device(address, null, 0);
		}

		/** Listens on this phone's port; a failure to get the port comes out of accept(). */
		@Implementation
		protected BluetoothServerSocket listenUsingInsecureRfcommWithServiceRecord(String service, UUID uuid) {
			BluetoothServerSocket server = Shadow.newInstanceOf(BluetoothServerSocket.class);
			ServerSocket radio = Shadow.extract(server);
			radio.phone = this;
			try {
				radio.listener = Listener.take(port);
			} catch (IOException e) {
				radio.failure = e;
			}
			return server;
		}

		private List<BluetoothDevice> peers() {
			List<BluetoothDevice> list = new ArrayList<BluetoothDevice>();
			for (String peer : peers.split(",")) {
				String[] p = peer.trim().split("@");
				if (p.length == 3)
					list.add(device(p[1], p[0], Integer.parseInt(p[2])));
			}
			return list;
		}

		/** A phone this phone knows; port 0: none that it can reach. */
		BluetoothDevice device(String address, String name, int port) {
			BluetoothDevice device = ShadowBluetoothDevice.newInstance(address.toUpperCase());
			Device radio = Shadow.extract(device);
			radio.setName(name);
			radio.setBluetoothClass(ReflectionHelpers.callConstructor(BluetoothClass.class,
					ClassParameter.from(int.class, BluetoothClass.Device.PHONE_SMART)));
			radio.port = port;
			radio.local = this;
			return device;
		}
	}

	@Implements(BluetoothDevice.class)
	public static class Device extends ShadowBluetoothDevice {
		@RealObject
		BluetoothDevice real;
		int port;
		Adapter local;

		@Implementation
		protected BluetoothSocket createInsecureRfcommSocketToServiceRecord(UUID uuid) {
			BluetoothSocket socket = Shadow.newInstanceOf(BluetoothSocket.class);
			Socket radio = Shadow.extract(socket);
			radio.device = real;
			radio.local = local;
			return socket;
		}
	}

	@Implements(BluetoothSocket.class)
	public static class Socket {
		BluetoothDevice device;
		Adapter local;
		volatile java.net.Socket tcp;

		/** Reaches the device's port, or fails with IOException when nothing listens there. */
		@Implementation
		protected void connect() throws IOException {
			Device peer = Shadow.extract(device);
			if (peer.port <= 0)
				throw new IOException("read failed, socket might closed or timeout: " + device.getAddress());
			java.net.Socket connection = new java.net.Socket(InetAddress.getLoopbackAddress(), peer.port);
			connection.getOutputStream().write((local.address + "\t" + local.name + "\n").getBytes("UTF-8"));
			tcp = connection;
		}

		/** Like an RFCOMM stream, a read after the peer closed fails. */
		@Implementation
		protected InputStream getInputStream() throws IOException {
			return new FilterInputStream(connection().getInputStream()) {
				@Override
				public int read(byte[] b, int off, int len) throws IOException {
					int n = super.read(b, off, len);
					if (n < 0)
						throw new IOException("bt socket closed, read return: " + n);
					return n;
				}
			};
		}

		@Implementation
		protected OutputStream getOutputStream() throws IOException {
			return connection().getOutputStream();
		}

		@Implementation
		protected BluetoothDevice getRemoteDevice() {
			return device;
		}

		@Implementation
		protected void close() throws IOException {
			if (tcp != null)
				tcp.close();
		}

		private java.net.Socket connection() throws IOException {
			if (tcp == null)
				throw new IOException("not connected");
			return tcp;
		}
	}

	@Implements(BluetoothServerSocket.class)
	public static class ServerSocket {
		Adapter phone;
		Listener listener;
		IOException failure;
		volatile boolean closed;

		@Implementation
		protected BluetoothSocket accept(int timeout) throws IOException {
			if (failure != null)
				throw failure;
			while (!closed) {
				java.net.Socket tcp;
				try {
					tcp = listener.tcp.accept();
				} catch (SocketTimeoutException e) {
					continue;
				}
				StringBuilder line = new StringBuilder();
				InputStream in = tcp.getInputStream();
				for (int c = in.read(); c >= 0 && c != '\n'; c = in.read())
					line.append((char) c);
				String[] peer = line.append("\t").toString().split("\t");
				BluetoothSocket socket = Shadow.newInstanceOf(BluetoothSocket.class);
				Socket radio = Shadow.extract(socket);
				radio.device = phone.device(peer[0], peer.length > 1 ? peer[1] : null, 0);
				radio.local = phone;
				radio.tcp = tcp;
				return socket;
			}
			throw new IOException("bt socket closed");
		}

		@Implementation
		protected void close() throws IOException {
			if (!closed && listener != null)
				listener.release();
			closed = true;
		}
	}

	/** This phone's loopback port, shared by all its listening server sockets. */
	static class Listener {
		private static final Map<Integer, Listener> open = new HashMap<Integer, Listener>();
		private final int port;
		private int users;
		final java.net.ServerSocket tcp;

		private Listener(int port) throws IOException {
			this.port = port;
			tcp = new java.net.ServerSocket();
			tcp.setReuseAddress(true);
			// Another phone may still be letting the port go: try for a second
			for (int tries = 0;; tries++) {
				try {
					tcp.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), port));
					break;
				} catch (BindException e) {
					if (tries == 10) {
						tcp.close();
						throw e;
					}
					try {
						Thread.sleep(100);
					} catch (InterruptedException i) {
						throw e;
					}
				}
			}
			tcp.setSoTimeout(200);
		}

		static synchronized Listener take(int port) throws IOException {
			Listener listener = open.get(port);
			if (listener == null) {
				listener = new Listener(port);
				open.put(port, listener);
			}
			listener.users++;
			return listener;
		}

		void release() throws IOException {
			synchronized (Listener.class) {
				if (--users > 0)
					return;
				open.remove(port);
			}
			tcp.close();
		}
	}
}
