/*
 * Holds the signed-in user's session and profile: ids, tokens, profile counts, a nested asset
 * holder and the remaining letter-send count. getAssetsOrDefault creates and stores a default
 * asset holder the first time assets are missing. isLoggedIn treats a user as logged in only with
 * a non-empty token and a positive id. copyFrom overwrites every field from another user, and
 * toString prints the tokens masked.
 */
package com.selvifen.zoocast.model;

import java.io.Serializable;

public class User implements Serializable {
    private long userId;
    private String token;
    private String refreshToken;
    private String phone;
    private String nickname;
    private String avatarUrl;
    private int followersCount;
    private long totalListenDuration;
    private int activityScore;         // 活跃度
    private int interactionCount;      // 互动次数
    private int badgeCount;            // 获得徽章数
    /**
     * Null until setAssets, copyFrom or getAssetsOrDefault assigns it; getAssets returns it as is,
     * so callers that may see null should use getAssetsOrDefault.
     */
    private UserAssets assets;         // 用户资产（印花、钻石、积分）
    private String deviceId;           // 设备ID
    private int letterSendCount;       // 可寄信次数


    /**
     * 用户资产信息
     */
    public static class UserAssets implements Serializable {
        private int diamonds;    // 钻石数量
        private int stamps;      // 印花数量
        private int points;      // 积分数量

        /**
         * A new holder starts with 30 stamps while diamonds and points start at 0;
         * getAssetsOrDefault relies on this constructor.
         */
        public UserAssets() {
            this.diamonds = 0;
            this.stamps = 30;
            this.points = 0;
        }

        public UserAssets(int diamonds, int stamps, int points) {
            this.diamonds = diamonds;
            this.stamps = stamps;
            this.points = points;
        }

        public int getDiamonds() {
            return diamonds;
        }

        public void setDiamonds(int diamonds) {
            this.diamonds = diamonds;
        }

        public int getStamps() {
            return stamps;
        }

        public void setStamps(int stamps) {
            this.stamps = stamps;
        }

        public int getPoints() {
            return points;
        }

        public void setPoints(int points) {
            this.points = points;
        }
    }

    public User() {
    }

    /**
     * Profile counts, deviceId and letterSendCount stay at their defaults, and assets stays null
     * until it is set.
     */
    public User(long userId, String token, String refreshToken, String phone) {
        this.userId = userId;
        this.token = token;
        this.refreshToken = refreshToken;
        this.phone = phone;
    }

    // Getters and Setters
    public long getUserId() {
        return userId;
    }

    public void setUserId(long userId) {
        this.userId = userId;
    }

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public String getRefreshToken() {
        return refreshToken;
    }

    public void setRefreshToken(String refreshToken) {
        this.refreshToken = refreshToken;
    }

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public String getNickName() {
        return nickname;
    }

    public void setNickName(String nickname) {
        this.nickname = nickname;
    }

    public String getAvatarUrl() {
        return avatarUrl;
    }

    public void setAvatarUrl(String avatarUrl) {
        this.avatarUrl = avatarUrl;
    }

    public int getFollowersCount() {
        return followersCount;
    }

    public void setFollowersCount(int followersCount) {
        this.followersCount = followersCount;
    }

    public long getTotalListenDuration() {
        return totalListenDuration;
    }

    public void setTotalListenDuration(long totalListenDuration) {
        this.totalListenDuration = totalListenDuration;
    }

    public int getActivityScore() {
        return activityScore;
    }

    public void setActivityScore(int activityScore) {
        this.activityScore = activityScore;
    }

    public int getInteractionCount() {
        return interactionCount;
    }

    public void setInteractionCount(int interactionCount) {
        this.interactionCount = interactionCount;
    }

    public int getBadgeCount() {
        return badgeCount;
    }

    public void setBadgeCount(int badgeCount) {
        this.badgeCount = badgeCount;
    }

    public UserAssets getAssets() {
        return assets;
    }

    public void setAssets(UserAssets assets) {
        this.assets = assets;
    }

    public String getDeviceId() {
        return deviceId;
    }

    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }

    public int getLetterSendCount() {
        return letterSendCount;
    }

    /**
     * 设置可寄信次数
     * @param letterSendCount 可寄信次数
     */
    public void setLetterSendCount(int letterSendCount) {
        this.letterSendCount = letterSendCount;
    }

    /**
     * 获取用户资产信息（如果为null则创建默认值）
     */
    public UserAssets getAssetsOrDefault() {
        // Stores the new default in the field, so the call changes this user and repeated calls
        // return the same instance.
        if (assets == null) {
            assets = new UserAssets();
        }
        return assets;
    }

    /**
     * 判断用户是否已登录
     */
    public boolean isLoggedIn() {
        // Example: token "abc" with userId 0 is not logged in, and userId 12 with a null or empty
        // token is not either; isEmpty checks only for zero length, so a token of spaces passes.
        return token != null && !token.isEmpty() && userId > 0;
    }

    @Override
    public String toString() {
        // Token and refreshToken print as *** when set and as null otherwise; avatarUrl, deviceId,
        // assets and letterSendCount are not printed.
        return "User{" +
                "userId=" + userId +
                ", phone='" + phone + '\'' +
                ", nickName='" + nickname + '\'' +
                ", token='" + (token != null ? "***" : "null") + '\'' +
                ", refreshToken='" + (refreshToken != null ? "***" : "null") + '\'' +
                ", followersCount=" + followersCount +
                ", totalListenDuration=" + totalListenDuration +
                ", activityScore=" + activityScore +
                ", interactionCount=" + interactionCount +
                ", badgeCount=" + badgeCount +
                '}';
    }

    /**
     * 复制用户信息（资产对象共享引用）
     */
    public void copyFrom(User other) {
        // A null source leaves this user unchanged; otherwise every field, including both tokens
        // and deviceId, is replaced.
        if (other == null) return;

        this.userId = other.userId;
        this.token = other.token;
        this.refreshToken = other.refreshToken;
        this.phone = other.phone;
        this.nickname = other.nickname;
        this.avatarUrl = other.avatarUrl;
        this.followersCount = other.followersCount;
        this.totalListenDuration = other.totalListenDuration;
        this.activityScore = other.activityScore;
        this.interactionCount = other.interactionCount;
        this.badgeCount = other.badgeCount;
        // Because both users then hold the same asset object, a later setStamps through either
        // user shows up in the other.
        this.assets = other.assets;
        this.deviceId = other.deviceId;
        this.letterSendCount = other.letterSendCount;
    }
}
