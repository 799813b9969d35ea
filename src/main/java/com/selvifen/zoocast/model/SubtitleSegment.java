/*
 * Holds one timed subtitle line with its index, text and millisecond start and end times. It can
 * tell whether a playback time falls inside the line and can format either end as HH:MM:SS.mmm. It
 * is both Parcelable and Serializable; the Parcel form writes and reads the four fields in one
 * fixed order through writeToParcel, CREATOR and the private Parcel constructor.
 */
package com.selvifen.zoocast.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;

/**
 * 字幕片段数据模型
 */
public class SubtitleSegment implements Parcelable, Serializable {
    
    private int index;           // 字幕索引
    private String text;         // 字幕文本
    private long beginTime;      // 开始时间（毫秒）
    private long endTime;        // 结束时间（毫秒）
    
    // 默认构造函数
    public SubtitleSegment() {
    }
    
    // 完整构造函数
    public SubtitleSegment(int index, String text, long beginTime, long endTime) {
        this.index = index;
        this.text = text;
        this.beginTime = beginTime;
        this.endTime = endTime;
    }
    
    // Getters and Setters
    public int getIndex() {
        return index;
    }
    
    public void setIndex(int index) {
        this.index = index;
    }
    
    public String getText() {
        return text;
    }
    
    public void setText(String text) {
        this.text = text;
    }
    
    public long getBeginTime() {
        return beginTime;
    }
    
    public void setBeginTime(long beginTime) {
        this.beginTime = beginTime;
    }
    
    public long getEndTime() {
        return endTime;
    }
    
    public void setEndTime(long endTime) {
        this.endTime = endTime;
    }
    
    /**
     * 获取字幕片段的持续时间（毫秒）
     */
    public long getDuration() {
        // Not clamped: it is negative whenever endTime is less than beginTime.
        return endTime - beginTime;
    }
    
    /**
     * 检查指定时间是否在字幕片段的时间范围内
     * @param timeMs 时间（毫秒）
     * @return 是否在范围内
     */
    public boolean containsTime(long timeMs) {
        // Both ends are inclusive, so a time equal to one segment's endTime and the next segment's
        // beginTime falls in both.
        return timeMs >= beginTime && timeMs <= endTime;
    }
    
    /**
     * 获取格式化的开始时间（HH:MM:SS.mmm格式）
     */
    public String getFormattedBeginTime() {
        return formatTime(beginTime);
    }
    
    /**
     * 获取格式化的结束时间（HH:MM:SS.mmm格式）
     */
    public String getFormattedEndTime() {
        return formatTime(endTime);
    }
    
    /**
     * 格式化时间为 HH:MM:SS.mmm 格式
     */
    private String formatTime(long timeMs) {
        // Example: 3,723,456 ms gives 1 hour, then 123,456 ms is 2 minutes, then 3,456 ms is 3
        // seconds and 456 ms, so 01:02:03.456. Hours are not wrapped at 24, and %02d only pads, so
        // 100 hours prints as 100.
        long hours = timeMs / (60 * 60 * 1000);
        long minutes = (timeMs % (60 * 60 * 1000)) / (60 * 1000);
        long seconds = (timeMs % (60 * 1000)) / 1000;
        long milliseconds = timeMs % 1000;
        
        return String.format("%02d:%02d:%02d.%03d", hours, minutes, seconds, milliseconds);
    }
    
    @Override
    public String toString() {
        return "SubtitleSegment{" +
                "index=" + index +
                ", text='" + text + '\'' +
                ", beginTime=" + beginTime +
                ", endTime=" + endTime +
                '}';
    }
    
    // Parcelable implementation
    @Override
    public int describeContents() {
        // No file descriptors are written, so no special contents are reported.
        return 0;
    }
    
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The order must match the private Parcel constructor exactly (int, string, long, long);
        // reading in another order yields wrong values.
        dest.writeInt(this.index);
        dest.writeString(this.text);
        dest.writeLong(this.beginTime);
        dest.writeLong(this.endTime);
    }
    
    public static final Parcelable.Creator<SubtitleSegment> CREATOR = new Parcelable.Creator<SubtitleSegment>() {
        @Override
        public SubtitleSegment createFromParcel(Parcel source) {
            return new SubtitleSegment(source);
        }
        
        @Override
        public SubtitleSegment[] newArray(int size) {
            return new SubtitleSegment[size];
        }
    };
    
    private SubtitleSegment(Parcel in) {
        this.index = in.readInt();
        this.text = in.readString();
        this.beginTime = in.readLong();
        this.endTime = in.readLong();
    }
}
