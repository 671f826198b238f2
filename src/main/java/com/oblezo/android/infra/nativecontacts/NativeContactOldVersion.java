package com.oblezo.android.infra.nativecontacts;

/**
 * Chosen for SDK levels below 5. The 1.x contacts provider is no longer on any platform this
 * builds for, so it reads the same provider as NativeContactNewVersion.
 */
public class NativeContactOldVersion extends NativeContactNewVersion {
}
