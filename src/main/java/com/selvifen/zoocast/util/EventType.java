/*
 * Lists the analytics event kinds, each tied to the fixed name string reported for it.
 */
package com.selvifen.zoocast.util;

/**
 * 埋点事件类型，getValue() 为上报的事件名
 */
public enum EventType {
    PAGE_VIEW("page_view"),         // 页面浏览
    BUTTON_CLICK("button_click"),   // 按钮点击
    PAGE_CLICK("page_click"),       // 页面点击
    VIDEO_PLAY("video_play"),       // 视频播放
    VIDEO_SWITCH("video_switch"),   // 视频切换
    HOST_SWITCH("host_switch");     // 主播切换

    /**
     * Set once in the constructor, so each constant always reports the same name.
     */
    private final String value;

    EventType(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
