/*
 * Holds one record of a user finishing a video: who finished it, which video and host, when, and a
 * copy of the video's display details. It is a plain Serializable bean with no logic beyond field
 * access, so a record can be passed between components whole. The two argument-taking constructors
 * differ only in whether the video details are filled in, and neither sets the record id.
 */
package com.selvifen.zoocast.model;

import java.io.Serializable;

/**
 * 已听视频数据模型
 */
public class CompletedVideo implements Serializable {
    /**
     * Left null by both argument-taking constructors; only setId fills it.
     */
    private String id;                // 记录ID
    private String userId;           // 用户ID
    private String videoId;          // 视频ID
    private String hostId;           // 主播ID
    private long completionTime;     // 完成时间
    
    // 视频基本信息
    private String videoTitle;       // 视频标题
    private String videoCoverUrl;    // 视频封面URL
    private String videoPlayUrl;     // 视频播放URL
    private long videoDuration;      // 视频时长
    /**
     * completionTime and videoDuration are longs while this creation time is kept as a String, so
     * the time values are stored in different forms.
     */
    private String videoCreateTime;  // 视频创建时间
    
    // 构造函数
    public CompletedVideo() {
    }
    
    /**
     * Leaves the video detail fields null and videoDuration 0, so code that shows this record must
     * fill them with the setters or handle their absence.
     */
    public CompletedVideo(String userId, String videoId, String hostId, long completionTime) {
        this.userId = userId;
        this.videoId = videoId;
        this.hostId = hostId;
        this.completionTime = completionTime;
    }
    
    /**
     * Same as the four-argument constructor plus the video details; id is still left null.
     */
    public CompletedVideo(String userId, String videoId, String hostId, long completionTime,
                         String videoTitle, String videoCoverUrl, String videoPlayUrl, 
                         long videoDuration, String videoCreateTime) {
        this.userId = userId;
        this.videoId = videoId;
        this.hostId = hostId;
        this.completionTime = completionTime;
        this.videoTitle = videoTitle;
        this.videoCoverUrl = videoCoverUrl;
        this.videoPlayUrl = videoPlayUrl;
        this.videoDuration = videoDuration;
        this.videoCreateTime = videoCreateTime;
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
    
    public void setVideoId(String videoId) {
        this.videoId = videoId;
    }
    
    public String getHostId() {
        return hostId;
    }
    
    public void setHostId(String hostId) {
        this.hostId = hostId;
    }
    
    public long getCompletionTime() {
        return completionTime;
    }
    
    public void setCompletionTime(long completionTime) {
        this.completionTime = completionTime;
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
    
    @Override
    public String toString() {
        // Omits the cover URL, play URL and create time, so two records that differ only in those
        // fields print the same text.
        return "CompletedVideo{" +
                "id='" + id + '\'' +
                ", userId='" + userId + '\'' +
                ", videoId='" + videoId + '\'' +
                ", hostId='" + hostId + '\'' +
                ", completionTime=" + completionTime +
                ", videoTitle='" + videoTitle + '\'' +
                ", videoDuration=" + videoDuration +
                '}';
    }
}
