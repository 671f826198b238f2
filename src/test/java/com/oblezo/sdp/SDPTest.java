/*
 * Parses an SDP text that uses every session-level and media-level line type, then checks that
 * writing it back gives the same text. Field order, spacing and CRLF endings must therefore
 * survive the round trip. It also checks that clone gives a copy whose changes leave the
 * original's text unchanged. Finally, each text in a list of malformed inputs must raise
 * SDPException.
 */
package com.oblezo.sdp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.nio.charset.StandardCharsets;

import org.junit.Test;

/**
 * SDP text to SDP object and back, and the parse rules for broken lines.
 */
public class SDPTest
{
   /**
    * Every line ends in CRLF, and the written bytes are compared to this text exactly, so any edit
    * must be in the form write produces. The audio media has its own i, c, b and k lines, and the
    * video port carries a count after the slash.
    */
   static final String TEXT =
      "v=0\r\n" +
      "o=alice 2890844526 2890842807 IN IP4 192.0.2.10\r\n" +
      "s=Call\r\n" +
      "i=A talk\r\n" +
      "u=http://example.com/call\r\n" +
      "e=alice@example.com\r\n" +
      "p=+1 617 555 6011\r\n" +
      "c=IN IP4 192.0.2.10\r\n" +
      "b=CT:128\r\n" +
      "t=2873397496 2873404696\r\n" +
      "r=7d 1h 0 25h\r\n" +
      "z=2882844526 -1h 2898848070 0\r\n" +
      "k=clear:secret\r\n" +
      "a=recvonly\r\n" +
      "m=audio 49170 RTP/AVP 0 8 101\r\n" +
      "i=voice\r\n" +
      "c=IN IP6 2001:db8::10\r\n" +
      "b=AS:64\r\n" +
      "k=prompt\r\n" +
      "a=rtpmap:101 telephone-event/8000\r\n" +
      "a=fmtp:101 0-15\r\n" +
      "m=video 51372/2 RTP/AVPF 96\r\n" +
      "a=rtpmap:96 H264/90000\r\n";

   @Test
   public void textToSdpToText() throws Exception
   {
      SDP sdp = new SDP();
      sdp.read(TEXT.getBytes(StandardCharsets.UTF_8));
      // The origin's third numeric field is the session version; the second, 2890844526, is the
      // session id.
      assertEquals(2890842807L, sdp.getOrigin().getSessionVersion());
      assertEquals(2, sdp.getMediaDescriptionNumber());
      // The media's own IPv6 connection line is returned, not the session's IPv4 one.
      assertEquals("2001:db8::10", sdp.getMediaDescription(0).getConnectionInfo().getAddress());
      assertEquals(TEXT, new String(sdp.write(), StandardCharsets.UTF_8));

      // Removing fmtp from the copy must leave the original's text unchanged. This fails if clone
      // shares the media descriptions or their attribute lists.
      SDP copy = (SDP) sdp.clone();
      copy.getMediaDescription(0).removeAttribute("fmtp");
      assertEquals(TEXT, sdp.toString());
   }

   @Test
   public void rejectsBrokenLines()
   {
      String head = "v=0\r\no=- 1 1 IN IP4 192.0.2.1\r\ns=-\r\nc=IN IP4 192.0.2.1\r\nt=0 0\r\n";
      // Each case is a valid head with one fault added or changed, so a failure points at the one
      // rule that did not throw.
      String[] broken = {
         head + "m audio 4000 RTP/AVP 0\r\n",             // no '='
         head + "x=unknown\r\n",                           // unknown session line
         head + "m=audio 4000 RTP/AVP 0\r\ns=late\r\n",    // session line inside media
         head + "m=audio port RTP/AVP 0\r\n",              // port not a number
         head + "m=audio 4000\r\n",                        // too few tokens
         "v=0\r\no=- 1 IN IP4 192.0.2.1\r\n",              // origin without version
         "v=0\r\nv=0\r\n",                                 // second version
         head + "b=AS\r\n",                                // bandwidth without value
         head.replace("t=0 0", "t=0") ,                    // time without stop
         head + "r=7x 1h 0\r\n",                           // unknown time unit
         head + "a=\r\n",                                  // attribute without name
         head + "k\r\n",                                   // one-character session line
         head + "m=audio 4000 RTP/AVP 0\r\na\r\n",         // one-character media line
         "o=- 1 1 IN IP4 192.0.2.1\r\ns=-\r\nc=IN IP4 192.0.2.1\r\n", // no version
      };
      // Any text that parses without SDPException fails the test, and the offending input is
      // printed.
      for( String text : broken ) {
         try {
            new SDP().read(text.getBytes(StandardCharsets.UTF_8));
            fail("read broken SDP:\n" + text);
         } catch( SDPException expected ) {
         }
      }
   }
}
