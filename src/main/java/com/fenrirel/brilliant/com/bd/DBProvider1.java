/*
 * Empty subclass of the pico library's DBProvider that inherits all its behavior unchanged.
 */
package com.fenrirel.brilliant.com.bd;

import com.oblezo.android.pico.DBProvider;

public class DBProvider1 extends DBProvider {
}
