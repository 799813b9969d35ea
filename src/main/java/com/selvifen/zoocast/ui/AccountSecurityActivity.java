/*
 * Shows the signed-in user's phone number and diamond, stamp and point balances, and lets the user
 * log out after a confirmation dialog. onCreate finds the views, wires the back and logout
 * buttons, then fills the texts once from the UserManager singleton; nothing refreshes them later.
 * Confirming logout calls UserManager.logout, then updateUserInfoToEmpty, then finishes the
 * activity.
 */
package com.selvifen.zoocast.ui;

import android.app.AlertDialog;
import android.os.Bundle;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import com.selvifen.zoocast.R;
import com.selvifen.zoocast.data.UserManager;
import com.selvifen.zoocast.model.User;

public class AccountSecurityActivity extends BaseActivity {
    private ImageButton btnBack;
    private TextView tvPhoneNumber;
    private TextView tvDiamonds;
    private TextView tvStamps;
    private TextView tvPoints;
    private Button btnLogout;
    private UserManager userManager;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_account_security);
        
        // 设置沉浸式状态栏
        setupImmersiveStatusBar();
        // The light-status-bar flag is cleared after the immersive setup because
        // setupImmersiveStatusBar overwrites the system UI flags; the result is light status-bar
        // icons on this page.
        clearLightStatusBar();
        
        // Order matters: setupClickListeners and loadUserData use the view fields and userManager
        // that initViews assigns, so calling them first would throw a NullPointerException.
        initViews();
        setupClickListeners();
        loadUserData();
    }
    
    private void initViews() {
        btnBack = findViewById(R.id.btn_back);
        tvPhoneNumber = findViewById(R.id.tv_phone_number);
        tvDiamonds = findViewById(R.id.tv_diamonds);
        tvStamps = findViewById(R.id.tv_stamps);
        tvPoints = findViewById(R.id.tv_points);
        btnLogout = findViewById(R.id.btn_logout);
        
        userManager = UserManager.getInstance();
    }
    
    private void setupClickListeners() {
        btnBack.setOnClickListener(v -> finish());
        btnLogout.setOnClickListener(v -> showLogoutConfirmationDialog());
    }
    
    private void loadUserData() {
        // 从UserManager获取用户数据
        User currentUser = userManager.getCurrentUser();
        // A null user shows the not-logged-in label and zero balances; a user with null assets
        // keeps the phone number but shows zeros.
        if (currentUser != null) {
            // 设置手机号
            tvPhoneNumber.setText(currentUser.getPhone());
            
            // 设置资产信息
            if (currentUser.getAssets() != null) {
                tvDiamonds.setText(String.valueOf(currentUser.getAssets().getDiamonds()));
                tvStamps.setText(String.valueOf(currentUser.getAssets().getStamps()));
                tvPoints.setText(String.valueOf(currentUser.getAssets().getPoints()));
            } else {
                // 如果没有资产信息，设置为0
                tvDiamonds.setText("0");
                tvStamps.setText("0");
                tvPoints.setText("0");
            }
        } else {
            // 如果没有用户信息，显示默认值
            tvPhoneNumber.setText("未登录");
            tvDiamonds.setText("0");
            tvStamps.setText("0");
            tvPoints.setText("0");
        }
    }
    
    private void showLogoutConfirmationDialog() {
        // Only the positive button runs logoutAccount; the negative button has a null listener, so
        // it only dismisses the dialog.
        new AlertDialog.Builder(this)
                .setTitle("确认注销")
                .setMessage("确定要注销当前账号吗？此操作不可撤销，您的账户数据将被永久删除。")
                .setPositiveButton("注销", (dialog, which) -> logoutAccount())
                .setNegativeButton("取消", null)
                .show();
    }
    
    private void logoutAccount() {
        // 执行注销逻辑
        userManager.logout();
        
        // 更新所有引用的用户信息为空
        updateUserInfoToEmpty();
        
        // 关闭页面
        finish();
    }
    
    private void updateUserInfoToEmpty() {
        // Only prints a line to standard output; no view or stored data is changed here.
        System.out.println("更新用户信息：清空头像和昵称");
    }
}
