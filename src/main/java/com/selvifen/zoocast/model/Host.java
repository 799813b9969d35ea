/*
 * Plain holder for a host's id, name, avatar, description and video list. The id is set only by
 * the constructor, while the other fields can be changed.
 */
package com.selvifen.zoocast.model;

import java.util.ArrayList;
import java.util.List;

/**
 * 主播数据模型
 */
public class Host {
    private String id;              // 主播ID（数字ID的字符串形式）
    private String name;            // 主播昵称
    private String avatarUrl;       // 头像URL
    private String description;     // 主播简介
    /**
     * The list reference is stored and returned as is, never null; callers add to it in place.
     */
    private List<Video> videos;     // 视频列表

    public Host(String id, String name, String avatarUrl, String description, List<Video> videos) {
        this.id = id;
        this.name = name;
        this.avatarUrl = avatarUrl;
        this.description = description;
        // Goes through setVideos so that a null list becomes an empty one here as well.
        setVideos(videos);
    }

    // Getters and Setters
    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getAvatarUrl() {
        return avatarUrl;
    }

    public void setAvatarUrl(String avatarUrl) {
        this.avatarUrl = avatarUrl;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public List<Video> getVideos() {
        return videos;
    }

    public void setVideos(List<Video> videos) {
        // Example: setVideos(null) stores a new empty ArrayList, so getVideos().size() returns 0
        // instead of throwing a NullPointerException.
        this.videos = videos != null ? videos : new ArrayList<>();
    }
}
