package com.oblezo.android.pico.resource;

import android.content.res.AssetManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.util.DisplayMetrics;

import java.util.List;

/**
 * The application's resources: strings and string arrays that the current language file (sto)
 * holds are served from it, everything else from the packaged resources.
 */
public class CustomResource extends Resources {

	public CustomResource(AssetManager assets, DisplayMetrics metrics, Configuration config) {
		super(assets, metrics, config);
	}

	private String stoString(int id) {
		ResourceManager resourceManager = ResourceManager.getInstance();
		String key = resourceManager.getRStringKey(id);
		// No key for the id, or no entry in the sto, gives null, and the caller falls back to the
		// packaged resource.
		return key == null ? null : resourceManager.getCurrentSto().getStringList().get(key);
	}

	@Override
	public String getString(int id) throws NotFoundException {
		String value = stoString(id);
		// A sto value wins over the packaged string.
		return value != null ? value : super.getString(id);
	}

	@Override
	public CharSequence getText(int id) throws NotFoundException {
		String value = stoString(id);
		// A sto value is a plain String, so it carries no styling.
		return value != null ? value : super.getText(id);
	}

	@Override
	public String[] getStringArray(int id) throws NotFoundException {
		ResourceManager resourceManager = ResourceManager.getInstance();
		String key = resourceManager.getRStringArrayKey(id);
		List<String> value = key == null ? null : resourceManager.getCurrentSto().getStringArrayList().get(key);
		// Copied into a new array on every call.
		return value != null ? value.toArray(new String[value.size()]) : super.getStringArray(id);
	}
}
