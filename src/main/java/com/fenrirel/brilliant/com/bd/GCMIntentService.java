/*
 * Empty subclass of the pico library's GCMIntentService, placed in this app's package.
 */
package com.fenrirel.brilliant.com.bd;

public class GCMIntentService extends com.oblezo.android.pico.GCMIntentService {
}
