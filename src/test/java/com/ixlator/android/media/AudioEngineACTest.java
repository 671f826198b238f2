/*
 * Drives the engine's static API directly, without the service layer: each test initializes the
 * engine, opens channels and checks what the engine reports back. Calls return 0 on success.
 * Values are read back through out-parameters that the call fills in place, such as an Integer or
 * an AddressAC. tearDown terminates the engine after every test, so each test starts from channel
 * 0.
 */
package com.ixlator.android.media;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import com.ixlator.android.media.auxiliary.AcmveApi;
import com.ixlator.android.media.auxiliary.AddressAC;
import com.ixlator.android.media.auxiliary.CodecAC;
import com.ixlator.android.media.auxiliary.EngineConfigurationParamsAC;
import com.ixlator.android.media.auxiliary.EnumsAC;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The audio engine API over the native engine stand-in (libAudioEngineAC, loaded through
 * java.library.path): a call's channel is opened, configured and closed.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class AudioEngineACTest {

	@After
	public void tearDown() {
		// Without this, channels and init state from one test would carry into the next, and the
		// channel numbers each test expects would shift.
		AcmveApi.terminate();
	}

	@Test
	public void callChannelIsConfiguredAndClosed() {
		// initExtended passes the application context as auxData together with a log level; the
		// other tests use the plain init(context).
		Context context = RuntimeEnvironment.getApplication();
		EngineConfigurationParamsAC init = new EngineConfigurationParamsAC();
		init.auxData = context;
		init.logLevel = EnumsAC.LogLevel.AC_LOG_LEVEL_DEBUG.getValue();
		assertEquals(0, AcmveApi.initExtended(init));
		assertEquals(0, AcmveApi.setAudioManagementMode(EnumsAC.audioManagementMode.VE_AUDIO_MASTER));

		// The channel id comes back by mutating this Integer, so it must be an object of its own;
		// a boxed literal could be a shared cached instance.
		Integer channel = new Integer(-1);
		assertEquals(0, AcmveApi.createAudioChannel(channel));
		int ch = channel.intValue();
		assertEquals(0, ch);

		AddressAC remote = new AddressAC();
		remote.setIPHost("127.0.0.1");
		remote.setRTPPort(6000);
		remote.setRTCPPort(6001);
		assertEquals(0, AcmveApi.setRemoteAddress(ch, remote));
		CodecAC codec = new CodecAC();
		codec.setCodecMIME("PCMU");
		codec.setCodecPt(0);
		codec.setPtime(20);
		assertEquals(0, AcmveApi.setSendAudioCodec(ch, codec));
		assertEquals(0, AcmveApi.holdAudioChannel(ch, EnumsAC.HoldMode.HOLD_INACTIVE));

		AddressAC readAddress = new AddressAC();
		// The return code is not checked here; only the filled-in AddressAC is compared.
		AcmveApi.getRemoteAddress(ch, readAddress);
		assertEquals("127.0.0.1", readAddress.getIPHost());
		assertEquals(6000, readAddress.getRTPPort());
		Integer hold = new Integer(-1);
		AcmveApi.getHoldAudioChannelMode(ch, hold);
		assertEquals(EnumsAC.HoldMode.HOLD_INACTIVE.getValue(), hold.intValue());

		assertEquals(0, AcmveApi.startAudioChannel(ch));
		assertEquals(0, AcmveApi.stopAudioChannel(ch));
		assertEquals(0, AcmveApi.destroyAudioChannel(ch));
		// A second destroy of the same channel fails, and ErrorCodeToString maps its code to the
		// text compared next.
		int again = AcmveApi.destroyAudioChannel(ch);
		assertEquals("Destroy Channel Error", AcmveApi.ErrorCodeToString(again));
	}

	@Test
	public void secondInitKeepsTheEngineUntilTerminate() {
		Context context = RuntimeEnvironment.getApplication();
		assertEquals(0, AcmveApi.init(context));
		Integer first = new Integer(-1);
		AcmveApi.createAudioChannel(first);
		// A repeated init must not restart the engine: the channel opened before stays open.
		assertEquals(0, AcmveApi.init(context));
		Integer second = new Integer(-1);
		AcmveApi.createAudioChannel(second);
		// Ids are handed out in order, for example 0 and then 1; a restarted engine would have
		// handed out the first id again.
		assertEquals(first.intValue() + 1, second.intValue());
	}

	@Test
	public void silkRedundancyLevelIsReportedBack() {
		assertEquals(0, AcmveApi.init(RuntimeEnvironment.getApplication()));
		Integer channel = new Integer(-1);
		AcmveApi.createAudioChannel(channel);
		assertEquals(0, AcmveApi.SetSILKRedundancyLevel(channel.intValue(), 2));
		Integer level = new Integer(-1);
		assertEquals(0, AcmveApi.GetSILKRedundancyLevel(channel.intValue(), level));
		assertEquals(2, level.intValue());
	}
}
