/*
 * Holds the result of a login call: resource allocations, service definitions, number manipulation
 * rules, a balance, string attributes, VoIP policy rules, three override number lists and two
 * configuration strings. Both constructors copy each passed collection into a final container
 * owned by this object, so later adds or removes on the caller's lists don't show here. The two
 * constructors differ only in voipPolicyRules, which the shorter one leaves empty. Resources,
 * services and nmr come back as read-only views, while attributes, policy rules and override lists
 * are handed out live and callers can change them.
 */
package com.ixlator.android.cmmsclient.api;

import com.ixlator.android.cmmsclient.data.ClientVoipPolicyRule;
import com.ixlator.android.cmmsclient.data.NumberManipulationRules;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CmmsApiLoginResponse extends BaseCmmsObject {

    /**
     * Each container is created empty with the object and is only ever filled, never replaced,
     * since the fields are final.
     */
    private final List<CmmsApiResourceAllocation> resources = new ArrayList<>();
    private final List<CmmsApiServiceDefinition> services = new ArrayList<>();
    private final List<NumberManipulationRules> nmr = new ArrayList<>();
    private final Map<String, String> attributes = new HashMap<>();
    private final List<ClientVoipPolicyRule> voipPolicyRules = new ArrayList<>();
    private final List<String> overrideMobileList = new ArrayList<>();
    private final List<String> overrideSMSList = new ArrayList<>();
    private final List<String> overrideVoipList = new ArrayList<>();
    private final CmmsApiBalanceInformation currentBalance;
    private final String prioritizedCodecs;
    private final String audioConfiguration;

    /**
     * Every collection argument must be non-null, because addAll and putAll throw
     * NullPointerException on null; currentBalance and the two strings are stored as given and may
     * be null.
     */
    public CmmsApiLoginResponse(List<CmmsApiResourceAllocation> resources,
                                List<CmmsApiServiceDefinition> services,
                                List<NumberManipulationRules> nmr,
                                CmmsApiBalanceInformation currentBalance,
                                Map<String, String> attributes,
                                List<String> overrideVoipList,
                                List<String> overrideMobileList,
                                List<String> overrideSMSList,
                                String prioritizedCodecs, String audioConfiguration) {
        this.resources.addAll(resources);
        this.services.addAll(services);
        this.currentBalance = currentBalance;
        this.attributes.putAll(attributes);
        this.nmr.addAll(nmr);
        // Filling through the getters works because they return the fields themselves, not copies.
        getOverrideVoipList().addAll(overrideVoipList);
        getOverrideMobileList().addAll(overrideMobileList);
        getOverrideSMSList().addAll(overrideSMSList);
        this.prioritizedCodecs = prioritizedCodecs;
        this.audioConfiguration = audioConfiguration;
    }

    /**
     * Same steps as the ten-argument constructor, plus a copy of voipPolicyRules, which is passed
     * sixth, between attributes and overrideVoipList.
     */
    public CmmsApiLoginResponse(List<CmmsApiResourceAllocation> resources,
                                List<CmmsApiServiceDefinition> services,
                                List<NumberManipulationRules> nmr,
                                CmmsApiBalanceInformation currentBalance,
                                Map<String, String> attributes,
                                List<ClientVoipPolicyRule> voipPolicyRules,
                                List<String> overrideVoipList,
                                List<String> overrideMobileList,
                                List<String> overrideSMSList,
                                String prioritizedCodecs, String audioConfiguration) {
        this.resources.addAll(resources);
        this.services.addAll(services);
        this.currentBalance = currentBalance;
        this.attributes.putAll(attributes);
        this.nmr.addAll(nmr);
        getOverrideVoipList().addAll(overrideVoipList);
        getOverrideMobileList().addAll(overrideMobileList);
        getOverrideSMSList().addAll(overrideSMSList);
        getVoipPolicyRules().addAll(voipPolicyRules);
        this.prioritizedCodecs = prioritizedCodecs;
        this.audioConfiguration = audioConfiguration;
    }

    /**
     * Read-only view over the field; adding through it throws UnsupportedOperationException.
     */
    public List<CmmsApiResourceAllocation> getResources() {
        return Collections.unmodifiableList(resources);
    }

    public List<CmmsApiServiceDefinition> getServices() {
        return Collections.unmodifiableList(services);
    }

    public List<NumberManipulationRules> getNmr() {
        return Collections.unmodifiableList(nmr);
    }

    public CmmsApiBalanceInformation getCurrentBalance() {
        return currentBalance;
    }

    /**
     * Returns null both for an absent key and for a key stored with a null value.
     */
    public String getAttribute(String key) {
        return attributes.get(key);
    }

    /**
     * Returns the live map, so a caller's put here changes what getAttribute returns afterwards.
     */
    public Map<String, String> getAttributes() {
        return attributes;
    }

    /**
     * Covers only resources, services, nmr, balance and attributes; policy rules, override lists
     * and the two strings don't appear.
     */
    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder();
        sb.append("CmmsApiLoginResponse");
        sb.append("{resources='").append(resources).append('\'');
        sb.append(", services='").append(services).append('\'');
        sb.append(", nmr='").append(nmr).append('\'');
        sb.append(", currentBalance='").append(currentBalance).append('\'');
        sb.append(", attributes='").append(attributes).append('\'');
        sb.append('}');
        return sb.toString();
    }

    /**
     * Live list, also used by the second constructor to store its copy.
     */
    public List<ClientVoipPolicyRule> getVoipPolicyRules() {
        return voipPolicyRules;
    }

    public String getPrioritizedCodecs() {
        return prioritizedCodecs;
    }

    public String getAudioConfiguration() {
        return audioConfiguration;
    }

    public List<String> getOverrideMobileList() {
        return overrideMobileList;
    }

    public List<String> getOverrideSMSList() {
        return overrideSMSList;
    }

    public List<String> getOverrideVoipList() {
        return overrideVoipList;
    }
}
