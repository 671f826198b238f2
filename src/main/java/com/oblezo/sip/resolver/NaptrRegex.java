/*
 * Parses a NAPTR regexp field made of a delimiter, a pattern, a delimiter, a replacement and an
 * optional delimiter plus flag, then applies it to a match string to get a next-hop name. The
 * constructor parses once and stores the pieces in fields. getReplacement then compiles the
 * pattern, requires the whole match string to fit it, and returns either the literal replacement
 * or one captured group. Parse problems are logged rather than thrown, and while ere or repl is
 * unset getReplacement returns null.
 */
package com.oblezo.sip.resolver;

import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class NaptrRegex
{
    private static Logger log = LoggerFactory.getLogger("Regexp");

    String ere;
    String repl;
    String flag;
    String match;

    /**
     * match is the string the pattern must fit in full; LocationResolver passes the host text as
     * it was given.
     */
    public NaptrRegex(String expression, String match) {
        this.match = match;
        boolean valid = parseExpression(expression);
		if (!valid) {
			log.debug("Parsing was not performed.");
		}
    }

    private boolean parseExpression(String expression) {
        int secondDelim;
        int thirdDelim;
        char delim;
        boolean valid = false;

        if (expression == null) {
            log.error("in Regexp: expression is missing");
            return false;
        }
        // One leading and one trailing double quote are removed independently, so a quote at only
        // one end is dropped as well.
        if (expression.startsWith("\"")) {
            expression = expression.substring(1);
        }
        if (expression.endsWith("\"")) {
            expression = expression.substring(0, expression.length() - 1);
        }

        expression = clearDoubleBackSlash(expression);
        if (expression.length() == 0) {
            log.error("in Regexp: expression is empty");
            return false;
        }
        // The first character is the delimiter. Example: "!^(.*)$!\1!" splits on '!' into ere
        // "^(.*)$", repl "\1" and an empty flag.
        delim = expression.charAt(0);
        if (delim != '/' && delim != '!') { //delimeter is not valid = "!" or "/"
            log.error("in Regexp: delimeter = \"" + delim + "\" is not valid");
        }
        else {
            secondDelim = expression.indexOf(delim, 1); //the second delimeter find
            if (secondDelim < 0) { //delimeter exists only 1, but not 3
                log.error("in Regexp: delimeter = \"" + delim + "\" exists only 1, but not 3");
            }
            else {
                ere = expression.substring(1, secondDelim);
                thirdDelim = expression.indexOf(delim, secondDelim + 1); //the third delimeter
                // With no third delimiter, the rest of the string is the replacement and flag
                // stays null.
                if (thirdDelim < 0) {
                    repl = expression.substring(secondDelim + 1);
                    valid = true;
                }
                else {
                    repl = expression.substring(secondDelim + 1, thirdDelim);
                    flag = expression.substring(thirdDelim + 1);
                    // Only an empty flag or "i" marks the parse as valid; ere and repl are already
                    // stored at this point either way.
                    if (flag.length() > 0 && !flag.equals("i")) { //flag is not valid = "i"
                        log.info("in regexp: flag = \"" + flag + "\" is not valid.");
                    }
                    else {
                        valid = true;
                    }
                }
            }
        }

        return valid;
    }

    public String getReplacement() {
        Pattern pattern;
        Matcher matchResult;
        String repl_str = null; 

        if (ere == null || repl == null) {
            log.debug("Regexp was not parsed, no replacement");
            return null;
        }
        try {
            // Any non-empty flag makes the pattern compile case-insensitively.
            if (flag != null && flag.length() > 0) {
                //Pattern.CASE_INSENSITIVE  
                //compiled this pattern without taking into account 
                //the case of characters
                pattern = Pattern.compile(ere, Pattern.CASE_INSENSITIVE);
            }
            else {
                pattern = Pattern.compile(ere);
            }
        }
        catch (PatternSyntaxException e) {
            log.error("in Regexp: pattern \"" + ere + "\" is not valid", e);
            return null;
        }
    	matchResult = pattern.matcher(match);
    	// matches() needs the entire string to fit the pattern, so a partial match leaves the
    	// result null.
    	if (!matchResult.matches()) {
    		log.debug("The given string \"" + match + "\" doesn't match pattern \"" + ere + "\"");
    	}
    	else {
            // A replacement that does not start with a backslash is returned as is; "\2" returns
            // group 2, and "\0" returns the whole match.
            if (repl.length() == 0 || repl.charAt(0) != '\\') {
            	repl_str = repl;
            }
            else {
                int group = parseGroupIndex(repl.substring(1), matchResult.groupCount());
                if (group < 0) {
                    log.error("in Regexp: backreference \"" + repl + "\" is not valid");
                }
                else {
                    repl_str = matchResult.group(group);
                }
            }
        }
        return repl_str;
    }

    /**
     * Returns the group number when it is a decimal from 0 to groupCount, else -1: "1" with one
     * group gives 1, while "3" with one group, or "x", gives -1.
     */
    private static int parseGroupIndex(String ref, int groupCount) {
        try {
            int index = Integer.parseInt(ref);
            return (index >= 0 && index <= groupCount) ? index : -1;
        }
        catch (NumberFormatException e) {
            return -1;
        }
    }

    /**
     * Removes one backslash from each adjacent pair and searches again from the same position, so
     * any run of backslashes shrinks to one; four in a row go 4, 3, 2, 1.
     */
    private String clearDoubleBackSlash(String expresion) {
    	int place = 0;
    	while (true) {
    		place = expresion.indexOf("\\\\", place); //search " \\ "
    		if (place == -1) {
    			break;
    		}
    		expresion = expresion.substring(0, place) + expresion.substring(place + 1);
    	}
    	return expresion;
    }
}
