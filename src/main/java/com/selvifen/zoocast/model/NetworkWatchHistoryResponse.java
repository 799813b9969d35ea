/*
 * Response body of the watch-history call: the shared status fields plus a list of entries, each
 * holding a video id and the time it was watched, filled by Gson.
 */
package com.selvifen.zoocast.model;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * 观看历史接口响应模型
 */
public class NetworkWatchHistoryResponse extends NetworkResponse {

    @SerializedName("data")
    private List<WatchHistoryItem> data;

    public List<WatchHistoryItem> getData() {
        return data;
    }

    /**
     * 观看历史条目
     */
    public static class WatchHistoryItem {
        /**
         * Primitive, so a missing vid reads as 0.
         */
        @SerializedName("vid")
        private int vid;            // 视频ID

        @SerializedName("watchTime")
        private long watchTime;     // 观看时间（毫秒时间戳）

        public WatchHistoryItem() {
        }

        public int getVid() {
            return vid;
        }

        public long getWatchTime() {
            return watchTime;
        }
    }
}
