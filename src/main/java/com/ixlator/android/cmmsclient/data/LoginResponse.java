/*
 * Parses a login reply into the user id, several rule and resource lists, codec and audio
 * settings, override number lists, a balance and a configuration version. The constructor reads
 * each key in turn. Four list keys accept either a single object or an array, and each found
 * element is wrapped in its model class. Resources and services are exposed read-only, while the
 * other lists are returned as the live mutable lists. The two serializers output only a subset of
 * the parsed data, and they differ: toJsonObject includes currentBalance, and toJsonString omits
 * it and escapes slashes.
 */
package com.ixlator.android.cmmsclient.data;

import com.ixlator.android.cmmsclient.http.BaseJsonObjectWithAttributes;
import com.ixlator.android.cmmsclient.http.Jsonable;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class LoginResponse extends BaseJsonObjectWithAttributes implements Jsonable {

	private final long userId;
	/**
	 * Filled only by the constructor; the getters hand out unmodifiable views of this list and
	 * services.
	 */
	private final List<ResourceAllocation> resources = new ArrayList<ResourceAllocation>();
	private final List<ServiceDefinition> services = new ArrayList<ServiceDefinition>();
	private final List<NumberManipulationRules> nmr = new ArrayList<NumberManipulationRules>();
	private final List<ClientVoipPolicyRule> voipPolicyRules = new ArrayList<ClientVoipPolicyRule>();
	private final List<String> overrideMobileList = new ArrayList<String>();
	private final List<String> overrideVoipList = new ArrayList<String>();
	/**
	 * Filled from the JSON key "overrideSmsList" and exposed through getOverrideSMSList.
	 */
	private final List<String> smsOverrideList = new ArrayList<String>(); 

	/**
	 * Both are the toString of whatever value was found, or "" when the key is absent, so they are
	 * never null.
	 */
	private final String prioritizedCodecs;
	private final String audioConfiguration;
	private final BalanceInformation currentBalance;
	private final String clientConfigurationVersion;

	/**
	 * Attributes are read last, after every typed field has been parsed.
	 */
	LoginResponse(final JSONObject jsonObject) throws JSONException {
		super("attributes");
		this.userId = getJsonLongValue(jsonObject, "userId");
		Object tmpObj;
		
		// each of these entries may be a single object or an array of objects
		tmpObj =  getObjectValue(jsonObject, "resources");
		// A lone object becomes a one-element list; any other non-null value is treated as a
		// JSONArray. For example, [{..},{..}] gives two ResourceAllocation entries.
		if (tmpObj != null) {
			if (tmpObj instanceof JSONObject) {
				final JSONObject tmp = (JSONObject) tmpObj;
				final ResourceAllocation resource = new ResourceAllocation(tmp);
				resources.add(resource);
			} else {
				final JSONArray jsonArray = (JSONArray) tmpObj;
				for (int i = 0; i < jsonArray.length(); i++) {
					final JSONObject resourceJsonObject = jsonArray.getJSONObject(i);
					final ResourceAllocation resource = new ResourceAllocation(resourceJsonObject);
					resources.add(resource);
				}
			}
		}
		
		tmpObj = getObjectValue(jsonObject, "services");
		if (tmpObj != null) {
			if (tmpObj instanceof JSONObject) {
				final JSONObject tmp = (JSONObject) tmpObj;
				final ServiceDefinition service = new ServiceDefinition(tmp);
				services.add(service);
			} else {
				final JSONArray jsonArray = (JSONArray) tmpObj;
				for (int i = 0; i < jsonArray.length(); i++) {
					final JSONObject jsonObject2 = jsonArray.getJSONObject(i);
					final ServiceDefinition service = new ServiceDefinition(jsonObject2);
					services.add(service);
				}
			}
		}
		
		tmpObj = getObjectValue(jsonObject, "numberManipulationRules");
		if (tmpObj != null) {
			if (tmpObj instanceof JSONObject) {
				final JSONObject tmp = (JSONObject) tmpObj;
				final NumberManipulationRules nmr = new NumberManipulationRules(tmp);
				this.nmr.add(nmr);
			} else {
				final JSONArray jsonArray = (JSONArray) tmpObj;
				for (int i = 0; i < jsonArray.length(); i++) {
					final JSONObject jsonObject2 = jsonArray.getJSONObject(i);
					final NumberManipulationRules nmr = new NumberManipulationRules(jsonObject2);
					this.nmr.add(nmr);
				}
			}
		}
		
		tmpObj = getObjectValue(jsonObject, "voipPolicyRules");
		if (tmpObj != null) {
			if (tmpObj instanceof JSONObject) {
				final JSONObject tmp = (JSONObject) tmpObj;
				final ClientVoipPolicyRule voipPolicyRule = new ClientVoipPolicyRule(tmp);
				// Adds through the getter, which works because getVoipPolicyRules returns the
				// backing list itself.
				this.getVoipPolicyRules().add(voipPolicyRule);
			} else {
				final JSONArray jsonArray = (JSONArray) tmpObj;
				for (int i = 0; i < jsonArray.length(); i++) {
					final JSONObject jsonObject2 = jsonArray.getJSONObject(i);
					final ClientVoipPolicyRule voipPolicyRule = new ClientVoipPolicyRule(jsonObject2);
					this.getVoipPolicyRules().add(voipPolicyRule);
				}
			}
		}

		tmpObj = getObjectValue(jsonObject, "prioritizedCodecs");
		if (tmpObj != null) {
			this.prioritizedCodecs = tmpObj.toString();
		} else {
			this.prioritizedCodecs = "";
		}

		tmpObj = getObjectValue(jsonObject, "audioConfiguration");
		if (tmpObj != null) {
			this.audioConfiguration = tmpObj.toString();
		} else {
			this.audioConfiguration = "";
		}

		// These three keys must hold arrays; each element is read with getString, so numbers
		// become their text form.
		if ((tmpObj = getObjectValue(jsonObject, "overrideVoipList")) != null) {
			final JSONArray jsonArrayList = (JSONArray) tmpObj;
			for (int i = 0; i < jsonArrayList.length(); i++) {
				getOverrideVoipList().add(jsonArrayList.getString(i));
			}
		}

		if ((tmpObj = getObjectValue(jsonObject, "overrideMobileList")) != null) {
			final JSONArray jsonArrayList = (JSONArray) tmpObj;
			for (int i = 0; i < jsonArrayList.length(); i++) {
				getOverrideMobileList().add(jsonArrayList.getString(i));
			}
		}
		
		if ((tmpObj = getObjectValue(jsonObject, "overrideSmsList")) != null) {
			final JSONArray jsonArrayList = (JSONArray) tmpObj;
			for (int i = 0; i < jsonArrayList.length(); i++) {
				getOverrideSMSList().add(jsonArrayList.getString(i));
			}
		}
		
		// The balance is built from whatever getJsonObjectValue returns, with no check on it here.
		final JSONObject jsonObject2 = getJsonObjectValue(jsonObject, "currentBalance");
		this.currentBalance = new BalanceInformation(jsonObject2);
		// The JSON key is "configurationVersion", while the field and getter say
		// clientConfigurationVersion.
		this.clientConfigurationVersion = getJsonStringValue(jsonObject, "configurationVersion");
		this.readAttributes(jsonObject);
	}

	/**
	 * Returns the backing list, so callers can modify it.
	 */
	public List<NumberManipulationRules> getNmr() {
		return nmr;
	}
	
	long getUserId() {
		return userId;
	}

	/**
	 * The view blocks modification by callers, but the constructor's additions are still visible
	 * through it.
	 */
	List<ResourceAllocation> getResources() {
		return Collections.unmodifiableList(resources);
	}

	List<ServiceDefinition> getServices() {
		return Collections.unmodifiableList(services);
	}

	BalanceInformation getCurrentBalance() {
		return currentBalance;
	}
	
	public String getClientConfigurationVersion() {
		return clientConfigurationVersion;
	}

	@Override
	public JSONObject toJsonObject() throws JSONException {
		final JSONObject jsonObject = new JSONObject();
		jsonObject.put("userId", userId);
		this.writeList(jsonObject, "resources", resources);
		this.writeList(jsonObject, "services", services);
		this.writeList(jsonObject, "voipPolicyRules", getVoipPolicyRules());
		jsonObject.put("currentBalance", currentBalance);
		this.writeAttributes(jsonObject);
		return jsonObject;
	}

	@Override
	public String toJsonString() throws JSONException {
		final StringBuilder sb = new StringBuilder();
		sb.append("{\"userId\":").append(userId);
		if (!resources.isEmpty()) {
			sb.append(",\"resources\":");
			sb.append(jsonCollectionStr(resources, true));
		}
		if (!services.isEmpty()) {
			sb.append(",\"services\":");
			sb.append(jsonCollectionStr(services, true));
		}
		if (!getVoipPolicyRules().isEmpty()) {
			sb.append(",\"voipPolicyRules\":");
			sb.append(jsonCollectionStr(getVoipPolicyRules(), true));
		}
		this.attributesToJsonString(sb);
		sb.append("}");
		// Escapes every slash in the finished text, including those inside values; for example,
		// "a/b" becomes "a\/b".
		return sb.toString().replace("/", "\\/");
	}

	@Override
	public String toString() {
		final StringBuilder sb = new StringBuilder();
		sb.append("LoginResponse");
		sb.append("{userId=").append(userId);
		sb.append(", resources=").append(resources);
		sb.append(", services=").append(services);
		sb.append(", nmr='").append(nmr).append('\'');
		sb.append(", voipPolicyRules='").append(getVoipPolicyRules()).append('\'');
		sb.append(", currentBalance=").append(currentBalance);
		sb.append(", ").append(attributesKey).append("=").append(attributes);
		sb.append('}');
		return sb.toString();
	}

	public List<ClientVoipPolicyRule> getVoipPolicyRules() {
		return voipPolicyRules;
	}

	public String getPrioritizedCodecs() {
		return prioritizedCodecs;
	}

	public String getAudioConfiguration() {
		return audioConfiguration;
	}

	/**
	 * Returns the backing list, which the constructor fills through this getter.
	 */
	public List<String> getOverrideVoipList() {
		return overrideVoipList;
	}

	public List<String> getOverrideMobileList() {
		return overrideMobileList;
	}

	public List<String> getOverrideSMSList() {
		return smsOverrideList;
	}

}
