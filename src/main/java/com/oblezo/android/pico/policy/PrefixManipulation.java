package com.oblezo.android.pico.policy;

import com.oblezo.mvutil.Log;
import com.oblezo.ws.hostlynx.services.distribution.client.base.BPrefixManipulator;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Handle Number manipulation according to the prefix table
 */
public class PrefixManipulation {
    static final String TAG = "PrefixManipulation";

    private Vector list;

    /**
     * A node representing a prefix manipulator entry
     */
    public class PrefixManipulatorNode {
        private String originalPrefix = "";

        private String addedPrefix = "";

        private int numberOfCharsToRemove = 0;
    }

    /**
     * Constructor
     * 
     * @param prefixManipulators
     *            the prefix manipulator entries
     */
    @SuppressWarnings("unchecked")
    public PrefixManipulation(Set<BPrefixManipulator> prefixManipulators) {
        try {
            Iterator<BPrefixManipulator> it = prefixManipulators.iterator();
            list = new Vector<PrefixManipulatorNode>();

            while (it.hasNext()) {
                // Entries may arrive as raw maps keyed "noctr", "op" and "ap", or as typed
                // objects. A missing key ends parsing with a null pointer exception.
                Object element = it.next();
                PrefixManipulatorNode newElement = new PrefixManipulatorNode();
                if (element instanceof HashMap<?, ?>) {
                    HashMap<String, String> map = (HashMap<String, String>) element;
                    int numberOfCharsToRemove = Integer.parseInt(map.get("noctr").toString().trim());
                    String originalPrefix = map.get("op").toString();
                    String addedPrefix = map.get("ap").toString();
                    newElement.originalPrefix = originalPrefix;
                    newElement.numberOfCharsToRemove = numberOfCharsToRemove;
                    newElement.addedPrefix = addedPrefix;
                } else {
                    BPrefixManipulator prefixManipulator = (BPrefixManipulator) element;
                    newElement.originalPrefix = prefixManipulator.getOp();
                    newElement.numberOfCharsToRemove = prefixManipulator.getNoctr();
                    newElement.addedPrefix = prefixManipulator.getAp();
                }
                // Only the added prefix is converted when the entry is stored. The original prefix
                // is converted again on every match.
                newElement.addedPrefix = convertToPatternFormat(newElement.addedPrefix);
                list.addElement(newElement);
            }
        } catch (NullPointerException np) {
            Log.d(TAG,"prefix manipulator list is null");
            Log.d(TAG,"prefix manipulator list is null");
        } catch (Exception ex) {
          Log.d(TAG,ex.toString());
          Log.d(TAG,ex.toString());
        }
    }

    /**
     * Convert '?', '*' and '$' to the java pattern syntax
     * 
     * @param prefix
     *            the prefix with wildcards
     * @return the prefix as a regular expression
     */
    private String convertToPatternFormat(String prefix) {
        StringBuffer regx = new StringBuffer();
        for (int index = 0; index < prefix.length(); index++) {
            char ch = prefix.charAt(index);
            switch (ch) {
            case '?':
                regx.append(".");
                break;
            case '*':
                regx.append(".*");
                break;
            case '$':
                // '$' stands for a literal asterisk, which checkCallPolicy passes here as '$'.
                regx.append("\\$");
                break;
            default:
                regx.append(ch);
            }
        }
        return regx.toString();
    }

    /**
     * Manipulate the number according to the first matching prefix entry
     * 
     * @param number
     *            the number
     * @return the manipulated number, or null if no entry matches
     */
    String ManipulateNumber(String number) {
        String result = null;
        if (list != null) {
            for (int i = 0; i < list.size(); i++) {
                PrefixManipulatorNode node = (PrefixManipulatorNode) list.elementAt(i);
                String nodePattern = convertToPatternFormat(node.originalPrefix);
                Pattern pattern = Pattern.compile(nodePattern);
                Matcher matcher = pattern.matcher(number);
                // lookingAt() matches only at the start of the number. The first matching
                // entry in list order wins.
                if (matcher.lookingAt()) {
                    StringBuffer buffer = new StringBuffer(number);
                    // delete the first X chars
                    if (node.numberOfCharsToRemove > 0) {
                        // Removes leading characters, for example "0501234" with 1 gives "501234".
                        // A count longer than the number empties it.
                        buffer.delete(0, node.numberOfCharsToRemove);
                    }
                    // add an optional prefix (if needed)
                    if (node.addedPrefix.length() > 0) {
                        buffer.insert(0, node.addedPrefix);
                    }
                    Log.d(TAG,"manipulator for number " + number + " found in list");
                    return buffer.toString();
                }
            }
            Log.d(TAG,"manipulator for number " + number + " not found in white list");
        }
        return result;
    }

}
