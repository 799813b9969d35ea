/*
 * Shows a full-screen dialog that builds a share poster for a reply letter and lets the user share
 * it, save it to the gallery or copy a share text. The constructor composes the share text,
 * inflates the views and starts poster generation at once. If the letter already carries
 * subtitles, the letter goes straight to ShareUtils. Otherwise video details are fetched on a
 * background thread, copied into the letter, and ShareUtils is then called on the main thread.
 * ShareUtils answers through the PosterCallback methods, which store the bitmap and file that the
 * share and save buttons read and switch the views to poster or error. Dismissal goes through the
 * close animation, whose end action performs the real dismiss and releases the bitmap and poster
 * cache.
 */
package com.selvifen.zoocast.ui.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.provider.MediaStore;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.OvershootInterpolator;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.FileProvider;

import com.selvifen.zoocast.R;
import com.selvifen.zoocast.data.DataManager;
import com.selvifen.zoocast.data.VideoDataService;
import com.selvifen.zoocast.model.Host;
import com.selvifen.zoocast.model.Letter;
import com.selvifen.zoocast.model.NetworkVideoResponse;
import com.selvifen.zoocast.model.Video;
import com.selvifen.zoocast.utils.ShareUtils;
import com.google.gson.Gson;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Custom dialog for displaying and sharing reply poster.
 */
public class SharePosterDialog extends Dialog implements ShareUtils.PosterCallback {

    private static final String TAG = "SharePosterDialog";

    /**
     * Used for toasts, intents, the clipboard and the main looper; whether it is an Activity also
     * decides how runOnUiThread hops threads.
     */
    private Context context;
    /**
     * The same object is handed to ShareUtils, and updateLetterWithVideoData writes fetched video
     * fields into it before generation.
     */
    private Letter letter;
    /**
     * Assigned on the executor thread once video details arrive; its values are copied into letter
     * before the poster is generated.
     */
    private Video enrichedVideo; // 如果 letter 数据不完整，会使用这个

    // Views
    private ImageView posterImage;
    private ProgressBar loadingProgress;
    private TextView errorText;
    private LinearLayout btnSystemShare;
    private LinearLayout btnSaveToGallery;
    private LinearLayout btnCopyLink;

    // State
    private Bitmap currentPosterBitmap;
    /**
     * Null until onSuccess; the system share button checks it before sharing.
     */
    private File currentPosterFile;
    /**
     * Holds the whole share text (title line, host line, then URL), not just the link, and is used
     * both as the share intent text and as the clipboard content.
     */
    private String shareVideoLink;
    private View sharedElementView;

    // Animation views
    private View posterBg;           // 半透明背景，用于淡入淡出
    private LinearLayout buttonsContainer;  // 底部按钮区域，用于滑动动画

    /**
     * Opens the dialog without a shared element view.
     */
    public SharePosterDialog(@NonNull Context context, @NonNull Letter letter) {
        this(context, letter, null);
    }

    public SharePosterDialog(@NonNull Context context, @NonNull Letter letter,
                             @Nullable View sharedElementView) {
        super(context, R.style.CustomAlertDialog);
        this.context = context;
        this.letter = letter;
        this.sharedElementView = sharedElementView;

        // Build video link
        String title = letter.getReplyVideoTitle();
        // A null or empty title falls back to a fixed display title, so the first line is never
        // empty brackets.
        String displayTitle = title != null && !title.isEmpty() ? title : "精彩回信";
        StringBuilder shareText = new StringBuilder();
        shareText.append("「").append(displayTitle).append("」\n");
        // An unknown anchor id gives a null host and a fixed placeholder name instead of a crash.
        Host host = DataManager.getInstance().getHostById(letter.getAnchorId());
        String hostName = host != null ? host.getName() : "未知主播";
        shareText.append("——来自").append(hostName).append("的回信\n");

        // The URL goes last; for title "A" and host "B" the text is three lines: the bracketed
        // "A", the "from B" line, then the URL.
        String videoLink = ShareUtils.buildShareUrl(letter);
        shareText.append(videoLink);
        shareVideoLink = shareText.toString();

        // Runs in the constructor, so the views exist and generation has begun before show() is
        // called.
        init();
    }

    /**
     * requestWindowFeature must come before setContentView, because Android rejects feature
     * requests once content has been added.
     */
    private void init() {
        // Request no title
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_share_poster);

        // Set up window for fullscreen with transparent background
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        // Filling the screen lets posterBg cover everything and catch outside taps.
        getWindow().setLayout(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
        );

        // Must run before the listeners and animation setup, which dereference these view fields.
        initViews();
        setupClickListeners();

        // Setup initial animation state (invisible)
        setupInitialAnimationState();

        // Comes last because it calls showLoading, which needs every view field set.
        generatePoster();
    }

    /**
     * Prepares initial invisible state for open animation.
     */
    private void setupInitialAnimationState() {
        // The buttons start below their final spot by their height plus 100 px; if layout has not
        // run yet the height reads 0 and the offset is just 100 px.
        posterBg.setAlpha(0f);
        buttonsContainer.setTranslationY(buttonsContainer.getHeight() + 100);
    }

    /**
     * Plays open animation - elastic scale dialog, slide up buttons from bottom.
     */
    private void startOpenAnimation() {
        // Called from showPoster once a bitmap exists; if starting the animators throws, the catch
        // snaps every view to its final state so nothing stays hidden.
        try {
            // Background fade in
            posterBg.animate()
                    .alpha(1f)
                    .setDuration(250)
                    .setInterpolator(new DecelerateInterpolator())
                    .start();

            // Dialog: elastic scale from 0.5 to 1.0 - set pivot to center
            posterImage.post(() -> {
                // Posted so the size is read after showPoster has made the image visible and it
                // has been laid out; the pivot at the centre makes the 0.5 to 1.0 overshoot grow
                // from the middle.
                posterImage.setPivotX(posterImage.getWidth() / 2f);
                posterImage.setPivotY(posterImage.getHeight() / 2f);
                posterImage.setScaleX(0.5f);
                posterImage.setScaleY(0.5f);
                posterImage.animate()
                        .scaleX(1f)
                        .scaleY(1f)
                        .alpha(1f)
                        .setDuration(300)
                        .setInterpolator(new OvershootInterpolator(0.8f))
                        .start();
            });

            // Buttons: slide up from bottom
            buttonsContainer.post(() -> {
                // The 100 ms start delay makes the buttons trail the poster's scale-in.
                buttonsContainer.animate()
                        .translationY(0)
                        .setDuration(350)
                        .setInterpolator(new DecelerateInterpolator())
                        .setStartDelay(100)
                        .start();
            });

        } catch (Exception e) {
            Log.e(TAG, "Error starting open animation", e);
            posterBg.setAlpha(1f);
            posterImage.setAlpha(1f);
            posterImage.setScaleX(1f);
            posterImage.setScaleY(1f);
            buttonsContainer.setTranslationY(0);
        }
    }

    /**
     * Plays close animation with slide-down transition.
     */
    private void dismissWithAnimation() {
        // The three animations run together; the background fade is the longest (350 ms, versus
        // 250 and 300), so its end action dismisses only after the others have finished.
        try {
            // Dialog: scale down to 0.5 + fade out
            posterImage.animate()
                    .scaleX(0.5f)
                    .scaleY(0.5f)
                    .alpha(0f)
                    .setDuration(250)
                    .setInterpolator(new AccelerateInterpolator())
                    .start();

            // Buttons: slide down
            buttonsContainer.animate()
                    .translationY(buttonsContainer.getHeight() + 100)
                    .setDuration(300)
                    .setInterpolator(new AccelerateInterpolator())
                    .start();

            // Background fade out
            posterBg.animate()
                    .alpha(0f)
                    .setDuration(350)
                    .setInterpolator(new AccelerateInterpolator())
                    .withEndAction(this::superDismiss)
                    .start();

        } catch (Exception e) {
            Log.e(TAG, "Error starting close animation", e);
            // Falls back to the dismiss override when the animators cannot be started.
            dismiss();
        }
    }

    private void initViews() {
        posterImage = findViewById(R.id.poster_image);
        loadingProgress = findViewById(R.id.loading_progress);
        errorText = findViewById(R.id.error_text);
        btnSystemShare = findViewById(R.id.btn_system_share);
        btnSaveToGallery = findViewById(R.id.btn_save_to_gallery);
        btnCopyLink = findViewById(R.id.btn_copy_link);
        posterBg = findViewById(R.id.poster_bg);
        buttonsContainer = findViewById(R.id.buttons_container);
    }

    /**
     * Each handler also checks its state, so a tap that arrives before a poster exists shows a
     * toast instead of failing.
     */
    private void setupClickListeners() {
        // System Share button
        btnSystemShare.setOnClickListener(v -> {
            if (currentPosterFile != null) {
                shareImageFile(currentPosterFile);
            } else {
                Toast.makeText(context, "海报未生成完成", Toast.LENGTH_SHORT).show();
            }
        });

        // Save to Gallery button
        btnSaveToGallery.setOnClickListener(v -> {
            if (currentPosterBitmap != null) {
                saveToGallery();
            } else {
                Toast.makeText(context, "海报未生成完成", Toast.LENGTH_SHORT).show();
            }
        });

        // Copy Link button
        btnCopyLink.setOnClickListener(v -> {
            // Copy stays enabled during loading and errors, because the text is built in the
            // constructor and does not depend on the poster.
            if (shareVideoLink != null && !shareVideoLink.isEmpty()) {
                copyShareLink();
            } else {
                Toast.makeText(context, "视频链接不存在", Toast.LENGTH_SHORT).show();
            }
        });

        // Click outside to dismiss with animation
        posterBg.setOnClickListener(v -> dismissWithAnimation());

        // Prevent dialog clicks from dismissing
        findViewById(R.id.poster_container).setOnClickListener(v -> {});
        // Empty listeners consume taps on the poster and button areas so they do not reach
        // posterBg and dismiss the dialog.
        buttonsContainer.setOnClickListener(v -> {});
    }

    /**
     * Chooses between generating straight away and fetching video details first, based on whether
     * the letter already has subtitles.
     */
    private void generatePoster() {
        showLoading(true);

        // Check if we already have subtitle data from somewhere
        String existingSubtitles = letter.getReplyVideoSubtitles();
        Log.d(TAG, "generatePoster - Existing subtitles in letter: " +
              (existingSubtitles != null ? existingSubtitles.length() : "null"));

        // Non-empty subtitles skip the network round trip entirely.
        if (existingSubtitles != null && !existingSubtitles.isEmpty()) {
            // We already have subtitles, generate poster directly
            Log.d(TAG, "Using existing subtitles from letter");
            ShareUtils.generateSharePoster(context, letter, this);
            return;
        }

        // Fetch video details to get subtitles
        Log.d(TAG, "No subtitles found, fetching video details for: " + letter.getReplyVideoId());
        fetchVideoDetailsAndGeneratePoster();
    }

    /**
     * A missing video id ends in the error state without starting any thread.
     */
    private void fetchVideoDetailsAndGeneratePoster() {
        String videoId = letter.getReplyVideoId();
        if (videoId == null || videoId.isEmpty()) {
            showError("视频信息不完整");
            return;
        }

        // Bound to the main looper so view updates and the ShareUtils call made from the worker
        // run on the UI thread.
        Handler mainHandler = new Handler(context.getMainLooper());

        try {
            // Fetch video details from API
            ExecutorService executor = Executors.newSingleThreadExecutor();
            // The fetch blocks, so it runs on a single-thread executor; shutdown below lets the
            // queued task finish.
            executor.execute(() -> {
                try {
                    NetworkVideoResponse.NetworkVideoData videoData =
                        VideoDataService.getInstance().getVideoById(videoId);

                    if (videoData != null) {
                        // Convert to Video model with subtitle segments
                        long durationMs = 300000;
                        // A missing duration keeps the 300000 ms default; otherwise seconds become
                        // milliseconds, for example 125 gives 125000, and intValue drops any
                        // fraction.
                        if (videoData.getDuration() != null) {
                            durationMs = videoData.getDuration().intValue() * 1000L;
                        }

                        enrichedVideo = new Video(
                            String.valueOf(videoData.getId()),
                            videoData.getTitle(),
                            videoData.getPlayUrl(),
                            durationMs,
                            String.valueOf(videoData.getAnchorId()),
                            videoData.getCoverUrl(),
                            videoData.getSubtitleSegmentVos()
                        );

                        // IMPORTANT: Update the letter with subtitles so ShareUtils can generate poster
                        updateLetterWithVideoData(enrichedVideo);

                        // Generation starts only after updateLetterWithVideoData has written the
                        // subtitles into letter.
                        mainHandler.post(() -> {
                            Log.d(TAG, "Successfully fetched video details for video: " + videoId);
                            // Now generate poster with enriched letter
                            ShareUtils.generateSharePoster(context, letter, this);
                        });
                    } else {
                        mainHandler.post(() -> {
                            Log.e(TAG, "Failed to fetch video details for video: " + videoId);
                            showError("无法获取视频详细信息");
                        });
                    }
                } catch (Exception e) {
                    Log.e(TAG, "Error fetching video details: " + e.getMessage(), e);
                    // The exception text is appended to the error message the user sees.
                    mainHandler.post(() -> showError("获取视频信息失败：" + e.getMessage()));
                }
            });
            // The task runs on; its thread ends with it.
            executor.shutdown();
        } catch (Exception e) {
            // Covers failures while creating or submitting to the executor.
            Log.e(TAG, "Error creating executor: " + e.getMessage(), e);
            showError("初始化失败");
        }
    }

    /**
     * Updates the letter with video data that now contains subtitles.
     * This is needed so ShareUtils.generateSharePoster can access the subtitles.
     */
    private void updateLetterWithVideoData(Video video) {
        // Only non-null values overwrite letter fields, so data already in the letter survives
        // gaps in the response.
        Log.d(TAG, "updateLetterWithVideoData - Starting to update letter with video: " + video.getId());

        if (video.getTitle() != null) {
            letter.setReplyVideoTitle(video.getTitle());
        }
        if (video.getCoverImageUrl() != null) {
            letter.setReplyVideoCoverUrl(video.getCoverImageUrl());
        }
        if (video.getVideoUrl() != null) {
            letter.setReplyVideoPlayUrl(video.getVideoUrl());
        }
        if (video.getDuration() > 0) {
            // Converts back to seconds; the 300000 ms default becomes 300, so a response without a
            // duration still writes 300 seconds into letter.
            letter.setReplyVideoDuration((int) (video.getDuration() / 1000));
        }

        // Convert subtitle segments to JSON and store in letter
        if (video.getSubtitleSegments() != null && !video.getSubtitleSegments().isEmpty()) {
            // A serialization failure is only logged, leaving the subtitles unset, and the poster
            // is then generated without them.
            try {
                Gson gson = new Gson();
                String subtitleJson = gson.toJson(video.getSubtitleSegments());
                letter.setReplyVideoSubtitles(subtitleJson);
                Log.d(TAG, "Updated letter with " + video.getSubtitleSegments().size() +
                      " subtitle segments. JSON length: " + subtitleJson.length());

                // Log a sample of the JSON for debugging
                String sample = subtitleJson.substring(0, Math.min(200, subtitleJson.length()));
                // The logged sample is capped at 200 characters, or the whole JSON if it is
                // shorter.
                Log.d(TAG, "First subtitle JSON: " + sample);
            } catch (Exception e) {
                Log.e(TAG, "Error converting subtitles to JSON: " + e.getMessage(), e);
            }
        } else {
            Log.w(TAG, "No subtitle segments found in video data");
        }
    }

    /**
     * Share and save stay disabled whatever the argument is; only showPoster enables them, and
     * copy is always enabled.
     */
    private void showLoading(boolean loading) {
        loadingProgress.setVisibility(loading ? View.VISIBLE : View.GONE);
        posterImage.setVisibility(loading ? View.GONE : View.VISIBLE);
        errorText.setVisibility(View.GONE);
        btnSystemShare.setEnabled(false);
        btnSaveToGallery.setEnabled(false);
        btnCopyLink.setEnabled(true);
    }

    /**
     * Replaces both the spinner and the image with the message, with the same button states as
     * loading.
     */
    private void showError(String message) {
        loadingProgress.setVisibility(View.GONE);
        posterImage.setVisibility(View.GONE);
        errorText.setVisibility(View.VISIBLE);
        errorText.setText(message);
        btnSystemShare.setEnabled(false);
        btnSaveToGallery.setEnabled(false);
        btnCopyLink.setEnabled(true);
    }

    /**
     * Enables share and save only now, matching the point at which onSuccess has set the bitmap
     * and file.
     */
    private void showPoster(Bitmap bitmap) {
        loadingProgress.setVisibility(View.GONE);
        posterImage.setVisibility(View.VISIBLE);
        errorText.setVisibility(View.GONE);

        // Set the poster image
        posterImage.setImageBitmap(bitmap);
        btnSystemShare.setEnabled(true);
        btnSaveToGallery.setEnabled(true);
        btnCopyLink.setEnabled(true);

        // Start open animation
        startOpenAnimation();
    }

    // ==================== PosterCallback implementation ====================

    @Override
    public void onSuccess(Bitmap posterBitmap, File posterFile) {
        // The views exist from the constructor on, so a result that arrives before show() is
        // already in place when the dialog shows.
        currentPosterBitmap = posterBitmap;
        currentPosterFile = posterFile;

        // The hop matters because ShareUtils may call back off the main thread.
        runOnUiThread(() -> showPoster(posterBitmap));
    }

    @Override
    public void onError(String error) {
        Log.e(TAG, "Poster generation failed: " + error);
        // The message is shown exactly as ShareUtils supplied it.
        runOnUiThread(() -> showError(error));
    }

    // ==================== Action methods ====================

    private void shareImageFile(File imageFile) {
        // The authority is the package name plus ".fileprovider" and must match a FileProvider
        // declared for the app; getUriForFile throws otherwise, and that failure lands in the
        // catch.
        try {
            // Get FileProvider URI
            Uri imageUri = FileProvider.getUriForFile(context,
                    context.getApplicationContext().getPackageName() + ".fileprovider",
                    imageFile);

            // Create share intent
            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("image/jpeg");
            intent.putExtra(Intent.EXTRA_STREAM, imageUri);
            intent.putExtra(Intent.EXTRA_TEXT, shareVideoLink);
            // Lets the receiving app read the content URI without storage permission.
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

            context.startActivity(Intent.createChooser(intent, "分享回信视频"));
        } catch (Exception e) {
            Log.e(TAG, "Error sharing image", e);
            Toast.makeText(context, "分享失败", Toast.LENGTH_SHORT).show();
        }
    }

    private void saveToGallery() {
        try {
            // Android Q and later save through MediaStore; older versions write a file into public
            // Pictures.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                saveToGalleryQ();
            } else {
                saveToGalleryLegacy();
            }
        } catch (Exception e) {
            Log.e(TAG, "Error saving to gallery", e);
            Toast.makeText(context, "保存到相册失败", Toast.LENGTH_SHORT).show();
        }
    }

    private void saveToGalleryQ() throws IOException {
        // The millisecond timestamp keeps successive saves from sharing a name.
        String filename = "zoocast_poster_" + System.currentTimeMillis() + ".jpg";
        // Create a new media entry to write into
        ContentValues values = new ContentValues();
        values.put(MediaStore.Images.Media.DISPLAY_NAME, filename);
        values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
        // If insert returns null or no stream opens, nothing is written and no toast is shown.
        Uri imageUri = context.getContentResolver().insert(
                android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
        OutputStream fos = imageUri != null
                ? context.getContentResolver().openOutputStream(imageUri) : null;
        if (fos != null) {
            // Quality 100 keeps the JPEG as close to the bitmap as the format allows.
            currentPosterBitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos);
            fos.close();
            Toast.makeText(context, "已保存到相册", Toast.LENGTH_SHORT).show();
        }
    }

    private void saveToGalleryLegacy() throws IOException {
        // Files go into a ZooCast subfolder of public Pictures, created on the first save.
        File storageDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        File zoocastDir = new File(storageDir, "ZooCast");
        if (!zoocastDir.exists()) {
            zoocastDir.mkdirs();
        }

        String filename = "zoocast_poster_" + System.currentTimeMillis() + ".jpg";
        File galleryFile = new File(zoocastDir, filename);

        FileOutputStream fos = new FileOutputStream(galleryFile);
        currentPosterBitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos);
        fos.close();

        // Notify gallery
        Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
        // The media scan broadcast makes the new file appear in gallery apps.
        mediaScanIntent.setData(Uri.fromFile(galleryFile));
        context.sendBroadcast(mediaScanIntent);

        Toast.makeText(context, "已保存到相册", Toast.LENGTH_SHORT).show();
    }

    /**
     * Copies the whole share text built in the constructor, not only the URL.
     */
    private void copyShareLink() {
        ClipboardManager clipboard = (ClipboardManager) context.getSystemService(
                Context.CLIPBOARD_SERVICE);
        ClipData clip = ClipData.newPlainText("视频链接", shareVideoLink);
        clipboard.setPrimaryClip(clip);

        Toast.makeText(context, "视频链接已复制", Toast.LENGTH_SHORT).show();
    }

    // ==================== Lifecycle ====================

    @Override
    public void dismiss() {
        // Routes every dismiss call, including system ones, through the close animation.
        dismissWithAnimation();
    }

    private void superDismiss() {
        // Performs the real dismiss first, then recycles the bitmap and clears it so later reads
        // find null.
        super.dismiss();

        // Clean up resources
        if (currentPosterBitmap != null && !currentPosterBitmap.isRecycled()) {
            currentPosterBitmap.recycle();
            currentPosterBitmap = null;
        }
        // Removes the cached poster files that ShareUtils produced.
        ShareUtils.clearPosterCache(context);
    }

    private void runOnUiThread(Runnable runnable) {
        // A non-Activity context runs the task on the calling thread directly.
        if (context instanceof android.app.Activity) {
            ((android.app.Activity) context).runOnUiThread(runnable);
        } else {
            runnable.run();
        }
    }

    /**
     * A BitmapDrawable returns its own backing bitmap; any other drawable is drawn into a new
     * ARGB_8888 bitmap at its intrinsic size, where a size of zero or less (for example -1 from a
     * ColorDrawable) is raised to 1, giving a 1x1 bitmap.
     */
    private Bitmap drawableToBitmap(Drawable drawable) {
        if (drawable == null) {
            return null;
        }
        if (drawable instanceof BitmapDrawable) {
            return ((BitmapDrawable) drawable).getBitmap();
        }
        int width = drawable.getIntrinsicWidth();
        int height = drawable.getIntrinsicHeight();
        if (width <= 0) width = 1;
        if (height <= 0) height = 1;
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        android.graphics.Canvas canvas = new android.graphics.Canvas(bitmap);
        drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
        drawable.draw(canvas);
        return bitmap;
    }
}
