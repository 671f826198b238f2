package com.oblezo.miniphone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.oblezo.sdp.util.SupportedCodec;
import com.oblezo.sip.stack.dialog.DialogState;
import com.oblezo.sip.stack.message.SipRequest;

import java.util.ArrayList;
import java.util.List;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Calls between accounts of the phone through kamailio: offer/answer, ringing, answer, hold and
 * resume by re-INVITE, blind transfer by REFER, hang-up; and calls that fail.
 */
public class CallTest extends PhoneTestSupport
{
	/**
	 * Registered once per class; cleanUp ends the sessions after each test but leaves the
	 * accounts.
	 */
	static Account alice, bob, carol;

	@BeforeClass
	public static void register() throws Exception
	{
		alice = login("alice", "alicepw", 300);
		bob = login("bob", "bobpw", 300);
		carol = login("carol", "carolpw", 300);
	}

	@AfterClass
	public static void unregister()
	{
		phone.clearAccounts();
	}

	/** alice calls bob, bob rings and answers; returns [alice's, bob's] session */
	static Session[] connect() throws Exception
	{
		// await takes the first event with a prefix and leaves the rest, so events may arrive in
		// any order as long as each comes within 8 s.
		Session a = phone.makeCall(alice, "bob", false);
		await("incoming bob");
		Session b = lastSession.get("bob");
		b.ringing();
		await("progress alice 180");
		b.accept(false);
		// 2 is the count of audio codecs in use: PCMU and PCMA, both set up on the one phone, are
		// common to both sides.
		await("rtp alice 2");
		await("progress alice 200");
		await("state bob OPEN");
		return new Session[] { a, b };
	}

	@Test
	public void callHoldResumeHangup() throws Exception
	{
		Session[] s = connect();
		// EARLY was reported during connect and is still in events, because await only takes what
		// it matches.
		await("state alice EARLY");
		assertEquals(DialogState.OPEN, s[0].getState());
		assertEquals(DialogState.OPEN, s[1].getState());
		// PCMU comes first because PhoneTestSupport adds it before PCMA.
		assertEquals("PCMU", s[1].getUsingAudioCodecs(true).get(0).getMime());

		ReinviteDoneCallback cb = new ReinviteDoneCallback()
		{
			@Override
			public void reinviteDone(Session session)
			{
				event("done " + session.isHoldFlag());
			}
		};
		// Hold sends a re-INVITE; alice's dialog goes through MODIFYING, bob sees the re-INVITE,
		// and the callback reports the resulting hold flag.
		s[0].hold(true, cb);
		await("state alice MODIFYING");
		await("reinvite bob");
		await("done true");
		assertTrue(s[0].isHoldFlag());
		s[0].hold(false, cb);
		await("done false");
		assertFalse(s[0].isHoldFlag());

		s[0].hangup(true);
		// The reason codes as the phone reports them for the side that hung up and for the far
		// side.
		await("terminated alice 5");
		await("terminated bob 4");
		await("state bob TERMINATED");
		assertTrue(phone.getSessions().isEmpty());
		assertEquals(MiniphoneUtils.CallType.DIALED, MiniphoneUtils.getTerminatedCallType(s[0]));
		assertEquals(MiniphoneUtils.CallType.RECEIVED, MiniphoneUtils.getTerminatedCallType(s[1]));
	}

	@Test
	public void blindTransfer() throws Exception
	{
		Session[] s = connect();
		// bob transfers alice to carol: alice gets the REFER and calls carol
		phone.blindTransfer(s[1], "carol");
		await("refer alice");
		await("incoming carol");
		lastSession.get("carol").accept(false);
		await("transferSuccess bob");
		// Once the transfer succeeds, the phone holds no pending transfer.
		assertFalse(phone.hasTransfer());
		// TRANSFER's REFER callback stores the call to the target under the user name plus
		// "-transfer".
		assertEquals(DialogState.OPEN, lastSession.get("alice-transfer").getState());
	}

	@Test
	public void attendedTransferReplacesConsultationCall() throws Exception
	{
		Session[] s = connect();
		// Alice's consultation call, which the transfer replaces.
		Session probe = phone.makeCall(alice, "carol", false);
		await("incoming carol");
		Session consulted = lastSession.get("carol");
		consulted.accept(false);
		await("state carol OPEN");
		// alice asks bob to call carol in place of her consultation call
		phone.attendedTransfer(s[0], probe);
		await("refer bob");
		// The " replaces" suffix is added only when incomingSession gets a replaced session.
		await("incoming carol replaces");
		lastSession.get("carol").accept(false);
		await("transferSuccess alice");
	}

	@Test
	public void callerCancelsMissedCall() throws Exception
	{
		Session a = phone.makeCall(alice, "bob", false);
		await("incoming bob");
		Session b = lastSession.get("bob");
		b.ringing();
		await("progress alice 180");
		// The caller hangs up while bob is still ringing, so bob's side counts as a missed call.
		a.hangup(true);
		await("terminated bob 2");
		assertEquals(MiniphoneUtils.CallType.MISSED, MiniphoneUtils.getTerminatedCallType(b));
	}

	@Test
	public void rejectedCallReportsResponse() throws Exception
	{
		phone.makeCall(alice, "bob", false);
		await("incoming bob");
		lastSession.get("bob").reject(486);
		await("terminated bob 6");
		// The 486 from bob reaches alice as the status code of the terminating response.
		await("terminated alice 3 486");
	}

	@Test
	public void unknownUserGets404() throws Exception
	{
		phone.makeCall(alice, "nobody", false);
		await("terminated alice 3 404");
		assertTrue(phone.getSessions().isEmpty());
	}

	@Test
	public void offerWithoutCommonCodecGets488() throws Exception
	{
		// A copy, because the shared phone's codec list is cleared below and must be rebuilt in
		// the same order.
		List<SupportedCodec> saved = new ArrayList<SupportedCodec>(phone.supportedAudioCodecs);
		phone.clearSupportedAudioCodecs();
		// Only the offer gets GSM; the list is restored before startCalling, so the answering side
		// (the same phone) has only PCMU and PCMA and answers 488.
		phone.addSupportedAudioCodec(new SupportedCodec("GSM/8000/1", 3));
		Session a;
		try
		{
			// This overload leaves the call unstarted; startCalling below sends it after the
			// codecs are back.
			a = phone.makeCall(alice, "bob", null, null, null, false, false);
		}
		finally
		{
			phone.clearSupportedAudioCodecs();
			for (SupportedCodec c : saved)
				phone.addSupportedAudioCodec(c);
		}
		a.startCalling();
		await("terminated alice 3 488");
	}

	@Test
	public void geolocationCallCarriesLocation() throws Exception
	{
		phone.setGeolocationCallback(new GeolocationCallback()
		{
			@Override
			public GeolocationData getGeolocation()
			{
				return new GeolocationData("<presence entity=\"pres:alice@127.0.0.1\"/>", "loc1@127.0.0.1");
			}
		});
		try
		{
			Session a = phone.makeCall(alice, "bob", null, null, null, false, false);
			// Set before startCalling, so the first INVITE carries the location.
			a.setGeolocationMode(true);
			a.startCalling();
			await("incoming bob");
			SipRequest invite = lastSession.get("bob").getInitialRequest();
			// The location travels as a body part of the INVITE, referred to by its cid, which
			// makes the body multipart/mixed.
			assertEquals("<cid:loc1@127.0.0.1>", invite.getHeader("Geolocation", true).getBody());
			assertTrue(invite.getContentType().getBody().startsWith("multipart/mixed"));
			lastSession.get("bob").accept(false);
			await("rtp alice 2");
		}
		finally
		{
			// Cleared because the phone is shared by every later test.
			phone.setGeolocationCallback(null);
		}
	}
}
