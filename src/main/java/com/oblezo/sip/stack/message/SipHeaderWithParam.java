/*
 * Keeps a header's parameters in a TreeMap that is created only when first needed, so names stay
 * sorted and are written back in that order. Text such as ";name=value" is read from a ParseState
 * into the map, with names lowercased, and writeParameters turns the map back into that form. A
 * separate static routine reads comma-separated authentication pairs into any map the caller gives
 * it. Public mutators call change() before editing, while setParameterWithoutCheck does not.
 */
package com.oblezo.sip.stack.message;

import com.oblezo.sip.stack.SipException;

import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;

/**
 * A header with parameters.
 */
public class SipHeaderWithParam extends SipHeader {

	/**
	 * Stays null until a parameter is stored; every reader checks for null, so a null map means
	 * the header has no parameters.
	 */
	protected Map<String, String> parameters = null;

	private static final String emptyString = "";

	protected SipHeaderWithParam(String name) {
		super(name);
	}

    @Override
    public Object clone() {
      // Replaces the map reference copied by super.clone() with a copy of the TreeMap, so later
      // parameter edits on either header do not show in the other.
      SipHeaderWithParam header = (SipHeaderWithParam) super.clone();
      header.parameters = getParametersClone();
      return header;
    }

	/** Creates the parameter map if it does not exist yet.
	 **/
	private void ensureParametersNotNull() {
		if (parameters == null) parameters = new TreeMap<String, String>();
	}

	@Override
	public int hashCode() {
	  // Depends only on the parameters; a null map and an empty TreeMap both hash to 0.
	  return parameters!=null ? parameters.hashCode() : 0;
	}


	public String getParameter(String name) {
		return parameters != null ? parameters.get(name) : null;
	}

	public String getParameterWithoutQuotes(String name) {
		String v = getParameter(name);
		// A quoted value such as "abc", with its quotes, is returned as abc; an unquoted value is
		// returned as it is.
		if (v != null && v.startsWith("\"") && v.endsWith("\""))
			v = v.substring(1, v.length()-1);
		return v;
	}

	public boolean hasParameter(String name) {
		return parameters != null ? parameters.containsKey(name) : false;
	}

	/** Sets the parameter value, without verifying it.
	 * @param name is the parameter name.
	 * @param value is the parameter value.
	 */
	public final void setParameter(String name, String value) throws SipException {
		// change() runs first, so anything it throws leaves the map untouched; a null value is
		// stored as the empty string, which writeParameters prints as a bare name.
		change();
		ensureParametersNotNull();
		String s = (value == null ? emptyString : value);
		parameters.put(name, s);
	}

  /** Sets the parameter value, without verifying it.
   * @param name is the parameter name.
   * @param value is the parameter value.
   */
  protected void setParameterWithoutCheck(String name, String value) {
    ensureParametersNotNull();
    // Unlike setParameter, there is no change() call and a null value is stored as null.
    parameters.put(name, value);
  }

	/** Removes the parameter.
	 * @param name is the parameter name.
	 */
	public void removeParameter(String name) throws SipException {
		change();
		if (parameters != null) {
			parameters.remove(name);
		}
	}

	/** Removes all parameters.
	 */
	public void removeAllParameters() throws SipException {
		change();
        // Dropping the map rather than clearing it makes the header look as if it never had
        // parameters.
        parameters = null;
	}

	public void addParameters(Map<String, String> params) throws SipException {
		// change() is called even when the map passed in is null or empty.
		change();
		if (params == null || params.isEmpty())
			return;

		ensureParametersNotNull();
		for (Map.Entry<String, String> entry : params.entrySet()) {
			String name = entry.getKey();
			String value = entry.getValue();
			if (value == null)
				value = emptyString;
			parameters.put(name, value);
		}
	}

  public Map<String, String> getParameters() { return parameters; }

  public Map<String, String> getParametersClone() {
    return parameters!=null ? (Map<String, String>)((TreeMap<String, String>)parameters).clone() : null;
  }

  protected boolean areParametersEquals(SipHeaderWithParam other) {
	return areParametersEquals(parameters, other.parameters);
  }

  static boolean areParametersEquals(Map<String, String> parameters1, Map<String, String> parameters2) {

	boolean bothNull = true;
	boolean result = false;
	// Both null gives true; only one null, or different sizes, gives false.
	if (parameters1 == null) result = (parameters2 != null) ? false : bothNull;
	else if (parameters2 == null || parameters1.size() != parameters2.size()) result = false;
	else {
	  Iterator<Map.Entry<String, String>> iterator = parameters1.entrySet().iterator();
	  while (iterator.hasNext()) {
		Map.Entry<String, String> entry = iterator.next();
		String key = entry.getKey();
		String value = entry.getValue();
		// A null value matches only a key present with a null value, so {a=null} equals {a=null}
		// but not {b=null}.
		if (value != null ?
			!value.equals(parameters2.get(key)) : !parameters2.containsKey(key) ||
												  parameters2.get(key) != null)
		  return result;
	  }
	  result = true;
	}
	return result;
  }

  /** Parses parameters (";param=xxx;param2=yyy"). */
  protected void parseParameters(ParseState ps, boolean dropQuotes) throws SipException {
	// We parse while we see ';': if it starts with ; it's a param
	while (ps.isNotEOL()) {
	  ps.skipSpaces();
	  // look for next parameter
	  if (!ps.isChar(';')) break;

	  ensureParametersNotNull();
	  ps.pos++;

	  ps.skipSpaces();
	  // The name runs up to the first parameter delimiter, or to the end of the line when there is
	  // none.
	  int ix = ps.indexFirstOf(PARAMETER_DELIMITERS);

	  // A delimiter straight after ';', as in ";=x", leaves the name empty.
	  if (ix == ps.pos) // start delimiter: bad
		throw new SipException("bad parameter name:"+ps.toDebugString());

	  String name;
	  if (ix != -1) {
        name = ps.substring(ps.pos, ix);
      } else {
        name = ps.substring(ps.pos);
      }

	  ps.pos = (ix != -1 ? ix : ps.length());

	  ps.skipSpaces();

	  String value = emptyString;

	  if (ps.isChar('=')) {
		ps.pos++;

		ps.skipSpaces();

		boolean isQuoted = ps.isChar('"');
		if (isQuoted) {
		  // A quoted value keeps its quotes and may hold delimiters, so tag="a;b" stores "a;b"
		  // with quotes and does not start a new parameter at the inner ';'.
		  ix = ps.indexOf('"', ps.pos + 1);
		  if (ix == -1) { // no closing quote: bad
			throw new SipException("Can't find close '\"' :"+ps.toDebugString());
		  } else {
			value = ps.substring(ps.pos, ix+1);
			ps.pos = ix + 1;
		  }
		} else {
		  ix = ps.indexFirstOf(DELIMITERS);
		  if (ix != -1) {
            value = ps.substring(ps.pos, ix);
          } else {
            value = ps.substring(ps.pos);
          }
		  ps.pos = (ix != -1 ? ix : ps.length());
		}
	  }
	  // The length check keeps a lone quote character from being stripped.
	  if (dropQuotes && value.startsWith("\"") && value.endsWith("\"") && value.length()>1)
		value = value.substring(1, value.length()-1);

	  // Only the name is lowercased; a repeated name keeps the last value.
	  parameters.put(name.toLowerCase(), value);
	}
  }

    // parse a list of authentication parameters into a map
    public static void parseAuthenticationParameters(Map<String, String> parameters, ParseState ps) throws SipException {

        while(ps.pos<ps.length()) {
            ps.skipSpaces();
            int begin = ps.pos;
            int count = 0;
            // The name runs up to a space, a tab or '='.
            while ( begin+count < ps.length() ) {
                char c = ps.curChar();
                if ( c==' ' || c=='\t' || c == '=')
                    break;
                count ++;
                ps.pos++;
            }

            String name = ps.substring(begin,ps.pos);

            // A new authentication scheme starts here: stop before it
            if ( name.equalsIgnoreCase("digest") ||  name.equalsIgnoreCase("basic") || name.equalsIgnoreCase("pgp") ) {
                // The position is moved back to the scheme name so the caller can start a new
                // challenge from it.
                ps.pos = begin;
                return;
            }

            ps.skipSpaces();
            // The '=' must sit at the current position once spaces are skipped.
            if ( ps.indexOf('=') != ps.pos )
                throw new SipException("No '=' after " + name + ":"+ps.toString());
            ps.pos++;
            ps.skipSpaces();

            String value;

            if ( ps.curChar() == '\"' )
                value = ps.readString();
            else
                value = ps.readToken();

            parameters.put(name.toLowerCase(),value);

            ps.skipSpaces();
            // Pairs are separated by ','; any other character ends the list.
            if ( !ps.skipChar(',') )
                return;
        }
    }

  protected void writeParameters(StringBuilder sb) {
	if (parameters != null) {
	  Iterator<Map.Entry<String, String>> iterator = parameters.entrySet().iterator();
	  while (iterator.hasNext()) {
		Map.Entry<String, String> entry = iterator.next();
		String name = entry.getKey();
		String value = entry.getValue();
		// Entries come out in TreeMap order, so {transport=udp, lr=""} is written as
		// ";lr;transport=udp".
		sb.append(';').append(name);
		if (value != null && value.length() > 0) {
		  sb.append('=').append(value);
		}
	  }
	}
  }

}
