/*
 * Application subclass of PhApp that installs MultiDex once the base context is attached, so
 * classes in secondary dex files can load.
 */
package com.fenrirel.brilliant.com.bd;

import android.content.Context;
import android.support.multidex.MultiDex;

import com.oblezo.android.pico.PhApp;

public class BrandApp extends PhApp {
    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        MultiDex.install(this);
    }
}
