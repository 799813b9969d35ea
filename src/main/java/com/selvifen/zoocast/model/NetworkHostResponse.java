/*
 * Adds a list of host entries to the shared status fields; each entry holds a numeric user id,
 * nickname, avatar URL and description. No field carries @SerializedName, and every field has a
 * setter, so the list can be built in code.
 */
package com.selvifen.zoocast.model;

import java.util.List;

/**
 * 推荐主播接口响应模型（由 DataManager 手动解析填充）
 */
public class NetworkHostResponse extends NetworkResponse {

    /**
     * Null until setData is called.
     */
    private List<NetworkHostData> data;

    public List<NetworkHostData> getData() {
        return data;
    }

    public void setData(List<NetworkHostData> data) {
        this.data = data;
    }

    /**
     * 主播数据
     */
    public static class NetworkHostData {
        /**
         * Primitive, so an entry whose id is never set reads as 0.
         */
        private int userId;
        private String nickName;
        private String avatarUrl;
        private String userDescription;

        public NetworkHostData() {
        }

        public int getUserId() {
            return userId;
        }

        public void setUserId(int userId) {
            this.userId = userId;
        }

        public String getNickName() {
            return nickName;
        }

        public void setNickName(String nickName) {
            this.nickName = nickName;
        }

        public String getAvatarUrl() {
            return avatarUrl;
        }

        public void setAvatarUrl(String avatarUrl) {
            this.avatarUrl = avatarUrl;
        }

        public String getUserDescription() {
            return userDescription;
        }

        public void setUserDescription(String userDescription) {
            this.userDescription = userDescription;
        }
    }
}
