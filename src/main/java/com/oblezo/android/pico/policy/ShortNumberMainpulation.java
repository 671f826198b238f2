/*
 * Builds an in-memory table of short-number to full-number pairs from a set of entries, then
 * answers lookups by scanning it in insertion order. The constructor fills the list once, and
 * ManipulateNumber only reads it, returning null when the list was never created or holds no
 * match.
 */
package com.oblezo.android.pico.policy;

import com.oblezo.mvutil.Log;
import com.oblezo.ws.hostlynx.services.distribution.client.base.BShortNumber;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;
import java.util.Vector;

/**
 * <code>ShortNumberMainpulation</code> is a manipulation for short number.
 * Receiving <code>BShortNumber</code>.
 */
public class ShortNumberMainpulation {
	static final String TAG = "ShortNumberManipulation";
	private Vector list;


	public ShortNumberMainpulation(Set<BShortNumber> shortNumberList)
	{
		try
		{
			Iterator<BShortNumber> shortNumberIter = shortNumberList.iterator();
			list = new Vector();
			while (shortNumberIter.hasNext()) {
				// Elements are read as Object because the set's generic type is not checked at
				// runtime; a HashMap element is converted using its "sn" and "fn" entries, and
				// anything else is cast to BShortNumber.
				Object shortNumberElement = shortNumberIter.next();
				BShortNumber shortNumber = new BShortNumber();
				if( shortNumberElement instanceof HashMap){
				HashMap hash = (HashMap) shortNumberElement;
					String hashShortNumber = hash.get("sn").toString();
					String hashfullNumber = hash.get("fn").toString();
					shortNumber.setSn(hashShortNumber);
					shortNumber.setFn(hashfullNumber);
				}else{
					shortNumber = (BShortNumber) shortNumberElement;
				}
				ShortNumberNode newElement = new ShortNumberNode();
				newElement.shortNumber = shortNumber.getSn();
				newElement.fullNumber = shortNumber.getFn();
				list.addElement(newElement);
			}
		}
		catch (NullPointerException x)
		{
			// A null set fails before the Vector is created, so list stays null and every lookup
			// returns null.
			Log.d(TAG, "short number list is null");
			Log.d(TAG, "short number list is null");
		}
		catch(Exception e)
		{
			Log.d(TAG,e.toString());
			Log.d(TAG, e.toString());
		}
	}
	
	/** 
	 * query number by short number from short numbers list
	 * 
	 * @param str : short number
	 * @return full number, or null if not found
	 */
	public String ManipulateNumber(String str)
	{
		if(list != null)
		{
			for(int i = 0; i < list.size(); i++)
			{
				ShortNumberNode node = (ShortNumberNode) list.elementAt(i);
				// Matching is exact string equality, and the first matching node wins, so with two
				// "100" entries the earlier one's full number is returned.
				if( node.shortNumber.equals(str) )
				{
					Log.d(TAG,"short number " + str + " found in list");
					return node.fullNumber;
				}
			}
			Log.d(TAG,"short number " + str + " not found in white list");
		}
		return null;
	}
	
	
	class ShortNumberNode
	{
		private String shortNumber;
		private String fullNumber;
	}
}
