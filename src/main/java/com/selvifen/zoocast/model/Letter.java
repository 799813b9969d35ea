/*
 * Holds a letter a user sent to an anchor together with the anchor's reply, where the reply is a
 * title plus a video whose details are stored inline. The constructors set the ids, content and
 * times and mark the letter unread; the reply video details, subtitles and record id are filled
 * only through setters. isSameLetter identifies a letter by anchor and send time rather than by
 * id, so it can match a letter whose id has not been set.
 */
package com.selvifen.zoocast.model;

/**
 * 用户信件数据模型
 */
public class Letter {
    
    /**
     * Not set by either argument-taking constructor, so it stays 0 until setId is called;
     * isSameLetter does not read it.
     */
    private long id;
    private long userId;
    private int anchorId;
    private String sendContent;
    private String replyTitle;
    private String replyVideoId;

    private String replyVideoTitle;
    private String replyVideoCoverUrl;
    private String replyVideoPlayUrl;
    /**
     * Boxed Integer, so it can be null when no duration has been set; callers that unbox it to int
     * must check for null first.
     */
    private Integer replyVideoDuration;
    private String replyVideoCreateTime;
    /**
     * Kept as one raw string; this class does not parse it into segments.
     */
    private String replyVideoSubtitles; // 字幕数据
    private long sentTime;
    /**
     * Stays 0 when the six-argument constructor is used.
     */
    private long replyTime;
    /**
     * Both argument-taking constructors set it false, so a newly built letter starts unread.
     */
    private boolean isRead;
    
    // 构造函数
    public Letter() {}
    
    /**
     * Leaves replyTime at 0; the seven-argument form is the one that takes a reply time.
     */
    public Letter(long userId, int anchorId, String sendContent, String replyTitle, String replyVideoId, long sentTime) {
        this.userId = userId;
        this.anchorId = anchorId;
        this.sendContent = sendContent;
        this.replyTitle = replyTitle;
        this.replyVideoId = replyVideoId;
        this.sentTime = sentTime;
        this.isRead = false;
    }
    
    public Letter(long userId, int anchorId, String sendContent, String replyTitle, String replyVideoId, long sentTime, long replyTime) {
        this.userId = userId;
        this.anchorId = anchorId;
        this.sendContent = sendContent;
        this.replyTitle = replyTitle;
        this.replyVideoId = replyVideoId;
        this.sentTime = sentTime;
        this.replyTime = replyTime;
        this.isRead = false;
    }
    
    // Getters and Setters
    public long getId() {
        return id;
    }
    
    public void setId(long id) {
        this.id = id;
    }
    
    public long getUserId() {
        return userId;
    }
    
    public void setUserId(long userId) {
        this.userId = userId;
    }
    
    public int getAnchorId() {
        return anchorId;
    }
    
    public void setAnchorId(int anchorId) {
        this.anchorId = anchorId;
    }
    
    public String getSendContent() {
        return sendContent;
    }
    
    public void setSendContent(String sendContent) {
        this.sendContent = sendContent;
    }
    
    public String getReplyTitle() {
        return replyTitle;
    }
    
    public void setReplyTitle(String replyTitle) {
        this.replyTitle = replyTitle;
    }
    
    public String getReplyVideoId() {
        return replyVideoId;
    }
    
    public void setReplyVideoId(String replyVideoId) {
        this.replyVideoId = replyVideoId;
    }
    
    public long getSentTime() {
        return sentTime;
    }
    
    public void setSentTime(long sentTime) {
        this.sentTime = sentTime;
    }
    
    public long getReplyTime() {
        return replyTime;
    }

    public void setReplyTime(long replyTime) {
        this.replyTime = replyTime;
    }

    public String getReplyVideoTitle() {
        return replyVideoTitle;
    }

    public void setReplyVideoTitle(String replyVideoTitle) {
        this.replyVideoTitle = replyVideoTitle;
    }

    public String getReplyVideoCoverUrl() {
        return replyVideoCoverUrl;
    }

    public void setReplyVideoCoverUrl(String replyVideoCoverUrl) {
        this.replyVideoCoverUrl = replyVideoCoverUrl;
    }

    public String getReplyVideoPlayUrl() {
        return replyVideoPlayUrl;
    }

    public void setReplyVideoPlayUrl(String replyVideoPlayUrl) {
        this.replyVideoPlayUrl = replyVideoPlayUrl;
    }

    public Integer getReplyVideoDuration() {
        return replyVideoDuration;
    }

    public void setReplyVideoDuration(Integer replyVideoDuration) {
        this.replyVideoDuration = replyVideoDuration;
    }

    public String getReplyVideoCreateTime() {
        return replyVideoCreateTime;
    }

    public void setReplyVideoCreateTime(String replyVideoCreateTime) {
        this.replyVideoCreateTime = replyVideoCreateTime;
    }

    public String getReplyVideoSubtitles() {
        return replyVideoSubtitles;
    }

    public void setReplyVideoSubtitles(String replyVideoSubtitles) {
        this.replyVideoSubtitles = replyVideoSubtitles;
    }
    
    public boolean isRead() {
        return isRead;
    }
    
    public void setRead(boolean read) {
        isRead = read;
    }

    /**
     * 判断是否是同一封信件
     */
    public boolean isSameLetter(Letter other) {
        // Null never matches. Because only anchorId and sentTime are compared, two letters to
        // anchor 7 with the same sentTime match even when their ids, users or contents differ,
        // while identical content sent at different times does not.
        if (other == null) return false;
        // 使用主播ID和发送时间来标识一封信件
        return this.anchorId == other.anchorId &&
               this.sentTime == other.sentTime;
    }

    @Override
    public String toString() {
        // Leaves out replyVideoCreateTime, replyVideoSubtitles and the read flag.
        return "Letter{" +
                "id=" + id +
                ", userId=" + userId +
                ", anchorId=" + anchorId +
                ", sendContent='" + sendContent + '\'' +
                ", replyTitle='" + replyTitle + '\'' +
                ", replyVideoId='" + replyVideoId + '\'' +
                ", sentTime=" + sentTime +
                ", replyTime=" + replyTime +
                ", replyVideoTitle='" + replyVideoTitle + '\'' +
                ", replyVideoCoverUrl='" + replyVideoCoverUrl + '\'' +
                ", replyVideoPlayUrl='" + replyVideoPlayUrl + '\'' +
                ", replyVideoDuration=" + replyVideoDuration +
                '}';
    }
}
