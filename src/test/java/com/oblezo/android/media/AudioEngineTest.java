/*
 * Runs a call's audio through AudioEngineService bound by AudioEngineConnection, then reads back
 * through AcmveApi what actually reached the engine. Before each test a Robolectric service
 * controller creates the service, its binder is registered for bindService, and the main looper is
 * idled so the connection is complete. Tests drive AudioRTPSession or AudioEngineACAdapter, then
 * compare the engine's codec, address, OPUS and voice-enhancement settings with the numbers that
 * went in. The custom-socket test sends real UDP datagrams through the relay on this machine.
 * field() reads engine structures by reflection because they have no getters.
 */
package com.oblezo.android.media;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.os.Looper;
import android.os.RemoteException;

import com.ixlator.android.media.ECParamsAC;
import com.ixlator.android.media.auxiliary.AcmveApi;
import com.ixlator.android.media.auxiliary.AddressAC;
import com.ixlator.android.media.auxiliary.AudioRouteChangeWrapperCallbackAC;
import com.ixlator.android.media.auxiliary.CodecAC;
import com.ixlator.android.media.auxiliary.EnumsAC;
import com.ixlator.android.media.auxiliary.MLRParamsAC;
import com.ixlator.android.media.auxiliary.OPUSParamsAC;
import com.ixlator.android.media.auxiliary.QoSReportWrapperCallbackAC;
import com.ixlator.android.media.auxiliary.SILKParamsAC;
import com.ixlator.android.media.auxiliary.VoiceEnhancementParamsAC;
import com.oblezo.android.infra.AndroidAdapter;
import com.oblezo.android.media.customsocket.CustomSocketInfo;
import com.oblezo.android.media.customsocket.CustomSocketManager;
import com.oblezo.android.media.service.AudioCodec;
import com.oblezo.android.media.service.AudioEngineService;
import com.oblezo.android.media.service.ChannelConfiguration;
import com.oblezo.android.media.service.IAudioEngineService;
import com.oblezo.android.media.service.IQosCallback;
import com.oblezo.android.media.service.OpusCodecConfiguration;
import com.oblezo.android.pico.login.LoginManager;
import com.oblezo.android.pico.paltel.CmsCmmsAttribute;
import com.oblezo.android.pico.preferences.BasePrefs;
import com.oblezo.sdp.util.UsingCodec;
import com.oblezo.ws.hostlynx.services.distribution.client.base.BClientAttribute;
import com.oblezo.ws.hostlynx.services.distribution.client.base.BCombinedLoginResultWrapper;
import com.oblezo.ws.hostlynx.services.distribution.client.base.BSimplifiedBasicClientConfiguration;

import java.lang.reflect.Field;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketTimeoutException;
import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;

/**
 * A call's audio through AudioEngineService bound by AudioEngineConnection, over the native
 * engine stand-in (libAudioEngineAC, loaded through java.library.path). All sockets are on this
 * machine.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class AudioEngineTest {

	/**
	 * Created in startEngine and destroyed in stopEngine, so each test gets a fresh service
	 * instance.
	 */
	private ServiceController<AudioEngineService> service;

	@Before
	public void startEngine() {
		Application app = RuntimeEnvironment.getApplication();
		AndroidAdapter.init(app, false);
		BasePrefs.init();
		service = Robolectric.buildService(AudioEngineService.class).create();
		// Robolectric does not start real services on bind; this maps the service's component to
		// its binder so bindService hands that binder back.
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioEngineService.class),
				service.get().onBind(null));
		AudioEngineConnection.startAudioService();
		// The binding callback is posted to the main looper; idling it runs the callback, so
		// getService is set before any test body runs.
		shadowOf(Looper.getMainLooper()).idle();
	}

	@After
	public void stopEngine() {
		service.destroy();
	}

	@Test
	public void callOpensAChannelWithTheNegotiatedCodecAndClosesItAtHangUp() throws Exception {
		assertNotNull(AudioEngineConnection.getService());
		// every channel got the receive codecs of the supported list (telephone-event is its last)
		CodecAC received = new CodecAC();
		// Channel 1 is read without ever being started by this test, which shows the receive
		// codecs are set on more than the first channel.
		AcmveApi.getRecvAudioCodec(1, received);
		assertEquals(101, field(received, "codecPt"));

		UsingCodec pcmu = new UsingCodec("PCMU", 8000, 1, 0, 0, "127.0.0.1", 47000, "127.0.0.1", 47100, 20, 20,
				true, true, null, null);
		UsingCodec dtmf = new UsingCodec("telephone-event", 8000, 1, 101, 101, "127.0.0.1", 47000, "127.0.0.1",
				47100, 20, 20, true, true, "0-15", "0-15");
		AudioRTPSession session = new AudioRTPSession();
		// The third argument is the red codec, absent here; the last one is a call id string.
		session.start(pcmu, dtmf, null, false, "call-1");

		int channel = session.getChannel();
		assertEquals(0, channel);
		CodecAC sent = new CodecAC();
		AcmveApi.getSendAudioCodec(channel, sent);
		assertEquals("PCMU", field(sent, "codecMIME"));
		assertEquals(20, field(sent, "ptime"));
		AddressAC remote = new AddressAC();
		AcmveApi.getRemoteAddress(channel, remote);
		assertEquals("127.0.0.1", remote.getIPHost());
		assertEquals(47100, remote.getRTPPort());
		// RTCP takes the port after RTP: 47100 gives 47101.
		assertEquals(47101, field(remote, "RTCPPort"));
		assertEquals(AudioChannel.ChannelMode.STARTED, AudioChannelManager.getAudioChannel(channel).mode);

		// Closing resets the session's channel to -1, but the AudioChannel stays in
		// AudioChannelManager and is only marked STOPPED.
		session.close(false);
		assertEquals(-1, session.getChannel());
		assertEquals(AudioChannel.ChannelMode.STOPPED, AudioChannelManager.getAudioChannel(channel).mode);
	}

	@Test
	public void customSocketsRelayRtpAndRtcpBetweenPeerAndEngine() throws Exception {
		int local = 47200;
		int remote = 47300;
		InetAddress loopback = InetAddress.getByName("127.0.0.1");
		// the engine side of the relay is where CustomSocketManager sends: InetAddress.getLocalHost()
		InetAddress engineHost = InetAddress.getLocalHost();
		// The peer listens on remote and remote + 1 (47300, 47301) on loopback; the engine side is
		// stood in for by sockets ten ports below the local ports (47190, 47191).
		try (DatagramSocket peerRtp = new DatagramSocket(remote, loopback);
				DatagramSocket peerRtcp = new DatagramSocket(remote + 1, loopback);
				DatagramSocket engineRtp = new DatagramSocket(local - 10, engineHost);
				DatagramSocket engineRtcp = new DatagramSocket(local - 9, engineHost)) {
			int channel = AudioEngineACAdapter.startChannel(configuration("PCMU", 0, 20, local, remote), true, true);
			// The info is kept because the entry leaves customSocketList on stop, and its threads
			// are checked after that.
			CustomSocketInfo info = CustomSocketManager.customSocketList.get(channel);

			// the engine is pointed at the relay on loopback, ten ports below the call's ports
			AddressAC engineRemote = new AddressAC();
			AcmveApi.getRemoteAddress(channel, engineRemote);
			assertEquals("127.0.0.1", engineRemote.getIPHost());
			// For example 47300 - 10 = 47290 is the relay port the engine sends RTP to.
			assertEquals(remote - 10, engineRemote.getRTPPort());
			AddressAC engineLocal = new AddressAC();
			AcmveApi.getLocalAddress(channel, engineLocal);
			assertEquals(local - 10, engineLocal.getRTPPort());

			// The relay is only required to pass these bytes through unchanged.
			byte[] rtp = {(byte) 0x80, 0, 0, 1, 0, 0, 0, (byte) 160, 1, 2, 3, 4, 42};
			byte[] rtcp = {(byte) 0x81, (byte) 200, 0, 6, 1, 2, 3, 4};
			// From the engine side to the peer: sent to 47290 and 47291 on loopback, the datagrams
			// must come out at the peer's 47300 and 47301.
			assertArrayEquals(rtp, relay(engineRtp, loopback, remote - 10, peerRtp, rtp));
			assertArrayEquals(rtcp, relay(engineRtcp, loopback, remote - 9, peerRtcp, rtcp));
			// From the peer to the engine side: sent to 47200 and 47201, the datagrams must come
			// out at 47190 and 47191.
			assertArrayEquals(rtp, relay(peerRtp, loopback, local, engineRtp, rtp));
			assertArrayEquals(rtcp, relay(peerRtcp, loopback, local + 1, engineRtcp, rtcp));

			// with incoming RTP switched off, the peer's RTP is not passed to the engine
			AudioEngineACAdapter.setUseIncomingRTP(channel, false);
			// One byte is changed so this packet can be told apart from repeated earlier packets,
			// which relay() may have sent more than once.
			byte[] dropped = Arrays.copyOf(rtp, rtp.length);
			dropped[3] = 2;
			peerRtp.send(new DatagramPacket(dropped, dropped.length, loopback, local));
			// The loop ends only through this 300 ms timeout; reaching it without a match passes
			// the test.
			engineRtp.setSoTimeout(300);
			DatagramPacket in = new DatagramPacket(new byte[100], 100);
			try {
				for (;;) {
					// only a late copy of an earlier packet may still come in
					engineRtp.receive(in);
					if (Arrays.equals(dropped, Arrays.copyOf(in.getData(), in.getLength()))) {
						fail("RTP reached the engine with incoming RTP off");
					}
				}
			} catch (SocketTimeoutException expected) {
			}

			// Stopping removes the channel's entry and must end all four relay threads; each
			// thread gets up to 2 s to finish.
			AudioEngineACAdapter.stopChannel(channel, false);
			assertFalse(CustomSocketManager.customSocketList.containsKey(channel));
			for (Thread task : new Thread[] {info.senderRTPThread, info.senderRTCPThread, info.receiverRTPThread,
					info.receiverRTCPThread}) {
				task.join(2000);
				assertFalse(task.isAlive());
			}
		}
	}

	@Test
	public void sendCodecIsNamedAndTimedForTheEngine() throws Exception {
		// OPUS frames are 10, 20, 40 or 60 ms: 30 becomes 20, and the OPUS settings reach the engine
		ChannelConfiguration opus = configuration("OPUS_WB", 111, 30, 47400, 47500);
		OPUSParamsAC params = new OPUSParamsAC();
		params.minPtime = 10;
		params.maxPtime = 60;
		opus.opusCodecConfiguration = new OpusCodecConfiguration(params);
		opus.opusCodecConfiguration.bitRate = 24000;
		opus.opusCodecConfiguration.maxBandWidth = 3;
		// The 30 ms asked for is sent as 20, and the name is OPUS_WB as given.
		assertEquals("OPUS_WB 20", startAndReadSendCodec(opus));
		OPUSParamsAC engineOpus = new OPUSParamsAC();
		// Channel 0 is certain here because startAndReadSendCodec asserts it.
		AcmveApi.GetOPUSConfig(0, engineOpus);
		assertEquals(24000, engineOpus.bitRate);
		assertEquals(3, engineOpus.maxBandWidth);
		// Each channel is stopped before the next start so that channel 0 is free again.
		AudioEngineACAdapter.stopChannel(0, false);

		// iLBC is named by its frame length, SILK by the payload types set for its sampling rates
		assertEquals("iLBC20 20", startAndReadSendCodec(configuration("ILBC", 97, 20, 47400, 47500)));
		AudioEngineACAdapter.stopChannel(0, false);
		assertEquals("iLBC30 30", startAndReadSendCodec(configuration("ILBC", 97, 30, 47400, 47500)));
		AudioEngineACAdapter.stopChannel(0, false);
		// These payload types decide the SILK name: 105 is the WB type and gives SILK_WB, while
		// 106 matches neither 104 nor 105 and is sent as SILK_SWB.
		AudioEngineACAdapter.setSilkNBPayloadType(104);
		AudioEngineACAdapter.setSilkWBPayloadType(105);
		assertEquals("SILK_WB 20", startAndReadSendCodec(configuration("SILK", 105, 20, 47400, 47500)));
		AudioEngineACAdapter.stopChannel(0, false);
		assertEquals("SILK_SWB 20", startAndReadSendCodec(configuration("SILK", 106, 20, 47400, 47500)));
		AudioEngineACAdapter.stopChannel(0, false);
	}

	@Test
	public void codecSettingsAndVoiceEnhancementOfTheLoginReachTheEngine() throws Exception {
		// Installs the login codec list that supplies the voice-enhancement and redundancy values
		// checked below.
		loginCodecs();

		// the peer plays back at most 16 kHz and caps the bitrate below the login's maximum
		UsingCodec opus = new UsingCodec("OPUS", 48000, 2, 111, 111, "127.0.0.1", 47600, "127.0.0.1", 47700, 20, 20,
				true, true, "maxplaybackrate=48000", "maxplaybackrate=16000;maxaveragebitrate=20000;useinbandfec=1");
		opus.setAvpf(true);
		UsingCodec red = new UsingCodec("red", 8000, 1, 98, 98, "127.0.0.1", 47600, "127.0.0.1", 47700, 20, 20,
				true, true, null, null);
		AudioRTPSession session = new AudioRTPSession();
		// OPUS with no DTMF codec and red as the redundancy codec.
		session.start(opus, null, red, false, "call-2");
		int channel = session.getChannel();
		assertEquals(0, channel);

		CodecAC sent = new CodecAC();
		AcmveApi.getSendAudioCodec(channel, sent);
		assertEquals("OPUS_WB", field(sent, "codecMIME"));
		OPUSParamsAC engineOpus = new OPUSParamsAC();
		AcmveApi.GetOPUSConfig(channel, engineOpus);
		// The peer's maxaveragebitrate of 20000 is used, not the login's 32000, and a playback
		// rate of 16000 gives bandwidth 2; useinbandfec=1 turns on inband FEC.
		assertEquals(20000, engineOpus.bitRate);
		assertEquals(2, engineOpus.maxBandWidth);
		assertTrue(engineOpus.inbandFEC);
		VoiceEnhancementParamsAC enhancement = new VoiceEnhancementParamsAC();
		AcmveApi.getVoiceEnhancement(channel, enhancement);
		// These values come from the login's OPUS configuration: maxFEClevel 3, initialBitRate
		// 16000, minBitRate 8000. voiceEnhancement false leaves encoder bitrate control off.
		assertEquals(3, enhancement.MaxFecLevel);
		assertEquals(16000, enhancement.InitialBitrate);
		assertEquals(8000, enhancement.MinBitrate);
		assertFalse(enhancement.EncoderBitrateControlEnable);
		// rtpFeedback 2, together with the AVPF profile and setAvpf(true), gives RTCP feedback in
		// TMMBR mode.
		assertTrue(enhancement.RtcpFeedbackEnable);
		assertEquals(EnumsAC.VoiceEnhancementRTCPFeedbackMode.VOICE_ENHANCEMENT_RTCP_TMMBR.getValue(),
				enhancement.RTCPFeedbackMode);
		MLRParamsAC redundancy = new MLRParamsAC();
		AcmveApi.GetMLRedundancy(channel, redundancy);
		// The level 2 comes from the login's redundancyLevel, and the payload type 98 comes from
		// the red codec.
		assertEquals(2, redundancy.RedundancyLevel);
		assertEquals(98, redundancy.MLRPayloadType);
		// echo cancelling and the microphone's AGC are on as the engine settings (setECStatus_enable,
		// setAGCStatus_enable) say
		Boolean ec = new Boolean(false);
		AcmveApi.getEC(ec, new ECParamsAC());
		assertTrue(ec);
		Boolean agc = new Boolean(false);
		AcmveApi.getTxAGC(agc, null);
		assertTrue(agc);
		session.close(false);
	}

	@Test
	public void silkUnderCodecControlLeavesBitrateAndSilenceToVoiceEnhancement() throws Exception {
		loginCodecs();
		// the peer asks for discontinuous transmission, which turns silence compression on
		UsingCodec silk = new UsingCodec("SILK", 16000, 1, 105, 105, "127.0.0.1", 47600, "127.0.0.1", 47700, 20, 20,
				true, true, null, "usedtx=1");
		AudioRTPSession session = new AudioRTPSession();
		session.start(silk, null, null, false, "call-3");
		int channel = session.getChannel();
		assertEquals(0, channel);

		VoiceEnhancementParamsAC enhancement = new VoiceEnhancementParamsAC();
		AcmveApi.getVoiceEnhancement(channel, enhancement);
		// The SILK login entry has voiceEnhancement true, so encoder bitrate control is on, capped
		// at its maxAverageBitrate of 24000.
		assertTrue(enhancement.EncoderBitrateControlEnable);
		assertEquals(24000, enhancement.MaxBitrate);
		assertTrue(enhancement.SilenceCompressionControlEnable);
		// TMMBR feedback needs an AVPF profile: on AVP, RTCP feedback stays off
		assertFalse(enhancement.RtcpFeedbackEnable);
		// no SILK settings of its own reach the engine
		SILKParamsAC engineSilk = new SILKParamsAC();
		// -7 is a marker value: if it is still there after the call, the engine wrote no SILK
		// settings.
		engineSilk.MaxAverageBitrate = -7;
		AcmveApi.GetSILKConfig(channel, engineSilk);
		assertEquals(-7, engineSilk.MaxAverageBitrate);
		session.close(false);
	}

	@Test
	public void engineRouteChangeReachesTheCurrentRouteListeners() throws Exception {
		// A one-element array lets the lambda count calls, since a captured local variable cannot
		// be incremented.
		int[] calls = new int[1];
		AcAudioManager.CurrentAudioRouteChanged listener = () -> calls[0]++;
		AcAudioManager.getInstance().registerCurrentAudioRouteChanged(listener);
		((AudioRouteChangeWrapperCallbackAC) field(service.get(), "audioRouteChangeWrapperCallbackAC"))
				.AudioRouteChangeWrapperCallback((short) 1);
		AcAudioManager.getInstance().unregisterCurrentAudioRouteChanged(listener);
		assertEquals(AcAudioManager.AudioRoute.SPEAKER, AcAudioManager.getInstance().getCurrentAudioRoute());
		assertTrue(calls[0] > 0);
	}

	@Test
	public void qosListenerMayUnregisterWhileItIsBeingReported() throws Exception {
		IAudioEngineService engine = AudioEngineConnection.getService();
		int[] scores = new int[1];
		// The listener removes itself from inside its own callback, which delivery must survive;
		// it is registered for channel 0.
		engine.registerQoSReportCallback(new IQosCallback.Stub() {
			@Override
			public void QoSReportWrapperCallback(int channel, int status, int score) throws RemoteException {
				scores[0] = score;
				engine.removeQoSReportCallback(channel);
			}
		}, 0);
		((QoSReportWrapperCallbackAC) field(service.get(), "qosReportCallback")).QoSReportWrapperCallback(0, 80);
		assertEquals(80, scores[0]);
	}

	/**
	 * The CMMS login's codec list (read once a run): OPUS on an AVPF profile and SILK on AVP under
	 * codec control, each with its codec configuration.
	 */
	private static void loginCodecs() {
		BCombinedLoginResultWrapper clrw = new BCombinedLoginResultWrapper();
		clrw.setCc(new BSimplifiedBasicClientConfiguration());
		clrw.addDa(new BClientAttribute(CmsCmmsAttribute.CODECS_ATTRIBUTE.getKey(), "[{\"codecEntry\":{\"codecId\":7,"
				+ "\"profile\":\"AVPF\",\"type\":\"AUDIO\",\"codecname\":\"OPUS\",\"network\":\"_GLOBAL\",\"mime\":\"OPUS\","
				+ "\"clockrate\":48000,\"payload\":111,\"ptime\":20,\"codecConfiguration\":["
				+ "{\"key\":\"voiceEnhancement\",\"value\":\"false\"},{\"key\":\"maxAverageBitrate\",\"value\":\"32000\"},"
				+ "{\"key\":\"maxFEClevel\",\"value\":\"3\"},{\"key\":\"initialBitRate\",\"value\":\"16000\"},"
				+ "{\"key\":\"minBitRate\",\"value\":\"8000\"},{\"key\":\"redundancyLevel\",\"value\":\"2\"},"
				+ "{\"key\":\"rtpFeedback\",\"value\":\"2\"}],"
				+ "\"srtpCryptoSuiteArray\":[]},\"priority\":0},{\"codecEntry\":{\"codecId\":8,"
				+ "\"profile\":\"AVP\",\"type\":\"AUDIO\",\"codecname\":\"SILK\",\"network\":\"_GLOBAL\",\"mime\":\"SILK\","
				+ "\"clockrate\":16000,\"payload\":105,\"ptime\":20,\"codecConfiguration\":["
				+ "{\"key\":\"voiceEnhancement\",\"value\":\"true\"},{\"key\":\"maxAverageBitrate\",\"value\":\"24000\"},"
				+ "{\"key\":\"rtpFeedback\",\"value\":\"2\"}],"
				+ "\"srtpCryptoSuiteArray\":[]},\"priority\":1}]"));
		// The codec list is read from the login result installed here.
		LoginManager.setClrw(clrw);
	}

	/** Starts the configuration on the first free channel (0) and returns the engine's send codec. */
	private static String startAndReadSendCodec(ChannelConfiguration configuration) throws Exception {
		// Asserting channel 0 also checks that the previous channel was stopped.
		assertEquals(0, AudioEngineACAdapter.startChannel(configuration, false, true));
		CodecAC sent = new CodecAC();
		AcmveApi.getSendAudioCodec(0, sent);
		// Gives strings such as "OPUS_WB 20" or "iLBC30 30".
		return field(sent, "codecMIME") + " " + field(sent, "ptime");
	}

	private static ChannelConfiguration configuration(String mime, int pt, int ptime, int localPort, int remotePort) {
		ChannelConfiguration configuration = new ChannelConfiguration(false, false, null, -1, "call");
		configuration.audioCodec = new AudioCodec();
		configuration.audioCodec.codecMIME = mime;
		configuration.audioCodec.codecPt = pt;
		configuration.audioCodec.ptime = ptime;
		configuration.audioCodec.localPort = localPort;
		configuration.audioCodec.remoteHost = "127.0.0.1";
		configuration.audioCodec.remotePort = remotePort;
		// Every configuration carries out-of-band DTMF on payload type 101.
		configuration.dtmfCodec = new AudioCodec();
		configuration.dtmfCodec.codecPt = 101;
		configuration.dtmfCodec.dtmfMode = EnumsAC.DtmfMode.OUTOFBAND;
		return configuration;
	}

	/**
	 * Sends data from one socket to host:port until it comes out at the other socket (the relay's
	 * threads may still be opening their sockets), for at most 5 seconds.
	 */
	private static byte[] relay(DatagramSocket from, InetAddress host, int port, DatagramSocket to, byte[] data)
			throws Exception {
		// 25 tries with a 200 ms wait each gives the 5 s limit; every try sends again, because
		// earlier datagrams may be lost while the relay's sockets are still opening.
		to.setSoTimeout(200);
		DatagramPacket in = new DatagramPacket(new byte[100], 100);
		for (int i = 0; i < 25; i++) {
			from.send(new DatagramPacket(data, data.length, host, port));
			try {
				to.receive(in);
				// Only the received length is copied, not the whole 100-byte buffer.
				return Arrays.copyOf(in.getData(), in.getLength());
			} catch (SocketTimeoutException e) {
				// not relayed yet
			}
		}
		throw new AssertionError("nothing relayed to port " + to.getLocalPort());
	}

	/** The engine structures have no getters for what the engine reports back. */
	private static Object field(Object o, String name) throws Exception {
		// getDeclaredField finds only fields declared on the object's own class, not fields
		// inherited from a superclass.
		Field f = o.getClass().getDeclaredField(name);
		f.setAccessible(true);
		return f.get(o);
	}
}
