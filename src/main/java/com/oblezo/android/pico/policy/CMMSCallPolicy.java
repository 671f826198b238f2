package com.oblezo.android.pico.policy;

import com.oblezo.cmms.NumberManipulationRules;

import java.util.Iterator;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Rewrites called numbers with the first matching CMMS rule, tried in list order.
 */
public class CMMSCallPolicy {
	
	final List<NumberManipulationRules> nmr;

	public CMMSCallPolicy(List<NumberManipulationRules> aNmr) {
		nmr = aNmr;
	}

	/**
	 * a method that manipulate a number with the first matching rule from the CMMS.
	 * returns the manipulated number, or null if no rule matches.
	 */
	public String ManipulateNumber(String aNumber){
		String ManipulatedNumber = null;//returned manipulated number
		String controllerNum;	//the number without the removed characters
		StringBuilder stringBuilderNum;//string buffer for building the manipulated number
		
		

		//if there are rules we try to find one that fits the current called number.
		if(nmr != null){
			for (NumberManipulationRules n : nmr) {
				// Each rule must match the whole number, not just part of it.
				Pattern pattern = Pattern.compile(n.getRegularExpression());
				Matcher matcher = pattern.matcher(aNumber);
				//check if number fits this rule
				if (matcher.matches()) {
					//manipulate the number as per the rule.
					controllerNum = aNumber.substring(n.getCharactersToRemove());
					stringBuilderNum = new StringBuilder();
					stringBuilderNum.append(n.getPrefixToAdd());
					stringBuilderNum.append(controllerNum);
					ManipulatedNumber = stringBuilderNum.toString();
					break;
				}
			}
		}
		
		
		
		return ManipulatedNumber;

	}

}
