package com.selvifen.zoocast.model;

/**
 * 意见反馈接口响应模型
 */
public class NetworkFeedbackResponse extends NetworkResponse {
}
