/*
 * Collects a feedback message and an optional contact detail from two text fields and posts them
 * as form data on a background thread. A click on the send button runs the checks in sendFeedback;
 * sendFeedbackToServer then disables the button, builds the form map and calls the shared
 * HttpClient on a single-thread executor. The reply is parsed with Gson and reported as a toast
 * back on the UI thread, where the button is re-enabled on every outcome.
 */
package com.selvifen.zoocast.ui;

import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Toast;

import com.selvifen.zoocast.R;
import com.selvifen.zoocast.model.NetworkFeedbackResponse;
import com.selvifen.zoocast.net.util.HttpClient;
import com.google.gson.Gson;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class FeedbackActivity extends BaseActivity {
    
    private static final String TAG = "FeedbackActivity";
    
    private EditText etFeedbackContent;
    private EditText etContactInfo;
    private View btnSendFeedback;
    private ImageButton btnClose;
    
    private HttpClient httpClient;
    private Gson gson;
    /**
     * One worker thread, so requests run one after another in the order they were submitted;
     * created in onCreate and shut down in onDestroy.
     */
    private ExecutorService executorService;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_feedback);
        
        httpClient = HttpClient.getInstance();
        gson = new Gson();
        executorService = Executors.newSingleThreadExecutor();
        
        // Hide the default ActionBar
        if (getSupportActionBar() != null) {
            getSupportActionBar().hide();
        }
        
        // initViews must run before setupClickListeners, because the listeners are attached to the
        // views it looks up, and both need setContentView first.
        initViews();
        setupClickListeners();
    }
    
    private void initViews() {
        etFeedbackContent = findViewById(R.id.et_feedback_content);
        etContactInfo = findViewById(R.id.et_contact_info);
        btnSendFeedback = findViewById(R.id.btn_send_feedback);
        btnClose = findViewById(R.id.btn_close);
    }
    
    private void setupClickListeners() {
        btnClose.setOnClickListener(v -> finish());
        btnSendFeedback.setOnClickListener(v -> sendFeedback());
    }
    
    private void sendFeedback() {
        String feedbackContent = etFeedbackContent.getText().toString().trim();
        String contactInfo = etContactInfo.getText().toString().trim();
        
        // 验证输入
        if (feedbackContent.isEmpty()) {
            Toast.makeText(this, "你想对 ZooCast 说点什么吗？", Toast.LENGTH_SHORT).show();
            return;
        }
        
        // length() counts UTF-16 units, so ten Chinese characters pass while nine letters fail;
        // the empty case is checked first so it gets its own message.
        if (feedbackContent.length() < 10) {
            Toast.makeText(this, "反馈内容至少需要10个字", Toast.LENGTH_SHORT).show();
            return;
        }
        
        // 发送反馈到服务器
        sendFeedbackToServer(feedbackContent, contactInfo);
    }
    
    private void sendFeedbackToServer(String feedbackContent, String contactInfo) {
        // 显示加载状态
        btnSendFeedback.setEnabled(false);
        
        // The button stays disabled until the worker posts back, which blocks a second submit from
        // this screen while a request is pending.
        executorService.execute(() -> {
            try {
                String url = "https://api.feedback.example/api/zoocast/feedback/submit";
                
                // 构建请求参数
                Map<String, String> formData = new HashMap<>();
                formData.put("content", feedbackContent);
                
                // 只有在有联系方式时才添加到请求参数中
                if (contactInfo != null && !contactInfo.trim().isEmpty()) {
                    // A blank contact is left out of the map rather than sent as an empty field.
                    formData.put("contactInfo", contactInfo.trim());
                }
                
                // Runs on the worker thread; below, a null result is treated as a network failure
                // and any other body is parsed as JSON.
                String response = httpClient.sendPostRequest(url, formData);
                
                // Views may only be touched on the UI thread, so re-enabling the button, the
                // toasts and clearing the fields are all posted there.
                runOnUiThread(() -> {
                    btnSendFeedback.setEnabled(true);
                    
                    if (response != null) {
                        try {
                            NetworkFeedbackResponse feedbackResponse = gson.fromJson(response, NetworkFeedbackResponse.class);
                            if (feedbackResponse.isSuccess()) {
                                Toast.makeText(this, "喵~ 反馈已收到，感谢您的建议！", Toast.LENGTH_LONG).show();
                                // 清空输入框
                                etFeedbackContent.setText("");
                                etContactInfo.setText("");
                            } else {
                                Toast.makeText(this, feedbackResponse.getStatusMsg() != null ? 
                                    feedbackResponse.getStatusMsg() : "发送失败，请重试", Toast.LENGTH_SHORT).show();
                            }
                        } catch (Exception e) {
                            // Catches Gson errors and any exception from reading the parsed
                            // object, so a bad body shows a toast instead of throwing on the UI
                            // thread.
                            Log.e(TAG, "解析响应失败: " + e.getMessage());
                            Toast.makeText(this, "响应解析失败，请重试", Toast.LENGTH_SHORT).show();
                        }
                    } else {
                        Toast.makeText(this, "网络请求失败，请检查网络连接", Toast.LENGTH_SHORT).show();
                    }
                });
                
            } catch (Exception e) {
                // Covers exceptions thrown on the worker thread, mainly by the HTTP call; the
                // button must be re-enabled here too, or the screen could not send again.
                Log.e(TAG, "发送反馈异常: " + e.getMessage());
                runOnUiThread(() -> {
                    btnSendFeedback.setEnabled(true);
                    Toast.makeText(this, "发送失败，请重试", Toast.LENGTH_SHORT).show();
                });
            }
        });
    }
    
    @Override
    public boolean onSupportNavigateUp() {
        onBackPressed();
        return true;
    }
    
    @Override
    public void finish() {
        super.finish();
    }
    
    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }
    
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (executorService != null && !executorService.isShutdown()) {
            // shutdown refuses new tasks but lets a request that is already running or queued
            // finish, so its UI callback can still be posted after this point.
            executorService.shutdown();
        }
    }
}
