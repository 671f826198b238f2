package com.ixlator.android.cmmsclient.api;

/**
 * The user's account on one social network as handed to the application. Its fields match
 * data.SocialIdentity one for one.
 */
public class CmmsApiSocialIdentity extends BaseCmmsObject {

    private final long id;
    private final String type;
    private final String socialId;
    private final String name;
    private final String email;
    private final String imageUrl;

    public CmmsApiSocialIdentity(long id, String type, String socialId, String name, String email,
                                 String imageUrl) {
        this.id = id;
        this.type = type;
        this.socialId = socialId;
        this.name = name;
        this.email = email;
        this.imageUrl = imageUrl;
    }

    public long getId() {
        return id;
    }

    public String getType() {
        return type;
    }

    public String getSocialId() {
        return socialId;
    }

    public String getName() {
        return name;
    }

    public String getEmail() {
        return email;
    }

    public String getImageUrl() {
        return imageUrl;
    }
}
