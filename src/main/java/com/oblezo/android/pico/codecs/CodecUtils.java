/*
 * Builds and caches the client's codec priority list and audio settings, and loads codec lists for
 * stand-alone use from Android string-array resources. getPrioritizedCodecs fills a static list
 * once. It uses the CMS codecs attribute when that yields entries, and otherwise the logged-in
 * client configuration. It then copies fields from a bundled Codecs.json asset into matching
 * entries. getAudioConfiguration caches key/value pairs in the same way, falling back to single
 * CMS flags. The typed getters search that cached list and return defaults when a key is absent or
 * unparsable.
 */
package com.oblezo.android.pico.codecs;

import com.google.gson.Gson;
import com.oblezo.android.infra.AndroidAdapter;
import com.oblezo.android.media.VideoCodec;
import com.oblezo.android.pico.login.LoginManager;
import com.oblezo.android.pico.paltel.CmsCmmsAttribute;
import com.oblezo.miniphone.Phone;
import com.oblezo.mvutil.Log;
import com.oblezo.sdp.util.SupportedCodec;
import com.oblezo.ws.hostlynx.services.distribution.client.base.BCodec;
import com.oblezo.ws.hostlynx.services.distribution.client.base.BSimplifiedBasicClientConfiguration;
import com.oblezo.ws.manager.CmsAttributeWrapper;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

public class CodecUtils {

	private static final String TAG = "NewCodecUtils";

	/**
	 * Stays null until the first getPrioritizedCodecs call; after that it is returned as-is and
	 * never rebuilt by this class.
	 */
	private static List<CodecEntry> codecEntries;

	/**
	 * Filled lazily by getAudioConfiguration or replaced wholesale by setAudioConfiguration; the
	 * typed getters read it without loading it.
	 */
	private static List<AudioConfiguration> audioConfigurationList;

	// Audio configuration keys
	private static final String DEFAULT_SDP_PTIME = "defaultSdpPtime";
	private static final String ENABLE_REMOTE_PTIME = "enableRemotePtime";
	private static final String AUDIO_RECORD = "audioRecord";
	private static final String RECORD_LOCATIONS = "recordLocations";

	public static List<CodecEntry> getPrioritizedCodecs() {
		if (codecEntries == null) {

			Log.d(TAG, "prioritizedCodecs is null, setting from CMMS json");

			PrioritizedCodecs[] prioritizedCodecs = CmsAttributeWrapper.getInstance().getGson(CmsCmmsAttribute.CODECS_ATTRIBUTE, PrioritizedCodecs[].class);

			if (prioritizedCodecs == null || prioritizedCodecs.length == 0) {
				Log.d(TAG, "setting from CMMS failed, setting from attributes");

				BSimplifiedBasicClientConfiguration cc = LoginManager.getClrw().getCc();
				codecEntries = originalCodecAdapter(cc);
			} else {
				codecEntries = prioritizedToEntry(prioritizedCodecs);
			}
			// Runs on both paths and only after codecEntries is assigned, because it walks that
			// list and updates the entries in place.
			compareAndSet();

		}
		return codecEntries;
	}

	/**
	 * Splits entries into WiFi and all other networks, each in a TreeMap keyed by priority, so
	 * iteration is ascending and a repeated priority keeps only the last entry. Each group is then
	 * renumbered from 0 and WiFi entries come first in the result. For example, WiFi priorities 5,
	 * 2 and 9 end up in the order 2, 5, 9 with new priorities 0, 1, 2.
	 */
	private static List<CodecEntry> prioritizedToEntry(PrioritizedCodecs[] prioritizedCodecs) {
		List<CodecEntry> codecEntryList = new ArrayList<CodecEntry>();
		// sort the prioritizedCodecs array
		// Create a map of TreeMap<Integer priority, PrioritizedCodecs
		// prioritizedCodecs> with the prioritized code
		TreeMap<Integer, CodecEntry> tmpMapWifi = new TreeMap<Integer, CodecEntry>();
		TreeMap<Integer, CodecEntry> tmpMap3G = new TreeMap<Integer, CodecEntry>();

		for (PrioritizedCodecs pc : prioritizedCodecs) {
			if (pc.getCodecEntry().getNetwork() == CodecEntry.NETWORK._WIFI) {
				tmpMapWifi.put(pc.getPriority(), pc.getCodecEntry());
			} else {
				tmpMap3G.put(pc.getPriority(), pc.getCodecEntry());
			}

		}

		// Copy the map to codecEntryList -> Should be ordered according to the
		// priority
		Set<Map.Entry<Integer, CodecEntry>> wifiSet = tmpMapWifi.entrySet();
		Iterator<Map.Entry<Integer, CodecEntry>> wifiIterator = wifiSet.iterator();
		int i = 0;
		while (wifiIterator.hasNext()) {
			Map.Entry<Integer, CodecEntry> mentry = wifiIterator.next();
			CodecEntry entry = mentry.getValue();
			// Renumbering mutates the CodecEntry objects taken from the input array rather than
			// copies.
			entry.setPriority(i++);
			codecEntryList.add(entry);
		}

		Set<Map.Entry<Integer, CodecEntry>> threeGset = tmpMap3G.entrySet();
		Iterator<Map.Entry<Integer, CodecEntry>> threeGIterator = threeGset.iterator();
		i = 0;
		while (threeGIterator.hasNext()) {
			Map.Entry<Integer, CodecEntry> mentry = threeGIterator.next();
			CodecEntry entry = mentry.getValue();
			entry.setPriority(i++);
			codecEntryList.add(entry);
		}
		return codecEntryList;

	}

	/**
	 * Each CMS item is copied into a new AudioConfiguration built from its key and value. The
	 * fallback adapter reads codecEntries when the SDP ptime flag is enabled, so
	 * getPrioritizedCodecs is expected to have run first.
	 */
	public static List<AudioConfiguration> getAudioConfiguration() {
		if (audioConfigurationList == null) {
			AudioConfiguration[] tmpAudioConfiguration = CmsAttributeWrapper.getInstance().getGson(CmsCmmsAttribute.AUDIO_CONFIGURATION, AudioConfiguration[].class);

			if (tmpAudioConfiguration == null || tmpAudioConfiguration.length == 0) {
				Log.d(TAG, "setting from CMMS failed, setting from attributes");
				audioConfigurationList = originalAudioConfigurationAdapter();
			} else {
				audioConfigurationList = new ArrayList<AudioConfiguration>();
				AudioConfiguration configuration;
				for (int i = 0; i < tmpAudioConfiguration.length; i++) {
					configuration = new AudioConfiguration(tmpAudioConfiguration[i].getKey(), tmpAudioConfiguration[i]
							.getValue());
					audioConfigurationList.add(configuration);
				}
			}
		}
		return audioConfigurationList;
	}

	/**
	 * Boolean.parseBoolean maps null or any text other than "true" (ignoring case) to false, so a
	 * missing key disables recording.
	 */
	public static boolean getEnableAudioRecord() {
		String tmp = null;
		boolean enable = false;
		try {
			tmp = getAudioConfigurationValue(AUDIO_RECORD);
			enable = Boolean.parseBoolean(tmp);
		} catch (Exception e) {
			Log.d(TAG, "Enable audio record not set");
		}
		return enable;
	}

	public static String getRecordLocations() {
		return getAudioConfigurationValue(RECORD_LOCATIONS);
	}

	/**
	 * Returns true only for a stored "true" in any case; a missing key yields false because
	 * parseBoolean treats null as false, replacing the initial value.
	 */
	public static boolean getEnableRemotePtime() {
		String tmp = null;
		boolean enableRemotePtime = true;
		try {
			tmp = getAudioConfigurationValue(ENABLE_REMOTE_PTIME);
			enableRemotePtime = Boolean.parseBoolean(tmp);
		} catch (Exception e) {
			Log.d(TAG, "Enable remote ptime not set");
		}
		return enableRemotePtime;
	}

	/**
	 * parseInt throws on a null or non-numeric value, so an absent key falls back to -1; a stored
	 * "20" returns 20.
	 */
	public static int getDefaultSDPPtime() {
		String tmp = null;
		int DefaultSdpPtime = -1;
		try {
			tmp = getAudioConfigurationValue(DEFAULT_SDP_PTIME);
			DefaultSdpPtime = Integer.parseInt(tmp);
		} catch (Exception e) {
			Log.d(TAG, "Default SDP time not set");
		}
		return DefaultSdpPtime;
	}

	/**
	 * Returns the value of the first entry whose key matches. It returns null when the key is
	 * null, the list has not been loaded yet, or nothing matches.
	 */
	private static String getAudioConfigurationValue(String key) {
		String s = null;
		if (key != null && audioConfigurationList != null) {
			for (AudioConfiguration conf : audioConfigurationList) {
				if (key.equals(conf.getKey())) {
					s = conf.getValue();
					break;
				}
			}
		}
		return s;
	}

	public static void setAudioConfiguration(List<AudioConfiguration> audioConfiguration) {
		CodecUtils.audioConfigurationList = audioConfiguration;
	}

	/**
	 * Rebuilds the audio settings from individual CMS attributes, using the same keys that the
	 * typed getters look up.
	 */
	public static List<AudioConfiguration> originalAudioConfigurationAdapter() {
		ArrayList<AudioConfiguration> tmpList = new ArrayList<AudioConfiguration>();

		// Default SDP ptime
		if (CmsAttributeWrapper.getInstance().getBoolean(CmsCmmsAttribute.CMS_ENABLE_SDP_PTIME))
			for (CodecEntry entry : codecEntries) {
				// The first entry in codecEntries order with a positive ptime supplies the
				// default; if none has one, the key is left out and getDefaultSDPPtime returns -1.
				if (entry.getPtime() > 0) {
					tmpList.add(new AudioConfiguration(DEFAULT_SDP_PTIME, entry.getPtime() + ""));
					break;
				}
			}

		// Enable remote ptime
		if (CmsAttributeWrapper.getInstance().getBoolean(CmsCmmsAttribute.CMS_ENABLE_REMOTE_PTIME)) {
			// Remote ptime is always written, as "true" or "false". Audio record and record
			// locations are added only when enabled or non-empty.
			tmpList.add(new AudioConfiguration(ENABLE_REMOTE_PTIME, "true"));
		} else {
			tmpList.add(new AudioConfiguration(ENABLE_REMOTE_PTIME, "false"));
		}

		// Audio record
		if (CmsAttributeWrapper.getInstance().getBoolean(CmsCmmsAttribute.AUDIO_RECORD_ENABLED)) {
			tmpList.add(new AudioConfiguration(AUDIO_RECORD, "true"));
		}

		// location
		String recordLocation = CmsAttributeWrapper.getInstance().getString(CmsCmmsAttribute.AUDIO_RECORD_LOCATIONS);
		if (recordLocation != null && !recordLocation.equals("")) {
			tmpList.add(new AudioConfiguration(RECORD_LOCATIONS, recordLocation));
		}
		return tmpList;
	}

	/**
	 * Concatenates global, then 3G, then WiFi lists, tagging each entry with its network;
	 * priorities restart at 0 within each list.
	 */
	public static List<CodecEntry> originalCodecAdapter(BSimplifiedBasicClientConfiguration cc) {
		List<CodecEntry> codecEntryList = new ArrayList<CodecEntry>();

		codecEntryList.addAll(Arrays.asList(originalCodecAdapterList(cc.getCp(), CodecEntry.NETWORK._GLOBAL)));
		codecEntryList.addAll(Arrays.asList(originalCodecAdapterList(cc.getCp3G(), CodecEntry.NETWORK._3G)));
		codecEntryList.addAll(Arrays.asList(originalCodecAdapterList(cc.getCpWifi(), CodecEntry.NETWORK._WIFI)));

		return codecEntryList;

	}

	/**
	 * Priority equals the position in the source list, so the third BCodec gets priority 2.
	 */
	public static CodecEntry[] originalCodecAdapterList(List<BCodec> bc, CodecEntry.NETWORK network) {

		CodecEntry[] codecEntry = new CodecEntry[bc.size()];
		for (int i = 0; i < bc.size(); i++) {
			codecEntry[i] = new CodecEntry();
			codecEntry[i].setFromBCodec(bc.get(i), network);
			codecEntry[i].setPriority(i);

		}
		return codecEntry;
	}

	/**
	 * Reads the bundled Codecs.json asset, orders it the same way as the CMS data, and overlays
	 * matching local definitions onto the cached entries. If reading fails, json stays null, Gson
	 * returns null, and the method returns without changes.
	 */
	private static void compareAndSet() {
		String json = null;
		try {
			InputStream is = AndroidAdapter.getContext().getAssets().open("Codecs.json");
			int size = is.available();
			byte[] buffer = new byte[size];
			is.read(buffer);
			is.close();
			json = new String(buffer, "UTF-8");
		} catch (IOException ex) {
			ex.printStackTrace();
		}

		Gson gson = new Gson();
		PrioritizedCodecs[] prioritizedCodecs = gson.fromJson(json, PrioritizedCodecs[].class);
		if (prioritizedCodecs == null)
			return;

		List<CodecEntry> localCodecs = prioritizedToEntry(prioritizedCodecs);

		for (CodecEntry remoteCodec : codecEntries) {
			// indexOf relies on CodecEntry.equals and picks the first equal local entry; unmatched
			// remote entries are left untouched.
			int index = localCodecs.indexOf(remoteCodec);
			if (index != -1) {
				remoteCodec.setFromLocal(localCodecs.get(index));
			}
		}
	}

	/**
	 * Sets the supported codec list and DTMF codec according to the codec list
	 * that is configured in the given string-array resource
	 * 
	 * If there are already codecs configured in the engine, uses the current
	 * config
	 */
	// @formatter:off
	// The format is: [MIME type],[preferred-payload-id],[packetization-time],[fmtp]
	// Example:
	// <string-array name="supported-codecs">
	// <item>Opus/48000/2, 104, 0, minptime=10;stereo=1;sprop-stereo=1</item>
	// <item>G722/16000, 101, 0, null</item>
	// <item>PCMA/8000,0,0, null</item>
	// <item>PCMU/8000,8,0, null</item>
	// <item>telephone-event/8000, 96, 0, null</item>
	// </string-array>
	// @formatter:on
	public static void setCodecsForStandAlone(int key) {
		// Delegates with rtpCompression false.
		setCodecsForStandAlone(key, false);
	}

	public static void setCodecsForStandAlone(int key, boolean rtpCompression) {
		// Delegates with setSDPpTime false.
		setCodecsForStandAlone(key, rtpCompression, false);
	}

	/**
	 * Acts only when the phone has no audio codecs yet, so an engine that is already configured
	 * keeps its codecs. Entries whose MIME name contains "telephone-event" become DTMF codecs; all
	 * other entries become audio codecs in resource order.
	 */
	public static void setCodecsForStandAlone(int key, boolean rtpCompression, boolean setSDPpTime) {
		Phone phone = Phone.instance();
		if (!phone.hasSupportedAudioCodecs()) {
			int sdpDefaultpTime = -1;

			phone.clearSupportedAudioCodecs();
			phone.clearSupportedDtmfCodecs();

			List<SupportedCodec> supportedCodecs = parseSupportedCodecList(key);

			for (SupportedCodec supportedCodec : supportedCodecs) {

				if (supportedCodec.getFullMimeName().contains("telephone-event")) {
					Log.d(TAG, "Adding supported DTMF codec: " + supportedCodec.toString());
					phone.addSupportedDtmfCodec(supportedCodec);
				} else {
					Log.d(TAG, "Adding supported Audio codec: " + supportedCodec.toString());
					phone.addSupportedAudioCodec(supportedCodec);
					// Takes the ptime of the first audio codec even when it is 0. With the Opus
					// example above, the default becomes 0 rather than staying -1, so 0 is applied
					// when setSDPpTime is true.
					if (sdpDefaultpTime == -1)
						sdpDefaultpTime = supportedCodec.getPTime();
				}
			}

			if (setSDPpTime && sdpDefaultpTime != -1) {
				Log.d(TAG, "SDP default ptime is set to: " + sdpDefaultpTime);
				phone.setSupportedAudioPTime(sdpDefaultpTime);
			}
		}
	}

	/**
	 * Splits each item on commas and needs at least a MIME name and a payload type; a non-numeric
	 * payload type throws and is not caught. Ptime and fmtp are applied only when there are
	 * exactly four fields, so an fmtp containing commas leaves both unset. The literal "null"
	 * means no fmtp. For example, "PCMA/8000,0,0, null" gives PCMA/8000 with payload 0 and ptime
	 * 0.
	 */
	public static List<SupportedCodec> parseSupportedCodecList(int key) {
		List<SupportedCodec> res = new ArrayList<SupportedCodec>();
		String[] supportedCodecList = AndroidAdapter.getContext().getResources().getStringArray(key);
		for (String supportedCodecStr : supportedCodecList) {
			String[] supportedCodecFields = supportedCodecStr.split(",");
			if (supportedCodecFields.length > 1) {
				String fullMime = supportedCodecFields[0].trim();
				int preferredPt = Integer.parseInt(supportedCodecFields[1].trim());
				SupportedCodec sc = new SupportedCodec(fullMime, preferredPt);
				if (supportedCodecFields.length == 4) {
					int pTime = Integer.parseInt(supportedCodecFields[2].trim());
					String fmtp = supportedCodecFields[3].trim();
					sc.setPTime(pTime);
					if (!fmtp.equals("null"))
						sc.setFmtp(fmtp);
				}

				res.add(sc);
			} else {
				Log.w(TAG, "Skipped invalid codec configuration line: " + supportedCodecStr);
			}
		}
		return res;
	}

	/**
	 * Uses only the text before the first "/" as the enum constant name, so it must match a
	 * VideoCodec.CODEC_MIME constant exactly or valueOf throws. Every codec gets MEDIUM resolution
	 * and the preferred payload type, and fields after the second are ignored.
	 */
	public static List<VideoCodec> parseSupportedVideoCodecList(int key) {
		List<VideoCodec> res = new ArrayList<VideoCodec>();
		String[] supportedCodecList = AndroidAdapter.getContext().getResources().getStringArray(key);
		for (String supportedCodecStr : supportedCodecList) {
			String[] supportedCodecFields = supportedCodecStr.split(",");
			if (supportedCodecFields.length > 1) {
				String[] fullMime = supportedCodecFields[0].trim().split("/");
				String codecName = fullMime[0].trim();
				int preferredPt = Integer.parseInt(supportedCodecFields[1].trim());
				VideoCodec codec = new VideoCodec(VideoCodec.CODEC_MIME.valueOf(codecName), VideoCodec.CODEC_RESOLUTION.MEDIUM);
				codec.setVideoPt(preferredPt);
				res.add(codec);
			} else {
				Log.w(TAG, "Skipped invalid codec configuration line: " + supportedCodecStr);
			}
		}
		return res;
	}

}
