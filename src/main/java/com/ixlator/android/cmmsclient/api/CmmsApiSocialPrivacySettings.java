package com.ixlator.android.cmmsclient.api;

/**
 * Visibility and permission requirement are kept as strings. Nothing here checks them against a
 * fixed set.
 */
public class CmmsApiSocialPrivacySettings extends BaseCmmsObject {

    private final String visibility;
    private final String permissionRequirement;

    public CmmsApiSocialPrivacySettings(String visibility, String permissionRequirement) {
        this.visibility = visibility;
        this.permissionRequirement = permissionRequirement;
    }

    public String getVisibility() {
        return visibility;
    }

    public String getPermissionRequirement() {
        return permissionRequirement;
    }
}
