/*
 * Reports user-behaviour events to the server as JSON sent by HTTP POST to BASE_URL plus
 * "api/zoocast/event-log/track". Each public track call starts its own background thread, which
 * runs performTrackEvent. That method has buildEventTrackData combine the caller's page, referrer,
 * module, position and properties with the current time, login state and device id from
 * UserManager, and the app version. It then serializes the result with EventTrackData.toJson,
 * posts it and logs the response code. Sending is fire-and-forget: callers get nothing back, and a
 * failure ends in a log line.
 */
package com.selvifen.zoocast.util;

import android.content.Context;
import android.util.Log;

import com.selvifen.zoocast.data.UserManager;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;

/**
 * 事件跟踪器
 * 负责将用户行为事件数据上报到服务器，使用POST请求方式
 * 
 * 使用示例:
 *   // 基础事件跟踪（页面访问）
 *   EventTracker.getInstance(context).trackPageView("Home", "MainActivity");
 *   
 *   // 按钮点击事件跟踪
 *   JSONObject properties = new JSONObject();
 *   properties.put("buttonName", "send_message");
 *   EventTracker.getInstance(context).trackButtonClick("Chat", "ChatFragment", properties);
 *   
 *   // 自定义事件跟踪
 *   JSONObject customProps = new JSONObject();
 *   customProps.put("videoId", "123");
 *   customProps.put("duration", 3600);
 *   EventTracker.getInstance(context).trackCustomEvent("video_play_complete", 
 *       "VideoDetail", "VideoListActivity", "VideoPlayer", null, customProps);
 *   
 *   // 使用EventType枚举进行跟踪
 *   EventTracker.getInstance(context).trackEvent(EventType.PAGE_VIEW, "Settings", "MainActivity", 
 *       "SettingsFragment", null, null);
 */
public class EventTracker {
    
    private static final String TAG = "EventTracker";
    private static final String BASE_URL = Const.ServerUrl.BASE_URL;
    private static final String TRACK_ENDPOINT = "api/zoocast/event-log/track";
    
    /**
     * The single shared instance, created by the first getInstance call.
     */
    private static EventTracker instance;
    private Context context;
    
    private EventTracker(Context context) {
        // Keeps the application context rather than the caller's, so the long-lived singleton does
        // not hold on to an activity.
        this.context = context.getApplicationContext();
    }
    
    /**
     * 获取EventTracker单例实例
     */
    public static synchronized EventTracker getInstance(Context context) {
        // synchronized, so two threads cannot create two instances. Any context passed after the
        // first call is ignored.
        if (instance == null) {
            instance = new EventTracker(context);
        }
        return instance;
    }
    
    /**
     * 记录用户行为事件
     * @param eventType 事件类型
     * @param page 当前页面
     * @param referrer 来源页面
     * @param module 所属模块
     * @param position 位置
     * @param properties 自定义属性
     */
    public void trackEvent(EventType eventType,
                          String page,
                          String referrer,
                          String module,
                          Integer position,
                          JSONObject properties) {
        
        // 在后台线程执行网络请求
        new Thread(() -> performTrackEvent(eventType.getValue(), page, referrer, module, position, properties))
                .start();
    }
    
    /**
     * 记录自定义事件
     */
    public void trackCustomEvent(String eventName,
                                String page,
                                String referrer,
                                String module,
                                Integer position,
                                JSONObject properties) {
        
        // A new thread is started for each event, with no queue and no retry, so events sent close
        // together may reach the server in any order.
        new Thread(() -> performTrackEvent(eventName, page, referrer, module, position, properties))
                .start();
    }
    
    /**
     * 执行具体的事件跟踪请求
     */
    private void performTrackEvent(String event,
                                  String page,
                                  String referrer,
                                  String module,
                                  Integer position,
                                  JSONObject properties) {
        // Any exception, from building the data through the network call, is caught below, and the
        // event is then dropped.
        try {
            // 构建事件数据
            EventTrackData eventData = buildEventTrackData(
                event, page, referrer, module, position, properties
            );
            
            // 转换为JSON
            JSONObject jsonData = eventData.toJson();
            
            // The debug log prints the full payload, including the user and device ids.
            Log.d(TAG, "Tracking event: " + jsonData.toString());
            
            // 发送POST请求
            URL url = new URL(BASE_URL + TRACK_ENDPOINT);
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            connection.setRequestMethod("POST");
            connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            connection.setRequestProperty("Accept", "application/json");
            // Required before a request body can be written. getOutputStream below then opens the
            // connection.
            connection.setDoOutput(true);
            
            // 写入请求体
            OutputStream os = connection.getOutputStream();
            // Encoded as UTF-8 to match the charset in the Content-Type header.
            byte[] input = jsonData.toString().getBytes("utf-8");
            os.write(input, 0, input.length);
            os.close();
            
            // 获取响应
            int responseCode = connection.getResponseCode();
            // Any 2xx status counts as success, and the response body is never read.
            if (responseCode >= 200 && responseCode < 300) {
                Log.d(TAG, "Event tracked successfully");
            } else {
                Log.e(TAG, "Event tracking failed with response code: " + responseCode);
            }
            
            connection.disconnect();
            
        } catch (Exception e) {
            Log.e(TAG, "Event tracking error: " + e.getMessage(), e);
        }
    }
    
    /**
     * 构建事件数据
     */
    private EventTrackData buildEventTrackData(String event, String page, String referrer,
                                               String module, Integer position, JSONObject properties) {
        // The time is taken on the worker thread when sending starts, so it can be slightly later
        // than the track call.
        long currentTime = System.currentTimeMillis();
        String deviceId = UserManager.getInstance().getDeviceId();
        // userId is set, as a string, only while a user is logged in. Otherwise it is null, which
        // toJson sends as "".
        String userId = UserManager.getInstance().isUserLoggedIn()
                ? String.valueOf(UserManager.getInstance().getCurrentUserId()) : null;
        boolean isLogin = UserManager.getInstance().isUserLoggedIn();
        
        String appVersion = "";
        try {
            // Reads versionName from the PackageManager. If the lookup throws, appVersion stays
            // "".
            appVersion = context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), 0)
                    .versionName;
        } catch (Exception e) {
            Log.e(TAG, "Failed to get app version: " + e.getMessage());
        }
        
        return new EventTrackData(
            event,
            currentTime,
            userId,
            isLogin,
            deviceId,
            appVersion,
            page,
            referrer,
            module,
            position,
            properties
        );
    }
    
    /**
     * 跟踪页面访问事件
     */
    public void trackPageView(String pageName, String referrerPage) {
        // For a page view, pageName becomes page and referrerPage becomes referrer. Module,
        // position and properties are null.
        trackEvent(EventType.PAGE_VIEW, pageName, referrerPage, null, null, null);
    }
    
    /**
     * 跟踪按钮点击事件
     */
    public void trackButtonClick(String buttonName, String page, JSONObject properties) {
        // The event carries the page and properties. Referrer, module and position are null, which
        // toJson sends as "", "" and 0.
        trackEvent(EventType.BUTTON_CLICK, page, null, null, null, properties);
    }
    
    /**
     * 跟踪页面点击事件
     */
    public void trackPageClick(String elementName, String page, JSONObject properties) {
        // Same shape as trackButtonClick but with the PAGE_CLICK event type, so the event carries
        // only the page and properties.
        trackEvent(EventType.PAGE_CLICK, page, null, null, null, properties);
    }

}
