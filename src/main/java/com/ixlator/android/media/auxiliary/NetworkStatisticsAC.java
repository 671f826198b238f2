package com.ixlator.android.media.auxiliary;

/**
 * Network statistics of a channel, filled by getNetworkStatistics.
 */
public class NetworkStatisticsAC {
}
