// Stand-in for the Efunfun platform SDK: a Facebook friend.
package com.efunfun.efunfunplatformbasesdk.dto;

/**
 * Friend id, name and picture URL, all final.
 */
public class EfunfunFBFriend {
    private final String id;
    private final String name;
    private final String pictureUrl;

    public EfunfunFBFriend(String id, String name, String pictureUrl) {
        this.id = id;
        this.name = name;
        this.pictureUrl = pictureUrl;
    }

    public String getId() { return id; }

    public String getName() { return name; }

    public String getPictureUrl() { return pictureUrl; }
}
