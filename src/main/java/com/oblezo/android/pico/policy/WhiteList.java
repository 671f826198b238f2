package com.oblezo.android.pico.policy;

import com.oblezo.mvutil.Log;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;

/**
 * WhiteList represents white list of mobile numbers.
 * Received Set of String.
 */
public class WhiteList
{
	static final String TAG = "WhiteList";

	private static final String EMERGENCY_SIGN = "!!!";

	private HashMap<String,Boolean> map;

	/**
	 * Entries prefixed with "!!!" are emergency numbers. A null set leaves the map empty, so every
	 * lookup misses.
	 */
	public WhiteList(Set<String> mobileList)
	{
		map = new HashMap<String,Boolean>();
		try
		{
			Iterator<String> mobileNum = mobileList.iterator();
			while (mobileNum.hasNext())
			{
				String mobile = mobileNum.next();
				boolean isEmergency = mobile.startsWith(EMERGENCY_SIGN);
				// replace removes every "!!!" in the string, not just the leading one.
				mobile = mobile.replace(EMERGENCY_SIGN, ""); // remove the sign
				// an emergency entry overrides an existing plain one
				if(isEmergency || ! map.containsKey(mobile) )
				{
					map.put(mobile, Boolean.valueOf(isEmergency));
				}
			}
		}
		catch (NullPointerException x)
		{
			Log.d(TAG, "white list is null");
		}
		catch(Exception e)
		{
			Log.d(TAG,e.toString());
		}
	}
	
	public boolean isNumberInList(String number)
	{
		// compare the number with every number of the white list
		Iterator<String> iter= map.keySet().iterator();
		while(iter.hasNext())
		{
			String element = iter.next();
			if( element.equals(number))
			{
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Throws NullPointerException for a number not in the list; call isNumberInList first.
	 */
	public boolean isisNumberInEmergency(String number)
	{
		return map.get(number).booleanValue();
	}
	
}
