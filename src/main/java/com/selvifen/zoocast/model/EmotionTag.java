/*
 * A mutable data holder for a short text tag aimed at a host id. It carries a generated id, a
 * creation time and a three-state status. The no-argument constructor fills those three defaults,
 * and the two-argument constructor chains to it first, so a tag built with content still gets
 * them. markAsSent and markAsKept are shorthand for setStatus.
 */
package com.selvifen.zoocast.model;

import java.util.UUID;

public class EmotionTag {
    private String id;
    private String content;
    private String targetHostId;
    private long createdAt;
    private TagStatus status;
    
    public EmotionTag() {
        // A random UUID string gives each new tag an id without looking at other tags; setId can
        // overwrite it afterwards.
        this.id = UUID.randomUUID().toString();
        // Wall-clock milliseconds since the epoch, fixed at construction unless setCreatedAt
        // replaces it.
        this.createdAt = System.currentTimeMillis();
        this.status = TagStatus.NEW;
    }
    
    public EmotionTag(String content, String targetHostId) {
        this();
        this.content = content;
        this.targetHostId = targetHostId;
    }
    
    public String getId() {
        return id;
    }
    
    public void setId(String id) {
        this.id = id;
    }
    
    public String getContent() {
        return content;
    }
    
    public void setContent(String content) {
        this.content = content;
    }
    
    public String getTargetHostId() {
        return targetHostId;
    }
    
    public void setTargetHostId(String targetHostId) {
        this.targetHostId = targetHostId;
    }
    
    public long getCreatedAt() {
        return createdAt;
    }
    
    public void setCreatedAt(long createdAt) {
        this.createdAt = createdAt;
    }
    
    public TagStatus getStatus() {
        return status;
    }
    
    public void setStatus(TagStatus status) {
        this.status = status;
    }
    
    public void markAsSent() {
        this.status = TagStatus.SENT;
    }
    
    public void markAsKept() {
        this.status = TagStatus.KEPT;
    }
    
    public enum TagStatus {
        NEW,        // 新标签
        SENT,       // 已发送
        KEPT        // 已收藏
    }
}
