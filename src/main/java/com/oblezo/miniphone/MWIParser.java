package com.oblezo.miniphone;

import java.io.UnsupportedEncodingException;

/**
 * Parses a message-summary body (RFC 3842, application/simple-message-summary), for example:
 * <pre>
 * Messages-Waiting: yes
 * Message-Account: sip:alice@vmail.example.com
 * Voice-Message: 2/8 (0/2)
 * </pre>
 * Voice-Message gives new/old messages and, in brackets, new/old urgent ones; without it all
 * counts are 0.
 */
public class MWIParser
{
	private boolean msgWaiting;
	private int newVoiceMsgCount;
	private int oldVoiceMsgCount;
	private int newVoiceUrgentMsgCount;
	private int oldVoiceUrgentMsgCount;

	/**
	 * @throws IllegalArgumentException if Messages-Waiting is missing or a count is malformed
	 */
	public MWIParser(byte[] body) throws UnsupportedEncodingException
	{
		if (body == null)
			throw new IllegalArgumentException("no message-summary body");
		boolean hasMsgWaiting = false;
		// Lines without a colon are skipped. Names match in any case, and a repeated header
		// overrides the earlier one.
		for (String line : new String(body, "UTF-8").split("\r?\n"))
		{
			int colon = line.indexOf(':');
			if (colon == -1)
				continue;
			String name = line.substring(0, colon).trim();
			String value = line.substring(colon + 1).trim();
			if (name.equalsIgnoreCase("Messages-Waiting"))
			{
				hasMsgWaiting = true;
				// Any value other than "yes" (in any case) counts as no messages waiting.
				msgWaiting = value.equalsIgnoreCase("yes");
			}
			else if (name.equalsIgnoreCase("Voice-Message"))
			{
				String counts = value;
				String urgent = null;
				// Example: "2/8 (0/2)" gives counts "2/8 " and urgent "0/2"; a "(" without ")" is
				// rejected.
				int bracket = value.indexOf('(');
				if (bracket != -1)
				{
					int end = value.indexOf(')', bracket);
					if (end == -1)
						throw new IllegalArgumentException("bad Voice-Message: " + value);
					urgent = value.substring(bracket + 1, end);
					counts = value.substring(0, bracket);
				}
				int[] c = parsePair(counts);
				newVoiceMsgCount = c[0];
				oldVoiceMsgCount = c[1];
				if (urgent != null)
				{
					c = parsePair(urgent);
					newVoiceUrgentMsgCount = c[0];
					oldVoiceUrgentMsgCount = c[1];
				}
			}
		}
		// Checked after the loop, so Messages-Waiting may appear on any line.
		if (!hasMsgWaiting)
			throw new IllegalArgumentException("no Messages-Waiting in message-summary");
	}

	/** "new/old" */
	private static int[] parsePair(String s)
	{
		int slash = s.indexOf('/');
		if (slash == -1)
			throw new IllegalArgumentException("bad message counts: " + s);
		try
		{
			// Both sides are trimmed, so " 2 / 8 " gives {2, 8}. A number beyond int range throws
			// like any other malformed count.
			return new int[] { Integer.parseInt(s.substring(0, slash).trim()),
					Integer.parseInt(s.substring(slash + 1).trim()) };
		}
		catch (NumberFormatException e)
		{
			throw new IllegalArgumentException("bad message counts: " + s);
		}
	}

	public boolean hasMsgWaiting()
	{
		return msgWaiting;
	}

	public int getNewVoiceMsgCount()
	{
		return newVoiceMsgCount;
	}

	public int getOldVoiceMsgCount()
	{
		return oldVoiceMsgCount;
	}

	public int getNewVoiceUrgentMsgCount()
	{
		return newVoiceUrgentMsgCount;
	}

	public int getOldVoiceUrgentMsgCount()
	{
		return oldVoiceUrgentMsgCount;
	}
}
