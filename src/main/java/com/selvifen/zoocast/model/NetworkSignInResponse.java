/*
 * Holds the parsed sign-in reply, with Gson mapping the statusCode, statusMsg and data keys onto
 * fields. isSuccess and isAlreadySignedIn each test the status code against one value. SignInData
 * reports the operation id, business id and whether a reward was given.
 */
package com.selvifen.zoocast.model;

import com.google.gson.annotations.SerializedName;
import com.selvifen.zoocast.util.Const;

/**
 * 签到API响应模型
 */
public class NetworkSignInResponse {
    
    @SerializedName("statusCode")
    private int statusCode;
    
    @SerializedName("statusMsg")
    private String statusMsg;
    
    /**
     * Null when the reply has no data object, so callers should check before reading it.
     */
    @SerializedName("data")
    private SignInData data;
    
    public NetworkSignInResponse() {
    }
    
    public int getStatusCode() {
        return statusCode;
    }
    
    public void setStatusCode(int statusCode) {
        this.statusCode = statusCode;
    }
    
    public String getStatusMsg() {
        return statusMsg;
    }
    
    public void setStatusMsg(String statusMsg) {
        this.statusMsg = statusMsg;
    }
    
    public SignInData getData() {
        return data;
    }
    
    public void setData(SignInData data) {
        this.data = data;
    }
    
    /**
     * 检查API调用是否成功
     */
    public boolean isSuccess() {
        return statusCode == Const.StatusCode.SUCCESS;
    }
    
    /**
     * 检查是否是重复签到错误
     */
    public boolean isAlreadySignedIn() {
        // Matches one literal status code, which is kept here rather than in Const.
        return statusCode == 10020006;
    }
    
    /**
     * 签到数据
     */
    public static class SignInData {
        
        @SerializedName("operationId")
        private long operationId;
        
        @SerializedName("bizId")
        private String bizId;
        
        /**
         * A missing rewarded key leaves false, and a missing operationId leaves 0.
         */
        @SerializedName("rewarded")
        private boolean rewarded;
        
        public SignInData() {
        }
        
        public boolean isRewarded() {
            return rewarded;
        }
        
        public void setRewarded(boolean rewarded) {
            this.rewarded = rewarded;
        }
        
        public long getOperationId() {
            return operationId;
        }
        
        public void setOperationId(long operationId) {
            this.operationId = operationId;
        }
        
        public String getBizId() {
            return bizId;
        }
        
        public void setBizId(String bizId) {
            this.bizId = bizId;
        }
    }
}
