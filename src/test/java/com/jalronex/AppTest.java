/*
 * Tests the module against a device played by the test: setUp binds command port 30319 on
 * loopback, where the module's commands arrive, JsSide.deviceSays sends replies to the app's port
 * 30320, and emitted events are read from the JsSide queue. Each test gets a fresh JsSide and
 * socket, and tearDown closes the socket so the next setUp can bind the port again.
 */
package com.jalronex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.util.Base64;

import com.facebook.react.bridge.ReadableMap;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.SocketTimeoutException;
import java.time.Duration;
import java.util.Map;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class AppTest {
	private JsSide js;
	private VGLibRNModule module;
	private DatagramSocket device; // the device's command port

	@Before
	public void setUp() throws Exception {
		js = new JsSide((MainApplication) RuntimeEnvironment.getApplication());
		module = (VGLibRNModule) js.module;
		device = new DatagramSocket(new InetSocketAddress("127.0.0.1", 30319));
		// The 2 s timeout makes received throw SocketTimeoutException instead of blocking, which
		// the bind test relies on.
		device.setSoTimeout(2000);
	}

	@After
	public void tearDown() {
		device.close();
	}

	private String received() throws Exception {
		DatagramPacket packet = new DatagramPacket(new byte[256], 256);
		device.receive(packet);
		return new String(packet.getData(), 0, packet.getLength());
	}

	private Map.Entry<String, ReadableMap> event() throws Exception {
		Map.Entry<String, ReadableMap> event = js.events.poll(3, TimeUnit.SECONDS);
		// Fails the test when no event comes within 3 s, rather than returning null.
		assertTrue("no event", event != null);
		return event;
	}

	@Test
	public void startGivesTheModuleFromTheAppsPackages() {
		assertTrue(RuntimeEnvironment.getApplication() instanceof MainApplication);
		assertEquals("VGLibRNModule", module.getName());
	}

	@Test
	public void findDeviceBroadcastsAndReportsReplies() throws Exception {
		module.findDevice();
		assertEquals("AT+FIND\r\n", received());

		JsSide.deviceSays("VENGAS:FIND:P0000001#AA:BB:CC:00:00:01#find01:VENGAE");
		Map.Entry<String, ReadableMap> found = event();
		assertEquals("foundDevice", found.getKey());
		assertEquals("P0000001", found.getValue().getString("productId"));
		assertEquals("find01", found.getValue().getString("did"));
		assertEquals("AA:BB:CC:00:00:01", found.getValue().getString("mac"));
		assertEquals("127.0.0.1", found.getValue().getString("ip"));
		// The reply has no name field, and "My Device" is the name expected for it.
		assertEquals("My Device", found.getValue().getString("name"));
	}

	@Test
	public void bindDeviceSendsToTheAnnouncedDeviceAndReportsTheTicket() throws Exception {
		module.bindDevice("bind01", "user7");
		try {
			// Before any announcement the did is unknown, so a receive timeout is the passing
			// outcome.
			received();
			throw new AssertionError("sent to an unknown device");
		} catch (SocketTimeoutException expected) {
		}

		// The name travels Base64-encoded as the announcement's fourth field and comes back
		// decoded as "Kitchen".
		String name = Base64.encodeToString("Kitchen".getBytes(), Base64.NO_WRAP);
		JsSide.deviceSays("VENGAS:ANNOUNCE:P0000002#AA:BB:CC:00:00:02#bind01#" + name + ":VENGAE");
		Map.Entry<String, ReadableMap> online = event();
		assertEquals("deviceOnline", online.getKey());
		assertEquals("bind01", online.getValue().getString("did"));
		assertEquals("Kitchen", online.getValue().getString("name"));
		assertEquals("127.0.0.1", online.getValue().getString("ip"));

		module.bindDevice("bind01", "user7");
		assertEquals("AT+BIND=bind01#user7\r\n", received());
		// Reply fields are did and ticket joined by '#'; the ip is expected to match the loopback
		// sender.
		JsSide.deviceSays("VENGAS:BIND:bind01#T123:VENGAE");
		Map.Entry<String, ReadableMap> ticket = event();
		assertEquals("deviceBindTicket", ticket.getKey());
		assertEquals("bind01", ticket.getValue().getString("did"));
		assertEquals("T123", ticket.getValue().getString("ticket"));
		assertEquals("127.0.0.1", ticket.getValue().getString("ip"));
	}

	@Test
	public void announceRules() throws Exception {
		JsSide.deviceSays("VENGAS:ANNOUNCE:P0000003#AA:BB:CC:00:00:03:VENGAE"); // two fields: ignored
		String announce = "VENGAS:ANNOUNCE:P0000003#AA:BB:CC:00:00:03#rule01:VENGAE";
		JsSide.deviceSays(announce);
		JsSide.deviceSays(announce); // again within 800 ms: dropped
		Map.Entry<String, ReadableMap> online = event();
		assertEquals("rule01", online.getValue().getString("did"));
		assertEquals("My Device", online.getValue().getString("name"));
		assertEquals("P0000003", online.getValue().getString("productId"));
		assertEquals("AA:BB:CC:00:00:03", online.getValue().getString("mac"));

		assertNull("repeat within 800 ms", js.events.poll(500, TimeUnit.MILLISECONDS));
		// Advancing the main looper by 800 ms of virtual time ends the window, so the same
		// announcement is reported again.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(800));
		JsSide.deviceSays(announce);
		assertEquals("rule01", event().getValue().getString("did"));
	}
}
