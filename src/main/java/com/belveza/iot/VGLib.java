/*
 * Static entry point. init stores the context and listener and starts a listener thread on UDP
 * port 30320. That thread parses incoming text messages framed by a VENGAS kind prefix and a
 * :VENGAE suffix and routes each to the matching EventListener callback. Commands go out to port
 * 30319, either to a device's recorded IP (bind) or as a subnet broadcast (find). startLink and
 * stopLink hand Wi-Fi provisioning to VGLink. init must run first, because findDevice uses the
 * stored context and the callback thread starts only there.
 */
package com.belveza.iot;

import android.content.Context;
import android.util.Log;

import java.net.InetAddress;
import java.util.HashMap;

public class VGLib {
	public interface EventListener {
		public void onNewDevice(HashMap<String, String> deviceInfo);

		public void onFoundDevice(HashMap<String, String> deviceInfo);

		public void onDeviceBindTicket(HashMap<String, String> ticketInfo);
	}

	protected static EventListener listener = null;
	protected static Context context = null;
	protected static String filter = null;
	protected static VGLink link = VGLink.getInstance();
	protected static DeviceDiscovery parser = DeviceDiscovery.getInstance();
	/**
	 * Built at class load but started only by init, so no callback can fire before a non-null
	 * listener is stored.
	 */
	protected static UDPServerThread serverThread = new UDPServerThread(30320, new UDPServerThread.MessageListener() {
		@Override
		public void onMessage(InetAddress address, byte[] data, int datasize) {
			String message = new String(data, 0, datasize);
			Log.v("VGLib", "LAN message " + message);
			HashMap<String, String> deviceInfo = null;

			// Both the kind prefix and the closing suffix must match; any other text is logged and
			// dropped. A null parser result skips the callback.
			if (message.startsWith("VENGAS:ANNOUNCE:") && message.endsWith(":VENGAE")) {
				deviceInfo = parser.parseAnnounce(message, address.getHostAddress());
				if (deviceInfo != null) {
					Log.i("VGLib", "new device online : " + deviceInfo.get("did"));
					listener.onNewDevice(deviceInfo);
				}
			} else if (message.startsWith("VENGAS:BIND:") && message.endsWith(":VENGAE")) {
				HashMap<String, String> ticketInfo = parser.parseBind(message, address.getHostAddress());
				if (ticketInfo != null) {
					Log.i("VGLib", "received bind ticket from : " + ticketInfo.get("did"));
					listener.onDeviceBindTicket(ticketInfo);
				}
			} else if (message.startsWith("VENGAS:FIND:") && message.endsWith(":VENGAE")) {
				deviceInfo = parser.parseFind(message, address.getHostAddress());
				if (deviceInfo != null) {
					Log.i("VGLib", "found device : " + deviceInfo.get("did"));
					listener.onFoundDevice(deviceInfo);
				}
			}
		}

		@Override
		public void onIOException() {
		}
	});

	public static int bindDevice(String did, String ownerId) {
		Log.i("VGLib", "bindDevice E");

		// Only devices whose IP the parser has recorded can be bound; otherwise -1 is returned and
		// nothing is sent.
		String deviceAddress = parser.getIp(did);
		if (deviceAddress == null) {
			Log.d("VGLib", "No ip to " + did);
			return -1;
		}

		serverThread.sendTo("AT+BIND=" + did + "#" + ownerId + "\r\n", deviceAddress, 30319);

		Log.i("VGLib", "bindDevice X");

		return 0;
	}

	public static int findDevice() {
		serverThread.broadcast(context, "AT+FIND\r\n", 30319);

		return 0;
	}

	public static void init(Context context, EventListener listener) {
		Log.i("VGLib", "init E");
		VGLib.context = context;
		VGLib.listener = listener;

		// The fields are assigned before this check, so a rejected call still overwrites the
		// previous context and listener.
		if (context == null || listener == null) {
			throw new Error("VGLib init failed");
		}
		// A Thread can be started only once, so repeated init calls skip start after the first.
		if (!serverThread.isRunning()) {
			serverThread.setRunning(true);
			serverThread.start();
		}

		Log.i("VGLib", "init X");
	}

	public static void setEnterpriseFilter(String prefix) {
		// The prefix is not quoted, so regex metacharacters in it keep their meaning. Prefix "AB"
		// yields AB followed by exactly eight non-whitespace characters.
		String newRegex = prefix + "\\S{8}";

		Log.i("VGLib", "using regex " + newRegex);

		parser.setProductRegex(newRegex);
	}

	public static void startLink(String ssid, String password) {
		Log.i("VGLib", "startLink E");

		Log.i("VGLib", "ssid " + ssid);

		// \A and \z anchor the whole string, so one non-ASCII character rejects the password; an
		// empty one passes.
		if (!password.matches("\\A\\p{ASCII}*\\z")) {
			Log.e("VGLib", "password should not contain non-ascii characters");
			return;
		}
		link.startLink(ssid, password, null, context);

		Log.i("VGLib", "startLink X");
	}

	public static void stopLink() {
		Log.i("VGLib", "stopLink E");
		link.stopLink();
		Log.i("VGLib", "stopLink X");
	}
}
