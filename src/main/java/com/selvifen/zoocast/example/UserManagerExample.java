/*
 * Shows, through the shared UserManager instance, how to log in with a callback, read the
 * logged-in user and log out; each method is independent and fetches the singleton itself.
 */
package com.selvifen.zoocast.example;

import android.content.Context;
import android.util.Log;

import com.selvifen.zoocast.data.UserManager;
import com.selvifen.zoocast.model.User;

/**
 * UserManager 使用示例
 */
public class UserManagerExample {

    private static final String TAG = "UserManagerExample";

    /**
     * 示例：如何使用 UserManager 进行登录
     */
    public static void loginExample(Context context) {
        // 1. 获取 UserManager 实例并初始化 Context
        UserManager userManager = UserManager.getInstance();
        // The Context is handed to the manager before login is called, the order this example
        // keeps.
        userManager.initContext(context);

        // 2. 调用登录方法
        userManager.login("10000000000", "123456", new UserManager.LoginCallback() {
            @Override
            public void onSuccess(User user) {
                Log.d(TAG, "登录成功！用户ID: " + user.getUserId());
                Log.d(TAG, "Token: " + user.getToken());
            }

            @Override
            public void onError(String errorMsg) {
                Log.e(TAG, "登录失败: " + errorMsg);
            }
        });
    }

    /**
     * 示例：检查登录状态
     */
    public static void checkLoginStatus() {
        UserManager userManager = UserManager.getInstance();
        
        if (userManager.isUserLoggedIn()) {
            // getCurrentUser is read only after isUserLoggedIn returns true, so user is
            // dereferenced here without a null check.
            User user = userManager.getCurrentUser();
            Log.d(TAG, "用户已登录: " + user.getPhone());
            Log.d(TAG, "用户ID: " + user.getUserId());
        } else {
            Log.d(TAG, "用户未登录");
        }
    }

    /**
     * 示例：登出
     */
    public static void logoutExample() {
        UserManager userManager = UserManager.getInstance();
        userManager.logout();
        
        Log.d(TAG, "用户已登出");
    }
}
