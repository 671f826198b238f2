package com.ixlator.android.media.acnlp.data;

/**
 * Parameters of a recognize, sent to the engine as JSON.
 */
public class AcNlpRecParamList {
}
