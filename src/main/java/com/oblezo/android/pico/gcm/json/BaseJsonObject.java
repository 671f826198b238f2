/*
 * Supplies lenient JSON readers and collection writers for subclasses that implement Jsonable.
 * Each getJson*Value reader checks for a null object and a missing key, then catches the
 * JSONException, so a caller gets a default value instead of an exception. The two collection
 * writers build JSON text by hand: an empty collection gives "{}" or "[]", a single element is
 * written bare, and two or more elements are wrapped in brackets. toJsonString is the link between
 * the two sides, because the writers call it on each element.
 */
package com.oblezo.android.pico.gcm.json;

import com.oblezo.mvutil.Log;

import java.util.Collection;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class BaseJsonObject implements Jsonable
{
    private static final String TAG = "MV_JSON";


    /**
     * toJsonObject is not defined here, so each concrete subclass must supply it; a JSONException
     * it throws reaches the caller unchanged.
     */
    public String toJsonString() throws JSONException
    {
        return toJsonObject().toString();
    }


    /**
     * Gives false when json is null, when the key is absent, or when the value cannot be read as a
     * boolean, so a stored false looks the same as a missing or bad entry.
     */
    protected static boolean getJsonBooleanValue(JSONObject json, String key)
    {
    	boolean res = false;
        if (json != null)
        {
            if (json.has(key))
            {
                try
                {
                    res = json.getBoolean(key);
                }
                catch (JSONException e)
                {
                }
            }
        }
        return res;
    }


    protected static String getJsonStringValue(JSONObject json, String key)
    {
    	String res = null;
        if (json != null)
        {
            if (json.has(key))
            {
                try
                {
                    res = json.getString(key);
                }
                catch (JSONException e)
                {
                }
            }
        }
        return res;
    }


    /**
     * The default is -1, so a stored -1 cannot be told apart from a missing key or an unreadable
     * value.
     */
    protected static int getJsonIntValue(JSONObject json, String key)
    {
    	int res = -1;
        if (json != null)
        {
            if (json.has(key))
            {
                try
                {
                    res = json.getInt(key);
                }
                catch (JSONException e)
                {
                }
            }
        }
        return res;
    }


    /**
     * Uses the same -1 default as the int reader, with the same ambiguity.
     */
    protected static long getJsonLongValue(JSONObject json, String key)
    {
    	long res = -1;
        if (json != null)
        {
            if (json.has(key))
            {
                try
                {
                    res = json.getLong(key);
                }
                catch (JSONException e)
                {
                }
            }
        }
        return res;
    }


    /**
     * Returns -1.0 when the value is absent or not numeric, even though a double field could
     * legitimately hold -1.0.
     */
    protected static double getJsonDoubleValue(JSONObject json, String key)
    {
    	double res = -1;
        if (json != null)
        {
            if (json.has(key))
            {
                try
                {
                    res = json.getDouble(key);
                }
                catch (JSONException e)
                {
                }
            }
        }
        return res;
    }


    protected static byte[] getJsonByteArrayValue(JSONObject json, String key)
    {
    	byte[] res = null;
        if (json != null)
        {
            if (json.has(key))
            {
                try
                {
                    // String.getBytes() encodes with the platform default charset; a non-string
                    // value is read through its string form first.
                    res = json.getString(key).getBytes();
                }
                catch (JSONException e)
                {
                }
            }
        }
        return res;
    }


    /**
     * @param json
     * @param key
     *            Caveat Emptor: Only returns a value without first assessing
     *            the type.
     * @return
     */
    protected static Object getObjectValue(JSONObject json, String key)
    {
    	Object value = null;
        if (json != null)
        {
            if (json.has(key))
            {
                try
                {
                    // A JSON null is not returned as Java null here; org.json gives back its
                    // JSONObject.NULL marker, and callers must test for that themselves.
                    value = json.get(key);
                }
                catch (JSONException e)
                {
                }
            }
        }

        return value;

    }


    protected static JSONObject getJsonObjectValue(JSONObject json, String key)
    {
    	JSONObject res = null;
        if (json != null)
        {
            if (json.has(key))
            {
                try
                {
                    res = json.getJSONObject(key);
                }
                catch (JSONException e)
                {
                    // Only this reader and the array reader log their failures; the other readers
                    // swallow exceptions without a trace.
                    Log.d(TAG, "Oops", e);
                }
            }
        }
        return res;
    }


    /**
     * Unlike the other readers, this one is an instance method, so it can only be called from an
     * object, not from static code.
     */
    protected JSONArray getJsonArrayValue(JSONObject json, String key)
    {
    	JSONArray res = null;
        if (json != null)
        {
            if (json.has(key))
            {
                try
                {
                    res = json.getJSONArray(key);
                }
                catch (JSONException e)
                {
                    Log.d(TAG, "Oops", e);
                }
            }
            else
            {
                Log.d(TAG, "No JSON array with key " + key);
            }

        }
        else
        {
            // The log text is the same for a null json and a missing key, so the log cannot show
            // which case occurred.
            Log.d(TAG, "No JSON array with key " + key);
        }
        return res;
    }


    public static String jsonCollectionStr(Collection<? extends Jsonable> collection) throws JSONException
    {
        // Defaults to alwaysInAnArray = false, so a one-element collection is written without
        // brackets.
        return jsonCollectionStr(collection, false);
    }


    /**
     * @param collection
     * @param alwaysInAnArray
     * @return
     * @throws JSONException
     * 
     *             Returns a JSON representation of a non-empty collection of
     *             Jsonable objects. If the collection is empty, then returns an
     *             empty JSON object "{}" or array "[]". The returned value
     *             depends on the caller: if &lt;i&gt;alwaysInAnArray&lt;/i&gt;
     *             is true, then returns "[]"; otherwise returns "{}".
     * 
     */
    public static String jsonCollectionStr(Collection<? extends Jsonable> collection, boolean alwaysInAnArray) throws JSONException
    {
    	String s = null;
        // A null collection throws NullPointerException here; only an empty collection gets the
        // "{}"/"[]" shortcut.
        if (collection.isEmpty())
        { // Return either an empty JSON array [] or object {}
            s = alwaysInAnArray ? "[]" : "{}";
        }
        else
        {
            int size = collection.size();
            int j = 0;
            StringBuffer sb = new StringBuffer();
            // For example, one element with alwaysInAnArray false gives just {"a":1}, while two
            // elements give [{"a":1},{"b":2}]. The same test is repeated for the closing bracket,
            // which keeps the brackets balanced.
            if (size > 1 || alwaysInAnArray)
            {
                sb.append("[");
            }
            for (Jsonable jsonable : collection)
            {
                sb.append(jsonable.toJsonString());
                // j counts the elements written so far, so the comma goes after every element but
                // the last; with size 3, commas follow indexes 0 and 1.
                if (j < size - 1)
                {
                    sb.append(",");
                }
                j++;
            }
            if (size > 1 || alwaysInAnArray)
            {
                sb.append("]");
            }
            s = sb.toString();
        }
        return s;
    }


    public static String jsonStringCollectionStr(Collection<String> collection) throws JSONException
    {
        // Defaults to alwaysInAnArray = false, which matches the Jsonable overload.
        return jsonStringCollectionStr(collection, false);
    }


    /**
     * @param collection
     * @param alwaysInAnArray
     * @return
     * @throws JSONException
     * 
     *             Returns a JSON representation of a non-empty collection of
     *             strings. If the collection is empty, then returns an
     *             empty JSON object "{}" or array "[]". The returned value
     *             depends on the caller: if &lt;i&gt;alwaysInAnArray&lt;/i&gt;
     *             is true, then returns "[]"; otherwise returns "{}".
     * 
     */
    public static String jsonStringCollectionStr(Collection<String> collection, boolean alwaysInAnArray) throws JSONException
    {
    	String s = null;
        if (collection.isEmpty())
        { // Return either an empty JSON array [] or object {}
            s = alwaysInAnArray ? "[]" : "{}";
        }
        else
        {
            int size = collection.size();
            int j = 0;
            StringBuffer sb = new StringBuffer();
            if (size > 1 || alwaysInAnArray)
            {
                sb.append("[");
            }
            for (String str : collection)
            {
                // Each string is appended as-is, with no quotes or escaping. The output is only
                // valid JSON if every element is already JSON text, such as a quoted string or a
                // number.
                sb.append(str);
                if (j < size - 1)
                {
                    sb.append(",");
                }
                j++;
            }
            if (size > 1 || alwaysInAnArray)
            {
                sb.append("]");
            }
            s = sb.toString();
        }
        return s;
    }
}
