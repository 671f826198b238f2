package com.oblezo.android.pico.resource;

import android.graphics.drawable.Drawable;

import com.oblezo.android.infra.AndroidAdapter;

/**
 * The dial pad banner: shown when the brand ships a drawable named "banner".
 */
public class BannerManager {
	private static final String BANNER_DRAWABLE = "banner";

	public static boolean isBannerEnabled() {
		// A resource id of 0 means the brand has no drawable of that name.
		return ResourceManager.getInstance().getRDrawableValue(BANNER_DRAWABLE) != 0;
	}

	public static Drawable getBanner() {
		int id = ResourceManager.getInstance().getRDrawableValue(BANNER_DRAWABLE);
		// Null when there is no banner, matching isBannerEnabled.
		return id == 0 ? null : AndroidAdapter.getContext().getResources().getDrawable(id);
	}
}
