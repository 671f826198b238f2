package com.fenrirel.brilliant.com.bd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.ListView;

import com.oblezo.android.engine.MVPhoneCommands;
import com.oblezo.android.pico.CallingActivity;
import com.oblezo.android.pico.R;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * From the signed-in start, registered with kamailio: the call button of a row of the contacts
 * tab calls that contact's number.
 */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35, application = HostedBrandApp.class, shadows = ShadowNetworkUtils.class, instrumentedPackages = "com.oblezo.mvutil.network")
public class ContactCallTest {

	@BeforeClass
	public static void startServers() throws Exception {
		EngineServers.start();
	}

	@AfterClass
	public static void stopServers() throws Exception {
		EngineServers.stop();
	}

	@Test
	public void rowCallButtonCallsTheContactsNumber() throws Exception {
		ListView list = ContactsTest.contactsTab();
		assertTrue(EngineServers.idleUntil(MVPhoneCommands::isRegistered));
		// the row after the letter header
		list.getAdapter().getView(1, null, list).findViewById(R.id.contact_list_row_call_btn).performClick();
		assertEquals(DeviceContacts.NUMBER, EngineServers.nextScreen(CallingActivity.class).getStringExtra("phone_number"));
	}
}
