package com.selvifen.zoocast.deeplink;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

/**
 * DeepLink 管理器
 * 支持通过 DeepLink 触发应用内各种功能，避免直接依赖
 * 
 * DeepLink 格式：zoocast://action?param1=value1&param2=value2
 * 
 * 支持的 DeepLink:
 * - zoocast://letter - 打开 Letter 界面
 * - zoocast://letter?content=xxx - 预填充 Letter 内容
 * - zoocast://asset - 打开 Asset 抽屉
 * - zoocast://settings - 打开设置
 * - zoocast://host?id=xxx - 打开主播详情
 * - zoocast://closeDrawer - 关闭抽屉
 */
public class DeepLinkManager {
    private static final String TAG = "DeepLinkManager";
    public static final String SCHEME = "zoocast";
    
    private static DeepLinkManager instance;
    
    /**
     * Bound to the main looper, so listener callbacks and the delayed letter in openLetter(String,
     * String) run on the UI thread whatever thread calls in.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    
    // 外部监听器
    private DeepLinkListener listener;
    
    public interface DeepLinkListener {
        void onOpenLetter(String content);      // 打开 Letter，可预填内容
        void onOpenSettings();                   // 打开设置
        void onOpenAsset();                      // 打开 Asset 抽屉
        void onOpenHostDetail(String hostId);    // 打开主播详情
        void onCloseDrawer();                    // 关闭抽屉
    }
    
    private DeepLinkManager() {}
    
    public static DeepLinkManager getInstance() {
        if (instance == null) {
            synchronized (DeepLinkManager.class) {
                if (instance == null) {
                    instance = new DeepLinkManager();
                }
            }
        }
        return instance;
    }
    
    /**
     * 设置监听器
     */
    public void setListener(DeepLinkListener listener) {
        this.listener = listener;
    }
    
    /**
     * 处理 DeepLink URL
     * @param url 完整的 DeepLink URL
     */
    public void open(String url) {
        if (url == null || !url.startsWith(SCHEME + "://")) {
            Log.w(TAG, "Invalid DeepLink URL: " + url);
            return;
        }
        
        String path = url.substring((SCHEME + "://").length());
        String action;
        String paramString = "";
        
        if (path.contains("?")) {
            action = path.substring(0, path.indexOf("?"));
            paramString = path.substring(path.indexOf("?") + 1);
        } else {
            action = path;
        }
        
        Log.d(TAG, "Opening DeepLink: action=" + action + ", params=" + paramString);
        
        Map<String, String> params = parseParams(paramString);
        handleAction(action, params);
    }
    
    /**
     * 触发动作（简化版，不需要 URL）
     * @param action 动作名称
     */
    public void triggerAction(String action) {
        // Null params are allowed; the letter case then passes null content and the host case does
        // nothing.
        handleAction(action, null);
    }
    
    /**
     * 触发带参数的动作
     * @param action 动作名称
     * @param key 参数名
     * @param value 参数值
     */
    public void triggerAction(String action, String key, String value) {
        Map<String, String> params = new HashMap<>();
        params.put(key, value);
        handleAction(action, params);
    }
    
    /**
     * 处理动作
     */
    private void handleAction(String action, Map<String, String> params) {
        if (listener == null) {
            Log.w(TAG, "No DeepLink listener set");
            return;
        }
        
        // Dispatch is always deferred through the main handler, even from the UI thread, so the
        // listener runs after the current call returns.
        mainHandler.post(() -> {
            // A listener removed after the post gets nothing, as with no listener set above.
            if (listener == null) {
                return;
            }
            // Action names match exactly and case-sensitively; the action must be non-null,
            // because switching on a null String throws when the posted task runs.
            switch (action) {
                case "letter":
                    String content = params != null ? params.get("content") : null;
                    listener.onOpenLetter(content);
                    break;
                    
                case "settings":
                    listener.onOpenSettings();
                    break;
                case "asset":
                    listener.onOpenAsset();
                    break;
                case "host":
                    String hostId = params != null ? params.get("id") : null;
                    // A host link without an id is dropped silently, without the unknown-action
                    // warning.
                    if (hostId != null) {
                        listener.onOpenHostDetail(hostId);
                    }
                    break;
                case "closeDrawer":
                    listener.onCloseDrawer();
                    break;
                default:
                    Log.w(TAG, "Unknown action: " + action);
                    break;
            }
        });
    }
    
    /**
     * 解析参数
     */
    private Map<String, String> parseParams(String paramString) {
        Map<String, String> params = new HashMap<>();
        if (paramString == null || paramString.isEmpty()) {
            return params;
        }
        
        // Pairs split on "&" and each at its first "=", so "a=b=c" gives a -> "b=c"; pairs with no
        // "=" or an empty key like "=x" are skipped, a repeated key keeps its last value, and
        // decoding turns "+" into a space.
        String[] pairs = paramString.split("&");
        for (String pair : pairs) {
            int idx = pair.indexOf("=");
            if (idx > 0) {
                try {
                    String key = URLDecoder.decode(pair.substring(0, idx), "UTF-8");
                    String value = URLDecoder.decode(pair.substring(idx + 1), "UTF-8");
                    params.put(key, value);
                } catch (Exception e) {
                    Log.e(TAG, "Error parsing param: " + pair, e);
                }
            }
        }
        return params;
    }
    
    // ============ 便捷方法 ============
    
    /**
     * 打开 Letter 界面
     */
    public static void openLetter() {
        getInstance().triggerAction("letter");
    }
    
    /**
     * 打开 Letter 界面并预填内容
     */
    public static void openLetter(String content) {
        // Content is URL-encoded and sent through open, where parseParams decodes it back, so text
        // containing "&" or "=" arrives intact; null or empty content opens the letter with no
        // prefill.
        if (content != null && !content.isEmpty()) {
            try {
                String encoded = URLEncoder.encode(content, "UTF-8");
                getInstance().open(SCHEME + "://letter?content=" + encoded);
            } catch (Exception e) {
                getInstance().triggerAction("letter");
            }
        } else {
            getInstance().triggerAction("letter");
        }
    }
    
    /**
     * 切换到指定主播后打开 Letter 界面，内容同 openLetter(String)
     */
    public static void openLetter(String content, String hostId) {
        // With a null hostId the host action does nothing, yet the letter still opens after the
        // delay.
        getInstance().triggerAction("host", "id", hostId);
        // MainActivity switches hosts about 500 ms after dispatch and opens the popup 300 ms after
        // its letter action, so this delay puts the popup after the switch, addressed to that host.
        getInstance().mainHandler.postDelayed(() -> openLetter(content), 300);
    }
    
    /**
     * 打开 Asset 抽屉
     */
    public static void openAsset() {
        getInstance().triggerAction("asset");
    }
    
    /**
     * 关闭抽屉
     */
    public static void closeDrawer() {
        getInstance().triggerAction("closeDrawer");
    }
    
    // ============ DeepLink URL 模板方法 ============
    
    public static class Templates {
        public static String letter() {
            return SCHEME + "://letter";
        }
        
        public static String letter(String content) {
            if (content != null) {
                try {
                    return SCHEME + "://letter?content=" + URLEncoder.encode(content, "UTF-8");
                } catch (Exception e) {
                    return letter();
                }
            }
            return letter();
        }
        
        public static String asset() {
            return SCHEME + "://asset";
        }
        
        public static String closeDrawer() {
            return SCHEME + "://closeDrawer";
        }
        
        public static String hostDetail(String hostId) {
            // The id is URL-encoded so "&" or "=" in it cannot split the query; if encoding
            // throws, the id is appended as it is.
            try {
                return SCHEME + "://host?id=" + URLEncoder.encode(hostId, "UTF-8");
            } catch (Exception e) {
                return SCHEME + "://host?id=" + hostId;
            }
        }
    }
}
