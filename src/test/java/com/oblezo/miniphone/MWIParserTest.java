package com.oblezo.miniphone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.fail;

import org.junit.Test;

/**
 * message-summary bodies (RFC 3842) and call addresses.
 */
public class MWIParserTest
{
	@Test
	public void countsWithAndWithoutUrgent() throws Exception
	{
		// "0/3" is new/old, so 0 new and 3 old; without a part in parentheses the urgent counts
		// are 0. Header names match in any case.
		MWIParser p = new MWIParser("messages-waiting: no\r\nVoice-Message: 0/3\r\n".getBytes());
		assertFalse(p.hasMsgWaiting());
		assertEquals(3, p.getOldVoiceMsgCount());
		assertEquals(0, p.getNewVoiceUrgentMsgCount());
		// Lines ending in a bare LF are accepted; "(2/1)" gives the new urgent and old urgent
		// counts.
		p = new MWIParser("Messages-Waiting: yes\nVoice-Message: 4/1 (2/1)\n".getBytes());
		assertEquals(4, p.getNewVoiceMsgCount());
		assertEquals(2, p.getNewVoiceUrgentMsgCount());
		assertEquals(1, p.getOldVoiceUrgentMsgCount());
	}

	@Test
	public void badBodiesAreRejected() throws Exception
	{
		// Rejected: no Messages-Waiting line, a count without a slash, and an urgent count that is
		// not a number.
		for (String body : new String[] { "Voice-Message: 1/2\r\n", "Messages-Waiting: yes\r\nVoice-Message: 1\r\n",
				"Messages-Waiting: yes\r\nVoice-Message: 1/2 (x/0)\r\n" })
		{
			try
			{
				new MWIParser(body.getBytes());
				fail("accepted " + body);
			}
			catch (IllegalArgumentException e)
			{
				// expected
			}
		}
	}

	@Test
	public void callAddresses() throws Exception
	{
		Account a = new Account("alice", "Alice", "example.org", "sip:127.0.0.1");
		// A bare number gets the account's domain; user@host:port keeps its host and port; a full
		// sip URI is left as it is.
		assertEquals("sip:1234@example.org", MiniphoneUtils.getCallAddressNA("1234", a).getAddress().toString());
		assertEquals("sip:bob@host:5070", MiniphoneUtils.getCallAddressNA("bob@host:5070", a).getAddress().toString());
		assertEquals("sip:carol@h", MiniphoneUtils.getCallAddressNA("sip:carol@h", a).getAddress().toString());
	}
}
