/*
 * Provides the shared JSON plumbing for model objects that can be serialized. Lenient typed
 * getters read a key from a JSONObject and return a default instead of throwing. List helpers put
 * Java lists into a JSONObject as arrays, and static builders join Jsonable or string collections
 * into JSON text by hand. Subclasses supply toJsonObject, and toJsonString serializes through it.
 * String values can pass through encodeForJSON, which strips the CmmsApi character filter, control
 * characters and quotes before they are written.
 */
package com.ixlator.android.cmmsclient.http;

import com.ixlator.android.cmmsclient.data.CmmsApi;
import com.ixlator.android.cmmsclient.util.Log;

import java.util.Collection;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class BaseJsonObject implements Jsonable {
	private final String TAG = "MV_JSON";
	
	@Override
    public String toJsonString() throws JSONException {
        return toJsonObject().toString();
    }
	
	/**
	 * Returns false when json is null, the key is absent or getBoolean throws, so a missing flag
	 * cannot be told apart from an explicit false.
	 */
	protected boolean getJsonBooleanValue(JSONObject json, String key) {
		boolean res = false;
		if (json != null && json.has(key)) {
			try {
				res = json.getBoolean(key);
			} catch (JSONException e) {
			}
		}
		return res;
	}
	
	/**
	 * Returns null on a null json, a missing key or a getString failure.
	 */
	protected String getJsonStringValue(JSONObject json, String key) {
		String res = null;
		if (json != null && json.has(key)) {
			try {
				res = json.getString(key);
			} catch (JSONException e) {
			}
		}
		
		return res;
	}
    
    /**
     * -1 is the fallback for absence or conversion failure, so callers cannot tell it from a real
     * -1; the long and double getters below follow the same rule.
     */
    protected int getJsonIntValue(JSONObject json, String key) {
        int res = -1;
    	if (json != null && json.has(key)) {
        	try {
    			res = json.getInt(key);
    		} catch (JSONException e) {
    		}
		}
		return res;
    }
    
    protected long getJsonLongValue(JSONObject json, String key) {
        long res = -1;
    	if (json != null && json.has(key)) {
        	try {
    			res = json.getLong(key);
    		} catch (JSONException e) {
    		}
		}
		return res;
    }
    
    protected double getJsonDoubleValue(JSONObject json, String key) {
        double res = -1;
    	if (json != null && json.has(key)) {
        	try {
    			res = json.getDouble(key);
    		} catch (JSONException e) {
    		}
		}
		return res;
    }
	
	/**
	 * The bytes come from the string value through getBytes(), which uses the platform default
	 * charset; the result is null when the key is absent or unreadable.
	 */
	protected byte[] getJsonByteArrayValue(JSONObject json, String key) {
		byte[] res = null;
		if (json != null && json.has(key)) {
			try {
				res = json.getString(key).getBytes();
			} catch (JSONException e) {
			}
		}
		return res;
	}
	
	protected Object getObjectValue(JSONObject json, String key) {
		Object o = null;
		if (json != null && json.has(key)) {
			try {
				o = json.get(key);
			} catch (JSONException e) {
			}
		}
		
		// Only containers are returned: a string, number or boolean under the key is logged and
		// reported as null, so callers can branch on JSONObject versus JSONArray without a third
		// case.
		if (o != null && !(o instanceof JSONObject) && !(o instanceof JSONArray)) {
			Log.d(TAG, key + " is not a JSONObject nor a JSONArray, it's a " + o.getClass().getName());
			o = null;
		}
		
		return o;
	}
	
	/**
	 * Unlike the scalar getters, a missing key or a wrong type is logged before null is returned;
	 * getJsonArrayValue below behaves the same way.
	 */
	protected JSONObject getJsonObjectValue(JSONObject json, String key) {
		JSONObject res = null;
		if (json != null && json.has(key)) {
			try {
				res = json.getJSONObject(key);
			} catch (JSONException e) {
				Log.d(TAG, "Oops:\n " + e.getMessage());
			}
		} else Log.d(TAG, "No JSON object with key " + key);
		
		return res;
	}
	
	protected JSONArray getJsonArrayValue(JSONObject json, String key) {
		JSONArray res = null;
		if (json != null && json.has(key)) {
			try {
				res = json.getJSONArray(key);
			} catch (JSONException e) {
				Log.d(TAG, "Oops:\n " + e.getMessage());
			}
		} else Log.d(TAG, "No JSON array with key " + key);
		
		return res;
	}
	
	public static String jsonCollectionStr(Collection<? extends Jsonable> coll) throws JSONException {
		return jsonCollectionStr(coll, false);
	}
    
    /**
     * Brackets are added only for more than one element or when includeArray is set: items a and b
     * give "[a,b]", a single item gives just "a", and an empty collection gives "{}" or "[]".
     */
    public static String jsonCollectionStr(Collection<? extends Jsonable> coll, boolean includeArray) throws JSONException {
        String res;
        if (coll.isEmpty()) {
            res = includeArray ? "[]" : "{}";
        } else {
            int size = coll.size();
            StringBuffer sb = new StringBuffer();

            if (size > 1 || includeArray) sb.append("[");

            int i = 0;
            for (Jsonable jo : coll) {

                sb.append(jo.toJsonString());
                // i counts elements, so a comma goes after every element except the last.
                if (i < size - 1) sb.append(",");

                i++;
            }

            if (size > 1 || includeArray) sb.append("]");

            res = sb.toString();
        }
        return res;
    }
    
    public static String jsonStringCollectionStr(Collection<String> coll) throws JSONException {
		// The short form adds no forced brackets and encodes every value.
		return jsonStringCollectionStr(coll, false, true);
	}
    
    /**
     * Each value is wrapped in double quotes; with encodeFilters false it is inserted as is,
     * otherwise it goes through encodeForJSON first. Brackets and empty results follow the same
     * rules as jsonCollectionStr.
     */
    public static String jsonStringCollectionStr(Collection<String> coll, boolean includeArray, boolean encodeFilters) throws JSONException {
        String res;
        if (coll.isEmpty()) {
            res = includeArray ? "[]" : "{}";
        } else {
            int size = coll.size();
            StringBuffer sb = new StringBuffer();

            if (size > 1 || includeArray) sb.append("[");

            int i = 0;
            for (String value : coll) {
            	if (encodeFilters) {
            		sb.append("\"").append(encodeForJSON(value)).append("\"");
            	} else {
            		sb.append("\"").append(value).append("\"");
            	}

                if (i < size - 1) sb.append(",");

                i++;
            }

            if (size > 1 || includeArray) sb.append("]");

            res = sb.toString();
        }
        return res;
    }
	
	/**
	 * Each element is converted with toJsonObject, and the resulting array replaces any existing
	 * value under key.
	 */
	protected void writeList(JSONObject json, String key, List<? extends Jsonable> list) throws JSONException {
		JSONArray array = new JSONArray();
		
		for (Jsonable jo : list) {
			array.put(jo.toJsonObject());
		}
		
		json.put(key, array);
	}
	
	protected void writeListStr(JSONObject json, String key, List<String> list) throws JSONException {
		JSONArray array = new JSONArray();
		
		for (String value : list) {
			array.put(value);
		}
		
		json.put(key, array);
	}
    
    /**
     * Works like writeListStr, but each string passes through encodeForJSON, so null entries
     * become empty strings.
     */
    protected void writeListStrEncoded(JSONObject json, String key, List<String> list) throws JSONException {
		JSONArray array = new JSONArray();
		
		for (String value : list) {
			array.put(encodeForJSON(value));
		}
		
		json.put(key, array);
	}
    
    /**
     * Null becomes an empty string. Each filter character is removed as a literal character; any
     * failure empties the whole value.
     */
    protected static String encodeForJSON(String val) {
        if (val == null) {
        	val = "";
        } else {
        	try {
    			// The filter is treated as a set of single characters, each removed wherever it
    			// occurs; a null filter removes nothing at this step.
    			String ptrn = CmmsApi.getCharacterFilter();
    			if (ptrn == null) ptrn = "";
    			for (int j = 0; j < ptrn.length(); j++) {
    				String ptrnCh = "" + ptrn.charAt(j);
    				val = val.replace(ptrnCh, "");
    			}
    			
    			// These are Java string escapes, so each pattern is a single control character or
    			// quote that the regex matches literally: backspace, tab, newline, form feed,
    			// carriage return and double quote are removed.
    			val = val.replaceAll("\b", "");
    			val = val.replaceAll("\t", "");
    			val = val.replaceAll("\n", "");
    			val = val.replaceAll("\f", "");
    			val = val.replaceAll("\r", "");
    			val = val.replaceAll("\"", "");
    		} catch (Throwable t) {
    			val = "";
    		}
        }
        
		return val;
	}
}
