/*
 * Wraps one shared OkHttp client for blocking GET and form POST calls that return the response
 * text. Both request paths build an OkHttp Request and pass it to execute. execute runs the call
 * on the calling thread, closes the response, and turns any non-2xx status into null after logging
 * it.
 */
package com.selvifen.zoocast.net.util;

import android.util.Log;

import java.io.IOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * HTTP 请求工具（单例）
 * 所有方法都在调用线程上同步执行，请勿在主线程调用。
 * 返回值为 2xx 响应的原始 body，非 2xx 时返回 null，网络失败时抛出 IOException。
 */
public class HttpClient {
    private static final String TAG = "HttpClient";

    /**
     * volatile, together with the second null check inside the lock, keeps two threads from each
     * creating a client and stops another thread from seeing one that is only partly built.
     */
    private static volatile HttpClient instance;

    private final OkHttpClient okHttpClient;

    private HttpClient() {
        // Connect, read and write each wait up to 15 seconds; a timeout surfaces as an IOException
        // from execute.
        okHttpClient = new OkHttpClient.Builder()
                .connectTimeout(15, TimeUnit.SECONDS)
                .readTimeout(15, TimeUnit.SECONDS)
                .writeTimeout(15, TimeUnit.SECONDS)
                .build();
    }

    public static HttpClient getInstance() {
        if (instance == null) {
            synchronized (HttpClient.class) {
                if (instance == null) {
                    instance = new HttpClient();
                }
            }
        }
        return instance;
    }

    /**
     * GET 请求，url 已包含查询参数
     */
    public String sendGetRequest(String url) throws IOException {
        return execute(new Request.Builder().url(url).get().build());
    }

    /**
     * GET 请求，params 以 URL 编码追加为查询参数，值为 null 的参数不发送
     */
    public String sendGetRequest(String url, Map<String, String> params) throws IOException {
        StringBuilder query = new StringBuilder();
        if (params != null) {
            for (Map.Entry<String, String> entry : params.entrySet()) {
                if (entry.getValue() == null) continue;
                if (query.length() > 0) query.append('&');
                // This encode overload throws UnsupportedEncodingException, which is an
                // IOException and so is covered by the method's throws clause. Spaces are encoded
                // as '+'.
                query.append(URLEncoder.encode(entry.getKey(), "UTF-8"))
                        .append('=')
                        .append(URLEncoder.encode(entry.getValue(), "UTF-8"));
            }
        }
        String fullUrl = url;
        if (query.length() > 0) {
            // Appends with '&' when the url already has a query. Example: "/list?page=1" with
            // params {q="a b"} gives "/list?page=1&q=a+b". If no value is non-null, the url is
            // sent unchanged. Parameter order follows the map's iteration order.
            fullUrl = url + (url.contains("?") ? "&" : "?") + query;
        }
        return sendGetRequest(fullUrl);
    }

    /**
     * POST 表单请求（UTF-8），值为 null 的参数不发送，空字符串照常发送
     */
    public String sendPostRequest(String url, Map<String, String> params) throws IOException {
        // With the UTF-8 charset, non-ASCII values are percent-encoded as UTF-8 bytes.
        FormBody.Builder form = new FormBody.Builder(StandardCharsets.UTF_8);
        if (params != null) {
            for (Map.Entry<String, String> entry : params.entrySet()) {
                if (entry.getValue() != null) {
                    form.add(entry.getKey(), entry.getValue());
                }
            }
        }
        return execute(new Request.Builder().url(url).post(form.build()).build());
    }

    private String execute(Request request) throws IOException {
        // try-with-resources closes the response on every path, which releases the connection;
        // body.string() therefore has to read the whole body before the block ends.
        try (Response response = okHttpClient.newCall(request).execute()) {
            ResponseBody body = response.body();
            if (!response.isSuccessful() || body == null) {
                Log.w(TAG, "HTTP " + response.code() + " for " + request.url());
                return null;
            }
            return body.string();
        }
    }
}
