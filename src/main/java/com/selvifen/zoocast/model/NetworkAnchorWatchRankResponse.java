/*
 * Holds a parsed anchor watch-ranking reply: a status code and message plus a list of per-anchor
 * entries. isSuccess compares the status code with the shared success constant. Each entry can
 * render its total watch time as an hours-and-minutes string, converting values that look like
 * milliseconds first.
 */
package com.selvifen.zoocast.model;

import android.util.Log;

import com.selvifen.zoocast.util.Const;

import java.util.List;

/**
 * 主播看点排行API响应模型
 */
public class NetworkAnchorWatchRankResponse {
    
    private int statusCode;
    private String statusMsg;
    /**
     * Null until setData is called or filled by the parser, so callers should check it before
     * iterating.
     */
    private List<AnchorWatchData> data;
    
    public NetworkAnchorWatchRankResponse() {
    }
    
    public int getStatusCode() {
        return statusCode;
    }
    
    public void setStatusCode(int statusCode) {
        this.statusCode = statusCode;
    }
    
    public String getStatusMsg() {
        return statusMsg;
    }
    
    public void setStatusMsg(String statusMsg) {
        this.statusMsg = statusMsg;
    }
    
    public List<AnchorWatchData> getData() {
        return data;
    }
    
    public void setData(List<AnchorWatchData> data) {
        this.data = data;
    }
    
    /**
     * 检查API调用是否成功
     */
    public boolean isSuccess() {
        return statusCode == Const.StatusCode.SUCCESS;
    }
    
    /**
     * 主播看点排行数据
     */
    public static class AnchorWatchData {
        
        private int anchorId;
        private String anchorName;
        private long watchDuration; // 总看点时间，单位为秒
        
        public AnchorWatchData() {
        }
        
        public int getAnchorId() {
            return anchorId;
        }
        
        public void setAnchorId(int anchorId) {
            this.anchorId = anchorId;
        }
        
        public long getWatchDuration() {
            return watchDuration;
        }
        
        public void setWatchDuration(long watchDuration) {
            this.watchDuration = watchDuration;
        }
        
        public String getAnchorName() {
            return anchorName;
        }
        
        public void setAnchorName(String anchorName) {
            this.anchorName = anchorName;
        }
        
        /**
         * 获取格式化的看点时间字符串
         * @return 格式化的看点时间字符串
         */
        public String getFormattedDuration() {
            // 如果看点时间异常大，可能是毫秒值，尝试转换
            long durationInSeconds = watchDuration;
            // 365*24*3600 is 31,536,000; any larger value is taken as milliseconds. For example
            // 40,000,000 becomes 40,000 seconds, which prints as 11小时6分钟.
            if (watchDuration > 365 * 24 * 3600) { // 如果大于一年的秒数，可能是毫秒值
                durationInSeconds = watchDuration / 1000; // 转换为秒
                Log.d("AnchorWatchData", "Converting duration from milliseconds: " + watchDuration + " -> " + durationInSeconds + "s");
            }
            // Leftover seconds are dropped: 5,400 gives 1 hour 30 minutes, 3,600 gives 1 hour and
            // 0 minutes so only 1小时 is printed, and anything under 60 seconds prints 0分钟.
            long hours = durationInSeconds / 3600;
            long minutes = (durationInSeconds % 3600) / 60;
            if (hours > 0) {
                return hours + "小时" + (minutes > 0 ? minutes + "分钟" : "");
            } else {
                return minutes + "分钟";
            }
        }
    }
}
