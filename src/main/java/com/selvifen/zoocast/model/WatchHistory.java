/*
 * Plain serializable record of one user viewing one video, pairing the user and video identifiers
 * and a watch time with copied display details of that video (host, title, cover, play address,
 * length, publish time, subtitles). It has no behaviour beyond constructors, accessors and a
 * partial toString, so any field may be null or zero unless a caller sets it.
 */
package com.selvifen.zoocast.model;

import java.io.Serializable;
import java.util.List;

/**
 * 观看历史记录
 * 用于追踪用户观看视频的行为
 */
public class WatchHistory implements Serializable {
    /**
     * Not set by any constructor; it stays null until setId is called.
     */
    private String id;              // 记录唯一ID
    private String userId;          // 用户ID
    private String videoId;         // 视频ID
    private String hostId;          // 主播ID
    private long watchTime;         // 观看时长
    private String videoTitle;      // 视频标题
    private String videoCoverUrl;   // 视频封面URL
    private String videoPlayUrl;    // 视频播放URL
    private long videoDuration;     // 视频总时长
    private String videoCreateTime; // 视频发布时间
    private List<SubtitleSegment> subtitleSegments; // 字幕列表
    
    public WatchHistory() {
    }
    
    /**
     * Leaves the host, display fields and subtitle list null and videoDuration zero, for records
     * where only the user, video and watch time are known.
     */
    public WatchHistory(String userId, String videoId, long watchTime) {
        this.userId = userId;
        this.videoId = videoId;
        this.watchTime = watchTime;
    }
    
    /**
     * Parameter order differs from field order: the play URL comes before the title and cover URL,
     * and hostId comes after the cover URL, so swapped string arguments compile without any error.
     * The subtitle list is stored as the given reference.
     */
    public WatchHistory(String userId, String videoId, long watchTime, String videoPlayUrl, String videoTitle, String videoCoverUrl, String hostId, long videoDuration, String videoCreateTime, List<SubtitleSegment> subtitleSegments) {
        this.userId = userId;
        this.videoId = videoId;
        this.watchTime = watchTime;
        this.hostId = hostId;
        this.videoTitle = videoTitle;
        this.videoCoverUrl = videoCoverUrl;
        this.videoPlayUrl = videoPlayUrl;
        this.videoDuration = videoDuration;
        this.videoCreateTime = videoCreateTime;
        this.subtitleSegments = subtitleSegments;
    }
    
    // Getters and Setters
    public String getId() {
        return id;
    }
    
    public void setId(String id) {
        this.id = id;
    }

    public String getUserId() {
        return userId;
    }
    
    public void setUserId(String userId) {
        this.userId = userId;
    }
    
    public String getVideoId() {
        return videoId;
    }
    
    public void setHostId(String hostId) {
        this.hostId = hostId;
    }

    public String getHostId() {
        return hostId;
    }

    public void setVideoId(String videoId) {
        this.videoId = videoId;
    }
    public long getWatchTime() {
        return watchTime;
    }
    
    public void setWatchTime(long watchTime) {
        this.watchTime = watchTime;
    }
    
    public String getVideoTitle() {
        return videoTitle;
    }
    
    public void setVideoTitle(String videoTitle) {
        this.videoTitle = videoTitle;
    }
    
    public String getVideoCoverUrl() {
        return videoCoverUrl;
    }
    
    public void setVideoCoverUrl(String videoCoverUrl) {
        this.videoCoverUrl = videoCoverUrl;
    }
    
    public String getVideoPlayUrl() {
        return videoPlayUrl;
    }
    
    public void setVideoPlayUrl(String videoPlayUrl) {
        this.videoPlayUrl = videoPlayUrl;
    }
    
    public long getVideoDuration() {
        return videoDuration;
    }
    
    public void setVideoDuration(long videoDuration) {
        this.videoDuration = videoDuration;
    }
    
    public String getVideoCreateTime() {
        return videoCreateTime;
    }
    
    public void setVideoCreateTime(String videoCreateTime) {
        this.videoCreateTime = videoCreateTime;
    }
    
    /**
     * Returns the stored list itself, so changes made through it alter this record.
     */
    public List<SubtitleSegment> getSubtitleSegments() {
        return subtitleSegments;
    }
    
    public void setSubtitleSegments(List<SubtitleSegment> subtitleSegments) {
        this.subtitleSegments = subtitleSegments;
    }
    
    @Override
    public String toString() {
        // Includes only id, user, video, watch time, title and duration; host, URLs, publish time
        // and subtitles are left out.
        return "WatchHistory{" +
                "id='" + id + '\'' +
                ", userId='" + userId + '\'' +
                ", videoId='" + videoId + '\'' +
                ", watchTime=" + watchTime +
                ", videoTitle='" + videoTitle + '\'' +
                ", videoDuration=" + videoDuration +
                '}';
    }
}
