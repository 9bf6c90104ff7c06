/*
 * Drives startLink and stopLink while the test listens on loopback port 28888, and decodes a round
 * of UDP packets from their lengths alone. lengths gathers lengths until a quiet gap, round
 * collects one whole round, and the first test checks header, blocks, CRC and payload against the
 * SSID and password given.
 */
package com.belveza.iot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.jalronex.JsSide;
import com.jalronex.MainApplication;
import com.jalronex.VGLibRNModule;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Field;
import java.net.BindException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class VGLinkTest {

	private static VGLibRNModule module() throws Exception {
		return (VGLibRNModule) new JsSide((MainApplication) RuntimeEnvironment.getApplication()).module;
	}

	private static List<Integer> lengths(DatagramSocket socket, int timeout) throws Exception {
		List<Integer> lengths = new ArrayList<>();
		// The timeout applies to each receive, so collection ends only after that many
		// milliseconds pass with no packet.
		socket.setSoTimeout(timeout);
		try {
			while (true) {
				DatagramPacket packet = new DatagramPacket(new byte[1024], 1024);
				socket.receive(packet);
				lengths.add(packet.getLength());
			}
		} catch (SocketTimeoutException end) {
			return lengths;
		}
	}

	// With the test on port 28888 the link's receive thread, whose read time-outs wake the sender
	// for each round, cannot start: the test wakes the sender in its place until a round comes.
	private static List<Integer> round(DatagramSocket device) throws Exception {
		Field sendThread = VGLink.class.getDeclaredField("sendThread");
		sendThread.setAccessible(true);
		List<Integer> lengths = lengths(device, 200);
		// Up to ten wake-ups, each followed by a 200 ms listen, before giving up with an empty
		// list.
		for (int tries = 0; lengths.isEmpty() && tries < 10; tries++) {
			Object sender = sendThread.get(VGLink.getInstance());
			if (sender != null) {
				synchronized (sender) {
					sender.notify();
				}
			}
			lengths = lengths(device, 200);
		}
		// A further 300 ms listen collects the rest of the round once it has begun.
		lengths.addAll(lengths(device, 300));
		return lengths;
	}

	@Test
	public void startLinkSendsPasswordAndSsidInPacketLengths() throws Exception {
		assertEquals(0xA1, Checksum.compute("123456789".getBytes())); // CRC-8/MAXIM check value
		VGLibRNModule module = module();
		try (DatagramSocket device = new DatagramSocket(new InetSocketAddress("127.0.0.1", 28888))) {
			module.startLink("HomeNet", "pass1234");
			List<Integer> l = round(device);
			module.stopLink();
			module.startLink("HomeNet", "pässwort");
			// A password with a non-ASCII character must yield no packets at all.
			assertTrue("non-ASCII password sent", round(device).isEmpty());

			assertEquals(Arrays.asList(0x2ff, 0x300, 0x2ff, 0x300), l.subList(0, 4));
			int i = 4;
			int start = l.get(i++);
			// The low three bits of the start length give the header count; bit 3 set means no CRC
			// length follows and crc stays 0.
			int headerSize = start & 7;
			int crc = (start & 8) != 0 ? 0 : l.get(i++);
			ByteArrayOutputStream crcData = new ByteArrayOutputStream();
			for (int h = 0; h < headerSize; h++) {
				// Header length h carries h+1 in bits 6 to 9 and a six-bit value below, e.g. for h
				// = 2 bits 6 to 9 hold 0xC0.
				assertEquals(0x40 * (h + 1), l.get(i + h) & 0x3c0);
				crcData.write(l.get(i + h) & 63);
			}
			// Header values in order: block count plus one, flags, password length, SSID length.
			int blocks = (l.get(i) & 63) - 1;
			int flags = l.get(i + 1) & 63;
			int passwordLength = l.get(i + 2) & 63;
			int ssidLength = l.get(i + 3) & 63;
			assertEquals(4, flags); // SSID given, six-bit groups, no key
			i += headerSize;
			assertEquals(Arrays.asList(0x2ff, 0x300), l.subList(i, i + 2));
			i += 2;

			ByteArrayOutputStream payload = new ByteArrayOutputStream();
			int bits = 0, value = 0;
			for (int b = 0; b < blocks; b++) {
				int probe = l.get(i);
				assertEquals(probe, (int) l.get(i + 1));
				// Each block opens with a probe length sent twice whose bits 4 to 9 count the
				// block, 0x210 for the first and 0x220 for the second.
				assertEquals(0x210 + 0x10 * b, probe & 0x3f0);
				i += 2;
				int[] block = new int[8];
				int count = 0;
				for (; l.get(i) != 0x2ff; i++) {
					// Data lengths put the slot index in bits 6 and up and six data bits below; a
					// 0x2ff, 0x300 pair closes the block.
					block[l.get(i) >> 6] = l.get(i) & 63;
					count = (l.get(i) >> 6) + 1;
					crcData.write(l.get(i) & 63);
				}
				assertEquals(0x300, (int) l.get(i + 1));
				i += 2;
				for (int j = 0; j < count; j++) {
					// Six-bit groups join into bytes most significant first: four groups give 24
					// bits and three bytes, and 15 bytes need 20 groups.
					value = (value << 6) | block[j];
					bits += 6;
					if (bits >= 8) {
						bits -= 8;
						payload.write(value >> bits);
					}
				}
			}
			assertEquals(l.size(), i);
			// The CRC length carries only the low six bits of the CRC over the header values and
			// data groups.
			assertEquals(Checksum.compute(crcData.toByteArray()) & 63, crc);
			assertEquals(8, passwordLength);
			assertEquals(7, ssidLength);
			// Padding bits after the last group may form extra bytes, so only the password and
			// SSID lengths are compared.
			assertEquals("pass1234HomeNet", new String(payload.toByteArray(), 0, passwordLength + ssidLength));
		}
	}

	@Test
	public void stopLinkEndsTheRoundsAndFreesThePort() throws Exception {
		VGLibRNModule module = module();
		module.startLink("HomeNet", "pass1234");
		Thread.sleep(500);
		module.stopLink();

		DatagramSocket device = null;
		// Thirty tries 100 ms apart give the link about three seconds to free the port.
		for (int tries = 0; device == null && tries < 30; tries++) {
			try {
				device = new DatagramSocket(new InetSocketAddress("127.0.0.1", 28888));
			} catch (BindException held) {
				Thread.sleep(100);
			}
		}
		assertNotNull("the link still holds port 28888", device);
		try {
			// 1.5 s with no packet means the rounds have ended.
			assertTrue(lengths(device, 1500).isEmpty());
		} finally {
			device.close();
		}
	}
}
