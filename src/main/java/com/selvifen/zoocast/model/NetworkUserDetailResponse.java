/*
 * Response body of the user-detail call: the shared status fields plus a data object with the
 * user's id, phone, nickname, avatar, counters, listen time and asset balances. Gson fills the
 * fields from the annotated JSON names, and the class offers getters only.
 */
package com.selvifen.zoocast.model;

import com.google.gson.annotations.SerializedName;

/**
 * 用户详情接口响应模型
 */
public class NetworkUserDetailResponse extends NetworkResponse {

    @SerializedName("data")
    private UserData data;

    public UserData getData() {
        return data;
    }

    /**
     * 用户详情数据
     */
    public static class UserData {
        @SerializedName("userId")
        private long userId;

        @SerializedName("phone")
        private String phone;

        /**
         * Accepts either key spelling; if a body carries both, Gson keeps the one it reads last.
         */
        @SerializedName(value = "nickname", alternate = {"nickName"})
        private String nickName;

        @SerializedName("avatarUrl")
        private String avatarUrl;

        /**
         * The counters are primitives, so a missing key reads as 0, the same as a real zero.
         */
        @SerializedName("followersCount")
        private int followersCount;

        @SerializedName("totalListenDuration")
        private long totalListenDuration;   // 累计收听时长（秒）

        @SerializedName("activityScore")
        private int activityScore;

        @SerializedName("interactionCount")
        private int interactionCount;

        @SerializedName("badgeCount")
        private int badgeCount;

        /**
         * Assets are boxed: a missing value stays null and the cached assets are kept.
         */
        @SerializedName(value = "diamondNum", alternate = {"diamonds"})
        private Integer diamonds;

        /**
         * Callers must null-check these before unboxing them into int, or a missing value throws
         * NullPointerException.
         */
        @SerializedName(value = "stampNum", alternate = {"stamps"})
        private Integer stamps;

        @SerializedName(value = "pointNum", alternate = {"points"})
        private Integer points;

        public UserData() {
        }

        public long getUserId() {
            return userId;
        }

        public String getPhone() {
            return phone;
        }

        public String getNickName() {
            return nickName;
        }

        public String getAvatarUrl() {
            return avatarUrl;
        }

        public int getFollowersCount() {
            return followersCount;
        }

        public long getTotalListenDuration() {
            return totalListenDuration;
        }

        public int getActivityScore() {
            return activityScore;
        }

        public int getInteractionCount() {
            return interactionCount;
        }

        public int getBadgeCount() {
            return badgeCount;
        }

        public Integer getDiamonds() {
            return diamonds;
        }

        public Integer getStamps() {
            return stamps;
        }

        public Integer getPoints() {
            return points;
        }
    }
}
