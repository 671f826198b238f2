/*
 * Rewrites and screens dialed numbers using three CMS attribute strings: comma-separated black and
 * white lists of regular expressions, and semicolon-separated rules. init must run first, since
 * until then fixNumber returns its input unchanged and isBlackWhiteValid returns true. Rule fields
 * pass through fixReg, which replaces #attribute# placeholders with current attribute values. A
 * lazily created single instance holds the parsed state.
 */
package com.oblezo.android.pico.policy;

import android.util.Log;

import com.oblezo.android.pico.login.ConnectionManager;
import com.oblezo.android.pico.paltel.CmsCmmsAttribute;
import com.oblezo.ws.manager.CmsAttributeWrapper;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class RegCallPolicy {

    private static final String TAG = "RegCallPolicy";

    private static final String ABROAD = "nmr.keyword.abroad";

    /**
     * Placeholder values true and false become this and FALSE. An empty group matches anywhere, so
     * find() always succeeds, while (ZZZZ) finds only where the literal ZZZZ occurs.
     */
    private static final String TRUE = "()";

    private static final String FALSE = "(ZZZZ)";

    private static final char ATT_DEL = '#';

    private static RegCallPolicy instance;

    private String[] whiteList = new String[0];

    private String[] blackList = new String[0];

    private Rule[] rules = new Rule[0];

    private RegCallPolicy() {

    }

    public static RegCallPolicy getInstance() {
        if (instance == null) {
            instance = new RegCallPolicy();
        }
        return instance;
    }

    /**
     * Each list is replaced only when its attribute is non-empty, so a later call with a missing
     * attribute keeps the earlier entries. Entries are not trimmed.
     */
    public void init() {
        String value;
        String[] arr;
        value = CmsAttributeWrapper.getInstance().getString(CmsCmmsAttribute.WHITE_LIST);
        if (value != null && !value.isEmpty()) {
            whiteList = value.split(",");
        }

        value = CmsAttributeWrapper.getInstance().getString(CmsCmmsAttribute.BLACK_LIST);
        if (value != null && !value.isEmpty()) {
            blackList = value.split(",");
        }

        value = CmsAttributeWrapper.getInstance().getString(CmsCmmsAttribute.RULES_LIST);
        if (value != null && !value.isEmpty()) {
            Log.d(TAG, "str: " + value);
            arr = value.split(";");
            rules = new Rule[arr.length];
            int i = 0;
            Log.d(TAG, "arr: " + arr.length);
            for (String rule : arr) {
                Log.d(TAG, "rule: " + rule);
                rules[i++] = new Rule(rule);
            }
        }
    }

    /**
     * Only the first rule whose match pattern finds is applied. If its manipulate or replace
     * pattern cannot be resolved or does not find, the number comes back unchanged. Rules whose
     * match pattern cannot be resolved are skipped.
     */
    public String fixNumber(String str) {
        Log.d(TAG, "number: " + str);
        for (Rule rule : rules) {

            String regMatach = fixReg(rule.regexMatach);
            Log.d(TAG, "regMatch: " + regMatach);

            if (regMatach == null)
                continue;

            Pattern pMatach = Pattern.compile(regMatach);
            Matcher mMatach = pMatach.matcher(str);

            if (!mMatach.find())
                continue;
            Log.d(TAG, "mMatach.find()");

            String regManipulate = rule.regexManipulate;
            // An empty manipulate field falls back to the replace field, so the replace text
            // itself is located and substituted.
            if (regManipulate.isEmpty()) {
                regManipulate = rule.regexReplace;
            }
            regManipulate = fixReg(regManipulate);
            Log.d(TAG, "regManipulate: " + regManipulate);

            if (regManipulate == null)
                break;

            Pattern pManipulate = Pattern.compile(regManipulate);
            Matcher mManipulate = pManipulate.matcher(str);

            String regReplace = fixReg(rule.regexReplace);

            if (regReplace == null || !mManipulate.find())
                break;

            String toReplace = str.substring(mManipulate.start(), mManipulate.end());
            // The replacement is inserted as plain text, not as a regex replacement, and only at
            // the first match. Example: rule ^00,^00,+ turns 0049123 into +49123.
            str = str.substring(0, mManipulate.start()) + regReplace
                    + str.substring(mManipulate.end(), str.length());
            Log.d(TAG, "new number: " + str);
            break;
        }

        return str;
    }

    /**
     * Only the first black-list entry that finds decides, and the number is then valid only if
     * some white-list entry also finds. With black ^00 and white ^0049, 0049123 is valid and
     * 0033123 is not.
     */
    public boolean isBlackWhiteValid(String number) {
        for (String entry : blackList) {
            Pattern p = Pattern.compile(entry);
            Matcher m = p.matcher(number);
            if (!m.find())
                continue;

            // In black list
            boolean valid = false;

            for (String entry2 : whiteList) {
                Pattern p2 = Pattern.compile(entry2);
                Matcher m2 = p2.matcher(number);
                if (m2.find()) {
                    valid = true;
                    break;
                }
            }

            return valid;
        }

        return true;
    }

    private String fixReg(String str) {
        Log.d(TAG, "reg: " + str);
        String keyWord = null;
        String value = null;
        List<String> attributes = new ArrayList<String>();
        StringBuilder builder = null;
        int len = str.length();

        // Text between each pair of '#' characters is collected as an attribute name. An unpaired
        // trailing '#' starts a name that is dropped.
        for (int i = 0; i < len; i++) {
            char c = str.charAt(i);

            if (c == ATT_DEL) {
                if (builder == null) {
                    builder = new StringBuilder();
                } else {
                    attributes.add(builder.toString());
                    builder = null;
                }
            } else {
                if (builder != null) {
                    builder.append(c);
                }
            }
        }

        for (String attribute : attributes) {
            Log.d(TAG, "attribute: " + attribute);
            value = CmsAttributeWrapper.getInstance().getString(attribute);
            Log.d(TAG, "value: " + value);
            if (value == null) {
                return null;
            } else {
                // Add here other keywords
                keyWord = handleKeyWord(attribute, value);
                Log.d(TAG, "keyword: " + keyWord);
                if (keyWord == null) {
                    return null;
                } else if (keyWord.equals(Boolean.TRUE.toString())) {
                    keyWord = TRUE;
                } else if (keyWord.equals(Boolean.FALSE.toString())) {
                    keyWord = FALSE;
                }

                str = str.replace(ATT_DEL + attribute + ATT_DEL, keyWord);
            }
        }
        Log.d(TAG, "reg done: " + str);
        return str;
    }

    private String handleKeyWord(String attribute, String value) {
        // Keywords need to be handled before use them!
        String retVal = value;
        if (attribute.equals(ABROAD)) {
            Log.d(TAG, "handleKeyWord: " + ABROAD);
            if (Boolean.valueOf(value)) {
                // For the abroad keyword, a true value yields the group constants directly: the
                // never-matching one when at home and the always-matching one otherwise. A false
                // value yields the string false, which fixReg then maps to the never-matching
                // group.
                retVal = ConnectionManager.isInHome() ? FALSE : TRUE;
            } else {
                retVal = Boolean.FALSE.toString();
            }
        }

        return retVal;
    }

    private static class Rule {

        String regexMatach;

        String regexManipulate;

        String regexReplace;

        public Rule(String str) {
            // The -1 limit keeps trailing empty fields, so a,b, gives an empty replace field. Text
            // with fewer than two commas throws ArrayIndexOutOfBoundsException out of init.
            String[] arr = str.split(",", -1);
            regexMatach = arr[0];
            regexManipulate = arr[1];
            regexReplace = arr[2];
        }
    }
}
