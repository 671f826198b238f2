/*
 * Stores settings in a second SharedPreferences file whose keys, and values written by putString,
 * pass through AESUtil, and migrates everything from a first, plain file into it. init must run
 * before any other method, because it fills the static preference objects and editors that all
 * getters and setters share. Lists are stored as a count plus numbered entries, enums as ordinals,
 * and other objects field by field through reflection, with getTypeEnum choosing the typed setter.
 * Each write commits immediately.
 */
package com.oblezo.android.pico.preferences;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.oblezo.android.infra.AndroidAdapter;
import com.oblezo.android.pico.R;
import com.oblezo.mvutil.base64.AESUtil;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class BasePrefs {
	private static final String TAG = "BasePrefs";

	private static String CLASS_NAME = "class_name";
	private static String CLASS_TYPE = "class_type";
	private static String FIELD_NAME = "field_name";
	private static String FIELD_TYPE = "field_type";
	private static String FIELD_VALUE = "field_value";
	
	
	public static String SPMVPHONE_OLD;
	public static String SPMVPHONE_NEW;
	private static SharedPreferences sharedPreferencesOld;
	private static SharedPreferences sharedPreferencesNew;
	private static SharedPreferences.Editor editorOld;
	private static SharedPreferences.Editor editorNew;
	
	/**
	 * Init the old and new shared prefs and their editors
	 */
	public static void init(){
		SPMVPHONE_OLD = AndroidAdapter.getContext().getString(R.string.shared_prefs_old);
		SPMVPHONE_NEW = AndroidAdapter.getContext().getString(R.string.shared_prefs_new);
		sharedPreferencesOld = AndroidAdapter.getContext().getSharedPreferences(SPMVPHONE_OLD,Context.MODE_PRIVATE);			
		sharedPreferencesNew = AndroidAdapter.getContext().getSharedPreferences(SPMVPHONE_NEW,Context.MODE_PRIVATE);
		editorOld = sharedPreferencesOld.edit();
		editorNew = sharedPreferencesNew.edit();
	}
	
	/**
	 * Copy all old prefs into the new, encrypted prefs and clear the old ones
	 */
	public static void updateToEncrypt(){
		Log.d(TAG,"updateToEncrypt");
		// Each entry of the old file is rewritten through the matching typed setter, which
		// encrypts its key; the old file is cleared only after the loop, so an exception mid-loop
		// leaves the old data in place.
		Map<String,?> prefList= sharedPreferencesOld.getAll();
		Iterator<?> it = prefList.entrySet().iterator();
		while (it.hasNext()) {
	        Map.Entry pairs = (Map.Entry)it.next();
	        String key = pairs.getKey().toString();
	        Object obj = pairs.getValue();
	        // A null value becomes an empty string, which then classifies as STRING.
	        if (obj == null)
				obj = "";
	        // Integer and Long are tested directly because getTypeEnum compares against the
	        // primitive classes int and long, which boxed values never match; an Integer 5 would
	        // otherwise classify as NONE and go through putClass.
	        switch (obj instanceof Integer ? PrefsFunctionType.INT : obj instanceof Long ? PrefsFunctionType.LONG : getTypeEnum(obj.getClass())) {
						case STRING:
							putString(key,(String)obj);
							break;
						case INT:
							putInt(key,(Integer)obj);
							break;
						case LONG:
							putLong(key,(Long)obj);
							break;
						case BOOLEAN:
							putBoolean(key,(Boolean)obj);
							break;
						case STRING_ARRAY:
							putStringList(key,(List<String>)obj);
							break;
						case ENUM:
							putEnum(key,(Enum<?>)obj);
							break;
						default:
							putClass(key,obj);
							break;
					}
	    }
		editorOld.clear();
	    editorOld.commit();
	}
	
	/**
	 * Clear the new shared prefs
	 */
	
	public static void clear(){
		editorNew.clear();
	    editorNew.commit();
	}
	
	public static void removeOldKey(String key){
		editorOld.remove(key);
		editorOld.commit();
	}

	/*
	 * Basic value functions
	 */

	public static boolean containsKey(String key){
		// Checks the old file, not the encrypted one, using the plain key.
		return sharedPreferencesOld.contains(key);
	}

	public static void putInt(String key, int value){
		// Getters encrypt the requested key the same way before reading, so a value is found only
		// under the encrypted form of its original key.
		key = encryptKey(key);
		editorNew.putInt(key, value);
		editorNew.commit();
	}
	public static int getInt(String key){
		return getInt(key,-1);
	}
	public static int getInt(String key, int def){
		key = encryptKey(key);
		return sharedPreferencesNew.getInt(key, def);
	}

	public static void putLong(String key, long value){
		key = encryptKey(key);
		editorNew.putLong(key, value);
		editorNew.commit();
	}
	public static long getLong(String key){
		return getLong(key,-1);
	}
	public static long getLong(String key, long def){
		key = encryptKey(key);
		return sharedPreferencesNew.getLong(key, def);
	}

	public static void putString(String key, String stringValue){
		key = encryptKey(key);
		stringValue = encryptData(stringValue);
		editorNew.putString(key, stringValue);
		editorNew.commit();
	}

	public static String getString(String key){
		return getString(key,null);
	}
	public static String getString(String key, String def){
		key = encryptKey(key);
		String value =  sharedPreferencesNew.getString(key, def);
		// Any non-null result, including a passed default, goes through decryptData, which returns
		// its input unchanged when AESUtil throws.
		if(value != null)
			value = decryptData(value);
		return value;
	}

	public static void putBoolean(String key, boolean value){
		key = encryptKey(key);
		editorNew.putBoolean(key, value);
		editorNew.commit();
	}

	public static boolean getBoolean(String key){
		return getBoolean(key,false);
	}
	public static boolean getBoolean(String key, boolean def){
		key = encryptKey(key);
		return sharedPreferencesNew.getBoolean(key, def);
	}

	/*
	 * List functions
	 */

	public static void addStringToList(String key, String value){
		// A list lives at the encrypted key as an item count, with items under that key plus an
		// index; with count 2, a new value goes to key+"2" and the count becomes 3. Items skip
		// encryptData.
		key = encryptKey(key);
		int position = sharedPreferencesNew.getInt(key, 0);
		editorNew.putString(key + String.valueOf(position), value);
		position++;
		editorNew.putInt(key, position);
		editorNew.commit();
	}

	public static void setRemoveList(String key){
		// Receives an already encrypted key, removes entries key+"0" through key+(count-1), and
		// marks the list with count -1.
		int position = sharedPreferencesNew.getInt(key,-1);
		for(int i = 0; i < position ; i++)
			editorNew.remove(key + String.valueOf(i));
		editorNew.putInt(key, -1);
		editorNew.commit();
	}

	public static void putStringList(String key, List<String> setList){
		int i=0;
		key = encryptKey(key);
		// Old items are removed first so a shorter list leaves no stale trailing entries; the new
		// count then replaces the -1 marker.
		BasePrefs.setRemoveList(key);
		for(String set: setList){
			editorNew.putString(key + String.valueOf(i),set);
			i++;
		}
		editorNew.putInt(key, i);
		editorNew.commit();
	}

	public static List<String> getStringList(String key){
		List<String> setList = new ArrayList<String>();
		key = encryptKey(key);
		// A missing count reads as -1, so an unknown or cleared list yields an empty list; items
		// come back as stored, without decryption.
		int size = sharedPreferencesNew.getInt(key, -1);
		for(int i = 0;i < size; i++)
		{
			String data = sharedPreferencesNew.getString(key + String.valueOf(i), null);
			setList.add(data);
		}
		return setList;
	}

	/*
	 * Enum functions
	 */

	public static void putEnum(String key, Enum<?> enumObject){
		// Only the ordinal is kept, so reordering the enum's constants changes what stored values
		// mean.
		BasePrefs.putInt(key, enumObject.ordinal());
	}

	public static Enum<?> getEnum(String key, Class<?> enumClass){
		return BasePrefs.getEnum(key, enumClass,null);
	}

	public static Enum<?> getEnum(String key, Class<?> enumClass, Enum<?> def){
		Enum<?> value = null;
		try {
			@SuppressWarnings("unchecked")
			Enum<?>[] enums = (Enum<?>[])enumClass.getEnumConstants();
			if(def == null)
				def = enums[0];
			int position = BasePrefs.getInt(key, def.ordinal());
			value = enums[position];
		} catch (Exception e) {
			value = null;
		}
		return value;
	}

	/*
	 * Class functions
	 */

	public static void putClass(String key, Object object){
		Class<?> classObject = object.getClass();
		String className = classObject.getName();
		Field[] fields = classObject.getDeclaredFields();

		// key+"class_name" holds the class name, and for each declared field key+name+"field_type"
		// holds its PrefsFunctionType ordinal and key+name+"field_value" its value; the setter
		// encrypts the concatenated key.
		BasePrefs.putString(key + CLASS_NAME, className);

		for(Field field : fields){
			field.setAccessible(true);
			String fieldName = field.getName();
			Class<?> fieldType = field.getType();
			try {
				Object clsValue = field.get(object);

				Log.d(TAG, "field name: " + fieldName
						+ " type: " + fieldType
						+ " value: " + field.get(object));

				BasePrefs.putEnum(key + fieldName + FIELD_TYPE, BasePrefs.getTypeEnum(fieldType));

				// Only fields declared by the object's own class are written; a NONE field gets a
				// type entry but no value, and a failure on one field is printed while the loop
				// continues.
				switch (BasePrefs.getTypeEnum(fieldType)) {
				case STRING:
					BasePrefs.putString(key + fieldName + FIELD_VALUE,(String)clsValue);
					break;
				case INT:
					BasePrefs.putInt(key + fieldName + FIELD_VALUE,(Integer)clsValue);
					break;
				case LONG:
					BasePrefs.putLong(key + fieldName + FIELD_VALUE,(Long)clsValue);
					break;
				case BOOLEAN:
					BasePrefs.putBoolean(key + fieldName + FIELD_VALUE,(Boolean)clsValue);				
					break;
				case STRING_ARRAY:
					BasePrefs.putStringList(key + fieldName + FIELD_VALUE,(List<String>)clsValue);
					break;
				case ENUM:
					BasePrefs.putEnum(key + fieldName + FIELD_VALUE,(Enum<?>)clsValue);
					break;
				default:
					break;
				}
			} catch (Exception e) {
				e.printStackTrace();
			} 
		}
	}

	public static Object getClass(String key){
		return BasePrefs.getClass(key, null);
	}

	public static Object getClass(String key, Class<?> defClassObject){

		String className = BasePrefs.getString(key + CLASS_NAME);

		Object object = null;
		try {
			// Needs an accessible no-argument constructor; on any failure the stack trace is
			// printed and the object built so far, or null, is returned.
			Class<?> classObject = Class.forName(className);
			object = classObject.newInstance();
			Field[] fields = classObject.getDeclaredFields();

			for(Field field : fields){
				field.setAccessible(true);
				String fieldName = field.getName();
				Class<?> fieldType = field.getType();
				// A missing type entry reads as the first constant, NONE. A field is restored only
				// when its recorded type equals its current classification, and ENUM entries are
				// not read back, so such fields keep their constructed values.
				PrefsFunctionType prefsFunctionType = (PrefsFunctionType)BasePrefs.getEnum(key + fieldName + FIELD_TYPE, PrefsFunctionType.class);

				if (BasePrefs.getTypeEnum(fieldType)==prefsFunctionType) {

					switch (prefsFunctionType) {
					case STRING:
						field.set(object,BasePrefs.getString(key + fieldName + FIELD_VALUE));
						break;
					case INT:
						field.set(object,BasePrefs.getInt(key + fieldName + FIELD_VALUE));
						break;
					case LONG:
						field.set(object,BasePrefs.getLong(key + fieldName + FIELD_VALUE));
						break;
					case BOOLEAN:
						field.set(object,BasePrefs.getBoolean(key + fieldName + FIELD_VALUE));				
						break;
					case STRING_ARRAY:
						field.set(object,BasePrefs.getStringList(key + fieldName + FIELD_VALUE));
						break;
					default:
						break;
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return object;
	}

	/*
	 * Helper functions - types and encryption 
	 */

	public enum PrefsFunctionType {
		NONE,
		STRING,
		INT,
		LONG,
		BOOLEAN,
		STRING_ARRAY,
		ENUM,
		CLASS_JSON
	}

	private static PrefsFunctionType getTypeEnum(Class<?> fieldType){
		// Each test asks whether fieldType can hold an instance of the listed class, so a field
		// declared as Object classifies as STRING, while a field declared as Integer or as a
		// concrete enum type falls through to NONE.
		return (fieldType.isAssignableFrom(String.class)) ? PrefsFunctionType.STRING :
			((fieldType.isAssignableFrom(int.class)) ? PrefsFunctionType.INT :
				((fieldType.isAssignableFrom(long.class)) ? PrefsFunctionType.LONG : 
					((fieldType.isAssignableFrom(boolean.class)) ? PrefsFunctionType.BOOLEAN : 
						((fieldType.isAssignableFrom(Boolean.class)) ? PrefsFunctionType.BOOLEAN :
							((fieldType.isAssignableFrom(List.class)) ? PrefsFunctionType.STRING_ARRAY :
								((fieldType.isAssignableFrom(Enum.class)) ? PrefsFunctionType.ENUM : PrefsFunctionType.NONE
										))))));
	}

	private static String encryptData(String message){
		return encryptString(message,0);
	}

	private static String encryptKey(String message){
		return encryptString(message,1);
	}

	/**
	 * Data callers pass 0 and key callers pass 1 to AESUtil; null passes through, and if AESUtil
	 * throws the input is returned unencrypted.
	 */
	private static String encryptString(String message, int i){
		if (message != null) {
			try {
				message = AESUtil.encrypt(message,i);
			} catch (Exception e) {
			}
		}
		return message;
	}

	private static String decryptData(String message){
		return decryptString(message,0);
	}

	private static String decryptKey(String message){
		return decryptString(message,1);
	}

	private static String decryptString(String message, int i){	
		if (message != null) {
			try {
				message = AESUtil.decrypt(message,i);
			} catch (Exception e) {
			}
		}
		return message;
	}
}
