package com.oblezo.sdp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.oblezo.sdp.util.CryptoAttr;
import com.oblezo.sdp.util.OfferAnswerUtil;
import com.oblezo.sdp.util.RtpProfile;
import com.oblezo.sdp.util.SupportedCodec;
import com.oblezo.sdp.util.UsingCodec;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

/**
 * Offer and answer through OfferAnswerUtil as the miniphone's SDP callbacks run them:
 * the caller builds the offer, the callee answers with the common codecs, the caller
 * takes its using codecs from the answer.
 */
public class OfferAnswerTest
{
   /**
    * Static payload types are PCMU 0, PCMA 8, G722 9 and G729 18. Any other codec gets 96 plus its
    * index in the list, so opus fourth in a list gets 99 and third gets 98.
    */
   static List<SupportedCodec> codecs(String... fullMimes)
   {
      List<SupportedCodec> list = new ArrayList<SupportedCodec>();
      for( String fullMime : fullMimes ) {
         int pt = fullMime.startsWith("PCMU") ? 0 : fullMime.startsWith("PCMA") ? 8 :
                  fullMime.startsWith("G729") ? 18 : fullMime.startsWith("G722") ? 9 : 96 + list.size();
         list.add(new SupportedCodec(fullMime, pt));
      }
      return list;
   }

   /**
    * telephone-event on payload type 101, the DTMF list for both sides.
    */
   static List<SupportedCodec> dtmf()
   {
      return new ArrayList<SupportedCodec>(Arrays.asList(new SupportedCodec("telephone-event/8000", 101)));
   }

   static List<RtpProfile> profiles(String... transports)
   {
      List<RtpProfile> list = new ArrayList<RtpProfile>();
      for( String t : transports )
         list.add(new RtpProfile("audio", t));
      return list;
   }

   static SDP parse(byte[] body) throws SDPException
   {
      SDP sdp = new SDP();
      sdp.read(body);
      return sdp;
   }

   @Test
   public void answerPicksCommonCodecsAndCallerUsesThem() throws Exception
   {
      List<SupportedCodec> callerCodecs = codecs("PCMU/8000", "G729/8000", "PCMA/8000", "opus/48000/2");
      byte[] offer = OfferAnswerUtil.buildOfferSdp("192.0.2.1", profiles("RTP/AVP"), callerCodecs, dtmf(),
            4000, null, null, 0, null, 11L, 1L, false).write();

      // callee
      List<UsingCodec> audio = new ArrayList<UsingCodec>(), dtmf = new ArrayList<UsingCodec>(),
                       video = new ArrayList<UsingCodec>();
      SDP answerSDP = new SDP();
      assertTrue(OfferAnswerUtil.buildAnswerSdp(parse(offer), "192.0.2.2", codecs("PCMA/8000", "G722/8000", "opus/48000/2"),
            dtmf(), 5000, null, null, null, 0, null, null, 22L, 1L, false, answerSDP, null, audio, dtmf, video));
      byte[] answer = answerSDP.write();
      String answerText = new String(answer);
      // The answer keeps only the common codecs, in offer order. PCMU and G729 are dropped, PCMA
      // keeps 8, and opus keeps the offer's 99 rather than the callee's own 98. Then comes 101 for
      // DTMF.
      assertTrue(answerText, answerText.contains("m=audio 5000 RTP/AVP 8 99 101\r\n"));
      assertTrue(answerText, answerText.contains("a=rtpmap:99 opus/48000/2\r\n"));
      // On the callee the remote end is the offer's address and port, and the local host is its
      // own.
      assertEquals("PCMA", audio.get(0).getMime());
      assertEquals("192.0.2.1", audio.get(0).getRemoteHost());
      assertEquals(4000, audio.get(0).getRemotePort());
      assertEquals("192.0.2.2", audio.get(0).getLocalHost());
      assertEquals(101, dtmf.get(0).getSendPt());

      // caller
      SDP offerSDP = parse(offer);
      assertTrue(OfferAnswerUtil.useAnswerSdp(offerSDP, parse(answer), null, audio, dtmf, video));
      assertEquals(2, audio.size());
      assertEquals("PCMA", audio.get(0).getMime());
      assertEquals("opus/48000/2", audio.get(1).getFullMimeName());
      assertEquals("192.0.2.2", audio.get(0).getRemoteHost());
      assertEquals(5000, audio.get(0).getRemotePort());
      assertTrue(audio.get(0).getSend() && audio.get(0).getReceive());

      // Moves the codecs in use to the front of the caller's list, in answer order: PCMA, then
      // opus.
      OfferAnswerUtil.reorderSupportedCodec(callerCodecs, audio);
      assertEquals("PCMA", callerCodecs.get(0).getMime());
      assertEquals("opus", callerCodecs.get(1).getMime());
   }

   @Test
   public void noCommonCodecRejectsTheLine() throws Exception
   {
      byte[] offer = OfferAnswerUtil.buildOfferSdp("192.0.2.1", profiles("RTP/AVP"), codecs("G729/8000"), dtmf(),
            4000, null, null, 0, null, 11L, 1L, false).write();
      List<UsingCodec> audio = new ArrayList<UsingCodec>(), dtmf = new ArrayList<UsingCodec>(),
                       video = new ArrayList<UsingCodec>();
      SDP answerSDP = new SDP();
      assertFalse(OfferAnswerUtil.buildAnswerSdp(parse(offer), "192.0.2.2", codecs("PCMA/8000"), dtmf(),
            5000, null, null, null, 0, null, null, 22L, 1L, false, answerSDP, null, audio, dtmf, video));
      // A line with no common codec is answered with port 0 and the offered format 18.
      // buildAnswerSdp returns false and no using codec is added.
      assertTrue(answerSDP.toString(), answerSDP.toString().contains("m=audio 0 RTP/AVP 18\r\n"));
      assertTrue(audio.isEmpty());
   }

   @Test
   public void secureLineIsPreferredAndDirectionAnswered() throws Exception
   {
      List<SupportedCodec> secure = codecs("PCMA/8000");
      secure.get(0).setCrypto("WVNfX19zZW1jdGwgKCkgewkyMjA7fQp9CnVubGVz",
            new CryptoAttr.Suite[] { CryptoAttr.Suite.AES_CM_128_HMAC_SHA1_80 });
      // Two PCMA entries with payload type 8, the first with SRTP crypto, so one list serves both
      // the secure and the plain line.
      List<SupportedCodec> both = new ArrayList<SupportedCodec>(secure);
      both.addAll(codecs("PCMA/8000"));
      // best effort SRTP: a secure and a plain audio line, the caller only sends
      byte[] offer = OfferAnswerUtil.buildOfferSdp("192.0.2.1", profiles("RTP/AVP", "RTP/SAVP"), both, null,
            4000, "sendonly", null, 0, null, 11L, 1L, false).write();

      List<UsingCodec> audio = new ArrayList<UsingCodec>(), dtmf = new ArrayList<UsingCodec>(),
                       video = new ArrayList<UsingCodec>();
      SDP answerSDP = new SDP();
      assertTrue(OfferAnswerUtil.buildAnswerSdp(parse(offer), "192.0.2.2", both, null,
            5000, null, null, null, 0, null, null, 22L, 1L, false, answerSDP, null, audio, dtmf, video));
      String text = answerSDP.toString();
      // The plain line is refused with port 0 and the RTP/SAVP line is accepted, though it was
      // offered second.
      assertTrue(text, text.contains("m=audio 0 RTP/AVP 8\r\n"));
      assertTrue(text, text.contains("m=audio 5000 RTP/SAVP 8\r\n"));
      assertTrue(text, text.contains("a=crypto:1 AES_CM_128_HMAC_SHA1_80 inline:WVNf"));
      // A sendonly offer is answered recvonly, so the callee only receives.
      assertTrue(text, text.contains("a=recvonly\r\n"));
      assertNotNull(audio.get(0).getCryptoRemote());
      assertTrue(audio.get(0).getReceive());
      assertFalse(audio.get(0).getSend());

      // an IPv6 configuration cannot take this IPv4 offer
      assertTrue(OfferAnswerUtil.checkOffer(parse(offer), false, both));
      assertFalse(OfferAnswerUtil.checkOffer(parse(offer), true, both));
   }
}
