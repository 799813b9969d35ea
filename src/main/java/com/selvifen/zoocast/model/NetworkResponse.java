package com.selvifen.zoocast.model;

import com.google.gson.annotations.SerializedName;
import com.selvifen.zoocast.util.Const;

/**
 * 接口通用响应模型（statusCode / statusMsg）
 */
public class NetworkResponse {

    /**
     * No "data" field here: subclasses declare their own, and Gson rejects two fields of the same
     * JSON name in one hierarchy.
     */
    @SerializedName("statusCode")
    private int statusCode;

    @SerializedName("statusMsg")
    private String statusMsg;

    public NetworkResponse() {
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

    /**
     * 检查API调用是否成功
     */
    public boolean isSuccess() {
        return statusCode == Const.StatusCode.SUCCESS;
    }
}
