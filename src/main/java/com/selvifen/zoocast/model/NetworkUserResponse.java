/*
 * Response body of the login call: the shared status fields plus a data object with the user id
 * and the access and refresh tokens, filled by Gson.
 */
package com.selvifen.zoocast.model;

import com.google.gson.annotations.SerializedName;

/**
 * 登录接口响应模型
 */
public class NetworkUserResponse extends NetworkResponse {

    @SerializedName("data")
    private UserData data;

    /**
     * Null when the body has no data object, so check isSuccess and null before reading it.
     */
    public UserData getData() {
        return data;
    }

    /**
     * 登录返回的用户数据
     */
    public static class UserData {
        @SerializedName("userId")
        private long userId;

        @SerializedName("token")
        private String token;

        @SerializedName("refreshToken")
        private String refreshToken;

        public UserData() {
        }

        public long getUserId() {
            return userId;
        }

        public String getToken() {
            return token;
        }

        public String getRefreshToken() {
            return refreshToken;
        }
    }
}
