package com.oblezo.sip.stack.message;

import com.oblezo.sip.stack.SipException;
import com.oblezo.sip.stack.message.util.ByteBuffer;

import java.nio.Buffer;
import java.util.Arrays;
import java.util.StringTokenizer;

/**
 * This is the parser for the stream, it takes the chunks of data read from the
 * socket and parses them into SipMessages delivered to the listener.
 */

public class ChunkParser {

  /**
   * The outer states track where the parser is in the current message. They persist between parse
   * calls, so a message may span any number of chunks.
   */
  static final int STATE_BEFORE_MESSAGE = 1;
  static final int STATE_FIRST_LINE = 2;
  static final int STATE_HEADERS = 3;
  static final int STATE_BODY = 4; // only if there is a content-length


  /**
   * Sub-states used only while in STATE_HEADERS, to recognise line ends, folded lines and the
   * empty line that ends the header list.
   */
  static final int BEFORE_HEADER = 0;
  static final int IN_HEADER = 1;
  static final int CR_AFTER_HEADER = 2;
  static final int CRLF_AFTER_HEADER = 3;
  static final int CR_BEFORE_HEADER = 4;



  ByteBuffer out;

  // in mode, the chunk we currently parse
  byte in[];
  int inPos = 0; // position in this byte stream
  int inSize = 0; // nbr of valid bytes in this byte stream

  boolean prevCR;

  SipMessage message;
  ChunkParserListener listener;

  int contentLength;
  int currentLength;
  int state;
  int parseState;

	/*
	 *  Make a parser with connect to the passed listener.
	 *
	 */
  public ChunkParser(ChunkParserListener listener, int
                     maxChunkSize, int maxHeaderSize) {
    this.listener = listener;

    in = new byte[maxChunkSize];
    // Holds the start line or the header being collected. Its capacity sets the longest start line
    // or single header, including folded lines, that can be collected.
    out = new ByteBuffer(maxHeaderSize);

    reset();

	}

  /**
   * Returns -1 once the chunk is used up, so callers can stop and resume on the next parse call.
   */
  private int get() {
    return (inPos >= inSize) ? -1 : in[inPos++];
  }

  /**
   * Only valid right after a get() that returned a byte, since it just steps back one position.
   */
  private void unget() {
    inPos--;
  }

  private int remaining() {
    return inSize - inPos;
  }

  private void copy(byte[] body, int offset, int len) {

    System.arraycopy(in, inPos, body /* dst */,
                     offset,  /* dst offset */
                     len); /* length */
    inPos += len;
  }

  /**
   * Grows the body at least by doubling, but never past contentLength. For example, a 100-byte
   * body and contentLength 1000 needing 150 bytes becomes 200 bytes.
   */
  private void ensureBodyCapacity(int size) {
    int current = message.body.length;
    if (current < size) {
      int newSize = Math.min(contentLength, Math.max(size, current * 2));
      message.body = Arrays.copyOf(message.body, newSize);
    }
  }

  private void reset() {
    prevCR = false;
    state = STATE_BEFORE_MESSAGE;
    parseState = BEFORE_HEADER;
  }

  /**
   * The buffer is expected in write mode, holding one read from the socket. Its contents must fit
   * in the maxChunkSize array. It is cleared afterwards so the caller can read into it again.
   */
  public void parse(java.nio.ByteBuffer buf) throws SipException {

    inPos = 0;
    ((Buffer) buf).flip();
    inSize = buf.remaining();

    buf.get(in, 0, inSize);
    ((Buffer) buf).clear();

  loop:
    while (true) {

      int ch;

      switch (state) {
          case STATE_BEFORE_MESSAGE:

            // Skips CR and LF bytes between messages. A CRLF on its own is reported as a
            // keep-alive.
            while ((ch = get()) != -1) {

              if (ch == '\r') {
                prevCR = true;
                continue;
              }

              if (ch != '\n') {
                // start of a message
                break;
              }
              if (prevCR) {
                // ignore because it is a CRLF by itself ==> keep alive
                listener.parsedKeepAlive();
                continue;
              }
              // A lone LF without a preceding CR is dropped silently.
              prevCR = false;
            }
            if (ch == -1) {
              return; // out of chars
            }
            state = STATE_FIRST_LINE;
            // The first byte of the start line was already consumed, so it is pushed back for
            // STATE_FIRST_LINE.
            unget();
            continue;

          case STATE_FIRST_LINE:

            while ((ch = get()) != -1) {

              // CR is dropped, so the start line ends at the LF and is parsed without the CR.
              if (ch == '\r') {
                continue;
              }

              out.write(ch);

              if (ch == '\n') {
                String startLine = out.readUTF8(); /* */
                out.reset();
                state = STATE_HEADERS;
                // The start line is parsed as soon as it is complete. Headers are then added to
                // this message.
                message = parseStartLine(startLine);
                continue loop;
              }

            }

            return; // out of chars
          case STATE_HEADERS: {
            // We are parsing all the headers

            while (true) {
              // We read the current byte
              int nch = get();
              int c;

              // Running out of bytes keeps parseState and the partial header in out, so parsing
              // resumes mid-header on the next chunk.
              if (nch == -1) {
                return;
              }

              c = nch;

              switch (parseState) {

                  case BEFORE_HEADER:
                    switch (c) {
                        // A lone LF is ignored.
                        case '\n':
                          break;

                        case '\r':
                          // may be the empty line ending the header list
                          parseState = CR_BEFORE_HEADER;
                          break;

                        case ' ':
                        case '\t':
                          throw new SipException("header continue " +
                                                 "in BEFORE_HEADER state");

                        default:
                          out.write(c);
                          parseState = IN_HEADER;
                    }
                    break;

                  case IN_HEADER:
                    switch (c) {
                        case '\n':
                          // A bare LF is accepted as a line end, the same as CRLF.
                          parseState = CRLF_AFTER_HEADER;
                          break;

                        case '\r':
                          parseState = CR_AFTER_HEADER;
                          break;

                        default:
                          out.write(c);
                    }
                    break;

                  case CR_AFTER_HEADER:
                    switch (c) {
                        case '\n':
                          // Next maybe it continue, or maybe not.
                          parseState = CRLF_AFTER_HEADER;
                          break;

                        case '\r':
                          throw new SipException("Illegal end of header: CR CR");

                        default:
                          throw new SipException("Illegal end of header: CR");
                    }
                    break;

                  case CRLF_AFTER_HEADER:
                    switch (c) {
                        case ' ':
                        case '\t':
                          // folded line: join it to the current header
                          out.write(c);
                          parseState = IN_HEADER;
                          break;

                        // A header is only complete once the next line is known not to be a folded
                        // continuation. That is why the first byte of the next line is pushed
                        // back.
                        default:
                          // a new header starts on this line
                          unget();
                          // parse header and add it to the message
                          SipHeader header = SipMessage.createSipHeader(out, 0, out.size());
                          message.addHeader(header, false);
                          // back ready for a new header
                          parseState = BEFORE_HEADER;
                          out.reset();
                    }
                    break;

                  case CR_BEFORE_HEADER:
                    switch (c) {
                        case '\n':
                          // empty line: end of the header list
                          if (!message.hasContentLength()) {
                            throw new SipException("SIP message without Content-Length" +
                                                   " in stream transport");
                          }
                          contentLength = message.getContentLength();
                          if (contentLength < 0) {
                            throw new SipException("Bad Content-Length: " + contentLength);
                          }
                          // A message with no body is delivered at once. The parser is reset
                          // first, so the next message can start in the same chunk.
                          if (contentLength == 0) {
                            reset(); // get ready for the next message
                            message.lock();
                            message.messageCheck();
                            listener.parsedMessage(message); // notify the dispatcher
                          } else {
                            state = STATE_BODY;
                            parseState = BEFORE_HEADER;
                            currentLength = 0;
                            // The first body buffer is sized to what this chunk holds, not the
                            // full length. It grows as more chunks arrive.
                            message.body = new byte[Math.min(contentLength, remaining())];
                          }
                          continue loop; // go to next state

                        default:
                          throw new SipException("Illegal end of header list: " +
                                                 "should be CRLF CRLF");
                    }
              }
            }

          } // end of case STATE_HEADERS

          case STATE_BODY: {
            // This is the number of body bytes still missing. Any bytes after them in the chunk
            // belong to the next message, which the loop goes on to parse.
            int nRead = contentLength - currentLength;
            if (remaining() >= nRead) {
              ensureBodyCapacity(contentLength);
              copy(message.body, currentLength, nRead);

              reset(); // get ready for the next message

              message.lock();
              message.messageCheck();
              listener.parsedMessage(message); // notify the dispatcher
              continue loop;
            }
            // The body is only partly present, so all remaining bytes are taken and the rest waits
            // for the next chunk.
            int r = remaining();
            ensureBodyCapacity(currentLength + r);
            copy(message.body, currentLength, r);
            currentLength += r;
            return; // wait for the next chunk for the rest of the body
          }

        } // switch
    } // loop
  }

	/*
	 * Parse the passed start line as a sip message.
	 */



  private static SipMessage parseStartLine(String startLine) throws SipException {
    StringTokenizer tok = new StringTokenizer(startLine);

    SipMessage message;

    int nTokens = tok.countTokens();

    // must be at least 2 tokens (for responses)
    if (nTokens < 2)
      throw new SipException("Bad start line: '" + startLine + "'");

    String firstToken = tok.nextToken();
    String secondToken = tok.nextToken();

    // A first token beginning with "SIP/" (in any case) marks a response. Anything else is taken
    // as a request.
    if (firstToken.toUpperCase().startsWith("SIP/")) {
      // It's a response: "SIP/2.0 200 OK"
      message = new SipResponse();
      int statusCode = 0;
      SipResponse response = (SipResponse) message;
      try {
        statusCode = Integer.parseInt(secondToken);
      } catch (NumberFormatException e) {
        throw new SipException("Response status line, must be number, not: " + secondToken);
      }
      response.setStatusCode(statusCode);

      if (nTokens>2) {
        // Changing the delimiter to newline gives the rest of the line, so a reason phrase with
        // spaces, such as "Not Found", stays whole.
        response.setReasonPhrase(tok.nextToken("\n").trim());
      } else {
        response.setReasonPhrase("");
      }
    } else {
      // It's a request: "INVITE xxx SIP/2.0"
      if (nTokens<3) { // must be at least 3 tokens
        throw new SipException("Bad request line: '" + startLine + "'");
      }
      message = new SipRequest();
      SipRequest request = (SipRequest) message;
      request.setMethod(firstToken);
      request.setRequestURL(new SipURL(secondToken));
    }
    return message;
  }

}
