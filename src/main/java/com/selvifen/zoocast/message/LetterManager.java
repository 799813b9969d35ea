/*
 * Sends one letter to the server per call: sendLetterAsync starts a new thread, posts anchorId,
 * userId and content through the shared HttpClient, and reads the reply as JSON. Only a statusCode
 * equal to Const.StatusCode.SUCCESS counts as success; an empty body, unparseable JSON, any other
 * code or any thrown exception ends in onError. The callback runs on that background thread, so a
 * caller touching views must switch to the main thread itself.
 */
package com.selvifen.zoocast.message;

import android.util.Log;

import com.selvifen.zoocast.database.DatabaseHelper;
import com.selvifen.zoocast.net.util.HttpClient;
import com.selvifen.zoocast.util.Const;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class LetterManager {

    private static final String TAG = "LetterManager";
    private static LetterManager instance;
    private DatabaseHelper databaseHelper;
    private HttpClient httpClient;

    private LetterManager() {
        httpClient = HttpClient.getInstance();
    }

    public static LetterManager getInstance() {
        if (instance == null) {
            instance = new LetterManager();
        }
        return instance;
    }

    public void initDatabaseHelper(DatabaseHelper dbHelper) {
        this.databaseHelper = dbHelper;
    }

    public interface LetterSendCallback {
        void onSuccess(String result);
        void onError(String errorMsg);
    }

    public void sendLetterAsync(String anchorId, long userId, String content, LetterSendCallback callback) {
        Log.d(TAG, "开始发送信件 - 主播ID: " + anchorId + ", 内容: " + content);

        // Each call gets its own thread, so several sends can overlap and their callbacks may
        // arrive in any order.
        new Thread(() -> {
            try {
                Map<String, String> params = new HashMap<>();
                params.put("anchorId", anchorId);
                params.put("userId", String.valueOf(userId));
                params.put("content", content);

                String response = httpClient.sendPostRequest("https://service.example/api/letter/send", params);
                
                if (response != null && !response.isEmpty()) {
                    Log.d(TAG, "服务器响应: " + response);
                    
                    try {
                        JSONObject jsonResponse = new JSONObject(response);
                        
                        // A missing or non-numeric statusCode reads as -1, and a missing statusMsg
                        // as an empty string.
                        int statusCode = jsonResponse.optInt("statusCode", -1);
                        String statusMsg = jsonResponse.optString("statusMsg", "");
                        
                        // 检查服务端返回的 statusCode
                        if (statusCode == Const.StatusCode.SUCCESS) {
                            Log.d(TAG, "信件发送成功");
                            if (callback != null) {
                                // onSuccess receives the raw response text, not the parsed object.
                                callback.onSuccess(response);
                            }
                        } else {
                            // 返回错误
                            String errorMsg = statusMsg != null && !statusMsg.isEmpty() 
                                    ? statusMsg 
                                    : "信件发送失败";
                            Log.e(TAG, "信件发送失败: " + errorMsg);
                            if (callback != null) {
                                callback.onError(errorMsg);
                            }
                        }
                    } catch (JSONException e) {
                        Log.e(TAG, "解析服务器响应失败: " + e.getMessage());
                        if (callback != null) {
                            callback.onError("服务器响应格式错误");
                        }
                    }
                } else {
                    Log.e(TAG, "信件发送失败：服务器响应为空");
                    if (callback != null) {
                        callback.onError("服务器响应为空");
                    }
                }
            } catch (Exception e) {
                Log.e(TAG, "发送信件时发生错误: " + e.getMessage(), e);
                if (callback != null) {
                    callback.onError("发送失败: " + e.getMessage());
                }
            }
        }).start();
    }
}
