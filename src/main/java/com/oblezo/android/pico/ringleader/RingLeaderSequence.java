/*
 * Lists the four sequence kinds a RingLeaderGroup can store as text.
 */
package com.oblezo.android.pico.ringleader;

public enum RingLeaderSequence {
    ORDER,
    RANDOM,
    SIMULTANEOUS,
    LEAST_USED;

    public static RingLeaderSequence getSequence(String sequence) {
        // Matching is exact and case-sensitive: "Random" gives RANDOM, while "random" or unknown
        // text gives null.
        return sequence.equals("Order") ? ORDER :
                sequence.equals("Random") ? RANDOM :
                sequence.equals("Simultaneous") ? SIMULTANEOUS :
                sequence.equals("LeastUsed") ? LEAST_USED : null;
    }
}
