package com.oblezo.android.pico.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * A blocked network is saved as text in the list the manager joins with '@' and read back with
 * its id, SSID and the user's decision; its popup goes stale after the popup time.
 */
public class WifiManagmentItemTest {

	@Test
	public void savedItemReadsBack() {
		// The SSID keeps its quotes and a ';', and the saved text must carry both through.
		WifiManagmentItem item = new WifiManagmentItem(7, "\"Cafe;Free\"");
		item.setState(WifiManagmentItem.State.DECLINED);

		String saved = item.toString();
		// '@' joins items in the saved list, so one item must never contain it.
		assertFalse(saved.contains("@"));
		WifiManagmentItem read = new WifiManagmentItem(saved);

		assertEquals(7, read.getNetworkId());
		assertEquals("\"Cafe;Free\"", read.getSsid());
		assertEquals(WifiManagmentItem.State.DECLINED, read.getState());
		// For an item just made, a 60000 ms popup time is not yet past, while -1 already is.
		assertFalse(read.isPopupDepricated(60000));
		assertTrue(read.isPopupDepricated(-1));
	}
}
