/*
 * One process-wide UDP socket with broadcast enabled is created on the first getInstance call and
 * sends raw datagrams synchronously on the caller's thread. If the socket cannot be opened it
 * stays null, and every later send does nothing.
 */
package com.belveza.iot;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

class UDPClient {
	public interface UDPListener {
		public void onMessage(String message);

		public void onTimeout();

		public void onIOException();
	}

	private DatagramSocket socket = null;
	private ExecutorService executor = null;

	/**
	 * The JVM initializes this holder only when getInstance first reads INSTANCE, so the client is
	 * built once and lazily, without explicit locking.
	 */
	private static class InstanceHolder {
		private static final UDPClient INSTANCE = new UDPClient();
	}

	private UDPClient() {
		executor = Executors.newCachedThreadPool();
		try {
			socket = new DatagramSocket();
			socket.setBroadcast(true);
		} catch (SocketException e) {
			e.printStackTrace();
			socket = null;
		}
	}

	public static UDPClient getInstance() {
		return InstanceHolder.INSTANCE;
	}

	public void send(final byte[] buf, final InetAddress address, final int port) {
		final DatagramPacket packet = new DatagramPacket(buf, buf.length, address, port);
		try {
			if (socket != null && address != null) {
				socket.send(packet);
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
}
