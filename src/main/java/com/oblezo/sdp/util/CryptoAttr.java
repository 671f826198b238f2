/*
 * Parses and renders the value of an SDP crypto attribute: a tag, a crypto suite, one or more key
 * params and optional session params such as KDR, WSH, the unencrypted and unauthenticated flags
 * and the FEC extensions. The string constructor splits the value on whitespace and passes each
 * ';'-separated key param to KeyParam's parser. It stores the results in fields that toString
 * later writes back in the same order and syntax. Absent numbers are held as -1 and absent enums
 * as null. Both equals methods compare field by field and log at debug level which part differed
 * first.
 */
package com.oblezo.sdp.util;

import com.oblezo.mvutil.base64.Base64DecoderStream;

import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CryptoAttr {

	private final static Logger log = LoggerFactory.getLogger("CryptoAttr");

	/**
	 * Suites recognized by name in the string constructor; any other name maps to UNKNOWN_SUITE,
	 * and toString then writes UNKNOWN_SUITE instead of the name that was parsed.
	 */
	public enum Suite {
		AES_CM_128_HMAC_SHA1_80, AES_CM_128_HMAC_SHA1_32, F8_128_HMAC_SHA1_80, UNKNOWN_SUITE;
	}

	/**
	 * One key-param entry: a method such as inline, the key-and-salt text and the optional
	 * lifetime and MKI parts of key-info.
	 */
	public static class KeyParam {
		static final String INLINE = "inline";
		private static final String TAG = "KeyParam";

		String method;
		String keySalt;
		/**
		 * Exponent of the lifetime, so 20 means 2^20; -1 marks it absent and keeps it out of
		 * toString.
		 */
		int lifetime = -1;
		/**
		 * -1 marks no MKI; the parser also uses this sentinel to spot a second MKI token.
		 */
		long mkiValue = -1;
		int mkiLength = 0;

		public KeyParam() {
		}

		/**
		 * Parses method:key-salt[|lifetime][|mki]. For inline:KEY|2^20|1:4 it sets method inline,
		 * keySalt KEY, lifetime 20, mkiValue 1 and mkiLength 4; lifetime and MKI may come in
		 * either order because each is recognized by its content.
		 */
		public KeyParam(String sKeyParams) {

			int ixColon = sKeyParams.indexOf(':');
			if (ixColon == -1)
				throw new IllegalArgumentException("keyParam: cannot find ':' in " + sKeyParams);
			// Only the first colon separates the method, so a later colon stays in the value for
			// the MKI part.
			method = sKeyParams.substring(0, ixColon);

			String value = sKeyParams.substring(ixColon + 1);

			StringTokenizer st = new StringTokenizer(value, "|");
			// At most key-salt, lifetime and MKI are allowed, so more than three '|' parts is
			// rejected. An empty value such as inline: gives no tokens, and nextToken then throws
			// NoSuchElementException.
			int nTokens = st.countTokens();
			if (nTokens > 3)
				throw new IllegalArgumentException("keyParam: too much tokens (" + nTokens + ") in " + value);

			keySalt = st.nextToken();

			while (st.hasMoreTokens()) {
				String s = st.nextToken();

				// A token holding 2^ is taken as lifetime before the colon test, and everything
				// after 2^ must parse as an int.
				int upIndex = s.indexOf("2^");
				int colonIndex = s.indexOf(':');
				if (upIndex != -1) {
					if (lifetime != -1)
						throw new IllegalArgumentException("keyParam: lifetime duplicated in " + value);
					String sLifetime = s.substring(upIndex + 2);
					try {
						lifetime = Integer.parseInt(sLifetime);
					} catch (NumberFormatException e) {
						throw new IllegalArgumentException("keyParam: wrong lifetime in " + value);
					}
				} else if (colonIndex != -1) {
					if (mkiValue != -1)
						throw new IllegalArgumentException("keyParam: mki value duplicated in " + value);

					// MKI is value:length, both decimal; 1:4 gives value 1 and length 4.
					String sMkiValue = s.substring(0, colonIndex);
					String sMkiLength = s.substring(colonIndex + 1);
					try {
						mkiValue = Long.parseLong(sMkiValue);
					} catch (NumberFormatException e) {
						throw new IllegalArgumentException("keyParam: wrong mki value in " + value);
					}

					try {
						mkiLength = Integer.parseInt(sMkiLength);
					} catch (NumberFormatException e) {
						throw new IllegalArgumentException("keyParam: wrong mki length in " + value);
					}
				} else
					throw new IllegalArgumentException("keyParam: unknown token: " + s + " in " + value);
			}

		}

		public KeyParam(String method, String keySalt) {
			this.method = method;
			this.keySalt = keySalt;
		}

		/**
		 * Compares method and key-salt ignoring case, with two nulls counting as equal, then
		 * lifetime and both MKI fields exactly.
		 */
		@Override
		public boolean equals(Object other) {
			boolean rv = false;
			if (other instanceof KeyParam) {
				// Key material is kept out of the log messages.
				log.debug("Compare key params");
				KeyParam o = (KeyParam) other;
				if (!strEquals(method, o.method))
					log.debug("No equals methods");
				else if (!strEquals(keySalt, o.keySalt))
					log.debug("No equals salts");
				else {
					log.debug("salts are equals");
					if (lifetime != o.lifetime)
						log.debug("No equals lifetime");
					else if (mkiValue != o.mkiValue)
						log.debug("No equals mkiValue");
					else if (mkiLength != o.mkiLength)
						log.debug("No equals mki length");
					else {
						log.debug("key params are equals");
						rv = true;
					}
				}
			}
			return rv;
		}

		public void setMethod(String method) {
			this.method = method;
		}

		public void setKeySalt(String keySalt) {
			this.keySalt = keySalt;
		}

		public void setLifetime(int lifetime) {
			this.lifetime = lifetime;
		}

		public void setMki(long mkiValue, int mkiLength) {
			this.mkiValue = mkiValue;
			this.mkiLength = mkiLength;
		}

		public String getMethod() {
			return method;
		}

		public String getKeySalt() {
			return keySalt;
		}

		public byte[] getKeySaltBytes() {
			// Decodes the key-salt text as base64 into raw bytes; returns null when no key-salt is
			// set.
			return keySalt == null ? null : Base64DecoderStream.decode(keySalt.getBytes());
		}

		public int getLifetime() {
			return lifetime;
		}

		public long getLifetimeValue() {
			// Turns the exponent into a count: lifetime 20 gives 1L << 20 = 1048576, and an absent
			// lifetime gives 0.
			return lifetime == -1 ? 0 : 1L << lifetime;
		}

		public long getMkiValue() {
			return mkiValue;
		}

		public int getMkiLength() {
			return mkiLength;
		}

		/**
		 * Writes the entry back in the parser's syntax, for example inline:KEY|2^20|1:4. It throws
		 * IllegalStateException if method or key-salt is unset, so a KeyParam from the no-argument
		 * constructor cannot be rendered until both setters have been called.
		 */
		@Override
		public String toString() {
			StringBuilder sb = new StringBuilder();

			if (method == null)
				throw new IllegalStateException("keyParam - method is not set");
			if (keySalt == null)
				throw new IllegalStateException("keyParam - key & salt is not set");

			sb.append(method).append(':').append(keySalt);
			if (lifetime != -1)
				sb.append("|2^").append(lifetime);
			if (mkiValue != -1)
				sb.append('|').append(mkiValue).append(':').append(mkiLength);

			return sb.toString();
		}

		/**
		 * Same checks as toString, but gives a labelled form that spells out an unset lifetime and
		 * MKI.
		 */
		public String toDebug() {
			StringBuilder sb = new StringBuilder();

			if (method == null)
				throw new IllegalStateException("keyParam - method is not set");
			if (keySalt == null)
				throw new IllegalStateException("keyParam - key & salt is not set");

			sb.append("key-param:");
			sb.append(" method=").append(method);
			sb.append(" key-salt=").append(keySalt);
			sb.append(" lifetime=").append(lifetime == -1 ? "not set" : Integer.toString(lifetime));
			sb.append(" mki=").append(mkiValue == -1 ? "not set" : " value=" + mkiValue + " length=" + mkiLength);

			return sb.toString();
		}

	}

	public enum FecOrder {
		FEC_SRTP, SRTP_FEC
	}

	/**
	 * -1 means no tag; toString and toDebug refuse to render it.
	 */
	private int tag = -1;
	private Suite suite;
	private List<KeyParam> keyParams = new ArrayList<KeyParam>();
	/**
	 * -1 means KDR is absent; setKdr accepts only -1 through 24.
	 */
	private int kdr = -1;
	/**
	 * -1 means WSH is absent; any set value must be at least 64.
	 */
	private int wsh = -1;

	private boolean unencrypted_srtp;
	private boolean unencrypted_srtcp;
	private boolean unauthenticated_srtp;

	private FecOrder fecOrder;
	/**
	 * Key params carried by FEC_KEY, kept apart from the main key params and rendered after
	 * FEC_ORDER.
	 */
	private List<KeyParam> fecKeyParams = new ArrayList<KeyParam>();

	public CryptoAttr() {
	}

	/**
	 * A null keyParam leaves the list empty, so toString throws until one is added.
	 */
	public CryptoAttr(int tag, Suite suite, KeyParam keyParam) {
		setTag(tag);
		setSuite(suite);
		if (keyParam != null)
			setKeyParam(keyParam);
	}

	/**
	 * Create instance from crypto attr string
	 * 
	 * <pre>
	* crypto-attribute =  "crypto" HCOLON tag 1*WSP crypto-suite 1*WSP key-params *(1*WSP session-param)
	* tag              =  1*9DIGIT
	* crypto-suite     =  alphanum-2K
	* key-params       =  key-param *(";" key-param)
	* key-param        =  key-method ":" key-info
	* key-method       =  "inline" / key-method-ext
	* key-method-ext   =  1*(utf8-char / %x24-39 / %x3B-7E)   ; visible plus UTF8
	* key-info         =  key-salt ["|" lifetime] ["|" mki]
	* key-salt         =  *(%x41-5A / %x61-7A / %x30-39 / "+" / "/") [2("=")]
	* lifetime         =  [ "2^" 1*(DIGIT) ]
	* mki              =  1*(DIGIT) ":" 1*(DIGIT)
	* alphanum-2K      =  ALPHA/DIGIT/EXCL/NUM/'/'
	* EXCL             =  '!'
	* NUM              =  '#'
	* session-param    =  WSP 1*(not-WSP-CTL)  ; subsequent to WSP non-CTL
	*
	*        FEC extension
	*
	*        fec-order-param  =  "FEC_ORDER" "=" fec-type
	*        fec-type         =  "FEC_SRTP" / "SRTP_FEC"
	*
	*        FEC keying extension
	*
	*        fec-key-param  =  "FEC_KEY" "=" key-params
	*        
	*                        
	* </pre>
	 */
	public CryptoAttr(String value) {

		// Default StringTokenizer delimiters split on space, tab and line breaks, so a run of
		// whitespace between fields counts as one separator.
		StringTokenizer st = new StringTokenizer(value);

		int nTokens = st.countTokens();
		if (nTokens < 3)
			throw new IllegalArgumentException("must be at least 3 tokens: <tag> <suite> <key-params>, nTokens="
					+ nTokens);

		String sTag = st.nextToken();
		try {
			this.tag = Integer.parseInt(sTag);
		} catch (NumberFormatException e) {
			throw new IllegalArgumentException("tag must be integer, not: " + sTag);
		}

		String sSuite = st.nextToken();
		// Suite names match ignoring case; an unrecognized name becomes UNKNOWN_SUITE rather than
		// failing the parse.
		if ("AES_CM_128_HMAC_SHA1_80".equalsIgnoreCase(sSuite))
			this.suite = Suite.AES_CM_128_HMAC_SHA1_80;
		else if ("AES_CM_128_HMAC_SHA1_32".equalsIgnoreCase(sSuite))
			this.suite = Suite.AES_CM_128_HMAC_SHA1_32;
		else if ("F8_128_HMAC_SHA1_80".equalsIgnoreCase(sSuite))
			this.suite = Suite.F8_128_HMAC_SHA1_80;
		else
			this.suite = Suite.UNKNOWN_SUITE;

		String sKeyParams = st.nextToken();
		// Each ';'-separated key param is parsed in turn and appended, so their order is kept; a
		// malformed one throws from KeyParam.
		StringTokenizer keySt = new StringTokenizer(sKeyParams, ";");
		while (keySt.hasMoreTokens()) {
			String sKeyParam = keySt.nextToken();
			KeyParam keyParam = new KeyParam(sKeyParam);
			this.addKeyParam(keyParam);
		}
	
		// parse other params
		while (st.hasMoreTokens()) {
			String s = st.nextToken();
			String us = s.toUpperCase();

			// unencrypted_srtp, unencrypted_srtcp, unauthenticated_srtp
			if ("UNENCRYPTED_SRTP".equals(us)) {
				this.unencrypted_srtp = true;
				continue;
			}

			if ("UNENCRYPTED_SRTCP".equals(us)) {
				this.unencrypted_srtcp = true;
				continue;
			}

			if ( "UNAUTHENTICATED_SRTP".equals(us)) {
				this.unauthenticated_srtp = true;
				continue;
			}

			if (us.startsWith("KDR=")) {
				// The number is cut from the original token after the 4-character prefix, as for
				// WSH=, and still goes through the setter's range check, so KDR=30 is rejected.
				String s1 = s.substring(4);
				int vKdr;
				try {
					vKdr = Integer.parseInt(s1);
				} catch (NumberFormatException e) {
					throw new IllegalArgumentException("wrong value of KDR=");
				}
				setKdr(vKdr);
				continue;
			}

			if (us.startsWith("FEC_ORDER=")) {
				// The upper-cased copy is used so that FecOrder.valueOf matches fec_srtp as
				// FEC_SRTP; any other value, including an empty one, becomes
				// IllegalArgumentException.
				String s1 = us.substring(10);
				try {
					this.fecOrder = FecOrder.valueOf(s1);
				} catch (Throwable e) {
					throw new IllegalArgumentException("wrong value of FEC_ORDER");
				}
				continue;
			}

			if (us.startsWith("WSH=")) {
				String s1 = s.substring(4);
				int vWsh;
				try {
					vWsh = Integer.parseInt(s1);
				} catch (NumberFormatException e) {
					throw new IllegalArgumentException("wrong value of WSH=");
				}
				setWsh(vWsh);
				continue;
			}

			// FEC_KEY is the last case, so it needs no continue; each ';'-separated part after the
			// 8-character prefix is parsed like a main key param.
			if (us.startsWith("FEC_KEY=")) {
				// fec-key-param: FEC_KEY=key-param;key-param ...
				String sFecKeys = s.substring(8); // key-param '*(;key-param)
				StringTokenizer fkst = new StringTokenizer(sFecKeys, ";");
				while (fkst.hasMoreTokens()) {
					String sKeyParam = fkst.nextToken();
					KeyParam keyParam = new KeyParam(sKeyParam);
					addFecKeyParam(keyParam);
				}
			}
		}
	}

	public int getTag() {
		return tag;
	}

	public void setTag(int tag) {
		this.tag = tag;
	}

	public Suite getSuite() {
		return suite;
	}

	public void setSuite(Suite suite) {
		this.suite = suite;
	}

	public boolean equals(Object other) {
		boolean rv = false;
		if (other instanceof CryptoAttr) {
			// The attributes are not rendered here, so comparing one without tag, suite or key
			// params does not throw.
			log.debug("Compare crypto attributes");
			CryptoAttr o = (CryptoAttr) other;
			if (this.tag != o.tag)
				log.debug("Not equals tags");
			else {
				log.debug("Tags are equals");
				if (this.suite != o.suite)
					log.debug("Not equals suite");
				else {
					log.debug("suite are equals");
					if (!this.keyParams.equals(o.keyParams))
						log.debug("Not equals key param array");
					else {
						log.debug("key params arrays are equals, size=" + this.keyParams.size());
						if (this.kdr != o.kdr)
							log.debug("Not equals kdr");
						else if (this.wsh != o.wsh)
							log.debug("Not equals WSH");
						else if (this.unencrypted_srtp != o.unencrypted_srtp)
							log.debug("Not equals unecrypted_srtp");
						else if (this.unencrypted_srtcp != o.unencrypted_srtcp)
							log.debug("Not equals unecrypted_srtcp");
						else if (this.unauthenticated_srtp != o.unauthenticated_srtp)
							log.debug("Not equals unauthenticated srtp");
						else if (this.fecOrder != o.fecOrder)
							log.debug("Not equals fec order");
						else if (!this.fecKeyParams.equals(o.fecKeyParams))
							log.debug("Not equals fec key param array");
						else {
							log.debug("fec key params arrays are equals, size=" + this.fecKeyParams.size());
							rv = true;
						}
					}
				}
			}
		}
		return rv;
	}

	/**
	 * Sets the key-salt on the first key param, creating one if the list is empty; a new entry has
	 * no method, so rendering throws until its method is set.
	 */
	public void updateKeyAndSalt(String keyAndSalt) {
		KeyParam keyParam;
		if (this.keyParams.isEmpty()) {
			keyParam = new KeyParam();
			addKeyParam(keyParam);
		} else {
			keyParam = keyParams.get(0);
		}

		keyParam.setKeySalt(keyAndSalt);
	}

	public void setKeyParam(KeyParam keyParam) {
		// Replaces all existing key params with the single given one.
		keyParams.clear();
		addKeyParam(keyParam);
	}

	public boolean hasKeyParam() {
		return this.keyParams.size() > 0;
	}

	public void addKeyParam(KeyParam keyParam) {
		keyParams.add(keyParam);
	}

	/**
	 * Returns the internal list itself, so callers that add or remove entries change this
	 * attribute.
	 */
	public List<KeyParam> getKeyParams() {
		return keyParams;
	}

	public KeyParam getKeyParam() {
		// Throws IndexOutOfBoundsException when there are no key params; hasKeyParam checks for
		// that first.
		return keyParams.get(0);
	}

	public int getKdr() {
		return kdr;
	}

	public long getKdrValue() {
		// KDR is an exponent: kdr 16 gives 1L << 16 = 65536, while absent (-1) and 0 both give 1.
		return (kdr == -1 || kdr == 0) ? 1 : (1L << kdr);
	}

	public void setKdr(int kdr) {
		if (kdr < -1 || kdr > 24)
			throw new IllegalArgumentException("wrong kdr=" + kdr);
		this.kdr = kdr;
	}

	public int getWsh() {
		return wsh;
	}

	public void setWsh(int wsh) {
		// -1 clears WSH; any other value below 64 is rejected, so WSH=32 fails the parse.
		if (wsh != -1 && wsh < 64)
			throw new IllegalArgumentException("wsh must be >= 64");
		this.wsh = wsh;
	}

	public boolean getUnencryptedSrtp() {
		return unencrypted_srtp;
	}

	public void setUnencryptedSrtp(boolean set) {
		this.unencrypted_srtp = set;
	}

	public boolean getUnencryptedSrtcp() {
		return unencrypted_srtcp;
	}

	public void setUnencryptedSrtcp(boolean set) {
		this.unencrypted_srtcp = set;
	}

	public boolean getUnauthenticatedSrtp() {
		return unauthenticated_srtp;
	}

	public void setUnauthenticatedSrtp(boolean set) {
		this.unauthenticated_srtp = set;
	}

	public FecOrder getFecOrder() {
		return fecOrder;
	}

	public void setFecOrder(FecOrder set) {
		this.fecOrder = set;
	}

	public void addFecKeyParam(KeyParam keyParam) {
		fecKeyParams.add(keyParam);
	}

	public List<KeyParam> getFecKeyParams() {
		return fecKeyParams;
	}

	/**
	 * Renders the value starting at the tag, in the order tag, suite, ';'-joined key params, KDR,
	 * WSH, the three flags, FEC_ORDER and FEC_KEY, for example 1 AES_CM_128_HMAC_SHA1_80
	 * inline:KEY|2^20 KDR=0. Optional parts still at their sentinel are left out.
	 */
	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();

		if (this.tag == -1)
			throw new IllegalStateException("tag is not set");
		sb.append(this.tag).append(' ');

		if (this.suite == null)
			throw new IllegalStateException("suite is not set");
		sb.append(this.suite.name()).append(' ');

		int kpSize = this.keyParams.size();
		if (kpSize == 0)
			throw new IllegalStateException("key params is not set");
		int i;
		for (i = 0; i < kpSize; ++i) {
			if (i != 0)
				sb.append(';');
			sb.append(this.keyParams.get(i).toString());
		}

		if (this.kdr != -1)
			sb.append(" KDR=").append(this.kdr);
		if (this.wsh != -1)
			sb.append(" WSH=").append(this.wsh);
		if (this.unencrypted_srtp)
			sb.append(" UNENCRYPTED_SRTP");
		if (this.unencrypted_srtcp)
			sb.append(" UNENCRYPTED_SRTCP");
		if (this.unauthenticated_srtp)
			sb.append(" UNAUTHENTICATED_SRTP");

		if (this.fecOrder != null)
			sb.append(" FEC_ORDER=").append(this.fecOrder.name());

		int fecKeyParamsSize = this.fecKeyParams.size();
		if (fecKeyParamsSize > 0) {
			sb.append(" FEC_KEY=");
			for (i = 0; i < fecKeyParamsSize; ++i) {
				if (i != 0)
					sb.append(';');
				sb.append(this.fecKeyParams.get(i).toString());
			}
		}

		return sb.toString();

	}

	public String toDebug() {
		StringBuilder sb = new StringBuilder();

		if (this.tag == -1)
			throw new IllegalStateException("tag is not set");
		sb.append("tag=").append(this.tag);

		if (this.suite == null)
			throw new IllegalStateException("suite is not set");
		sb.append(" suite=").append(this.suite.name());

		int kpSize = this.keyParams.size();
		if (kpSize == 0)
			throw new IllegalStateException("key params is not set");
		int i;
		for (i = 0; i < kpSize; ++i) {
			// Each key param goes on its own line in its toDebug form, while the FEC key params
			// below keep the toString form.
			sb.append("\n" + this.keyParams.get(i).toDebug());
		}

		if (this.kdr != -1)
			sb.append(" KDR=").append(this.kdr);
		if (this.wsh != -1)
			sb.append(" WSH=").append(this.wsh);
		if (this.unencrypted_srtp)
			sb.append(" UNENCRYPTED_SRTP");
		if (this.unencrypted_srtcp)
			sb.append(" UNENCRYPTED_SRTCP");
		if (this.unauthenticated_srtp)
			sb.append(" UNAUTHENTICATED_SRTP");

		if (this.fecOrder != null)
			sb.append(" FEC_ORDER=").append(this.fecOrder.name());

		int fecKeyParamsSize = this.fecKeyParams.size();
		if (fecKeyParamsSize > 0) {
			sb.append(" FEC_KEY=");
			for (i = 0; i < fecKeyParamsSize; ++i) {
				if (i != 0)
					sb.append(';');
				sb.append(this.fecKeyParams.get(i).toString());
			}
		}

		return sb.toString();

	}

	/**
	 * Case-insensitive compare that also handles nulls: two nulls are equal, and a single null is
	 * not equal to a string.
	 */
	private static boolean strEquals(String s1, String s2) {
		if (s1 == null && s2 == null)
			return true;
		else if (s1 == null)
			return false;
		else
			return s1.equalsIgnoreCase(s2);
	}

	/**
	 * Parses two attributes that differ only in key-salt text and prints whether equals treats
	 * them as the same.
	 */
	public static void main(String[] args) throws Exception {
		String s1 = "2 F8_128_HMAC_SHA1_80 inline:WVNfX19zZW1jdGwgKCkgewkyajA7fQp9CnVubGVz";
		String s2 = "2 F8_128_HMAC_SHA1_80 inline:WVNfX19zZW1jdGwgKCkgewkyMjA7fQp9CnVubGVz";

		CryptoAttr c1 = new CryptoAttr(s1);
		CryptoAttr c2 = new CryptoAttr(s2);
		boolean eq = c1.equals(c2);

		System.out.println(eq ? "equals" : "not equals");
	}

}
