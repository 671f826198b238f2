/*
 * Keeps three ordered codec lists (default, Wi-Fi and 3G), where each row pairs a BCodec with an
 * enabled flag. The single instance is built lazily. Its constructor first tries to restore all
 * three lists from one stored preference string. When nothing is stored, it fills them from the
 * login result's client configuration, with every row enabled. The get methods hand out only
 * enabled codecs, and saveCodecs writes all rows back in the format loadCodecs reads.
 */
package com.oblezo.android.pico.codec;

import com.oblezo.android.pico.login.LoginManager;
import com.oblezo.android.pico.preferences.Prefs2;
import com.oblezo.mvutil.Log;
import com.oblezo.ws.hostlynx.services.distribution.client.base.BCodec;
import com.oblezo.ws.hostlynx.services.distribution.client.base.BCombinedLoginResultWrapper;
import com.oblezo.ws.hostlynx.services.distribution.client.base.BSimplifiedBasicClientConfiguration;

import java.util.ArrayList;
import java.util.List;

public class CodecManager {
	private static final String TAG = "CodecManager";
	/**
	 * Public, and replaced wholesale by loadCodecs, so a caller holding an earlier reference keeps
	 * the earlier list.
	 */
	public List<CodecRow> codecsDefalut = new ArrayList<CodecRow>();
	public List<CodecRow> codecsWifi = new ArrayList<CodecRow>();
	public List<CodecRow> codecs3g = new ArrayList<CodecRow>();
	private static CodecManager instance;

	private CodecManager() {
		// Login data is consulted only when loadCodecs finds nothing stored; a stored string takes
		// precedence even if the login configuration differs.
		if (!loadCodecs()) {
			BCombinedLoginResultWrapper clrw = LoginManager.getClrw();
			if (clrw != null) {
				BSimplifiedBasicClientConfiguration cc = clrw.getCc();
				if (cc != null) {
					List<BCodec> codecs = cc.getCp();
					if (codecs != null)
						for (BCodec codec : codecs)
							codecsDefalut.add(new CodecRow(codec,true));
					codecs = cc.getCpWifi();
					if (codecs != null)
						for (BCodec codec : codecs)
							codecsWifi.add(new CodecRow(codec,true));
					codecs = cc.getCp3G();
					if (codecs != null)
						for (BCodec codec : codecs)
							codecs3g.add(new CodecRow(codec,true));

				} else {
					Log.e(TAG,
							"setCodecsForCms(): SimplifiedBasicClientConfiguration is null!");
				}
			} else {
				Log.e(TAG,
						"setCodecsForCms(): CombinedLoginResultWrapper is null!");
			}
		}
	}
	
	public static CodecManager getInstance() {
		if (instance == null) {
			instance = new CodecManager();
		}
		return instance;
	}
	
	/**
	 * Builds a new list on each call, so toggling a row with setEnable changes what later calls
	 * return but not lists already handed out.
	 */
	public List<BCodec> getCodecsDefault(){
		List<BCodec> codecs = new ArrayList<BCodec>();
		for (CodecRow codec : codecsDefalut) {
			if (codec.isEnabled())
				codecs.add(codec.codec);
		}
		
		return codecs;
	}

	public List<BCodec> getCodecsWifi(){
		List<BCodec> codecs = new ArrayList<BCodec>();
		for (CodecRow codec : codecsWifi) {
			if (codec.isEnabled())
				codecs.add(codec.codec);
		}
		return codecs;
	}

	public List<BCodec> getCodecs3g(){
		List<BCodec> codecs = new ArrayList<BCodec>();
		for (CodecRow codec : codecs3g) {
			if (codec.isEnabled())
				codecs.add(codec.codec);
		}
		return codecs;
	}
	
	/**
	 * Lists are joined with '@' in the fixed order default, Wi-Fi, 3G, which is the order
	 * loadCodecs reads them back in.
	 */
	public void saveCodecs(){
		String result = getListAsString(codecsDefalut);
		result += "@" + getListAsString(codecsWifi);
		result += "@" + getListAsString(codecs3g);
		Prefs2.setString(Prefs2.PF.CODECS, result);
	}
	
	/**
	 * Returns false only when no string is stored, leaving the lists untouched. The stored text
	 * must hold three '@'-separated parts.
	 */
	public boolean loadCodecs(){
		boolean result = true;
		String text = Prefs2.getString(Prefs2.PF.CODECS);
		if (text != null){
			String[] parts = text.split("@");
			codecsDefalut = parseListFromString(parts[0]);
			codecsWifi = parseListFromString(parts[1]);
			codecs3g = parseListFromString(parts[2]);
		}else{
			result = false;
		}
		return result;
	}
	/**
	 * Each row becomes mime&payload&ptime&fmtp,enabled followed by '#', for example
	 * 'OPUS/48000&111&20&null,true#'; a null fmtp is written as the word null.
	 */
	private String getListAsString(List<CodecRow> list){
		String result = "";
		for (CodecRow codec : list) {
			result += codec.codec.getCdc() + "&" +
					  codec.codec.getPt() + "&" +
					  codec.codec.getPtm() + "&" +
					  (codec.codec.getPr()!=null?codec.codec.getPr():"null")
					   + "," + codec.isEnabled
					   + "#";
		}
		// String.split drops trailing empty strings, so an empty 3G part would vanish; 'X' keeps
		// every part non-empty and is read back as an empty list.
		if (result.equals("")) //if all deleted
			result = "X";		
 		return result;
	}
	private List<CodecRow> parseListFromString(String listText) {

		List<CodecRow> list = new ArrayList<CodecRow>();
		// Reverses getListAsString: rows split on '#', the enabled flag after ',', fields on '&'.
		// The text null restores a null fmtp, and Boolean.valueOf treats anything but 'true' in
		// any case as disabled.
		if (!listText.equals("X"))  {
			String[] codecsParts = listText.split("#");
			String[] codecParts;
			for (int i = 0; i < codecsParts.length; i++) {
				codecParts = codecsParts[i].split(",");
				String[] codecSettings = codecParts[0].split("&");
				BCodec codec = new BCodec();
				String fullMime = codecSettings[0].trim();
				int preferredPt = Integer.parseInt(codecSettings[1].trim());
				int pTime = Integer.parseInt(codecSettings[2].trim());
				String fmtp = codecSettings[3].trim();
				codec.setCdc(fullMime);
				codec.setPt(preferredPt);
				codec.setPtm(pTime);
				if (!fmtp.equals("null"))
					codec.setPr(fmtp);
				list.add(new CodecRow(codec,Boolean.valueOf(codecParts[1])));				
			}
		}
		return list;
	}
	
	/**
	 * Only the stored string is replaced with null; the in-memory lists and the existing instance
	 * are left as they are.
	 */
	public void reset(){
		Prefs2.setString(Prefs2.PF.CODECS, null);
	}
	
	
	/**
	 * Non-static inner class, so each row is created through a CodecManager instance.
	 */
	public class CodecRow{
		public BCodec codec; 
		private boolean isEnabled;
		public void setEnable(boolean isEnabled) {
			this.isEnabled = isEnabled;
		}
		public boolean isEnabled() {
			return isEnabled;
		}

		public CodecRow(BCodec codec, boolean isEnabled) {
			this.codec = codec;
			this.isEnabled = isEnabled;
		}
	}
}
