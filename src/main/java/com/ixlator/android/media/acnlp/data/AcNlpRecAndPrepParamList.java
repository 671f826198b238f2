package com.ixlator.android.media.acnlp.data;

/**
 * Parameters of a recognize prepare, sent to the engine as JSON.
 */
public class AcNlpRecAndPrepParamList {
}
