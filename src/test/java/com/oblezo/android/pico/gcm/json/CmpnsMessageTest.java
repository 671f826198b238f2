package com.oblezo.android.pico.gcm.json;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Application;

import com.oblezo.android.pico.c2dm.Attribute;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

/**
 * A push message crosses from GCMWrapper to C2dmIntentService as JSON and comes back with its
 * display type and attributes, a missing value staying missing.
 */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35, application = Application.class)
public class CmpnsMessageTest {

	@Test
	public void messageSurvivesTheJsonHop() throws Exception {
		CmpnsMessage sent = new CmpnsMessage("1", "2", "3");
		List<Attribute> attributes = new ArrayList<Attribute>();
		attributes.add(new Attribute("callerId", "5551234"));
		// An attribute with a null value must come back as missing, not as text.
		attributes.add(new Attribute("localTag", null));
		sent.setAttribute(attributes);
		// This attribute is added after setAttribute, so it extends the list set just before.
		sent.addAttriubute("push.ack.port", "5070");

		// Only the JSON string crosses, as it does between the two services.
		CmpnsMessage received = new CmpnsMessage(sent.toJsonString());

		assertEquals("3", received.getDisplayType());
		assertEquals("5551234", received.getAttribute("callerId"));
		assertEquals("5070", received.getAttribute("push.ack.port"));
		assertNull(received.getAttribute("localTag"));
		// A name that was never set is missing as well.
		assertNull(received.getAttribute("remoteTag"));
	}
}
