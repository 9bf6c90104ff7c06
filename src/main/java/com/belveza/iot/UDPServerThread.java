/*
 * Runs a receive loop on its own thread over a UDP socket bound to the given port, and hands each
 * datagram's sender, buffer and length to a MessageListener. Outgoing text goes through an
 * AsyncTask that reuses the socket opened in run(). It is sent either to one named host or to the
 * Wi-Fi subnet's broadcast address, so sends take effect only once the thread has started and
 * bound that socket. The running flag is set by setRunning and again by run, and the loop checks
 * it only between receives.
 */
package com.belveza.iot;

import android.content.Context;
import android.net.DhcpInfo;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.util.Log;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.net.UnknownHostException;

class UDPServerThread extends Thread {
	public interface MessageListener {
		public void onMessage(InetAddress address, byte[] data, int datasize);

		public void onIOException();
	}

	int port;
	boolean running;
	MessageListener listener;
	DatagramSocket socket;
	Context context;
	static String TAG = "UDPServer";

	UDPServerThread(int port, MessageListener listener) {
		this.port = port;
		this.listener = listener;
		this.running = false;
	}

	public static InetAddress getBroadcastAddress(WifiManager wifi) throws UnknownHostException {
		DhcpInfo dhcp = wifi.getDhcpInfo();

		if (dhcp == null) {
			Log.e(TAG, "Could not get dhcp info");
			return null;
		}

		int broadcast = (dhcp.ipAddress & dhcp.netmask) | ~dhcp.netmask;
		byte[] quads = new byte[4];
		for (int k = 0; k < 4; k++)
			quads[k] = (byte) ((broadcast >> k * 8) & 0xFF);
		return InetAddress.getByAddress(quads);
	}

	public Boolean isRunning() {
		return running;
	}

	public void broadcast(Context context, String msg, int port) {
		WifiManager wm = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
		try {
			InetAddress broadcastAddress = getBroadcastAddress(wm);
			if (broadcastAddress != null)
				sendTo(msg, broadcastAddress.getHostAddress(), port);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	public void sendTo(String msg, String address, int port) {
		new SendTask(msg, address, port).execute();
	}

	public void setRunning(boolean running) {
		this.running = running;
	}

	@Override
	public void run() {
		running = true;
		try {
			socket = new DatagramSocket(port);
			while (running) {
				// A fresh 256-byte buffer per datagram keeps the array handed to the listener from
				// being overwritten by the next receive. Longer datagrams are cut to 256 bytes.
				byte[] buf = new byte[256];
				DatagramPacket packet = new DatagramPacket(buf, buf.length);
				socket.receive(packet);
				InetAddress address = packet.getAddress();

				Log.i(TAG, new String(packet.getData(), 0, packet.getLength(), "ascii"));
				int datasize = packet.getLength();
				if (listener != null)
					listener.onMessage(address, packet.getData(), datasize);
			}
		} catch (SocketException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			Log.i(TAG, "CHRIS");
		}
	}

	/**
	 * Resolving the host and sending run off the caller's thread, since Android forbids network
	 * calls on the main thread.
	 */
	private class SendTask extends AsyncTask<Void, Void, Void> {
		private String message;
		private String host;
		private int port;

		public SendTask(String message, String host, int port) {
			this.message = message;
			this.host = host;
			this.port = port;
		}

		@Override
		protected Void doInBackground(Void... params) {
			InetAddress address = null;
			try {
				address = InetAddress.getByName(host);
				if (address == null)
					return null;
			} catch (UnknownHostException e1) {
				e1.printStackTrace();
				return null;
			}
			byte[] buf = message.getBytes();
			final DatagramPacket packet = new DatagramPacket(buf, buf.length, address, port);
			try {
				if (socket != null)
					socket.send(packet);
			} catch (IOException e) {
				e.printStackTrace();
			} catch (Exception e) {
				e.printStackTrace();
			}
			return null;
		}
	}
}
