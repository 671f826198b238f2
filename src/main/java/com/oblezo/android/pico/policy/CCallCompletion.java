package com.oblezo.android.pico.policy;

import com.oblezo.mvutil.Log;

import java.util.Iterator;
import java.util.Set;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

/**
 * Holds the call completion prefix rules, converted to regular expressions,
 * and checks numbers against them.
 * A rule that starts with @ is marked as local and matches any continuation.
 */
public class CCallCompletion{

	/**
	 * Compiled lazily: each rule string is turned into a regex here and compiled on every lookup.
	 */
	static final String TAG  = "CCallCompletion";
	private Vector<CCallCompletionNode> list;

	/**
	 * @param aList
	 *            - the call completion list.
	 */
	public CCallCompletion(Set<String> aList){

		try
		{
			CCallCompletionNode node;
			list = new Vector<CCallCompletionNode>();
			Iterator<String> it = aList.iterator();

			while (it.hasNext())
			{
				String ele = it.next(); // string element
				StringBuffer regx = new StringBuffer(); // string buffer
				boolean isLocal = false; // flag to identify local call.
				
				for (int j=0;j<ele.length();j++)
				//for each prefix query check every digit syntax.  
				{
					char cele = ele.charAt(j);//get current character
					switch (cele)
					{
					//replace the characters that had different meaning in regular expression with it syntax.
					case '+':
						// A plus is kept, escaped, only at the first position; elsewhere it is
						// dropped, so "1+2" becomes "12".
						if (0 == j)
						{
							regx.append("\\+");
						}
						break;

					case '*': // replace asterisk with regular expression
						// syntax.
						regx.append(".*");
						break;
						
					case '@': // at the start marks the rule as local,
						// elsewhere it is kept as is
						if (0 == j)
						{
							isLocal = true;
						}
						else
							regx.append(cele);
						break;

					case '$': // $ stands for a literal asterisk
						regx.append("\\*");
						break;

					case '?':
						regx.append(".");
						break;

					default:
						regx.append(cele);
					}
				}
				node = new CCallCompletionNode();
				// A local rule matches any continuation, so "@972" becomes "972.*".
				if (isLocal)
				{
					regx.append(".*");
					node.isLocal = true;//this parameter is not currently used.
				}
				
				node.originalPrefix = regx.toString();
				list.addElement(node);
			}
		}
		catch(NullPointerException npe){
			Log.d(TAG, "prefix manipulator list is null");			
		} catch(Exception e){
			Log.d(TAG, e.toString());			
		}
	}

	boolean isNumberInList(String number){
		boolean result = false;
		
		for(int j=0;j<list.size();j++)
		{
			CCallCompletionNode pattern = list.elementAt(j);
			
			Pattern p;
			
			//build a regular expression pattern for this rule 
			try{
				 // Patterns use lookingAt, so a rule is a prefix of the number; "972" does not
				 // match "+97254".
				 p = Pattern.compile(pattern.originalPrefix);
			} catch(PatternSyntaxException pse) {
				pse.printStackTrace();
				continue;//take next rule and compile it. 				
			}

			//test if the string match this rule.
			Matcher m = p.matcher(number);
			//stop at the first matching rule.
			result = m.lookingAt();
			if(result)
			{
				Log.d(TAG, "CCallCompletion: number " + number + " found in list");	
				break;
			}
		}
		if(result == false)
		{
			Log.d(TAG, "number " + number + " not found in list");				
		}
		return result;
	}
	
	/**
	 * Checks both international forms; with prefix "972" it accepts "+972..." or "00972...". A
	 * null prefix array gives false.
	 */
	boolean isLocalNumber(String aNumber, String[] aCountryPrefix){
		boolean isLocal = false;
		if(aCountryPrefix != null){
			//for current rule
			for (int i=0;i<aCountryPrefix.length;i++){
				String cheackNumber = "+" + aCountryPrefix[i];
				isLocal = aNumber.startsWith(cheackNumber);
				if(isLocal){
					return isLocal;
				} else {
					cheackNumber = "00" + aCountryPrefix[i];
					isLocal = aNumber.startsWith(cheackNumber);
					if(isLocal){
						return isLocal;
					}										
				}
			}
		} 
		return isLocal;	
	}
	
	public class CCallCompletionNode{
		private boolean isLocal;
		private String originalPrefix;
		
	}

}
