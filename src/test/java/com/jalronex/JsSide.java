/*
 * Construction first sets Robolectric's Wi-Fi DHCP info, then builds a React context whose JS
 * module lookups return an emitter appending to events, then asks each package of the app's host
 * for the module. deviceSays is static and needs no instance; it sends one UDP datagram to the
 * app.
 */
package com.jalronex;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.DhcpInfo;
import android.net.wifi.WifiManager;

import com.facebook.react.BaseReactPackage;
import com.facebook.react.ReactNativeHost;
import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.JavaScriptModule;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.modules.core.DeviceEventManagerModule;

import java.lang.reflect.Method;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.AbstractMap;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * The JavaScript side's part, for tests and the example: points the Wi-Fi network at this machine,
 * takes the native module "VGLibRNModule" from the app's ReactNativeHost packages and queues the events it emits.
 */
public class JsSide {
	/**
	 * Unbounded and thread-safe, holding each event name with its data in the order added, for
	 * tests to poll.
	 */
	public final BlockingQueue<Map.Entry<String, ReadableMap>> events = new LinkedBlockingQueue<>();
	public final MainApplication app;
	public final NativeModule module;

	@SuppressWarnings("unchecked")
	public JsSide(MainApplication app) throws Exception {
		this.app = app;
		DhcpInfo dhcp = new DhcpInfo();
		dhcp.ipAddress = 0x0100007F; // 127.0.0.1, first byte lowest
		// With an all-ones mask, address OR NOT mask is the address itself, so a broadcast formed
		// that way is 127.0.0.1.
		dhcp.netmask = 0xFFFFFFFF;
		shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setDhcpInfo(dhcp);

		ReactApplicationContext reactContext = new ReactApplicationContext(app) {
			@Override
			public <T extends JavaScriptModule> T getJSModule(Class<T> jsInterface) {
				DeviceEventManagerModule.RCTDeviceEventEmitter emitter = (event, data) -> events
						.add(new AbstractMap.SimpleEntry<>(event, (ReadableMap) data));
				// Every requested JS module is this emitter; asking for another interface makes
				// cast throw ClassCastException.
				return jsInterface.cast(emitter);
			}
		};
		// getPackages is protected on ReactNativeHost, hence reflection; invoke still dispatches
		// to MainApplication's override.
		Method getPackages = ReactNativeHost.class.getDeclaredMethod("getPackages");
		getPackages.setAccessible(true);
		NativeModule found = null;
		for (ReactPackage reactPackage : (List<ReactPackage>) getPackages.invoke(app.getReactNativeHost())) {
			List<NativeModule> modules = reactPackage instanceof BaseReactPackage // created by name on demand
					? Collections.singletonList(reactPackage.getModule("VGLibRNModule", reactContext))
					: reactPackage.createNativeModules(reactContext);
			for (NativeModule nativeModule : modules) {
				// Null entries are skipped; if several modules match, the last one is kept.
				if (nativeModule != null && nativeModule.getName().equals("VGLibRNModule")) {
					found = nativeModule;
				}
			}
		}
		// Stays null when no package supplies the module.
		module = found;
	}

	/** Sends a device's message to the app's port 30320 on this machine. */
	public static void deviceSays(String message) throws Exception {
		// Bound to an ephemeral port and closed after the single send.
		try (DatagramSocket socket = new DatagramSocket()) {
			byte[] data = message.getBytes();
			socket.send(new DatagramPacket(data, data.length, InetAddress.getLoopbackAddress(), 30320));
		}
	}
}
