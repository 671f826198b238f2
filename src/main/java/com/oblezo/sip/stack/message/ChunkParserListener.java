package com.oblezo.sip.stack.message;

/** Receives what ChunkParser finds in the stream. */
public interface ChunkParserListener {

	/**
	 * Called once for each complete message found in the stream.
	 */
	void parsedMessage(SipMessage message);

	/** A CRLF on its own between messages. */
	void parsedKeepAlive();
}
