package com.oblezo.android.pico.login;

import android.content.res.Resources;
import android.graphics.drawable.DrawableInflater;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/**
 * Test host stand-in: resources made with the public Resources constructor (the app's
 * CustomResource) carry the JVM's system class loader, which under Robolectric is not the one that
 * holds the framework's drawable classes; inflate drawables by class name with the framework's own.
 */
@Implements(DrawableInflater.class)
public class ShadowDrawableInflaterLoader {

    @RealObject
    private DrawableInflater realInflater;

    @Implementation
    protected void __constructor__(Resources res, ClassLoader classLoader) {
        // The passed loader is ignored, but the real constructor still runs with res, so the
        // inflater otherwise behaves as the framework's own.
        Shadow.invokeConstructor(DrawableInflater.class, realInflater, ClassParameter.from(Resources.class, res),
                ClassParameter.from(ClassLoader.class, DrawableInflater.class.getClassLoader()));
    }
}
