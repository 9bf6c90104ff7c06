/*
 * Runs the calls listed in the "calls" property, separated by ';', each a method name followed by
 * whitespace-separated arguments, then prints queued events for "seconds" seconds while advancing
 * the main looper.
 */
package com.jalronex;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.facebook.react.bridge.ReadableMap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.Map;
import java.util.concurrent.TimeUnit;

/**
 * Starts the app and does the JavaScript side's part:
 * mvn -q test -Dtest=Example -Dcalls="startLink SSID PASSWORD; stopLink; findDevice; bindDevice DID USERID" -Dseconds=10
 */
@RunWith(RobolectricTestRunner.class)
public class Example {

	@Test
	public void run() throws Exception {
		JsSide js = new JsSide((MainApplication) RuntimeEnvironment.getApplication());
		VGLibRNModule module = (VGLibRNModule) js.module;
		for (String call : System.getProperty("calls", "").split(";")) {
			String[] args = call.trim().split("\\s+");
			switch (args[0]) {
			case "startLink":
				module.startLink(args[1], args[2]);
				break;
			case "stopLink":
				module.stopLink();
				break;
			case "findDevice":
				module.findDevice();
				break;
			case "bindDevice":
				module.bindDevice(args[1], args[2]);
				break;
			// An empty property or a trailing ';' yields an entry that splits to [""], which is
			// skipped without printing.
			case "":
				continue;
			default:
				throw new IllegalArgumentException("unknown call: " + call);
			}
			System.out.println("called " + call.trim());
		}
		// Deadline in wall-clock milliseconds; "seconds" defaults to 10.
		long end = System.currentTimeMillis() + 1000L * Integer.parseInt(System.getProperty("seconds", "10"));
		while (System.currentTimeMillis() < end) {
			Map.Entry<String, ReadableMap> event = js.events.poll(100, TimeUnit.MILLISECONDS);
			if (event != null) {
				System.out.println("event " + event.getKey() + " " + event.getValue());
			}
			// Each turn waits up to 100 ms for an event, then runs 100 ms of main-looper virtual
			// time so work posted there proceeds.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		}
	}
}
