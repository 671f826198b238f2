package com.ixlator.android.media.acnlp;

import android.util.Log;

import com.ixlator.android.media.R;
import com.ixlator.android.media.service.AcNlpServiceConnection;

import java.util.Locale;

/**
 * An engine resource file, named "type_dialect_version" (for example "lp_en-US_3"): a language pack
 * (lp) or an enterprise list (ep) for one dialect. Two resources are equal when their file names
 * are.
 */
public class EngineResource {
	private static final String TAG = "EngineResource";

	public enum ResourceType {
		lp, ep, any
	}

	public String fileName;
	public String resourceDialect;
	public String resrouceId;
	public ResourceType resourceType;

	/**
	 * @return the dialect in lower case with '_' as separator, for example "en_us"
	 */
	public String getDialect() {
		// Locale.US keeps the case change independent of the device language; "en-US" gives
		// "en_us".
		return resourceDialect.toLowerCase(Locale.US).replace("-", "_");
	}

	/**
	 * @return the dialect as the file name carries it, for example "en-US"
	 */
	public String getUnformatedDialect() {
		return resourceDialect;
	}

	/**
	 * @return the path of the installed enterprise list file
	 */
	public String getEnterpriseListPath() {
		return EngineConfiguration.getFolderName() + "/" + fileName;
	}

	public String getLanguageAsString() {
		return getLanguageAsString(getDialect());
	}

	public String getFullLanguageString() {
		return getLanguageAsString() + " (" + resourceDialect + ")";
	}

	/**
	 * @param dialect dialect in lower case with '_' as separator
	 * @return the language name that the string map_&lt;dialect&gt; holds, or the dialect when
	 *         there is none
	 */
	public static String getLanguageAsString(String dialect) {
		try {
			// Finds the string resource by field name, so each dialect needs a string named map_
			// plus the dialect, for example map_en_us.
			int id = R.string.class.getField("map_" + dialect).getInt(null);
			return AcNlpServiceConnection.getInstance().getAppContext().getString(id);
		} catch (NoSuchFieldException e) {
			Log.d(TAG, "No language name for dialect " + dialect);
		} catch (IllegalAccessException e) {
			Log.d(TAG, "No language name for dialect " + dialect);
		}
		// A dialect without such a string comes back unchanged.
		return dialect;
	}

	@Override
	public boolean equals(Object o) {
		if (!(o instanceof EngineResource)) {
			return false;
		}
		// Only fileName decides equality; dialect, id and type are ignored, and hashCode uses the
		// same field.
		return fileName != null && fileName.equals(((EngineResource) o).fileName);
	}

	@Override
	public int hashCode() {
		return fileName != null ? fileName.hashCode() : 0;
	}

	@Override
	public String toString() {
		return fileName;
	}
}
