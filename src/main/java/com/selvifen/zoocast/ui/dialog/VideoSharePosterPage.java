/*
 * Shows a ready-made poster bitmap in a full-screen dialog with four actions: share it through the
 * system chooser, save it to the gallery, copy the title and link to the clipboard, or close.
 * Building the dialog sets up the window, binds the buttons, shows the bitmap and starts writing a
 * JPEG copy into the cache on a background thread. Sharing reads only that cached copy, through a
 * FileProvider URI, so it works only after the write has finished. Share and save both set
 * shouldCloseOnAlertDismiss before showing a success alert, and that alert is what runs the
 * share-complete callback.
 */
package com.selvifen.zoocast.ui.dialog;

import android.app.Dialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;
import android.util.Log;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import com.selvifen.zoocast.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public class VideoSharePosterPage extends Dialog {

    private static final String TAG = "VideoSharePosterPage";

    /**
     * Used for toasts, the content resolver, the clipboard and starting the chooser; when it is an
     * Activity, sharing goes through startActivityForResult.
     */
    private Context context;
    private Bitmap posterBitmap;
    /**
     * Joined to shareUrl with a newline to form both the share text and the clipboard text.
     */
    private String fromText;
    private String shareUrl;

    // UI 组件
    private ImageView posterImage;
    private ProgressBar loadingProgress;
    private LinearLayout btnShare;
    private LinearLayout btnSave;
    private LinearLayout btnLink;
    private LinearLayout btnReturn;

    // 生成后的文件路径
    private volatile File currentPosterFile;

    // Runnable 回调
    private Runnable onDismissListener;
    /**
     * Run from the success alert only; running it does not dismiss this dialog.
     */
    private Runnable onShareCompleteListener;
    
    // 标记是否应该在 AlertDialog 消失后关闭分享页面
    private boolean shouldCloseOnAlertDismiss = false;

    /**
     * init() runs inside the constructor, so the views exist and the cache write starts as soon as
     * the dialog is created, before show().
     */
    public VideoSharePosterPage(Context context, Bitmap posterBitmap, String fromText, String shareUrl) {
        super(context, R.style.CustomAlertDialog);
        this.context = context;
        this.posterBitmap = posterBitmap;
        this.fromText = fromText;
        this.shareUrl = shareUrl;
        init();
    }

    private void init() {
        // Window features must be requested before setContentView, otherwise the platform throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_share_poster_page);

        // 设置窗口属性
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        // The window fills the screen and its background is transparent, so only the layout's own
        // views are drawn.
        getWindow().setLayout(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.MATCH_PARENT
        );

        initViews();
        setupClickListeners();
        showPoster();
    }

    private void initViews() {
        posterImage = findViewById(R.id.poster_image);
        loadingProgress = findViewById(R.id.loading_progress);
        btnShare = findViewById(R.id.btn_share);
        btnSave = findViewById(R.id.btn_save);
        btnLink = findViewById(R.id.btn_link);
        btnReturn = findViewById(R.id.btn_return);
    }

    private void setupClickListeners() {
        btnShare.setOnClickListener(v -> shareImage());
        btnSave.setOnClickListener(v -> saveToGallery());
        btnLink.setOnClickListener(v -> copyLink());
        btnReturn.setOnClickListener(v -> dismiss());
    }

    /**
     * With a null bitmap nothing is shown and no cache file is made, so share keeps reporting that
     * the poster is not ready.
     */
    private void showPoster() {
        if (posterBitmap != null) {
            posterImage.setImageBitmap(posterBitmap);
            // 保存为文件以便后续使用
            savePosterFile();
        }
    }

    private void savePosterFile() {
        // JPEG encoding runs off the main thread; nothing is posted back, and on failure the error
        // is only logged and currentPosterFile stays null.
        new Thread(() -> {
            try {
                // 创建缓存目录
                File imgDir = new File(context.getCacheDir(), "share_images");
                if (!imgDir.exists()) {
                    imgDir.mkdirs();
                }

                // 创建文件
                String fileName = "video_poster_" + System.currentTimeMillis() + ".jpg";
                File posterFile = new File(imgDir, fileName);

                // 保存海报图片
                FileOutputStream fos = new FileOutputStream(posterFile);
                posterBitmap.compress(Bitmap.CompressFormat.JPEG, 90, fos);
                fos.close();
                // Set only once the file is complete, so a share never sends a half-written image.
                currentPosterFile = posterFile;
            } catch (IOException e) {
                Log.e(TAG, "Error saving poster file", e);
            }
        }).start();
    }

    private void shareImage() {
        // The exists check also covers the cached file being removed after it was written.
        if (currentPosterFile == null || !currentPosterFile.exists()) {
            Toast.makeText(context, "海报未生成完成", Toast.LENGTH_SHORT).show();
            return;
        }

        try {
            // 获取FileProvider URI
            String authority = context.getApplicationContext().getPackageName() + ".fileprovider";
            Uri imageUri = FileProvider.getUriForFile(context, authority, currentPosterFile);

            // 构建分享文本，包含标题和链接
            String shareText = fromText + "\n" + shareUrl;

            // 启动系统分享
            Intent shareIntent = new Intent(Intent.ACTION_SEND).setType("image/jpeg");
            shareIntent.putExtra(Intent.EXTRA_STREAM, imageUri);
            shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
            // Lets the app picked in the chooser open the content URI.
            shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            
            // 如果 context 是 Activity，可以使用 startActivityForResult 来监听分享结果
            if (context instanceof android.app.Activity) {
                // The result for request code 1001 is delivered to the Activity's
                // onActivityResult; this dialog does not receive it.
                android.app.Activity activity = (android.app.Activity) context;
                // 启动分享 Intent，requestCode 用于识别分享完成
                activity.startActivityForResult(
                    Intent.createChooser(shareIntent, "分享视频"),
                    1001  // 自定义 requestCode 用于识别分享完成
                );
            } else {
                // 如果不是 Activity，只能启动，无法监听结果
                context.startActivity(Intent.createChooser(shareIntent, "分享视频"));
            }

            // 延迟显示成功提示（如果无法监听真实分享结果）
            // 这里显示一个延迟提示，让用户知道分享已完成
            posterImage.postDelayed(() -> {
                // Runs 500 ms after the chooser is launched, whether or not the user finished
                // sharing; posting through posterImage keeps it on the UI thread.
                shouldCloseOnAlertDismiss = true;
                showSuccessDialog("分享成功", "海报已分享");
            }, 500);

        } catch (Exception e) {
            Log.e(TAG, "Error sharing image", e);
            Toast.makeText(context, "分享失败", Toast.LENGTH_SHORT).show();
        }
    }

    private void saveToGallery() {
        // This checks the bitmap, not the cache file, because both save paths encode straight from
        // the bitmap.
        if (posterBitmap == null) {
            Toast.makeText(context, "海报未生成完成", Toast.LENGTH_SHORT).show();
            return;
        }

        try {
            // Android 10+ 使用新的保存方式
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                saveToGalleryQ();
            } else {
                saveToGalleryLegacy();
            }
        } catch (Exception e) {
            Log.e(TAG, "Error saving to gallery", e);
            Toast.makeText(context, "保存失败", Toast.LENGTH_SHORT).show();
        }
    }

    private void saveToGalleryQ() throws IOException {
        String fileName = "zoocast_poster_" + System.currentTimeMillis() + ".jpg";

        // Only a name and MIME type are set, so the system chooses the folder for the new image
        // entry.
        android.net.Uri collection = android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
        // 先在相册中插入一条记录，再向该记录写入图片数据
        ContentValues values = new ContentValues();
        values.put(MediaStore.Images.Media.DISPLAY_NAME, fileName);
        values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
        android.net.Uri itemUri = context.getContentResolver().insert(collection, values);

        // If the insert returns null or no stream opens, the method returns without any toast or
        // alert.
        OutputStream stream = itemUri != null ? context.getContentResolver().openOutputStream(itemUri) : null;
        if (stream != null) {
            // Quality is 100 here, while the share copy in the cache uses 90.
            posterBitmap.compress(Bitmap.CompressFormat.JPEG, 100, stream);
            stream.close();
            shouldCloseOnAlertDismiss = true;
            showSuccessDialog("保存成功", "海报已保存到相册");
        }
    } 

    private void saveToGalleryLegacy() throws IOException {
        File picturesDir = android.os.Environment.getExternalStoragePublicDirectory(
            android.os.Environment.DIRECTORY_PICTURES);
        File zoocastDir = new File(picturesDir, "ZooCast");

        if (!zoocastDir.exists()) {
            // The mkdirs result is not checked; if the folder is missing, FileOutputStream throws
            // and the caller reports a failed save.
            zoocastDir.mkdirs();
        }

        String fileName = "zoocast_poster_" + System.currentTimeMillis() + ".jpg";
        File imageFile = new File(zoocastDir, fileName);

        FileOutputStream fos = new FileOutputStream(imageFile);
        posterBitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos);
        fos.close();

        // 通知媒体扫描器
        android.content.Intent mediaScanIntent = new android.content.Intent(
            android.content.Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
        // The scan broadcast makes the new file show up in gallery apps on these older versions.
        mediaScanIntent.setData(android.net.Uri.fromFile(imageFile));
        context.sendBroadcast(mediaScanIntent);

         shouldCloseOnAlertDismiss = true;
         showSuccessDialog("保存成功", "海报已保存到相册");
    }

    private void copyLink() {
        // 构建包含标题和链接的文本
        String linkText = fromText + "\n" + shareUrl;
        
        ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        ClipData clip = ClipData.newPlainText("视频链接", linkText);
        clipboard.setPrimaryClip(clip);
        Toast.makeText(context, "视频链接已复制", Toast.LENGTH_SHORT).show();
    }

    /**
     * Callers set the flag just before calling this. Pressing OK runs the callback and then clears
     * the flag. Back or an outside touch reaches only the dismiss listener, which runs the
     * callback with the flag still set.
     */
    private void showSuccessDialog(String title, String message) {
        // Built on the host context rather than on this dialog, so the alert opens as a separate
        // window over the poster page.
        android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(context);
        builder.setTitle(title);
        builder.setMessage(message);
        builder.setPositiveButton("确定", (dialog, which) -> {
            if (shouldCloseOnAlertDismiss && onShareCompleteListener != null) {
                onShareCompleteListener.run();
            }
            // The dismiss listener below runs next; the flag keeps it from running the callback again.
            shouldCloseOnAlertDismiss = false;
        });
        // 监听对话框被取消或消失的事件
        builder.setOnDismissListener(dialog -> {
            if (shouldCloseOnAlertDismiss && onShareCompleteListener != null) {
                onShareCompleteListener.run();
            }
        });

         builder.show();
    }

    /**
     * This overload takes a Runnable and does not replace Dialog's own DialogInterface listener;
     * it is run from dismiss().
     */
    public void setOnDismissListener(Runnable listener) {
        this.onDismissListener = listener;
    }

    public void setOnShareCompleteListener(Runnable listener) {
        this.onShareCompleteListener = listener;
    }

    /**
     * The callback runs on every dismiss() call, including the return button, before the window is
     * removed, and there is no guard against repeated calls.
     */
    @Override
    public void dismiss() {
        if (onDismissListener != null) {
            onDismissListener.run();
        }
        super.dismiss();
    }
}
