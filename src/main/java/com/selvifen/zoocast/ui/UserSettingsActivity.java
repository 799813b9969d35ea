/*
 * Lets the signed-in user change their nickname and avatar or log out. onCreate fills the form
 * from UserManager's current user. Choosing an avatar opens the system picker, copies the chosen
 * image into the cache directory and shows a preview. Saving sends the trimmed nickname and that
 * file's Uri to UserManager; on success the screen closes, and on failure the button is enabled
 * again. Logout hands off to UserManager and closes the screen.
 */
package com.selvifen.zoocast.ui;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.Toast;

import com.selvifen.zoocast.R;
import com.selvifen.zoocast.data.UserManager;
import com.selvifen.zoocast.model.User;
import com.bumptech.glide.Glide;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * 用户资料页：修改昵称和头像，或退出登录。
 */
public class UserSettingsActivity extends BaseActivity {

    private static final String TAG = "UserSettingsActivity";
    /**
     * Identifies the image-picker result in onActivityResult.
     */
    private static final int REQUEST_PICK_AVATAR = 2001;

    private ImageButton backButton;
    private ImageView avatarView;
    private Button editAvatarButton;
    private EditText nicknameInput;
    private Button saveButton;
    private Button logoutButton;

    private UserManager userManager;
    // 新选的头像（缓存目录中的文件Uri），未选时为null
    private Uri pickedAvatarUri;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_settings);

        // MainActivity shares request code 1002 with the letter login and treats any other result
        // as a failed login, so every return from this screen (back, save, logout) reports
        // RESULT_OK and MainActivity refreshes the user info.
        setResult(RESULT_OK);

        userManager = UserManager.getInstance();

        // The views are looked up before the listeners and the data use them, so this order must
        // stay.
        initViews();
        setupClickListeners();
        loadUserData();
    }

    private void initViews() {
        backButton = findViewById(R.id.back_button);
        avatarView = findViewById(R.id.user_avatar);
        editAvatarButton = findViewById(R.id.edit_avatar_button);
        nicknameInput = findViewById(R.id.nickname_input);
        saveButton = findViewById(R.id.save_button);
        logoutButton = findViewById(R.id.logout_button);
    }

    private void setupClickListeners() {
        backButton.setOnClickListener(v -> finish());
        editAvatarButton.setOnClickListener(v -> pickAvatar());
        saveButton.setOnClickListener(v -> saveUserInfo());
        logoutButton.setOnClickListener(v -> logout());
    }

    private void loadUserData() {
        User currentUser = userManager.getCurrentUser();
        // With no current user, the form keeps its layout defaults.
        if (currentUser == null) {
            return;
        }
        nicknameInput.setText(currentUser.getNickName());
        // The placeholder shows while the image loads and the error image shows when the URL is
        // null or fails to load; the result is cropped to a circle, like the preview after
        // picking.
        Glide.with(this)
                .load(currentUser.getAvatarUrl())
                .placeholder(R.drawable.avatar)
                .error(R.drawable.avatar)
                .circleCrop()
                .into(avatarView);
    }

    private void pickAvatar() {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType("image/*");
        // ACTION_GET_CONTENT lets any app that offers images answer, so the result may be a
        // content Uri rather than a file.
        startActivityForResult(Intent.createChooser(intent, "选择头像"), REQUEST_PICK_AVATAR);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled pick, or one that returns no Uri, leaves any earlier choice in
        // pickedAvatarUri.
        if (requestCode == REQUEST_PICK_AVATAR && resultCode == RESULT_OK && data != null && data.getData() != null) {
            // saveUserInfoToServer reads the avatar with new File(uri.getPath()), so the picked
            // content is copied to a real file first.
            Uri fileUri = copyToCache(data.getData());
            // When the copy fails, the earlier pick, if there is one, is also kept.
            if (fileUri == null) {
                Toast.makeText(this, "读取图片失败", Toast.LENGTH_SHORT).show();
                return;
            }
            pickedAvatarUri = fileUri;
            Glide.with(this)
                    .load(fileUri)
                    .placeholder(R.drawable.avatar)
                    .circleCrop()
                    .into(avatarView);
        }
    }

    private Uri copyToCache(Uri source) {
        // The millisecond timestamp gives each pick its own file, so an earlier copy is not
        // overwritten.
        File file = new File(getCacheDir(), "avatar_" + System.currentTimeMillis() + ".jpg");
        try (InputStream in = getContentResolver().openInputStream(source);
             OutputStream out = new FileOutputStream(file)) {
            // openInputStream may return null; try-with-resources skips closing a null resource,
            // so the early return is allowed here.
            if (in == null) {
                return null;
            }
            byte[] buffer = new byte[8192];
            int read;
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
            // A file Uri, so getPath() gives the absolute path of the copy.
            return Uri.fromFile(file);
        } catch (IOException e) {
            Log.e(TAG, "复制头像失败: " + e.getMessage());
            return null;
        }
    }

    private void saveUserInfo() {
        // Trimmed, so leading and trailing spaces are not sent; an empty result is passed on
        // unchanged, since nothing checks it here.
        String nickname = nicknameInput.getText().toString().trim();
        // Disabled until the request ends, so repeated taps cannot start a second save; onError
        // turns the button back on, while onSuccess closes the screen. pickedAvatarUri is null
        // when no new image was chosen.
        saveButton.setEnabled(false);
        // 回调在后台线程执行，界面操作切回主线程
        userManager.saveUserInfoToServer(nickname, pickedAvatarUri, new UserManager.SaveUserInfoCallback() {
            @Override
            public void onSuccess(User user) {
                runOnUiThread(() -> {
                    Toast.makeText(UserSettingsActivity.this, "保存成功", Toast.LENGTH_SHORT).show();
                    finish();
                });
            }

            @Override
            public void onError(String error) {
                runOnUiThread(() -> {
                    saveButton.setEnabled(true);
                    Toast.makeText(UserSettingsActivity.this, error, Toast.LENGTH_SHORT).show();
                });
            }
        });
    }

    private void logout() {
        userManager.logout();
        finish();
    }
}
