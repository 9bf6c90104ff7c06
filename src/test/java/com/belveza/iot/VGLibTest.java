/*
 * Sends device messages to the app over UDP through JsSide and checks which events the module
 * queues in response.
 */
package com.belveza.iot;

import static org.junit.Assert.assertEquals;

import com.jalronex.JsSide;
import com.jalronex.MainApplication;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class VGLibTest {

	@Test
	public void enterpriseFilterReportsOnlyItsProducts() throws Exception {
		JsSide js = new JsSide((MainApplication) RuntimeEnvironment.getApplication());
		// Only the second announcement's product id starts with "VG", so its did, filter02, must
		// be the first event.
		VGLib.setEnterpriseFilter("VG");
		try {
			JsSide.deviceSays("VENGAS:ANNOUNCE:XX12345678#AA:BB:CC:00:00:04#filter01:VENGAE");
			JsSide.deviceSays("VENGAS:ANNOUNCE:VG12345678#AA:BB:CC:00:00:05#filter02:VENGAE");
			assertEquals("filter02", js.events.poll(3, TimeUnit.SECONDS).getValue().getString("did"));
		} finally {
			// The product pattern sits on the DeviceDiscovery singleton and outlives this test, so
			// it is reset even when the assertion fails.
			DeviceDiscovery.getInstance().setProductRegex(null);
		}
	}

	@Test
	public void malformedBindLeavesTheServerListening() throws Exception {
		JsSide js = new JsSide((MainApplication) RuntimeEnvironment.getApplication());
		// This BIND has no ticket field; the announcement after it must still produce
		// deviceOnline.
		JsSide.deviceSays("VENGAS:BIND:dev01:VENGAE");
		JsSide.deviceSays("VENGAS:ANNOUNCE:P0000006#AA:BB:CC:00:00:06#bind02:VENGAE");
		assertEquals("deviceOnline", js.events.poll(3, TimeUnit.SECONDS).getKey());
	}
}
