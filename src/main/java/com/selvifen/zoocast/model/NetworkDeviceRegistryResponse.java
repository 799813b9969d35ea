package com.selvifen.zoocast.model;

import com.google.gson.JsonElement;
import com.google.gson.annotations.SerializedName;
import com.selvifen.zoocast.util.Const;

/**
 * 设备注册API响应模型
 */
public class NetworkDeviceRegistryResponse {
    
    @SerializedName("statusCode")
    private int statusCode;
    
    @SerializedName("statusMsg")
    private String statusMsg;
    
    @SerializedName("data")
    private JsonElement data; // 使用JsonElement来处理不规则的返回格式
    
    public NetworkDeviceRegistryResponse() {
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
    
    /**
     * 从data中获取设备ID
     * @return 设备ID，如果无法解析则返回null
     */
    public String getDeviceIdFromData() {
        // Two shapes are accepted: an object with a deviceId field, or a bare primitive that is
        // the ID itself. Arrays, JSON null or an absent data field or deviceId return null.
        if (data != null) {
            if (data.isJsonObject()) {
                JsonElement deviceId = data.getAsJsonObject().get("deviceId");
                return deviceId != null && !deviceId.isJsonNull() ? deviceId.getAsString() : null;
            } else if (data.isJsonPrimitive()) {
                return data.getAsString();
            }
        }
        return null;
    }
    
    /**
     * 检查API调用是否成功
     */
    public boolean isSuccess() {
        // Only status code 10000000 counts as success.
        return statusCode == Const.StatusCode.SUCCESS;
    }
}
