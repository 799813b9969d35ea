/*
 * Holds the parsed letter-list reply: a status code and message plus a list of letter entries.
 * isSuccess compares the status code with the shared success constant. Each entry carries the
 * anchor id, the sent text, the reply title and video id, and the send and reply times.
 */
package com.selvifen.zoocast.model;

import com.selvifen.zoocast.util.Const;

import java.util.List;

/**
 * 用户信件API响应模型
 */
public class NetworkLetterResponse {
    
    private int statusCode;
    private String statusMsg;
    /**
     * Null until setData is called or filled by the parser, so callers should check it before
     * iterating.
     */
    private List<LetterVo> data;
    
    public NetworkLetterResponse() {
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
    
    public List<LetterVo> getData() {
        return data;
    }
    
    public void setData(List<LetterVo> data) {
        this.data = data;
    }
    
    /**
     * 检查API调用是否成功
     */
    public boolean isSuccess() {
        return statusCode == Const.StatusCode.SUCCESS;
    }
    
    /**
     * 信件数据
     */
    public static class LetterVo {
        
        /**
         * anchorId and sentTime mirror the pair that Letter.isSameLetter compares.
         */
        private int anchorId;
        private String letterSendContent;
        private String letterReplyTitle;
        private String letterReplyVideoId;
        private long sentTime;
        /**
         * Unlike Letter, an entry carries no read flag, record id, user id or reply video details.
         */
        private long replyTime;


        public LetterVo() {
        }
        
        public int getAnchorId() {
            return anchorId;
        }
        
        public void setAnchorId(int anchorId) {
            this.anchorId = anchorId;
        }
        
        public String getLetterSendContent() {
            return letterSendContent;
        }
        
        public void setLetterSendContent(String letterSendContent) {
            this.letterSendContent = letterSendContent;
        }
        
        public String getLetterReplyTitle() {
            return letterReplyTitle;
        }
        
        public void setLetterReplyTitle(String letterReplyTitle) {
            this.letterReplyTitle = letterReplyTitle;
        }
        
        public String getLetterReplyVideoId() {
            return letterReplyVideoId;
        }
        
        public void setLetterReplyVideoId(String letterReplyVideoId) {
            this.letterReplyVideoId = letterReplyVideoId;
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
    }
}
