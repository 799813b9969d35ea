/*
 * Describes one playable video and can be passed between Android components in a Parcel.
 * writeToParcel flattens the fields in a fixed order, and CREATOR rebuilds the object through the
 * private Parcel constructor, which reads them back in that same order. Subtitle segments travel
 * as a typed list, so SubtitleSegment must itself be Parcelable.
 */
package com.selvifen.zoocast.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.List;

/**
 * 视频数据模型
 */
public class Video implements Parcelable {

    private String id;                // 视频ID
    private String title;             // 视频标题
    private String videoUrl;          // 视频播放URL
    private long duration;            // 视频时长（毫秒）
    private String hostId;            // 主播ID
    private String coverImageUrl;     // 视频封面URL
    /**
     * hasSubtitles treats both null and an empty list as no subtitles.
     */
    private List<SubtitleSegment> subtitleSegments; // 字幕列表，可为null

    /**
     * Leaves every field null or 0, to be filled through the setters.
     */
    public Video() {
    }

    public Video(String id, String title, String videoUrl, long duration, String hostId,
                 String coverImageUrl, List<SubtitleSegment> subtitleSegments) {
        this.id = id;
        this.title = title;
        this.videoUrl = videoUrl;
        this.duration = duration;
        this.hostId = hostId;
        this.coverImageUrl = coverImageUrl;
        this.subtitleSegments = subtitleSegments;
    }

    // Getters and Setters
    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getVideoUrl() {
        return videoUrl;
    }

    public void setVideoUrl(String videoUrl) {
        this.videoUrl = videoUrl;
    }

    public long getDuration() {
        return duration;
    }

    public void setDuration(long duration) {
        this.duration = duration;
    }

    public String getHostId() {
        return hostId;
    }

    public void setHostId(String hostId) {
        this.hostId = hostId;
    }

    public String getCoverImageUrl() {
        return coverImageUrl;
    }

    public void setCoverImageUrl(String coverImageUrl) {
        this.coverImageUrl = coverImageUrl;
    }

    public List<SubtitleSegment> getSubtitleSegments() {
        return subtitleSegments;
    }

    public void setSubtitleSegments(List<SubtitleSegment> subtitleSegments) {
        this.subtitleSegments = subtitleSegments;
    }

    /**
     * 是否有字幕
     */
    public boolean hasSubtitles() {
        return subtitleSegments != null && !subtitleSegments.isEmpty();
    }

    // Parcelable implementation
    @Override
    public int describeContents() {
        // 0 because no field holds a file descriptor.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The write order must match the read order in the Parcel constructor.
        dest.writeString(this.id);
        dest.writeString(this.title);
        dest.writeString(this.videoUrl);
        dest.writeLong(this.duration);
        dest.writeString(this.hostId);
        dest.writeString(this.coverImageUrl);
        // A null list is written as a length of -1, so it comes back as null rather than as an
        // empty list.
        dest.writeTypedList(this.subtitleSegments);
    }

    /**
     * Android looks up this public static field by the name CREATOR when it reads a Video from a
     * Parcel.
     */
    public static final Parcelable.Creator<Video> CREATOR = new Parcelable.Creator<Video>() {
        @Override
        public Video createFromParcel(Parcel source) {
            return new Video(source);
        }

        @Override
        public Video[] newArray(int size) {
            // Only allocates the array; its slots stay null.
            return new Video[size];
        }
    };

    private Video(Parcel in) {
        this.id = in.readString();
        this.title = in.readString();
        this.videoUrl = in.readString();
        this.duration = in.readLong();
        this.hostId = in.readString();
        this.coverImageUrl = in.readString();
        // Rebuilds each segment with SubtitleSegment.CREATOR; a list stored as null comes back as
        // null.
        this.subtitleSegments = in.createTypedArrayList(SubtitleSegment.CREATOR);
    }
}
