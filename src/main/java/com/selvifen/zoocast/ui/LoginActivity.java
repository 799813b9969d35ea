/*
 * Runs a phone-and-code login in which the phone field and six single-digit code boxes feed
 * currentPhone and currentVerifyCode, which decide when the request-code and login buttons are
 * enabled. Requesting a code checks the phone, asks UserManager to send it and on success starts a
 * 60-second countdown on mainHandler that keeps the request button disabled. Login calls
 * UserManager.login and then fetchCurrentUserDetails, finishing with RESULT_OK whether or not the
 * detail fetch succeeds. Close and back cancel the countdown and finish with RESULT_CANCELED,
 * while typing, backspace and pasting move focus and spread digits across the boxes.
 */
package com.selvifen.zoocast.ui;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.selvifen.zoocast.R;
import com.selvifen.zoocast.data.UserManager;
import com.selvifen.zoocast.model.User;

public class LoginActivity extends BaseActivity {
    
    private EditText phoneInput;
    /**
     * Index i holds digit i + 1 of the code; focus moves and paste distribution depend on this
     * left-to-right order.
     */
    private EditText[] verifyCodeInputs = new EditText[6];
    private Button loginButton;
    private Button verifyCodeButton;
    private TextView errorMessage;
    private View loadingIndicator;
    private ImageButton closeButton;
    /**
     * Main-looper handler used to defer paste checks until an edit is applied, to tick the
     * countdown, and to run login callback work on the main thread.
     */
    private Handler mainHandler;
    
    // 当前手机号和验证码
    private String currentPhone = "";
    /**
     * Rebuilt by updateVerifyCode after every box edit; login is enabled once it reaches length 6.
     */
    private String currentVerifyCode = "";
    
    // 倒计时相关
    private boolean isCountingDown = false;
    /**
     * Reset to 60 at each start and decremented once per tick.
     */
    private int countdownSeconds = 60;
    /**
     * Non-null only while a countdown is scheduled; close, back and onDestroy use it to remove
     * pending ticks.
     */
    private Runnable countdownRunnable;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // 设置进入动画为从左侧滑入
        overridePendingTransition(R.anim.slide_in_from_left, R.anim.fade_out);
        setContentView(R.layout.activity_login);
        
        // Created before setupListeners because the listeners post to it.
        mainHandler = new Handler(Looper.getMainLooper());
        
        // 初始化视图
        initViews();
        
        // 设置监听器
        setupListeners();
    }
    
    /**
     * Runs while both current strings are empty, so both buttons start disabled.
     */
    private void initViews() {
        phoneInput = findViewById(R.id.phone_input);
        
        // 初始化6个验证码输入框
        verifyCodeInputs[0] = findViewById(R.id.verify_code_1);
        verifyCodeInputs[1] = findViewById(R.id.verify_code_2);
        verifyCodeInputs[2] = findViewById(R.id.verify_code_3);
        verifyCodeInputs[3] = findViewById(R.id.verify_code_4);
        verifyCodeInputs[4] = findViewById(R.id.verify_code_5);
        verifyCodeInputs[5] = findViewById(R.id.verify_code_6);
        
        loginButton = findViewById(R.id.login_button);
        verifyCodeButton = findViewById(R.id.verify_code_button);
        closeButton = findViewById(R.id.btn_close);
        errorMessage = findViewById(R.id.error_message);
        loadingIndicator = findViewById(R.id.loading_indicator);
        
        // 初始状态
        updateLoginButtonState();
        updateVerifyCodeButtonState();
    }
    
    private void setupListeners() {
        // 手机号输入监听
        phoneInput.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            @Override public void onTextChanged(CharSequence s, int start, int before, int count) {}
            
            @Override 
            public void afterTextChanged(Editable s) {
                // Stores the raw, untrimmed text; the button states test only its length.
                currentPhone = s.toString();
                updateLoginButtonState();
                updateVerifyCodeButtonState();
                hideErrorMessage();
            }
        });
        
        // 设置6个验证码输入框的监听器
        for (int i = 0; i < verifyCodeInputs.length; i++) {
            // Copy of the loop index, captured so each listener knows which box it serves.
            final int index = i;
            // 设置退格键处理逻辑
            verifyCodeInputs[i].setOnKeyListener((v, keyCode, event) -> {
                if (event.getAction() == KeyEvent.ACTION_DOWN) {
                    if (keyCode == KeyEvent.KEYCODE_DEL) {
                        // Backspace in an empty box other than the first clears the previous box
                        // and moves there; with boxes 0 to 2 filled and focus on empty box 3, one
                        // press clears box 2 and focuses it.
                        if (verifyCodeInputs[index].getText().length() == 0 && index > 0) {
                            // 如果当前输入框为空且不是第一个，将焦点移到前一个输入框并清空
                            verifyCodeInputs[index - 1].setText("");
                            verifyCodeInputs[index - 1].requestFocus();
                            // Consuming the event stops the empty box from also handling the
                            // delete.
                            return true;
                        }
                    }
                }
                return false;
            });
            
            // 添加文本变化监听
            verifyCodeInputs[i].addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                    // 可能为粘贴操作时，延后处理输入框中的内容
                    if (after > 1) {
                        // Posted so it runs after the box holds the inserted text; it rereads the
                        // box and calls handlePaste only if more than one character remains, so an
                        // edit that onTextChanged already reduced is not handled twice.
                        mainHandler.post(() -> {
                            String pastedText = verifyCodeInputs[index].getText().toString();
                            if (pastedText.length() > 1) {
                                handlePaste(pastedText, index);
                            }
                        });
                    }
                }
                
                // Several characters inserted at once go straight to handlePaste; a box left with
                // more than one character is cut back to its first character, with its text handed
                // to handlePaste on the next pass; a single character moves focus to the next box,
                // except in the last box.
                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    // 检测是否为粘贴操作（一次性输入多个字符）
                    if (count > 1 && s.length() > 1) {
                        // 这是一个粘贴操作，将文本分配到多个输入框
                        handlePaste(s.toString(), index);
                        return;
                    }
                    
                    if (s.length() > 1) {
                        // 可能是粘贴事件，截取第一个字符并将内容交给handlePaste处理
                        String firstChar = s.toString().substring(0, 1);
                        // setText re-enters this watcher with one character, which takes the
                        // single-character path and moves focus on.
                        verifyCodeInputs[index].setText(firstChar);
                        
                        if (s.length() > 1) {
                            mainHandler.post(() -> handlePaste(s.toString(), index));
                        }
                    } else if (s.length() == 1) {
                        // 正常输入一个字符的情况，自动将焦点移到下一个输入框
                        if (index < verifyCodeInputs.length - 1) {
                            verifyCodeInputs[index + 1].requestFocus();
                        }
                    }
                }
                
                @Override
                public void afterTextChanged(Editable s) {
                    // Runs after every change to any box, including those made by handlePaste,
                    // keeping the code string and login button in step with the boxes.
                    updateVerifyCode();
                    updateLoginButtonState();
                    hideErrorMessage();
                    
                    // 将文本光标移到输入框文本末尾
                    if (s.length() == 1) {
                        // Keeps the cursor after the digit.
                        verifyCodeInputs[index].setSelection(1);
                    }
                }
            });
            
            // 处理焦点变化事件
            verifyCodeInputs[i].setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View v, boolean hasFocus) {
                    // Selecting the digit on focus makes the next typed digit replace it instead
                    // of growing the box to two characters.
                    if (hasFocus) {
                        // 当获得焦点时，选择全部文本
                        ((EditText) v).selectAll();
                    }
                }
            });
        }
        
        // 登录按钮
        loginButton.setOnClickListener(v -> performLogin());
        
        // 获取验证码按钮
        verifyCodeButton.setOnClickListener(v -> {
            // Trimmed only here; the length check counts characters, so any 11-character input
            // passes.
            String phone = phoneInput.getText().toString().trim();
            
            // 验证手机号
            if (phone.isEmpty()) {
                showToast("请输入手机号");
                return;
            }
            
            if (phone.length() != 11) {
                showToast("请输入正确的手机号");
                return;
            }
            
            // 发送验证码
            UserManager.getInstance().sendVerifyCode(phone, new UserManager.SendVerifyCodeCallback() {
                @Override
                public void onSuccess() {
                    showToast("验证码已发送");
                    currentPhone = phone;
                    // currentPhone is overwritten with the trimmed number the code was sent to.
                    startCountdown();
                }
                
                @Override
                public void onError(String message) {
                    showToast(message);
                }
            });
        });
        
        // 关闭按钮
        closeButton.setOnClickListener(v -> {
            // Removing the pending tick stops the countdown runnable from touching a finishing
            // activity.
            if (countdownRunnable != null) {
                mainHandler.removeCallbacks(countdownRunnable);
                countdownRunnable = null;
            }
            
            // 设置结果并关闭
            setResult(RESULT_CANCELED);
            finish();
        });
    }
    
    // 处理验证码粘贴
    private void handlePaste(String pastedText, int startIndex) {
        // 过滤掉所有非数字字符
        String numericOnly = pastedText.replaceAll("[^0-9]", "");
        
        // 限制总长度为6个字符
        if (numericOnly.length() > 6) {
            // Non-digits are stripped first, so "12 34-56" becomes "123456"; digits past the sixth
            // are dropped.
            numericOnly = numericOnly.substring(0, 6);
        }
        
        // 分配到多个输入框
        int count = Math.min(numericOnly.length(), 6);
        if (count == 0) {
            return;
        }
        // Digits fill boxes from startIndex on, and those past the last box are discarded; pasting
        // "123456" at index 2 fills boxes 2 to 5 with 1, 2, 3, 4 and drops 5 and 6.
        for (int i = 0; i < count; i++) {
            int targetIndex = startIndex + i;
            if (targetIndex < verifyCodeInputs.length) {
                char digit = numericOnly.charAt(i);
                verifyCodeInputs[targetIndex].setText(String.valueOf(digit));
            }
        }
        
        // 将焦点移到最后填入的输入框
        int focusIndex = Math.min(startIndex + count - 1, verifyCodeInputs.length - 1);
        // Each setText above fires that box's watcher, which moves focus itself, so this request
        // fixes the final position; in the example min(2 + 6 - 1, 5) = 5.
        verifyCodeInputs[focusIndex].requestFocus();
        
        // 移动光标到输入框文本末尾
        if (count == 6) {
            // Only a full six-digit paste moves the cursor to the end of the focused box.
            verifyCodeInputs[focusIndex].setSelection(verifyCodeInputs[focusIndex].getText().length());
        }
    }
    
    // 更新验证码字符串
    private void updateVerifyCode() {
        // Empty boxes add nothing, so a gap shortens the joined code rather than holding its
        // place.
        StringBuilder code = new StringBuilder();
        for (EditText editText : verifyCodeInputs) {
            code.append(editText.getText().toString());
        }
        currentVerifyCode = code.toString();
    }
    
    private void updateLoginButtonState() {
        // 手机号11位且验证码6位时，登录按钮才可用
        boolean phoneValid = currentPhone.length() == 11;
        boolean codeValid = currentVerifyCode.length() == 6;
        
        loginButton.setEnabled(phoneValid && codeValid);
    }
    
    /**
     * During a countdown the button stays disabled whatever the phone text; endCountdown calls
     * this again after clearing the flag.
     */
    private void updateVerifyCodeButtonState() {
        // 手机号11位时，获取验证码按钮可用
        boolean phoneValid = currentPhone.length() == 11;
        
        // 倒计时中不改变按钮状态
        if (!isCountingDown) {
            verifyCodeButton.setEnabled(phoneValid);
        }
    }
    
    private void startCountdown() {
        // 开始倒计时
        isCountingDown = true;
        countdownSeconds = 60;
        verifyCodeButton.setEnabled(false);
        
        // Each tick shows the remaining seconds and reschedules itself one second later, so the
        // label reads 60s down to 1s and the tick after 1s ends the countdown, about 60 seconds
        // after the first.
        countdownRunnable = new Runnable() {
            @Override
            public void run() {
                if (countdownSeconds > 0) {
                    verifyCodeButton.setText(countdownSeconds + "s");
                    countdownSeconds--;
                    mainHandler.postDelayed(this, 1000);
                } else {
                    endCountdown();
                }
            }
        };
        
        // The first tick is posted rather than run inline, so the label changes on the next
        // main-loop pass.
        mainHandler.post(countdownRunnable);
    }
    
    /**
     * Clearing the flag before updateVerifyCodeButtonState lets the button re-enable if the phone
     * still has 11 characters.
     */
    private void endCountdown() {
        // 结束倒计时
        isCountingDown = false;
        verifyCodeButton.setText("获取验证码");
        updateVerifyCodeButtonState();
        countdownRunnable = null;
    }
    
    private void performLogin() {
        // Showing the loading indicator also disables the login button, blocking repeat
        // submissions while the request is pending.
        showLoading(true);
        hideErrorMessage();
        
        UserManager userManager = UserManager.getInstance();
        userManager.login(currentPhone, currentVerifyCode, new UserManager.LoginCallback() {
            @Override
            public void onSuccess(User user) {
                mainHandler.post(() -> {
                    showToast("登录成功，正在获取用户信息...");
                    
                    // 登录成功后获取完整用户信息
                    userManager.fetchCurrentUserDetails(new UserManager.GetUserDetailCallback() {
                        @Override
                        public void onSuccess(User userDetail) {
                            mainHandler.post(() -> {
                                showLoading(false);
                                showToast("登录成功");
                                
                                // 设置回调结果
                                Intent resultIntent = new Intent();
                                setResult(RESULT_OK, resultIntent);
                                finish();
                            });
                        }
                        
                        @Override
                        public void onError(String message) {
                            // A failed detail fetch returns the same empty RESULT_OK intent as
                            // full success.
                            mainHandler.post(() -> {
                                showLoading(false);
                                showToast("登录成功，但获取详细信息失败");
                                
                                // 即使获取详细信息失败，仍然视为登录成功
                                Intent resultIntent = new Intent();
                                setResult(RESULT_OK, resultIntent);
                                finish();
                            });
                        }
                    });
                });
            }
            
            @Override
            public void onError(String message) {
                // A failed login keeps the activity open, re-enables the login button through
                // showLoading and shows the callback's message.
                mainHandler.post(() -> {
                    showLoading(false);
                    showErrorMessage(message);
                });
            }
        });
    }
    
    private void showErrorMessage(String message) {
        errorMessage.setText(message);
        errorMessage.setVisibility(View.VISIBLE);
    }
    
    private void hideErrorMessage() {
        errorMessage.setVisibility(View.GONE);
    }
    
    private void showLoading(boolean show) {
        loadingIndicator.setVisibility(show ? View.VISIBLE : View.GONE);
        loginButton.setEnabled(!show);
    }
    
    private void showToast(String message) {
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
    }
    
    /**
     * Same countdown cleanup as the close button, then the default back handling finishes the
     * activity.
     */
    @Override
    public void onBackPressed() {
        // 取消倒计时任务
        if (countdownRunnable != null) {
            mainHandler.removeCallbacks(countdownRunnable);
            countdownRunnable = null;
        }
        
        // 设置结果
        setResult(RESULT_CANCELED);
        super.onBackPressed();
    }
    
    /**
     * Removes any tick still pending when the activity is destroyed without close or back, so the
     * handler keeps no runnable that touches its views.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        
        // 确保在Activity销毁时移除回调
        if (countdownRunnable != null) {
            mainHandler.removeCallbacks(countdownRunnable);
            countdownRunnable = null;
        }
    }
}
