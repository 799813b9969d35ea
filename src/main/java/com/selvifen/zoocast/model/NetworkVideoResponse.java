/*
 * Holds only the nested data class that Gson fills for one video: id, title, play and cover URLs,
 * duration, anchor id, creation time and subtitle segments. Unlike the other response classes it
 * does not extend NetworkResponse, so it has no status fields.
 */
package com.selvifen.zoocast.model;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * 视频接口响应模型，视频数据由 Gson 解析
 */
public class NetworkVideoResponse {

    /**
     * 视频数据
     */
    public static class NetworkVideoData {
        @SerializedName("id")
        private int id;

        @SerializedName("title")
        private String title;

        @SerializedName("playUrl")
        private String playUrl;

        @SerializedName("coverUrl")
        private String coverUrl;

        /**
         * Boxed so that an absent value stays null; milliseconds.
         */
        @SerializedName("duration")
        private Integer duration;

        /**
         * Boxed, so a video with no anchor key keeps null instead of 0.
         */
        @SerializedName("anchorId")
        private Integer anchorId;

        /**
         * Kept as the raw string from the JSON; no date parsing happens here.
         */
        @SerializedName("createTime")
        private String createTime;

        @SerializedName("subtitleSegmentVos")
        private List<SubtitleSegment> subtitleSegmentVos;

        public NetworkVideoData() {
        }

        public int getId() {
            return id;
        }

        public String getTitle() {
            return title;
        }

        public String getPlayUrl() {
            return playUrl;
        }

        public String getCoverUrl() {
            return coverUrl;
        }

        public Integer getDuration() {
            return duration;
        }

        public Integer getAnchorId() {
            return anchorId;
        }

        public String getCreateTime() {
            return createTime;
        }

        public List<SubtitleSegment> getSubtitleSegmentVos() {
            return subtitleSegmentVos;
        }

        /**
         * The only setter, so the subtitle list can be replaced after Gson has filled in the other
         * fields.
         */
        public void setSubtitleSegmentVos(List<SubtitleSegment> subtitleSegmentVos) {
            this.subtitleSegmentVos = subtitleSegmentVos;
        }
    }
}
