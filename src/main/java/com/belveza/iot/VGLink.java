/*
 * Broadcasts Wi-Fi credentials to an unconfigured device by encoding them in the lengths of UDP
 * datagrams sent to the subnet broadcast address. startLink hands its arguments to a ConfigThread,
 * which under the lock stores password and SSID bytes, finds the broadcast address, encodes the
 * payload into the packets list and starts the sender and receiver threads. SendThread sends two
 * rounds of the marker lengths 0x2ff and 0x300, then every entry of packets, then waits.
 * RecvThread wakes it on each receive timeout, so the cycle repeats until stopLink sets stopped.
 * The lock, stopped, phase and packets are shared across these threads.
 */
package com.belveza.iot;

import android.annotation.SuppressLint;
import android.content.Context;
import android.net.DhcpInfo;
import android.net.wifi.WifiManager;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

class VGLink {
	private static String TAG = "VGLink";
	private static Boolean DEBUG = false;
	private static VGLink instance;

	public interface Callback {
		void onFinish();
	}

	/**
	 * Each entry is the length of one broadcast datagram; the lengths, not the contents, carry the
	 * data.
	 */
	private List<Integer> packets; // packets to send
	private int defaultDelay = 10; // define default packet sending delay time.
	/**
	 * Destination port of every probe and also the port RecvThread binds.
	 */
	private int devicePort = 28888;
	private byte[] keyBytes; // AES key
	private byte[] passwordBytes;
	private byte[] ssidBytes;
	/**
	 * Character count of the plaintext password, kept apart because passwordBytes may be replaced
	 * by its ciphertext.
	 */
	private int passwordLength = 0;
	private InetAddress broadcastAddress;
	private SendThread sendThread = null;
	private RecvThread recvThread = null;
	private List<Integer> probeCodes;
	/**
	 * Written by stopLink's caller and read in the send loops on other threads, hence volatile.
	 */
	private volatile boolean stopped;
	/**
	 * Read by trySend and by the receiver's pause logic; ConfigThread resets it to 0 on each link.
	 */
	private int phase = 0;
	private String lockName = new String("lock");
	private int sendDelay = defaultDelay;
	/**
	 * Receive timeout in milliseconds; each timeout is what wakes the sender, so it paces the send
	 * cycle.
	 */
	private int socketTimeout = 100;
	/**
	 * ConfigThread holds it while rebuilding state, and trySend only tries it, so a cycle that
	 * overlaps a rebuild is skipped instead of sending a half-built list.
	 */
	private Lock lock = new ReentrantLock();
	private UDPClient udpClient;

	private VGLink() {
		udpClient = UDPClient.getInstance();
		recvThread = new RecvThread();
		packets = new ArrayList<Integer>();
		probeCodes = new ArrayList<Integer>();
	}

	public static VGLink getInstance() {
		if (instance == null) {
			instance = new VGLink();
		}
		return instance;
	}

	/**
	 * Checks whether every byte has its two top bits cleared, i.e. fits in six bits.
	 * 
	 * @param bArray
	 *            the data to send
	 * @return true if every byte fits in six bits.
	 */
	private Boolean isSixBit(byte[] bArray) {
		for (int i = 0; i < bArray.length; i++) {
			int value = bArray[i];
			// The int keeps the byte's sign, so a negative byte has the top bits set and fails
			// too. 0x3F passes; 0x41 fails on bit 6.
			if ((value & 0xC0) != 0) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Returns the broadcast address of the current Wi-Fi network, or null if no DHCP info is available.
	 *
	 * @param wifi
	 *            the device wifi
	 * @return broadcast address.
	 * @throws UnknownHostException
	 *             handle the UnknownHostException when creating the broadcast addresses
	 */
	private static InetAddress getBroadcastAddress(WifiManager wifi) throws UnknownHostException {
		DhcpInfo dhcp = wifi.getDhcpInfo();

		if (dhcp == null) {
			return null;
		}
		// Subnet address with every host bit set, assembled low byte first from DhcpInfo's packed
		// int.
		int broadcast = (dhcp.ipAddress & dhcp.netmask) | ~dhcp.netmask;
		byte[] quads = new byte[4];
		for (int k = 0; k < 4; k++) {
			quads[k] = (byte) ((broadcast >> k * 8) & 0xFF);
		}
		return InetAddress.getByAddress(quads);
	}

	/**
	 * Encodes the values into the list of packet lengths to send.
	 * 
	 * @param data
	 *            the send data
	 * @param isSixBit
	 *            whether the data is sent as plain bytes
	 * @return the list of packet lengths
	 */
	private List<Integer> encodeFrames(List<Integer> data, Boolean isSixBit) {
		List<Integer> frames = new ArrayList<Integer>();
		List<Integer> header = new ArrayList<Integer>();
		List<Integer> dataFrames = new ArrayList<Integer>();
		List<Byte> crcList = new ArrayList<Byte>();
		int dataSize = data.size();

		// Ceiling of dataSize/8: 10 values make 2 blocks, of 8 and 2.
		int dataBlockSize = (dataSize / 8) + (((dataSize % 8) > 0) ? 1 : 0);

		// Header lengths put a tag above the low six bits and a value in them: 0x40 marks block
		// count plus one, 0x80 the flags, 0xC0 the password length and 0x100 the SSID length. Only
		// the low six bits of each go into the checksum input.
		header.add(0x40 | (dataBlockSize + 1));
		crcList.add((byte) ((dataBlockSize + 1) & 63));

		int flags = 0;

		// Flag bits: 1 when bytes are sent whole, 2 when a key was set, 4 when an SSID is present.
		if (isSixBit) {
			flags = 1;
		}

		if (keyBytes != null && keyBytes.length > 0) {
			flags |= 2;
		}

		if (ssidBytes != null && ssidBytes.length > 0) {
			flags |= 4;
		}

		header.add(0x80 | flags);
		crcList.add((byte) (flags & 63));
		header.add(0xC0 | passwordLength);
		crcList.add((byte) (passwordLength & 63));

		if (ssidBytes != null && ssidBytes.length > 0) {
			header.add(0x100 | ssidBytes.length);
			crcList.add((byte) (ssidBytes.length & 63));
		}

		// Counts only the tagged header entries (3, or 4 with an SSID), taken before the two
		// marker lengths are appended.
		int headerSize = header.size();
		header.add(0x2ff);
		header.add(0x300);
		int frameByteBase = 0x210;
		int remaining = dataSize;
		int sendIndex = 0;
		while (remaining > 0) {
			int min_batch;
			int probeCode = 0;
			if (remaining <= 8) {
				min_batch = remaining;
				remaining = 0;
			}
			else {
				min_batch = 8;
				remaining -= 8;
			}

			// Each block covers up to 8 values and opens with a probe length sent twice. The probe
			// is base 0x210 plus 0x10 per block, with the low bits holding the value count minus
			// one, reduced by one more when the first value is 0, since that value is then not
			// sent. For 8 values starting with 5 the probe is 0x217; starting with 0 it is 0x216.
			int first_piece_len = min_batch - 1;
			boolean first_is_zero = false;

			if (data.get(sendIndex) == 0) {
				first_is_zero = true;
				first_piece_len--;
			}
			probeCode = first_piece_len | frameByteBase;

			dataFrames.add(probeCode);
			dataFrames.add(probeCode);
			for (int j = 0; j < min_batch; j++) {
				int frame = data.get(sendIndex);
				sendIndex++;
				if (j == 0 && first_is_zero) {
					continue;
				}

				// Bits 6 to 8 hold the position in the block and the low six bits the value:
				// position 3, value 9 gives 0xC9. Values here never exceed 63, so they never reach
				// the position bits.
				dataFrames.add((j << 6) | frame);
				crcList.add((byte) (frame & 63));
			}

			dataFrames.add(0x2ff);
			dataFrames.add(0x300);
			frameByteBase += 0x10;

		}
		byte[] crcArray = new byte[crcList.size()];
		for (int i = 0; i < crcList.size(); i++) {
			crcArray[i] = crcList.get(i);
		}
		// The checksum input holds the block count, flags, password length, SSID length if
		// present, and every value actually sent.
		byte crc = (byte) (Checksum.compute(crcArray) & 63);
		// A nonzero checksum is sent as its own length after a lead length of 0x200 plus
		// headerSize. A zero checksum gets no length of its own and is signalled by bit 0x8 in the
		// lead length instead.
		if (crc != 0) {
			frames.add((0x200 | headerSize));
			frames.add((0xFF & crc));
		}
		else {
			frames.add((0x200 | headerSize | (0x8)));
		}
		// Final order: lead length or lengths, tagged header, the 0x2ff and 0x300 markers, then
		// each block followed by its own markers.
		frames.addAll(header);
		frames.addAll(dataFrames);

		return frames;
	}

	/**
	 * Splits the data into the values to encode: whole bytes if they all fit in six bits, else six-bit groups.
	 * 
	 * @param data
	 *            the data to send
	 * @param isSixBit
	 *            whether every byte fits in six bits.
	 * @return List<Integer>
	 */
	private List<Integer> toSixBitValues(byte[] data, Boolean isSixBit) {
		List<Integer> result = new ArrayList<Integer>();
		int i, bits, value;
		value = bits = i = 0;
		if (isSixBit) {
			for (byte b : data) {
				result.add(b & 0xFF);
			}
		}
		else {
			// Bits are packed most significant first. 0x41 0x42 gives 16 and 20, and the four
			// leftover bits 0010 are padded on the right to 8, so n bytes yield ceil(8n/6) values.
			while (i < data.length) {
				value <<= 8;
				value |= data[i] & 0xFF;
				bits += 8;
				while (bits >= 6) {
					result.add(value >> (bits - 6));
					bits -= 6;
					// Keeps only the bits not yet emitted. 0xFFFFFFFF is the int -1 and the shift
					// is signed, so it stays all ones and the mask clears everything above the low
					// bits positions.
					value &= ~((0xFFFFFFFF >> bits) << bits);
				}
				i++;
			}
			if (bits > 0) {
				// remaining bits
				value <<= (6 - bits);
				result.add(value);
			}
		}

		return result;
	}

	private void sendRounds(int count) {
		// Both loops recheck stopped, so stopLink cuts a round short between datagrams.
		for (int i = 0; i < count && !stopped; i++) {
			for (int j = 0; j < probeCodes.size() && !stopped; j++) {
				sendProbe(probeCodes.get(j));
			}
		}
	}

	/**
	 * Get the broadcast address of WIFI.
	 * 
	 * @param context
	 *            application context
	 */
	private void refreshBroadcastAddress(Context context) {
		// With no DHCP info the address becomes null, and UDPClient then drops every probe.
		WifiManager wm = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
		try {
			broadcastAddress = getBroadcastAddress(wm);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Sends a broadcast UDP packet whose length carries the given value.
	 * 
	 * @param payloadSize
	 *            the size of packet
	 */
	private void sendProbe(int payloadSize) {
		// Every length in probeCodes or produced by encodeFrames is at least 1, because the only
		// way to get 0, a zero value at block position 0, is never emitted, so buf[0] always
		// exists. Only the length matters; the rest of the buffer stays zero.
		byte[] buf = new byte[payloadSize];
		buf[0] = 0x30;
		String str = "//" + Integer.toHexString(payloadSize);
		if (DEBUG) {
			Log.d(TAG, str);
		}
		udpClient.send(buf, broadcastAddress, devicePort);
		// At the 10 ms default, a list of 40 lengths takes at least 400 ms per pass.
		sleep(sendDelay);
	}

	@SuppressLint("TrulyRandom")
	private static byte[] encrypt(String str, String aesKey) throws InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException,
			NoSuchPaddingException {
		// The key must be exactly 16 characters. Otherwise null comes back, and ConfigThread's
		// passwordBytes becomes null, so the password is left out of the payload.
		if (aesKey == null || aesKey.length() != 16) {
			Log.e(TAG, "Key is not 16 bytes.");
			return null;
		}
		byte[] param = aesKey.getBytes();
		SecretKeySpec sp = new SecretKeySpec(param, "AES");
		Cipher cipher = Cipher.getInstance("AES/CBC/PKCS7Padding");
		IvParameterSpec iv = new IvParameterSpec(param);
		cipher.init(Cipher.ENCRYPT_MODE, sp, iv);
		// PKCS7 padding rounds up to the next 16-byte block, so a 10-byte password becomes 16
		// bytes and a 16-byte one becomes 32.
		byte[] end = cipher.doFinal(str.getBytes());
		String temp = "";
		for (int i = 0; i < end.length; i++) {
			temp += Integer.toHexString(end[i] & 255) + " ";
		}
		if (DEBUG) {
			Log.d(TAG, temp);
		}
		return end;
	}

	// sleep for the given milliseconds; zero skips
	private void sleep(int delay) {
		if (delay == 0) {
			return;
		}
		try {
			Thread.sleep(delay);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}

	}

	// Start or resume the send and receive threads.
	private void startThreads() {
		if (sendThread == null) {
			sendThread = new SendThread();
		}
		// A finished Thread cannot be restarted, so a TERMINATED sender is replaced. A waiting
		// sender only needs stopped cleared, because the next receive timeout wakes it. In any
		// other state stopped is left as it is.
		switch (sendThread.getState()) {
		case NEW:
			stopped = false;
			sendThread.start();
			break;
		case TERMINATED:
			sendThread = new SendThread();
			stopped = false;
			sendThread.start();
			break;
		case WAITING:
			stopped = false;
			break;
		case TIMED_WAITING:
			stopped = false;
			break;
		default:
			break;
		}

		// RecvThread.start opens the socket first; if that fails, the thread stays NEW and the
		// next call here tries again.
		switch (recvThread.getState()) {
		case NEW:
			recvThread.start();
			break;
		case TERMINATED:
			recvThread = new RecvThread();
			recvThread.start();
			break;
		default:
			break;
		}
	}

	private void resetProbeCodes() {
		probeCodes.clear();
		// The same two marker lengths that close the header and every data block.
		probeCodes.add(0x2ff);
		probeCodes.add(0x300);
	}

	private void buildPackets() {
		packets.clear();
		byte[] bArray = concatPayload();

		// The six-bit test runs over password and SSID together, and one mode applies to the whole
		// payload.
		Boolean isSixBit = isSixBit(bArray);
		List<Integer> vgData = toSixBitValues(bArray, isSixBit);
		packets.addAll(encodeFrames(vgData, isSixBit));
	}

	private byte[] concatPayload() {
		ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
		if (passwordBytes != null) {
			// ByteArrayOutputStream does not fail on write; the catch only satisfies
			// OutputStream's checked signature.
			try {
				outputStream.write(passwordBytes);
			} catch (IOException e) {

				e.printStackTrace();
			}
		}
		if (ssidBytes != null && ssidBytes.length > 0) {
			try {
				outputStream.write(ssidBytes);
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return outputStream.toByteArray();
	}

	/**
	 * Send udp packets
	 */
	private void trySend() {
		// tryLock returns at once if ConfigThread is rebuilding, skipping this cycle. Phase 1
		// would send a single round of markers and no payload.
		if (lock.tryLock()) {
			if (phase == 1) {
				sendRounds(1);
			}
			else {
				sendRounds(2);
				sendPackets();
			}
			lock.unlock();
		}
	}

	/**
	 * Send UDP packet traffic, calls sendProbe.
	 */
	private void sendPackets() {
		for (int i = 0; i < packets.size() && !stopped; i++) {
			sendProbe(packets.get(i));
		}
	}

	/**
	 * Prepares the configuration payload and starts sending it.
	 */
	private class ConfigThread extends Thread {
		Context context = null;
		String ssid;
		String password;
		String key; // encryptKey

		public void configure(Context context, String ssid, String password, String key) {
			this.context = context;
			this.ssid = ssid;
			this.password = password;
			this.key = key;
		}

		@Override
		public void run() {
			// Holding the lock for the whole rebuild keeps trySend from reading a half-filled
			// packets list.
			lock.lock();
			if (context != null) {
				refreshBroadcastAddress(context); // get network broadcast
													// address
				if (password != null) {
					passwordBytes = password.getBytes();
					passwordLength = password.length();
				}
				if (key != null) {
					keyBytes = key.getBytes();
					try {
						// passwordLength keeps the plaintext count even after the bytes become
						// ciphertext; if encrypt throws, the plaintext bytes remain.
						passwordBytes = encrypt(password, key);
					} catch (Exception e) {
						Log.e(TAG, "AES is error.");
					}
				}
				// A null argument leaves the earlier call's value in place, so an SSID or key from
				// a previous link carries into this one.
				if (ssid != null) { // encode wifi ssid
					ssidBytes = ssid.getBytes();
				}
				phase = 0;
				resetProbeCodes(); // add 767 768 to list probeCodes
				buildPackets(); // transcoding
				startThreads(); // Start sendThread and recvThread.
			}
			lock.unlock();
		}
	}

	public void startLink(String ssid, String password, String key, Context context) {
		ConfigThread t = new ConfigThread();
		t.configure(context, ssid, password, key);
		// Returns at once; setup and sending run on the new thread.
		t.start();
	}

	public void stopLink() {
		// The send loops stop at their next check, and the receiver ends after at most one timeout
		// and closes its socket.
		stopped = true;
		recvThread.stopReceiving();
	}

	private class RecvThread extends Thread { // recv packets from the devices
		private DatagramSocket socket;

		private volatile boolean running;

		public RecvThread() {
		}

		public void stopReceiving() {
			running = false;
		}

		@Override
		public void run() {
			// Received datagrams are never read; the loop acts as a timer, and only timeouts
			// trigger anything.
			byte[] packet = new byte[1024];
			int count = 0;
			if (DEBUG) {
				Log.d(TAG, "DatagramPacket run");
			}
			while (running) {
				try {
					DatagramPacket datagramPacket = new DatagramPacket(packet, packet.length);
					socket.receive(datagramPacket);
				} catch (SocketTimeoutException e) {
					if (DEBUG) {
						Log.d(TAG, "count =" + count);
					}
					// Every eleventh timeout outside phase 1 adds a one-second pause before the
					// sender is woken; count is not reset by received datagrams.
					if (phase != 1 && ++count > 10) {
						VGLink.this.sleep(1000);
						count = 0;
					}
					// notify needs the monitor of the object the sender waits on, the SendThread
					// itself. A notify that lands while the sender is busy is lost, and the next
					// timeout retries.
					synchronized (sendThread) {
						sendThread.notify();
					}
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			if (socket != null) {
				socket.close();
				socket = null;
			}
		}

		@Override
		public void start() {
			// running is set before the thread starts, so a stopReceiving call made after start is
			// not undone by it.
			running = true;
			if (DEBUG) {
				Log.d(TAG, "RecvThread start");
			}
			if (socket == null) {
				try {
					// Bound to the same port the probes are sent to, with the timeout that drives
					// the send cycle.
					socket = new DatagramSocket(devicePort);
					socket.setSoTimeout(socketTimeout);
				} catch (SocketException e) {
					e.printStackTrace();
					return;
				}
			}
			super.start();
		}
	}

	private class SendThread extends Thread { // send packets to device.
		@Override
		public void run() {
			while (!stopped) {
				trySend(); // start trySend
				synchronized (this) {
					try {
						// Waits with no condition. Each timeout notify from RecvThread starts the
						// next cycle, and stopped is checked only after waking.
						wait();
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
			}
		}
	}
}
