/*
 * Holds one user-behaviour event and turns it into the JSON object sent to the tracking endpoint.
 * The constructor takes every field except the OS, which it sets to "Android". Values are read
 * back through the getters or serialized by toJson, which replaces most nulls with an empty
 * string, 0 or an empty object.
 */
package com.selvifen.zoocast.util;

import org.json.JSONObject;

/**
 * 用户行为跟踪数据结构
 * 用于统一管理上报给服务器的所有事件数据
 */
public class EventTrackData {
    
    // 事件类型
    private String event;
    // 事件时间
    private long time;
    // 用户ID (如果已登录)
    private String userId;
    // 是否登录
    private boolean isLogin;
    // 设备ID
    private String deviceId;
    // 操作系统
    private String os;
    // 应用版本
    private String appVersion;
    // 当前页面ID
    private String page;
    // 来源页面ID
    private String referrer;
    // 模块名
    private String module;
    // 位置表示
    private Integer position;
    // 自定义属性
    private JSONObject properties;
    
    /**
     * Fields are stored as given. properties is kept by reference, so later changes to that
     * JSONObject show up in toJson.
     */
    public EventTrackData(String event, long time, String userId, boolean isLogin, 
                         String deviceId, String appVersion, 
                         String page, String referrer, String module, 
                         Integer position, JSONObject properties) {
        this.event = event;
        this.time = time;
        this.userId = userId;
        this.isLogin = isLogin;
        this.deviceId = deviceId;
        this.os = "Android";
        this.appVersion = appVersion;
        this.page = page;
        this.referrer = referrer;
        this.module = module;
        this.position = position;
        this.properties = properties;
    }
    
    // Getters
    public String getEvent() { return event; }
    public long getTime() { return time; }
    public String getUserId() { return userId; }
    public boolean isLogin() { return isLogin; }
    public String getDeviceId() { return deviceId; }
    public String getOs() { return os; }
    public String getAppVersion() { return appVersion; }
    public String getPage() { return page; }
    public String getReferrer() { return referrer; }
    public String getModule() { return module; }
    public Integer getPosition() { return position; }
    public JSONObject getProperties() { return properties; }
    
    /**
     * 转换为JSON对象用于发送给服务器
     */
    public JSONObject toJson() {
        JSONObject json = new JSONObject();
        try {
            json.put("event", event);
            json.put("time", time);
            // A null userId, as for a logged-out user, is sent as "" so that the key is always
            // present.
            json.put("userId", userId != null ? userId : "");
            json.put("isLogin", isLogin);
            // There is no null fallback here or for event. org.json's put removes the key when the
            // value is null, so a null deviceId leaves "deviceId" out of the JSON.
            json.put("deviceId", deviceId);
            json.put("os", os);
            json.put("appVersion", appVersion != null ? appVersion : "");
            json.put("page", page != null ? page : "");
            json.put("referrer", referrer != null ? referrer : "");
            json.put("module", module != null ? module : "");
            // A null position is sent as 0.
            json.put("position", position != null ? position : 0);
            // Properties are nested as a JSON object, and null becomes {}.
            json.put("properties", properties != null ? properties : new JSONObject());
        } catch (Exception e) {
            // put throws JSONException only in limited cases. On failure the object built so far
            // is returned, without the remaining keys.
            e.printStackTrace();
        }
        return json;
    }
}
