package com.ixlator.android.media;

/**
 * Conference parameters of a channel, handed to the engine by setConference and filled by getConference.
 */
public class ConferenceParamsAC {
}
