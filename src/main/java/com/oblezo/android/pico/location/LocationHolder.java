package com.oblezo.android.pico.location;

/**
 * The last location of an emergency call, kept in the preferences as JSON.
 */
public class LocationHolder {
}
