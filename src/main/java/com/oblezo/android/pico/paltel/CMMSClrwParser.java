/*
 * Turns a CMMS login response into the CombinedLoginResultWrapper the app consumes, copying SIP
 * credentials, XMPP, content sharing, STUN, codec, number-rule and update data into it. parse
 * fills the wrapper in a fixed order: service definitions first, then resource allocations, then
 * the free-form attribute map, and finally the log level. The resource pass relies on the service
 * pass having run, because a soft switch address from a resource is only used when no service
 * supplied one. setCodecs, getCodecPriority and getCodec turn codec attribute keys of a call
 * service into three priority-ordered codec lists.
 */
package com.oblezo.android.pico.paltel;

import com.ixlator.android.cmmsclient.api.CmmsApiLoginResponse;
import com.ixlator.android.cmmsclient.api.CmmsApiResourceAllocation;
import com.ixlator.android.cmmsclient.api.CmmsApiServiceDefinition;
import com.ixlator.android.cmmsclient.data.ClientVoipPolicyRule;
import com.ixlator.android.cmmsclient.data.CmmsApi;
import com.oblezo.android.pico.PhApp;
import com.oblezo.android.pico.preferences.Prefs2;
import com.oblezo.cmms.NumberManipulationRules;
import com.oblezo.mvutil.Log;
import com.oblezo.mvutil.enums.TransportType;
import com.oblezo.ws.hostlynx.services.distribution.DistributionEnums;
import com.oblezo.ws.hostlynx.services.distribution.client.base.BAdditionalClientConfiguration;
import com.oblezo.ws.hostlynx.services.distribution.client.base.BClientVoipPolicyRule;
import com.oblezo.ws.hostlynx.services.distribution.client.base.BCodec;
import com.oblezo.ws.hostlynx.services.distribution.client.base.BSimplifiedBasicClientConfiguration;
import com.oblezo.ws.hostlynx.services.distribution.client.base.BSipConfiguration;
import com.oblezo.ws.hostlynx.services.distribution.client.v4.ConfigurationVisibility;
import com.oblezo.ws.hostlynx.services.distribution.client.v6.CombinedLoginResultWrapper;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class CMMSClrwParser {
    
    /**
     * Fragments of codec attribute keys, which have the form codec.<name>.<suffix> or
     * codec.<3g|wifi>.<name>.<suffix>, where the suffix is attributes, configuration or priority.
     */
    private static final String CONFIGURATION = "configuration";
    private static final String PRIORITY = "priority";
    private static final String ATTRIBUTE = "attributes";
    private static final String CODEC = "codec";
    private static final String WIFI = "wifi";
    private static final String THREE_G = "3g";
    
    /**
     * Builds a fresh wrapper for each call, with the SIP configuration and field visibility nested
     * in the additional configuration. It also stores the raw login JSON in preferences and may
     * change the app log level as a side effect.
     */
    public static CombinedLoginResultWrapper parse (CmmsApiLoginResponse calr ) {
        
        // The stored JSON is only overwritten when a new one is available, so a null keeps the
        // previous value.
        String newJson = CmmsApi.getLoginJsonObject();
        if (newJson != null) {
            Prefs2.setString(Prefs2.PF.CMMS_LOGIN_JSON, newJson);
        }
         
        CombinedLoginResultWrapper clrw = new CombinedLoginResultWrapper();

        BAdditionalClientConfiguration acc = new BAdditionalClientConfiguration();
        BSipConfiguration sc = new BSipConfiguration();
        BSimplifiedBasicClientConfiguration cc = new BSimplifiedBasicClientConfiguration();

        acc.setSc(sc);

        // The SIP fields from CMMS are always marked read-only and hidden.
        acc.setFv(getFv());
        
        // Each policy rule is copied one to one, keeping mcc, mnc and the wifi and mobile-data
        // flags.
        List<BClientVoipPolicyRule> vpr = new ArrayList<BClientVoipPolicyRule>(); 
         for (ClientVoipPolicyRule n : calr.getVoipPolicyRules()) {
             BClientVoipPolicyRule bvpr = new BClientVoipPolicyRule(n.getMcc(), n.getMnc(), n.getWifi(), n.getMobileData());
             vpr.add(bvpr);
         }
         
         // The codec list and audio configuration are stored as their toString forms, not as
         // structured objects.
         CmsCmmsAttribute.CODECS_ATTRIBUTE.set(clrw, calr.getPrioritizedCodecs().toString());
         CmsCmmsAttribute.AUDIO_CONFIGURATION.set(clrw, calr.getAudioConfiguration().toString());
         
         acc.setVpr(vpr);
         

         cc.setEci(true);

         clrw.setAcc(acc);
         clrw.setCc(cc);
         clrw.setEka(false);

         // Each service is matched against the call, chat and video types in that order, and a
         // service matching none of them is ignored.
         for (CmmsApiServiceDefinition service : calr.getServices()) {
             if (CmsCmmsAttribute.CALL_SERVICE_TYPE.isService(service)) {
                 sc.setUn(CmsCmmsAttribute.CALL_USERNAME.get(service));
                 sc.setAn(CmsCmmsAttribute.CALL_AUTHEMTICATION_NAME.get(service));
                 sc.setDn(CmsCmmsAttribute.CALL_DOMAIN.get(service));
                 sc.setAp(CmsCmmsAttribute.CALL_PASSWORD.get(service));
                 
                 // Port and transport are read only when an address is present. A port that is not
                 // an integer, or a transport that is not a TransportType constant, throws out of
                 // parse because this block has no catch.
                 if (CmsCmmsAttribute.CALL_SSW_ADDRESS.get(service) != null) {
                     sc.setSsa(CmsCmmsAttribute.CALL_SSW_ADDRESS.get(service));
                     sc.setSsp(Integer.valueOf(CmsCmmsAttribute.CALL_SSW_PORT.get(service)));
                     sc.setSst(TransportType.valueOf(CmsCmmsAttribute.CALL_SSW_TRANSPORT.get(service)));
                 }
                 
                 
                 CmsCmmsAttribute.SIP_SRC_PORT.set(clrw, service);
                 CmsCmmsAttribute.SRTP_ENABLED.set(clrw, service);
                 CmsCmmsAttribute.CMS_SIP_ALG_INVITE_TIMEOUT.set(clrw, service);
                 CmsCmmsAttribute.CMS_SIP_REGISTER_WAIT_TIMEOUT.set(clrw, service);
                 CmsCmmsAttribute.CONN_POLICY_DEFAULT_SETTNGS.set(clrw, service);
                 // An unknown or missing DTMF value leaves the send mode unset.
                 try {
                     // An unknown or missing value leaves the field unset.
                     cc.setDsm(DistributionEnums.DtmfSendMode.valueOf(CmsCmmsAttribute.DTMF.get(service)));
                 } catch (Throwable th) {
                 }

                 
                 try {
                     // A missing or non-numeric expiry leaves the registration expiry unset.
                     sc.setRe(Integer.valueOf(CmsCmmsAttribute.CALL_REGISTRATION_EXPIRES.get(service)));
                 } 
                 
                 catch (Throwable th) {
                 }
                 
                // Runs once per call service, and each run passes newly built lists to the codec
                // setters.
                setCodecs(service, cc);
                 try {
                     // As with DTMF, an unknown policy name is swallowed and the field stays
                     // unset.
                     cc.setCpl(DistributionEnums.ConnectionPolicy.valueOf(CmsCmmsAttribute.CONNECTION_POLICY.get(service)));
                 } 
                 catch (Throwable th) {
                 }
                 CmsCmmsAttribute.CALL_INTERCEPTION_ENABLED.set(clrw, service);
                 try {
                     // clrw.getCc() is the same cc attached above, so this writes to the same
                     // configuration as the other cc setters.
                     clrw.getCc().setAsm(DistributionEnums.AutoStartupMode.valueOf(CmsCmmsAttribute.AUTO_STARTUP_MODE.get(service)));
                 } catch (Throwable th) {
                 }
             }
            
             else if (CmsCmmsAttribute.CHAT_SERVICE_TYPE.isService(service)) {
                 CmsCmmsAttribute.XMPP_JID.set(clrw, service);
                 CmsCmmsAttribute.XMPP_DOMAIN.set(clrw, service);
                 CmsCmmsAttribute.XMPP_PASSWORD.set(clrw, service);
                 // The presence priority is fixed at "25" rather than read from the service.
                 CmsCmmsAttribute.XMPP_PRESENCE_PRIORITY.set(clrw, "25");
                 CmsCmmsAttribute.SMS_ENABLE.set(clrw, service);
                 CmsCmmsAttribute.CONTENT_SHARING_ENABLE.set(clrw, service);
             }
            
             else if (CmsCmmsAttribute.VIDEO_SERVICE_TYPE.isService(service)) {
                 CmsCmmsAttribute.VIDEO_SETTING.set(clrw, service);
             }
         }
        
         // Runs after the services pass, so the sc.getSsa() check below sees any address the call
         // service supplied.
         for (CmmsApiResourceAllocation resource : calr.getResources()) {
             if (CmsCmmsAttribute.CALL_RESOURCE_TYPE.isResource(resource)) {
                 // Only used when the call service did not supply a soft switch address.
                 if (sc.getSsa() == null) {
                    sc.setSsa(resource.getIp());
                    sc.setSsp(resource.getPort());
                    sc.setSst(TransportType.valueOf(resource.getProtocol()));
                 }
             }
            
             else if (CmsCmmsAttribute.CHAT_RESOURCE_TYPE.isResource(resource)) {
                 String type = CmsCmmsAttribute.CHAT_RESOURCE_TYPE_PRIMARY.get(resource);
                 // The flag must be exactly "true", compared case-sensitively.
                 if (type != null && type.equals("true")) {
                     CmsCmmsAttribute.XMPP_HOST.set(clrw, resource.getIp());
                     
                     CmsCmmsAttribute.XMPP_PORT.set(clrw, String.valueOf(resource.getPort()));
                 } 
                 else {
                     type = CmsCmmsAttribute.CHAT_RESOURCE_TYPE_SECONDARY.get(resource);
                     if (type != null && type.equals("true")) {
                         CmsCmmsAttribute.XMPP_SECONDARY_HOST.set(clrw, resource.getIp());
                         
                         CmsCmmsAttribute.XMPP_SECONDARY_PORT.set(clrw, String.valueOf(resource.getPort()));
                     } 
                     else {
                         // Neither primary nor secondary is declared: default to primary.
                         CmsCmmsAttribute.XMPP_HOST.set(clrw, resource.getIp());
                         
                         CmsCmmsAttribute.XMPP_PORT.set(clrw, String.valueOf(resource.getPort()));
                     }
                 }

                 // TLS is enabled only when the protocol is exactly "TLS", and any other value
                 // sets the flag to false.
                 if(resource.getProtocol().equals("TLS")) {
                     CmsCmmsAttribute.XMPP_TLS_ENALBE.set(clrw, String.valueOf(true));
                 }
                 
                 else {
                     CmsCmmsAttribute.XMPP_TLS_ENALBE.set(clrw, String.valueOf(false));
                 }
              }
            
              else if (CmsCmmsAttribute.CS_RESOURCE_TYPE.isResource(resource)) {
                  String type = CmsCmmsAttribute.CS_RESOURCE_TYPE_PRIMARY.get(resource);
                  if (type != null && type.equals("true")) {
                      CmsCmmsAttribute.CONTENT_SHARING_PRIMARY_IP.set(clrw, resource.getIp());
                      
                      CmsCmmsAttribute.CONTENT_SHARING_PRIMARY_PORT.set(clrw, String.valueOf(resource.getPort()));
                  } 
                  
                  else {
                      type = CmsCmmsAttribute.CS_RESOURCE_TYPE_SECONDARY.get(resource);
                      if (type != null && type.equals("true")) {
                          CmsCmmsAttribute.CONTENT_SHARING_SECONDARY_IP.set(clrw, resource.getIp());
                          
                          CmsCmmsAttribute.CONTENT_SHARING_SECONDARY_PORT.set(clrw, String.valueOf(resource.getPort()));
                      } 
                      
                      else {
                          // Neither primary nor secondary is declared: default to primary.
                          CmsCmmsAttribute.CONTENT_SHARING_PRIMARY_IP.set(clrw, resource.getIp());
                          
                          CmsCmmsAttribute.CONTENT_SHARING_PRIMARY_PORT.set(clrw, String.valueOf(resource.getPort()));
                      }
                  }

                  if(resource.getProtocol().equals("TLS")) {
                      
                  }
              }
            
              else if (CmsCmmsAttribute.STUN_RESOURCE_TYPE.isResource(resource)) {
                  // Host and port come from the resource itself, while timeout and the setting,
                  // SIP and RTP flags are read from the resource's attributes.
                  CmsCmmsAttribute.STUN_HOST.set(clrw, resource.getIp());
                  
                  CmsCmmsAttribute.STUN_PORT.set(clrw, String.valueOf(resource.getPort()));
                  CmsCmmsAttribute.STUN_TIMEOUT.set(clrw, resource);
                  CmsCmmsAttribute.STUN_SETTING.set(clrw, resource);
                  CmsCmmsAttribute.STUN_SIP.set(clrw, resource);
                  CmsCmmsAttribute.STUN_RTP.set(clrw, resource);
              } 
          }
          
          // number manipulation rules
          List<NumberManipulationRules> nmr = new ArrayList<NumberManipulationRules>(); 
          // Each rule is converted field by field into the app's own NumberManipulationRules type.
          for (com.ixlator.android.cmmsclient.data.NumberManipulationRules n : calr.getNmr()) {
              nmr.add(new NumberManipulationRules(n.getRegularExpression(), n.getCharactersToRemove(), n.getPrefixToAdd()));
          }
          cc.setNmr(nmr);
          
          // override voip list
          Set<String> overrideVoipList = new HashSet<String>();
          // Collecting into a HashSet drops duplicate entries and does not keep their order.
          for (String n : calr.getOverrideVoipList()) {
              overrideVoipList.add(n);
          }
          cc.setOvl(overrideVoipList);
          
          // override mobile list
          Set<String> overrideMobileList = new HashSet<String>();
          for (String n : calr.getOverrideMobileList()) {
              overrideMobileList.add(n);
          }
          cc.setOml(overrideMobileList);
          
          // The entries are joined with commas, for example ["a","b"] becomes ",a,b" and then
          // "a,b" after the leading comma is cut. A null or empty list stays "".
          String smsMobileArrStr = "";
          if (calr.getOverrideSMSList() != null && calr.getOverrideSMSList().size() != 0) {
              for (String string : calr.getOverrideSMSList()) {
                  smsMobileArrStr += "," + string;
              }
              smsMobileArrStr = smsMobileArrStr.substring(1);
          }
              
          CmsCmmsAttribute.SMS_MOBOLIE_LIST.set(clrw, smsMobileArrStr);
          
          // Boolean.valueOf yields true only for "true" in any letter case, so a missing value
          // gives false.
          clrw.setUa(Boolean.valueOf(CmsCmmsAttribute.UPDATE_VERSION_AVAILABLE.get(calr)));
          clrw.setCu(Boolean.valueOf(CmsCmmsAttribute.UPDATE_VERSION_IS_CRITICAL.get(calr)));
          clrw.setUl(CmsCmmsAttribute.UPDATE_VERSION_LINK.get(calr));
          clrw.setUvfi(CmsCmmsAttribute.UPDATE_VERSION_NUMBER.get(calr));
         
          // Every top-level attribute is copied: known attributes through their own setter,
          // unknown keys as raw strings.
          for (Map.Entry<String, String> entry : calr.getAttributes().entrySet()) {
              CmsCmmsAttribute attribute = CmsCmmsAttribute.getAttribute(entry.getKey());
             
              if (attribute != null) {
                  // Static attributes are skipped here.
                  if (!attribute.isStatic()) {
                      attribute.set(clrw, calr);
                  }
              } 
             
              else {
                  // Unknown keys are copied unchanged, so new server attributes still reach the
                  // wrapper.
                  clrw.setAttribute(entry.getKey(), entry.getValue());
              }
          }
         
          // Runs last so that a LOG_LEVEL value set by the attribute loop above is seen.
          initLogLevel(clrw);
        
        return clrw;
    }

    /**
     * Copies the LOG_LEVEL attribute into preferences and reapplies the app log level.
     */
    private static void initLogLevel(CombinedLoginResultWrapper clrw) {
        try {
            // A missing or non-numeric value throws here and lands in the catch, which leaves the
            // stored log level unchanged.
            int value = Integer.valueOf(clrw.getAttribute(CmsCmmsAttribute.LOG_LEVEL.getKey())).intValue();
            Prefs2.setInt(Prefs2.PF.LOG_LEVEL, value);
            Log.i("aaa", "loglevel from attribute " + value);
            PhApp.initLogLevel();
        }
       catch (Exception e) {
           android.util.Log.d("aaa", "no loglevel from attribute");
       }
    }

    /**
     * Marks all seven SIP-related fields as READ_ONLY_HIDDEN.
     */
    private static ConfigurationVisibility getFv() {
        ConfigurationVisibility fv = new ConfigurationVisibility();
        
        fv.setUv(com.oblezo.ws.hostlynx.services.commons.cos.DistributionUserCOS.FieldVisibilityStatus.READ_ONLY_HIDDEN);
        fv.setAnv(com.oblezo.ws.hostlynx.services.commons.cos.DistributionUserCOS.FieldVisibilityStatus.READ_ONLY_HIDDEN);
        fv.setApv(com.oblezo.ws.hostlynx.services.commons.cos.DistributionUserCOS.FieldVisibilityStatus.READ_ONLY_HIDDEN);
        fv.setDnv(com.oblezo.ws.hostlynx.services.commons.cos.DistributionUserCOS.FieldVisibilityStatus.READ_ONLY_HIDDEN);
        fv.setSsav(com.oblezo.ws.hostlynx.services.commons.cos.DistributionUserCOS.FieldVisibilityStatus.READ_ONLY_HIDDEN);
        fv.setSspv(com.oblezo.ws.hostlynx.services.commons.cos.DistributionUserCOS.FieldVisibilityStatus.READ_ONLY_HIDDEN);
        fv.setSstv(com.oblezo.ws.hostlynx.services.commons.cos.DistributionUserCOS.FieldVisibilityStatus.READ_ONLY_HIDDEN);

        return fv;
    }
    
    /**
     * Builds the general, 3g and wifi codec lists from one service's attribute keys. For each
     * codec.…attributes key it parses the codec, then scans all keys for a matching configuration
     * and priority.
     */
    private static void setCodecs(CmmsApiServiceDefinition service, BSimplifiedBasicClientConfiguration cc) {
        ArrayList<BCodec> codecsGeneral = new ArrayList<BCodec>();
        ArrayList<BCodec> codecs3g = new ArrayList<BCodec>();
        ArrayList<BCodec> codecsWifi = new ArrayList<BCodec>();
        
        ArrayList<Integer> codecsPrioritiesGeneral = new ArrayList<Integer>();
        ArrayList<Integer> codecsPrioritiesWifi = new ArrayList<Integer>();
        ArrayList<Integer> codecsPriorities3g = new ArrayList<Integer>();

        // The same key set is scanned three times, once for codecs and then once per codec for
        // configurations and priorities.
        Collection<String> values = service.attributes.keySet();
        
        for (String codecStr : values) { 
            if (codecStr.startsWith(CODEC) && codecStr.endsWith(ATTRIBUTE)) {
                // getCodec returns null for a malformed value, and such a codec is skipped.
                BCodec codec = getCodec(service.getAttribute(codecStr));
                if (codec == null) {
                    continue;
                }
                
                //get codec details from codecStr.
                String[] codecArr = codecStr.split("\\.");
                // In codec.wifi.G722.attributes the type is "wifi" and the name is "G722". In
                // codec.PCMU.attributes the type and the name are both "PCMU", so general keys
                // still match each other on both fields.
                String codecType = codecArr[1];
                String codecName;

                if (codecType.equals(THREE_G) || codecType.equals(WIFI)) {
                    codecName = codecArr[2]; 
                }
                
                else {
                    codecName = codecArr[1];
                }
                
                for (String valueStr : values) {
                    // If no configuration key matches, the codec keeps no configuration.
                    if (valueStr.startsWith(CODEC) && valueStr.endsWith(CONFIGURATION)) {
                        //get codec details from valueStr.
                        String[] configurationAttr = valueStr.split("\\.");
                        String configurationType = configurationAttr[1];
                        String configurationName; 
                        
                        if (configurationType.equals(THREE_G) || configurationType.equals(WIFI)) {
                            configurationName = configurationAttr[2];
                        }
                        
                        else {
                            configurationName = configurationAttr[1];
                        }
                        
                        //Set codec configuration
                        if (codecType.equals(configurationType) && codecName.equals(configurationName)) {
                            codec.setConfiguration(service.getAttribute(valueStr));
                        }
                    }
                }

                    // A codec with no matching priority key, or with a non-numeric priority, is
                    // never added to any list.
                    for (String priorityStr : values) {
                      if (priorityStr.startsWith(CODEC) && priorityStr.endsWith(PRIORITY)) {
                          String[] priorityArr = priorityStr.split("\\.");
                          String priorityType = priorityArr[1]; 
                          String priorityName;
                          
                          if (priorityType.equals(THREE_G) || priorityType.equals(WIFI)) {
                              priorityName = priorityArr[2];
                          }
                          
                          else {
                              priorityName = priorityArr[1];
                          }

                          int priority;

                          //Set codec priority
                          if (codecType.equals(priorityType) && codecName.equals(priorityName)) {
                              // The codec is inserted at the index returned by getCodecPriority,
                              // which keeps each codec list parallel to its priority list and
                              // sorted by ascending priority value.
                              if (codecType.equals(THREE_G)) {
                                  priority = getCodecPriority(codecsPriorities3g, service.getAttribute(priorityStr));
                                  if (priority != Integer.MIN_VALUE) {
                                      codecs3g.add(priority, codec);
                                  }
                              }
                              
                              else if (codecType.equals(WIFI)) {
                                  priority = getCodecPriority(codecsPrioritiesWifi, service.getAttribute(priorityStr));
                                  if (priority != Integer.MIN_VALUE) {
                                      codecsWifi.add(priority, codec);
                                  }
                              }
                              
                              else {
                                  priority = getCodecPriority(codecsPrioritiesGeneral, service.getAttribute(priorityStr));
                                  if (priority != Integer.MIN_VALUE) {
                                      codecsGeneral.add(priority, codec);
                                  }
                              }
                          }
                      }
                  }
              }
          }
          // Lists may be empty when the service has no codec keys.
          cc.setCpWifi(codecsWifi);
          cc.setCp3G(codecs3g);
          cc.setCp(codecsGeneral);
      }
    
    /**
     * Inserts newPriority into the sorted list and returns its index. For example, [1,5] with a
     * new value of 3 stops at 5, inserts at 1 giving [1,3,5], and returns 1.
     */
    private static int getCodecPriority(ArrayList<Integer> codecsPriorities, String priorityStr) {
        try {
        int newPriority = Integer.valueOf(priorityStr);
        int i = 0;
        
        for (int priority : codecsPriorities) {
            // The strict comparison puts an equal priority after the existing ones, so ties keep
            // the order in which the keys were met.
            if (priority > newPriority) {
                break;
            }
            
            ++i;
        }
        
        codecsPriorities.add(i, newPriority);
        return i;
        }
        
        catch(Throwable th) {
        }
        
        // Integer.MIN_VALUE marks a priority that did not parse, and callers skip the codec when
        // they see it.
        return Integer.MIN_VALUE;
    }

    /**
     * Parses "mime, payload type, ptime, fmtp", for example "PCMU/8000, 0, 20, null". Only the
     * first four comma-separated fields are read.
     */
    private static BCodec getCodec(String codecStr) {
        BCodec codec;
        
        try {
            // Fewer than four fields, or a non-integer payload type or ptime, throws and yields
            // null.
            String[] supportedCodecFields = codecStr.split(",");
            codec = new BCodec();

            //get codec details from the supportedCodecFields
            String fullMime = supportedCodecFields[0].trim();
            int preferredPt = Integer.parseInt(supportedCodecFields[1].trim());
            int pTime = Integer.parseInt(supportedCodecFields[2].trim());
            String fmtp = supportedCodecFields[3].trim();
            
            //set codec properties
            codec.setCdc(fullMime);
            codec.setPt(preferredPt); 
            codec.setPtm(pTime);
            
            // The literal text "null" means the codec has no fmtp, so the parameter is left unset.
            if (!fmtp.equals("null")) {
                codec.setPr(fmtp);
            }
        }
        
        catch (Throwable th) {
            codec = null;
        }
        return codec;
    }
}
