/*
 * Holds the app's fixed configuration as static constants grouped in nested classes: the server
 * base address, relative API paths, a special string, a list of test phones and a status code. The
 * API paths have no leading slash and are meant to be appended to ServerUrl.BASE_URL, which ends
 * in a slash. ServerUrl.FEEDBACK_SUBMIT shows the join, giving the base followed directly by
 * "api/zoocast/feedback/submit".
 */
package com.selvifen.zoocast.util;

/**
 * 常量类
 * 用于定义应用中的静态资源路径等
 */
public class Const {

    /**
     * The private constructor stops instantiation, so every value is reached statically, e.g.
     * Const.Api.SIGN_IN.
     */
    private Const() {
    }

    /**
     * 服务器地址配置
     */
    public static class Server {
        /**
         * Same value as ServerUrl.BASE_URL. Both are compile-time constants, so this reference to
         * a nested class declared later is inlined and has no initialization-order issue.
         */
        public static final String URL = ServerUrl.BASE_URL;
    }

    /**
     * 特殊字符串配置
     */
    public static class SpecialStrings {
        public static final String SPECIAL_POSTER_STRING = "UklGRp59JgBXQVZFZm10IBA";
    }

    /**
     * 内部测试用户配置
     */
    public static class InternalTestUsers {
        // 这里存放写死的测试用户
        public static final String[] TEST_USER_PHONES = new String[]{};
    }

    /**
     * API接口配置
     */
    public static class Api {
        // 用户登录、获取信息、编辑
        public static final String USER_LOGIN = "api/zoocast/users/login";
        /**
         * Each path is relative, and a full URL is BASE_URL + path. APK_DOWNLOAD_URL below is the
         * exception because it is already absolute.
         */
        public static final String USER_GET_USER_DETAIL = "api/zoocast/users/getUserInfo";
        public static final String USER_EDIT_USER_INFO = "api/zoocast/users/editUserInfo";
        // 推荐主播
        public static final String RECOMMEND_ANCHORS = "api/zoocast/users/recommendAnchors";
        // 发送验证码
        public static final String SEND_VERIFY_CODE = "api/zoocast/users/sendVerifyCode";
        // 资产总览
        public static final String ASSETS_OVERVIEW = "api/zoocast/assets/overview";
        // 兑换码消费
        public static final String REDEEM_CODE_CONSUME = "api/zoocast/redeem-codes/consume";
        // 反馈提交
        public static final String FEEDBACK_SUBMIT = "api/zoocast/feedback/submit";
        // APK下载地址
        public static final String APK_DOWNLOAD_URL = "https://downloads.podcast-app.example/beta/app-v1.1.5.apk";

        // 主播观看排行榜
        public static final String ANCHOR_WATCH_RANK = "api/zoocast/users/anchorWatchRank";

        // 历史信件
        public static final String LETTER_HISTORY = "api/zoocast/letter/historyLetter";
        // 回复信件
        public static final String REPLY_HISTORY = "api/zoocast/letter/getReplyLetter";
        // 设备注册
        public static final String DEVICE_REGISTRY = "api/zoocast/users/registry";

        // 签到
        public static final String SIGN_IN = "api/zoocast/activity/signIn";
        
        // 视频相关接口
        public static final String VIDEO_LIST = "api/zoocast/video/list";
        public static final String VIDEO_WATCH_REPORT = "api/zoocast/video/watch/report";
    }

    /**
     * 服务器地址与API路径配置
     */
    public static class ServerUrl {
        public static final String BASE_URL = "https://api.podcast-app.example/";
        
        // API路径配置
        public static final String FEEDBACK_SUBMIT = BASE_URL + Api.FEEDBACK_SUBMIT;
    }

    /**
     * 状态码常量
     */
    public static class StatusCode {
        /**
         * An application-level result code. It is far outside the HTTP status range, so it is not
         * compared with HTTP statuses.
         */
        public static final int SUCCESS = 10000000; // 成功状态码
    }
}
