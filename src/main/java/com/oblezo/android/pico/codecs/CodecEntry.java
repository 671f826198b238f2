/*
 * Describes one codec for one network type. setFromBCodec parses a BCodec's mime/rate text, its
 * ';'-separated fmtp text and its comma-separated configuration values, and selects the SAVP
 * profile when SRTP is on. setFromLocal then fills any still-blank fields from a local entry.
 * Getters turn the stored strings back into enums, numbers and flags. getSrtpCryptoSuites derives
 * the offered crypto suites from explicit names or an app resource.
 */
package com.oblezo.android.pico.codecs;

import com.ixlator.android.cmmsclient.util.Log;
import com.oblezo.android.infra.AndroidAdapter;
import com.oblezo.android.pico.PicoUtils;
import com.oblezo.android.pico.R;
import com.oblezo.android.pico.paltel.CmsCmmsAttribute;
import com.oblezo.sdp.util.CryptoAttr;
import com.oblezo.ws.hostlynx.services.distribution.client.base.BCodec;
import com.oblezo.ws.manager.CmsAttributeWrapper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class CodecEntry {
	
	private static final String TAG = "CodecEntry";
	private String codecId;
	private String profile;
	private String type;
	private String codecname;
	private List<String> srtpCryptoSuiteArray;
	private String mime;
	private String network;
    private String clockrate;
    private Integer payload;
    private Integer ptime;
    private Integer priority;
    private List<CustomProperties> codecCustomProperties;
    private List<CodecConfiguration> codecConfiguration;
    private List<Fmtp> fmtp;
    private ArrayList<SRTP> srtpList = new ArrayList<SRTP>();

    
    
    public void setPriority(Integer priority) {
		this.priority = priority;
	}
    
    /**
     * Fills only blank fields: strings count as blank when null or empty, payload and ptime when
     * null or -1. When its own profile, type or network is blank, the local entry must have that
     * value set, because its enum name is read. Mime, clock rate, fmtp and priority are never
     * taken from the local entry.
     */
    public void setFromLocal(CodecEntry localCodecEntry){
    	codecId = (codecId != null && !codecId.equals("")) ? codecId : localCodecEntry.getCodecID(); 
    	profile = (profile != null && !profile.equals("")) ? profile : localCodecEntry.getProfile().name(); 
    	type = (type != null && !type.equals("")) ? type : localCodecEntry.getType().name(); 
    	codecname = (codecname != null && !codecname.equals("")) ? codecname : localCodecEntry.getCodecName(); 
    	network = (network != null && !network.equals("")) ? network : localCodecEntry.getNetwork().name(); 
    	payload = (payload != null && payload != - 1) ? payload : localCodecEntry.getPayloadType();
    	ptime = (ptime != null && ptime != - 1) ? ptime : localCodecEntry.getPtime();
    	// With no list of its own, this entry adopts the local entry's list object itself, so
    	// later edits through either entry show in both.
    	if(localCodecEntry.getCodecCustomProperties() != null){
    		if(codecCustomProperties != null){
	    		for (CustomProperties codecCustomPropertiesEntry : codecCustomProperties) {
	    			// Entries are matched by their class's equals, which for CodecConfiguration
	    			// means the same key. A matched entry takes the local value only when its own
	    			// is null or empty.
	    			int index = localCodecEntry.getCodecCustomProperties().indexOf(codecCustomPropertiesEntry); 
	    			if(index != -1 && (codecCustomPropertiesEntry.getValue() == null || codecCustomPropertiesEntry.getValue().equals("")))
	    				codecCustomPropertiesEntry.setValue(localCodecEntry.getCodecCustomProperties().get(index).getValue());
				}
    		}else
    			codecCustomProperties = localCodecEntry.getCodecCustomProperties();
    	}
    	if(localCodecEntry.getCodecConfigurationRaw() != null){
    		if(codecConfiguration != null){
	    		for (CodecConfiguration codecConfigurationEntry : codecConfiguration) {
	    			int index = localCodecEntry.getCodecConfigurationRaw().indexOf(codecConfigurationEntry); 
	    			if(index != -1 && (codecConfigurationEntry.getValue() == null || codecConfigurationEntry.getValue().equals("")))
	    					codecConfigurationEntry.setValue(localCodecEntry.getCodecConfigurationRaw().get(index).getValue());
				}
    		}else
    			codecConfiguration = localCodecEntry.getCodecConfigurationRaw();
    	}
    	//rest of localCodecEntry parameters are not used 
    }


	/**
	 * The cdc text is split on '/'. For example, 'OPUS/48000/2' gives name and mime OPUS and clock
	 * rate 48000, dropping the channel part, and codecId 'OPUS 48000 _WIFI' on Wi-Fi. The type is
	 * DTMF when the mime contains telephone-event and VIDEO when it contains vp8, both ignoring
	 * case; otherwise it is AUDIO.
	 */
	public void setFromBCodec(BCodec bc, NETWORK network) {
		String[] cdc = bc.getCdc().split("/");
		this.codecname = cdc[0];
		this.mime = cdc[0];
		this.clockrate = cdc[1];
		ptime = bc.getPtm();
		payload = bc.getPt();
		this.network = network.name();
		if (mime.toLowerCase().contains("telephone-event")) {
			this.type = CODEC_TYPE.DTMF.name();
		} else if (mime.toLowerCase().contains("vp8")){
			this.type =  CODEC_TYPE.VIDEO.name();
		} else {
			this.type = CODEC_TYPE.AUDIO.name();
		}
		codecId = mime + " " + clockrate + " " + network;
		
		if(bc.getPr() != null){
			Log.d(TAG, "Fmtp params: " + bc.getPr());
			// Each part becomes one Fmtp. 'mode=30' gives key mode and value 30. A part without
			// '=' gives an empty key with the whole part as value. A part with more than one '='
			// is added with neither key nor value set.
			String[] fmtpArr = bc.getPr().trim().split(";");
			fmtp = new ArrayList<Fmtp>();
			if(fmtpArr != null){
				for (int i = 0; i < fmtpArr.length ; i++) {
					Log.d(TAG, "Fmtp param " + i +" : " + fmtpArr[i]);
					Fmtp fmtpEntry = new Fmtp();
					String[] keyValueArr = fmtpArr[i].split("=");
					Log.d(TAG, "Fmtp keyValueArr " + i +" : " + keyValueArr[0]);
					if(keyValueArr.length == 1){
						fmtpEntry.setKey("");
						fmtpEntry.setValue(keyValueArr[0]);
					}
					else if(keyValueArr.length == 2){
						Log.d(TAG, "Fmtp keyValueArr " + i +" : " + keyValueArr[1]);
						fmtpEntry.setKey(keyValueArr[0]);
						fmtpEntry.setValue(keyValueArr[1]);
					}
					fmtp.add(fmtpEntry);
				}
			}
		}
		// The CMS attribute decides first; only when it yields null does the enable_srtp resource
		// decide. When SRTP ends up off, the profile is left as it was.
		Boolean enableSRTP = isSRTPEnabled();
		if(enableSRTP == null)
			enableSRTP = PicoUtils.getStringBoolean(R.string.enable_srtp);
	
		
		if(enableSRTP)
			profile = PROFILE.SAVP.name();
		
		// Values are positional: index 0 is voiceEnhancement, then fec only for SILK, then
		// maxAverageBitrate, maxFEClevel, redundancyLevel, rtpFeedback, initialBitRate and
		// minBitRate. For example, 'true,1,32000' on SILK gives fec 1 and maxAverageBitrate 32000.
		// On other codecs the same string gives maxAverageBitrate 1 and maxFEClevel 32000. Missing
		// trailing values leave their keys absent.
		if(bc.getConfiguration() != null){
			String[] codecArr = bc.getConfiguration().split(",");
			codecConfiguration = new ArrayList<CodecConfiguration>();
			int pos = 0;
			addToCodecConfiguration(codecArr, pos, CodecConfiguration.CodecConfigurationKey.voiceEnhancement);
			if(codecname.equals("SILK")){
				addToCodecConfiguration(codecArr, ++pos, CodecConfiguration.CodecConfigurationKey.fec);
			}
			addToCodecConfiguration(codecArr, ++pos, CodecConfiguration.CodecConfigurationKey.maxAverageBitrate);
			addToCodecConfiguration(codecArr, ++pos, CodecConfiguration.CodecConfigurationKey.maxFEClevel);
			addToCodecConfiguration(codecArr, ++pos, CodecConfiguration.CodecConfigurationKey.redundancyLevel);
			addToCodecConfiguration(codecArr, ++pos, CodecConfiguration.CodecConfigurationKey.rtpFeedback);
			addToCodecConfiguration(codecArr, ++pos, CodecConfiguration.CodecConfigurationKey.initialBitRate);
			addToCodecConfiguration(codecArr, ++pos, CodecConfiguration.CodecConfigurationKey.minBitRate);
		}
		
	}

	
	/**
	 * When SRTP_ENABLED gives null or false, an SRTP level of 1 or 2 turns SRTP on; otherwise that
	 * null or false is returned unchanged.
	 */
	private Boolean isSRTPEnabled(){
		Boolean enableSRTP = CmsAttributeWrapper.getInstance().getBoolean(CmsCmmsAttribute.SRTP_ENABLED, true);		
		if(enableSRTP == null || !enableSRTP){
			SrtpOptions levelOpt = getSrtpLevel();
			if(levelOpt != null && levelOpt != SrtpOptions.NO_SRTP)
				enableSRTP = true;
		}

		return enableSRTP;
	}
	
	/**
	 * Maps the SRTP_LEVEL text '0', '1' and '2' to the three options; any other text, or none,
	 * gives null.
	 */
	private SrtpOptions getSrtpLevel(){
		SrtpOptions options = null;
		String srtp = CmsAttributeWrapper.getInstance().getString(CmsCmmsAttribute.SRTP_LEVEL);
		android.util.Log.d("BBB", "srtp = "+srtp);
		if(srtp != null){
			if(srtp.equals("0")){
				options = SrtpOptions.NO_SRTP;
			}else if(srtp.equals("1")){
				options = SrtpOptions.ONLY_SRTP;
			}else if(srtp.equals("2")){
				options = SrtpOptions.SRTP_OUTGOING;
			}
		}
		return options;
	}
	
	private void addToCodecConfiguration(String[] codecArr, int pos, CodecConfiguration.CodecConfigurationKey cck) {
		if( pos < codecArr.length ){
			CodecConfiguration cc = new CodecConfiguration(); 
			cc.setKey(cck);	cc.setValue(codecArr[pos]);
			codecConfiguration.add(cc);
		}
		
	}

	/**
	 * Null when no profile is set, unlike getType and getNetwork, whose valueOf throws when their
	 * field is null.
	 */
	public PROFILE getProfile() {
		return profile != null ? PROFILE.valueOf(profile) : null;
	}


	public void setProfile(PROFILE profile) {
		this.profile = profile.name();
	}

	
	public CODEC_TYPE getType() {
		return CODEC_TYPE.valueOf(type);
	}
	

	public String getCodecID() {
		return codecId;
	}
		
	public String getCodecName(){
			return codecname;
	}
	
	public CodecEntry.NETWORK getNetwork() {
		return CodecEntry.NETWORK.valueOf(network);
	}


	public Integer getPriority() {
		return priority;
	}


	public String getMime() {
		return mime;
	}


	public Integer getPtime() {
		return ptime;
	}

	public String getRate() {
		return clockrate;
	}
	
	/**
	 * Only the exact text OPUS/48000 gets the channel count appended, giving OPUS/48000/2; other
	 * case variants are left unchanged.
	 */
	public String getFullMime(){
		String fullMime =  mime + "/" + clockrate;
		if (fullMime.equals("OPUS/48000"))
			fullMime += "/2"; // for 2 channels
		return fullMime;
	}
	
	public Integer getPayloadType() {
		return payload;
	}


	public List<Fmtp> getFMTP() {
		return fmtp;
	}

	public List<CustomProperties> getCodecCustomProperties() {
		return codecCustomProperties;
	}


	public List<CodecConfiguration> getCodecConfigurationRaw() {
		return codecConfiguration;
	}
	
	/**
	 * Reverses the fmtp parsing by joining entries with ';'. An entry with a null, empty or EMPTY
	 * key is written as its value alone, so [('', 'b'), ('mode', '30')] gives 'b;mode=30'. A null
	 * fmtp list gives null, and an empty list gives an empty string.
	 */
	public String getFMTPAsString(){
		if(fmtp == null)
			return null;
		StringBuilder fmtpString = new StringBuilder();
        for (Fmtp fmtpEntry : fmtp) {
        	Log.d(TAG, "fmtpEntry key: " + fmtpEntry.getKey());
        	Log.d(TAG, "fmtpEntry value: " + fmtpEntry.getValue());
        	if(fmtpString.length()>0){
        		fmtpString.append(";");
        	}
        	if(fmtpEntry.getKey() == null || fmtpEntry.getKey().equals("") || fmtpEntry.getKey().equals("EMPTY")){
        		if(fmtpEntry.getValue() != null)
        			fmtpString.append(fmtpEntry.getValue());
        	}
        	else{
        		fmtpString.append(fmtpEntry.getKey());
        		fmtpString.append("=");
        		fmtpString.append(fmtpEntry.getValue());
        	}
        }
        return fmtpString.toString();
	}

	
	/**
	 * This and the other int getters return -1 when the key is absent or its value is not an
	 * integer.
	 */
	public int getInitialBitrate() {
		return getCodecConfigurationAsIntegerByKey(CodecConfiguration.CodecConfigurationKey.initialBitRate);		
	}
	public int getMinBitrate() {
		return getCodecConfigurationAsIntegerByKey(CodecConfiguration.CodecConfigurationKey.minBitRate);		
	}
	
	public int getRedundancyLevel() {
		return getCodecConfigurationAsIntegerByKey(CodecConfiguration.CodecConfigurationKey.redundancyLevel);		
	}

	
	public int getMaxBitrate() {
		return getCodecConfigurationAsIntegerByKey(CodecConfiguration.CodecConfigurationKey.maxAverageBitrate);
		
	}
	
	/**
	 * Boolean.parseBoolean gives true only for 'true' in any case; a missing value gives false.
	 */
	public boolean getCodecControl() {
		return getCodecConfigurationAsBooleanByKey(CodecConfiguration.CodecConfigurationKey.voiceEnhancement);
		
	}
	public int getMaxFecLevel() {
		return getCodecConfigurationAsIntegerByKey(CodecConfiguration.CodecConfigurationKey.maxFEClevel);
		
	}
	
	/**
	 * Value 2 gives TMMBR only when the profile is AVPF, SAVPF or unset.
	 */
	public RTP_FEEDBACK getRTPFeedback() {
		// A missing or non-numeric value (-1) gives NONE.
		int tmp = getCodecConfigurationAsIntegerByKey(CodecConfiguration.CodecConfigurationKey.rtpFeedback);
		if(tmp == 1)
			return RTP_FEEDBACK.RTCP;
		else if(tmp == 2){
			if(getProfile() != PROFILE.AVP && getProfile() != PROFILE.SAVP)
				return RTP_FEEDBACK.TMMBR;
			Log.d(TAG, "Codec feedback set to " + RTP_FEEDBACK.TMMBR + " but the profile is not AVPF or SAVPF, therefore feedback is disabled");
			return RTP_FEEDBACK.NONE;
		}
		else
			return RTP_FEEDBACK.NONE;
	}


	private boolean getCodecConfigurationAsBooleanByKey(CodecConfiguration.CodecConfigurationKey key) {
		try{
			String tmp = getCodecConfigurationByKey(key);
			return Boolean.parseBoolean(tmp);
		}catch(Exception e){
			Log.d(TAG, "Max fec level is not an integer");
		}
		return false;		
	}


	private int getCodecConfigurationAsIntegerByKey(
			CodecConfiguration.CodecConfigurationKey key) {
		try{
			String tmp = getCodecConfigurationByKey(key);
			return Integer.parseInt(tmp);
		}catch(Exception e){
			Log.d(TAG, "Max fec level is not an integer");
			return -1;
		}
	}

	
	/**
	 * Returns the first entry in list order whose key matches; null when there is no configuration
	 * or no such key.
	 */
	private String getCodecConfigurationByKey(CodecConfiguration.CodecConfigurationKey key) {
		String value = null;
		if(codecConfiguration != null){
			for (CodecConfiguration codecConf : codecConfiguration) {
				if(key.equals(codecConf.getKey())){
					value = codecConf.getValue();
					break;
				}
			}
		}
		return value;
	}


	/**
	 * Null rather than empty when there is no configuration list. A key listed twice keeps its
	 * last value here, whereas getCodecConfigurationByKey returns the first.
	 */
	public Map<CodecConfiguration.CodecConfigurationKey, String> getCodecConfigurationMap(){
		Map<CodecConfiguration.CodecConfigurationKey, String> map = null;
		if(codecConfiguration != null){
			map = new HashMap<CodecConfiguration.CodecConfigurationKey, String>();
			for (CodecConfiguration codecConfigurationEntry : codecConfiguration) {
				map.put(codecConfigurationEntry.getKey(), codecConfigurationEntry.getValue());
			}
		}
		return map;
	}

	
	/**
	 * Explicit names, when set, must be SRTP constant names. Otherwise the srtp_crypto_suites
	 * resource is read: AES_CM_128_HMAC_SHA1_32 maps to HMAC_32 and any other name to HMAC_80.
	 * Each resource name must also be a CryptoAttr.Suite constant, since valueOf is called for
	 * logging. Order is kept, and an empty result gives null.
	 */
	public CryptoAttr.Suite[] getSrtpCryptoSuites() {

		srtpList.clear();
		if (srtpCryptoSuiteArray != null) {
			for(String srtp: srtpCryptoSuiteArray){
				srtpList.add(SRTP.valueOf(srtp));
			}

		}
		else {
			String[] suites =  AndroidAdapter.getContext().getResources().getStringArray(R.array.srtp_crypto_suites);
			com.oblezo.mvutil.Log.d(TAG,"Suites length = : "+suites.length);
			for(int j=0;j<suites.length;j++){
				com.oblezo.mvutil.Log.d(TAG,"newSuites = "+CryptoAttr.Suite.valueOf(suites[j]));
				
				if(suites[j].equals("AES_CM_128_HMAC_SHA1_32"))
					srtpList.add(SRTP.HMAC_32);
				else
					srtpList.add(SRTP.HMAC_80);
					
				
			}
			
		}

		srtpList = srtpList;
		CryptoAttr.Suite[] cryptSuites = null;
		if(srtpList.size() == 0)
			return cryptSuites;
		cryptSuites = new CryptoAttr.Suite[srtpList.size()];
		for (int i = 0; i < srtpList.size(); i++) {
			
			switch (srtpList.get(i)) {
			case HMAC_32:
				cryptSuites[i] = CryptoAttr.Suite.AES_CM_128_HMAC_SHA1_32;
			break;
			case HMAC_80:
				cryptSuites[i] = CryptoAttr.Suite.AES_CM_128_HMAC_SHA1_80;
			break;

			default:
				break;
			}
		}
		return cryptSuites;
	
	}
	
	
	
	/**
	 * True only when a configuration list exists and redundancyLevel parses to a number above 0; a
	 * missing or non-numeric level keeps -1 and gives false.
	 */
	public boolean isRedundancyCodecEnabled(){
		int redLevel = -1;
		boolean isEnabled = false;
		if(getCodecConfigurationMap() != null){
			try{
				redLevel = Integer.parseInt(getCodecConfigurationMap().get(CodecConfiguration.CodecConfigurationKey.redundancyLevel));
			}catch(Exception e){
				Log.d("CodecEntry","redundancy level is not an integer: "+getCodecConfigurationMap().get(CodecConfiguration.CodecConfigurationKey.redundancyLevel));
			}
			if(redLevel > 0){
				isEnabled = true;
			}
			else{
				isEnabled = false;
			}
		}
		return isEnabled;
	}
	public enum PROFILE{
		AVP,
		AVPF,
		SAVP,
		SAVPF
	}
	
	public enum NETWORK{
		_3G,
		_WIFI,
		_GLOBAL
	}
	public enum CODEC_TYPE{
		AUDIO,
		VIDEO,
		DTMF
	}
	public enum RTP_FEEDBACK{
		NONE ,
		RTCP,
		TMMBR
	}
	public enum SRTP {
		HMAC_32 , HMAC_80
	}
	/**
	 * Produced by getSrtpLevel; any option except NO_SRTP turns SRTP on in isSRTPEnabled.
	 */
	public enum SrtpOptions{
		NO_SRTP,
		ONLY_SRTP,
		SRTP_OUTGOING
	}


	/**
	 * Two entries are equal when mime, clock rate and network match; profile, payload, ptime and
	 * configuration are ignored. The other entry's mime, rate and network must be set, because
	 * they are dereferenced.
	 */
	@Override
	public boolean equals(Object o) {
			
		return o instanceof CodecEntry ? 
				((CodecEntry)o).getMime().equals(mime) && 
				((CodecEntry)o).getRate().equals(clockrate) &&
				((CodecEntry)o).getNetwork().name().equals(network): super.equals(o);	
	}
}
