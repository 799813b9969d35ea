/*
 * Renders portrait share posters for a letter reply or a video as bitmaps and saves them as JPEG
 * files. Each public generator resolves a host name, has Glide load the cover image, and then
 * hands the bitmap to a private drawing method. That method stretches the cover over the whole
 * canvas, darkens the upper two thirds with a gradient, and draws wrapped text, a bracketed title,
 * a "from host" line and a QR code of a share URL. The finished bitmap then goes to a save method,
 * which writes it into the cache subfolder share_images on an AsyncTask and reports back through
 * the callback. splitTextToFitWidth wraps the text for all three layouts, and clearPosterCache
 * deletes letter posters from the same folder.
 */
package com.selvifen.zoocast.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.util.Log;

import com.selvifen.zoocast.R;
import com.selvifen.zoocast.data.DataManager;
import com.selvifen.zoocast.model.Host;
import com.selvifen.zoocast.model.Letter;
import com.selvifen.zoocast.model.SubtitleSegment;
import com.selvifen.zoocast.model.Video;
import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.SimpleTarget;
import com.bumptech.glide.request.transition.Transition;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds only static methods and no instance state; the single field is the log tag.
 */
public class ShareUtils {
    private static final String TAG = "ShareUtils";

    /**
     * Receives the rendered bitmap and the saved JPEG on success, or a short Chinese message on
     * failure; savePosterFile calls it from onPostExecute, so it runs on the main thread.
     */
    public interface PosterCallback {
        void onSuccess(Bitmap posterBitmap, File posterFile);
        void onError(String error);
    }

    /**
     * 生成分享海报（精简版）
     */
    public static void generateSharePoster(Context context, Letter letter, PosterCallback callback) {
        // Rejects the call when any argument is missing, before the host lookup or image load
        // starts.
        if (context == null || letter == null || callback == null) {
            callback.onError("参数错误");
            return;
        }

        // 获取主播名称
        Host host = DataManager.getInstance().getHostById(letter.getAnchorId());
        // The host is found by the letter's anchor id; an unknown id falls back to a placeholder
        // name, so the from-host line still has text. The value is final so the anonymous Glide
        // target can capture it.
        final String hostName = host != null ? host.getName() : "未知主播";

        // 加载回信视频封面
        RequestOptions options = new RequestOptions()
                .placeholder(R.drawable.ic_default_video_cover)
                .error(R.drawable.ic_default_video_cover);

        // Loads the reply cover asynchronously as a Bitmap, with the default cover drawable as
        // both placeholder and error image. The poster is drawn only after the load succeeds.
        Glide.with(context)
                .asBitmap()
                .load(letter.getReplyVideoCoverUrl())
                .apply(options)
                .into(new SimpleTarget<Bitmap>() {
                    @Override
                    public void onResourceReady(Bitmap videoFrame, Transition<? super Bitmap> transition) {
                        // Glide delivers target callbacks on the main thread, so all canvas
                        // drawing runs there; only the file write is moved to a background thread
                        // by savePosterFile.
                        generatePosterInternal(context, videoFrame, letter, hostName, callback);
                    }

                    @Override
                    public void onLoadFailed(Drawable errorDrawable) {
                        // A failed load ends the request here with a "failed to load cover" error,
                        // and no poster is drawn.
                        callback.onError("加载封面失败");
                    }
                });
    }

    /**
     * 生成精简版海报
     */
    private static void generatePosterInternal(Context context, Bitmap videoFrame,
                                               Letter letter, String hostName,
                                               PosterCallback callback) {
        try {
            // 海报尺寸 - 竖版
            int posterWidth = 720;
            // All coordinates below are absolute pixels on this fixed 720×1280 canvas.
            int posterHeight = 1280;

            // 创建海报Bitmap
            Bitmap poster = Bitmap.createBitmap(posterWidth, posterHeight, Bitmap.Config.ARGB_8888);
            // With ARGB_8888 at 4 bytes per pixel, the poster takes 720×1280×4 = 3,686,400 bytes
            // in memory.
            Canvas canvas = new Canvas(poster);

            // 绘制背景
            Paint bgPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

            // 绘制视频封面作为背景
            Rect srcRect = new Rect(0, 0, videoFrame.getWidth(), videoFrame.getHeight());
            // The source rect is the whole frame and the destination is the whole poster, so the
            // aspect ratio is not kept. For example, a 1280×720 frame is scaled by 0.5625
            // horizontally and by about 1.78 vertically.
            Rect dstRect = new Rect(0, 0, posterWidth, posterHeight);
            canvas.drawBitmap(videoFrame, srcRect, dstRect, bgPaint);

            // 渐变区域高度：顶部2/3
            int contentHeight = posterHeight * 2 / 3;

            // 绘制顶部半透明黑色渐变层
            Paint overlayPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            // Dithering reduces visible banding in the low-alpha steps of the gradient.
            overlayPaint.setDither(true);

            // 创建从半透明黑色到透明的渐变
            int[] colors = new int[] {
                    0xA0000000,  // 顶部半透明黑色
                    0x80000000,
                    0x20000000,
                    0x00000000   // 底部透明
            };

            // With null positions the four colors are spaced evenly at 0, 1/3, 2/3 and 1 of the
            // gradient length. With contentHeight = 2560/3 = 853 (integer division), they fall
            // near y = 0, 284, 569 and 853.
            float[] positions = null; // 均匀分布

            // The gradient runs vertically from y=0 to contentHeight. The top alpha is 0xA0 =
            // 160/255, about 63% black, fading to fully transparent. CLAMP keeps the end colors
            // outside that span.
            LinearGradient gradient = new LinearGradient(
                    0, 0,                     // 起点(0,0)左上角
                    0, contentHeight,         // 终点(0,contentHeight)
                    colors,
                    positions,
                    Shader.TileMode.CLAMP
            );

            // The rectangle stops at contentHeight, so the lower third shows the cover with no
            // shading.
            overlayPaint.setShader(gradient);

            // 绘制渐变矩形
            canvas.drawRect(0, 0, posterWidth, contentHeight, overlayPaint);

            // 计算内容起始Y坐标 - 从画布顶部开始
            float currentY = 200; // 内容起始Y坐标

            // 绘制文字区域
            Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            textPaint.setColor(Color.WHITE);
            // With CENTER alignment, the x passed to drawText is the center of the line, so
            // posterWidth/2 = 360 centers each line.
            textPaint.setTextAlign(Paint.Align.CENTER);

            // Leaves a 40px margin on each side, giving 640px of usable width for wrapping.
            float textMaxWidth = posterWidth - 80;
            // Baseline spacing for the 32px content text; titleLineHeight is the spacing for the
            // 66px title.
            float lineHeight = 40;
            float titleLineHeight = 78;

            // 添加调试日志
            Log.d(TAG, "generatePosterInternal - letter.getReplyVideoSubtitles() is: " +
                    (letter.getReplyVideoSubtitles() != null ? "NOT NULL" : "NULL"));

            // 1. 优先使用数据库中的视频字幕
            textPaint.setTextSize(32);
            // Content text is drawn at 32px in the regular face. The wrapping below measures with
            // this exact paint state, so the size must be set before splitting.
            textPaint.setTypeface(Typeface.DEFAULT);

            // 添加字幕到文字内容
            StringBuilder contentBuilder = new StringBuilder();

            // 总是尝试添加字幕文本
            if (letter.getReplyVideoSubtitles() != null) {
                Log.d(TAG, "Subtitle JSON length: " + letter.getReplyVideoSubtitles().length());
                try {
                    // The subtitle string is expected to be a JSON array of objects. A parse error
                    // is caught below. If an element fails mid-loop, the text appended from
                    // earlier elements is kept.
                    JSONArray subtitles = new JSONArray(letter.getReplyVideoSubtitles());
                    Log.d(TAG, "Parsed " + subtitles.length() + " subtitle segments");

                    // 使用前3条字幕
                    for (int i = 0; i < Math.min(subtitles.length(), 3); i++) {
                        JSONObject subtitle = subtitles.getJSONObject(i);
                        if (subtitle.has("text")) {
                            String text = subtitle.getString("text");
                            contentBuilder.append(text);
                            Log.d(TAG, "Appended subtitle [" + i + "]: " + text);
                        }
                    }
                } catch (JSONException e) {
                    Log.e(TAG, "Error parsing subtitles JSON", e);
                }
            }

            // 确定要显示的内容
            String displayContent;
            // Subtitle text wins whenever at least one non-empty entry was appended; otherwise the
            // letter's send content is used.
            if (contentBuilder.length() > 0) {
                // 有字幕内容
                displayContent = contentBuilder.toString();
            } else {
                // 2. 如果没有字幕，使用回复内容
                String replyText = letter.getSendContent();
                // Null send content, or content containing the fixed marker string, is replaced by
                // the default thank-you text.
                if (replyText == null ||
                        replyText.contains("UklGRp59JgBXQVZFZm10IBA")) {
                    replyText = "感谢您的回信";
                }
                displayContent = replyText;
            }

            // 确保内容不为空
            if (displayContent == null || displayContent.isEmpty()) {
                // Catches an empty send content. Subtitle text cannot reach here empty because of
                // the length check above.
                displayContent = "感谢您的回信";
            }

            // 绘制内容
            String[] lines = splitTextToFitWidth(
                    "“" + displayContent + "”",
                    textPaint, textMaxWidth
            );

            // 设置内容行数限制
            int maxContentLines = 3;
            // The content is wrapped in curly quotes before splitting. Only the first three
            // wrapped lines are drawn, and any further text is dropped without an ellipsis.
            int displayLines = Math.min(lines.length, maxContentLines);

            for (int i = 0; i < displayLines; i++) {
                // The baselines are 200, 240 and 280 for up to three lines.
                canvas.drawText(lines[i], posterWidth/2, currentY + i * lineHeight, textPaint);
            }

            // 3. 绘制『视频标题』(字号66px)
            textPaint.setTextSize(66);
            textPaint.setTypeface(Typeface.DEFAULT_BOLD);  // 使用加粗字体
            // Fake bold is applied on top of the bold typeface to thicken the 66px title.
            textPaint.setFakeBoldText(true);  // 启用加粗效果

            // 确保视频标题不为空
            String replyTitle = letter.getReplyVideoTitle();
            // A missing or empty title falls back to a default title.
            if (replyTitle == null || replyTitle.isEmpty()) {
                replyTitle = "精彩回信";
            }

            // 确保标题格式正确 - 处理可能出现的双重标点
            String cleanTitle = replyTitle;

            // 如果标题已经包含《》，先移除再重新添加
            if (cleanTitle.startsWith("《")) {
                // Strips at most one leading 《 and one trailing 》 before wrapping the title in 『』.
                // For example, "《春天》" becomes "『春天』". A title of just "《" ends up as "『』".
                cleanTitle = cleanTitle.substring(1);
            }
            if (cleanTitle.endsWith("》")) {
                cleanTitle = cleanTitle.substring(0, cleanTitle.length() - 1);
            }

            // 只需要添加一对『』
            String formattedTitle = "『" + cleanTitle + "』";

            // 绘制标题（支持多行）
            String[] titleLines = splitTextToFitWidth(
                    formattedTitle,
                    textPaint, textMaxWidth
            );

            // 计算标题的垂直位置
            float titleAreaStartY = 200 + (displayLines * lineHeight) + 60;

            // 绘制每行标题
            for (int i = 0; i < titleLines.length && i < 3; i++) {
                // At most three title lines are drawn. The first baseline depends on how many
                // content lines were drawn: with 3 content lines it is 200 + 120 + 60 = 380,
                // giving baselines 380, 458 and 536.
                canvas.drawText(titleLines[i], posterWidth/2, titleAreaStartY + i * titleLineHeight, textPaint);
            }

            // 计算来自主播行的位置
            float fromHostY = titleAreaStartY + (Math.min(titleLines.length, 3) * titleLineHeight) + 5;

            // 4. 绘制来自主播行（字号28），位于标题下方
            textPaint.setTextSize(28);
            textPaint.setTypeface(Typeface.DEFAULT); // 取消加粗
            // RIGHT alignment makes x the end of the text, so posterWidth - 40 = 680 keeps a 40px
            // right margin.
            textPaint.setTextAlign(Paint.Align.RIGHT);
            String fromHostText = "——来自" + hostName + "的回信";
            canvas.drawText(fromHostText, posterWidth - 40, fromHostY, textPaint);

            // 生成回信分享链接
            try {
                // The share URL carries the letter's reply video id; the QR code encodes this URL.
                String shareUrl = buildShareUrl(letter);
                Log.d(TAG, "Generated share URL: " + shareUrl);

                // 生成二维码
                Bitmap qrCode = QRCodeUtils.generateQRCodeBitmap(shareUrl);
                // The null branch covers a QR bitmap that could not be produced, and draws a text
                // note instead.
                if (qrCode != null) {
                    // 绘制二维码在背景上
                    int qrSize = 168;
                    int qrX = posterWidth - 30 - qrSize;
                    // The QR square spans x 522–690 and y 1032–1200, 30px from the right edge and
                    // 80px from the bottom.
                    int qrY = posterHeight - 80 - qrSize;

                    Rect qrRect = new Rect(qrX, qrY, qrX + qrSize, qrY + qrSize);
                    // A null source rect scales the whole QR bitmap into the 168px square.
                    canvas.drawBitmap(qrCode, null, qrRect, new Paint(Paint.ANTI_ALIAS_FLAG));

                    // 添加二维码下方的说明文字
                    textPaint.setTextSize(24);
                    textPaint.setTypeface(Typeface.DEFAULT);
                    textPaint.setTextAlign(Paint.Align.RIGHT);
                    String qrNote = "扫码观看完整视频回信";
                    // The caption is right-aligned with the QR's right edge (x=690), 40px below
                    // its bottom at y=1240.
                    canvas.drawText(qrNote, qrX + qrSize, qrY + qrSize + 40, textPaint);
                } else {
                    // 二维码生成失败时显示文本
                    textPaint.setTextSize(28);
                    textPaint.setTextAlign(Paint.Align.RIGHT);
                    String downloadNote = "扫码下载ZooCast\n" + "https://apk.example/beta/app-v1.1.5.apk";
                    // drawText does not break on newlines, so the note is split and each part is
                    // drawn 35px apart, starting at y=1180.
                    String[] noteLines = downloadNote.split("\n");
                    float noteY = posterHeight - 100;
                    for (int i = 0; i < noteLines.length; i++) {
                        canvas.drawText(noteLines[i], posterWidth - 40, noteY + i * 35, textPaint);
                    }
                }
            } catch (Exception e) {
                // Any exception from URL building or QR drawing falls back to a single-line note
                // at y=1180, so the poster is still saved.
                Log.e(TAG, "Error drawing QR code", e);
                // 如果出错，显示简单的文本提示
                textPaint.setTextSize(28);
                textPaint.setTextAlign(Paint.Align.RIGHT);
                String downloadNote = "扫码下载ZooCast";
                canvas.drawText(downloadNote, posterWidth - 40, posterHeight - 100, textPaint);
            }

            // 保存海报
            savePosterFile(context, poster, callback);

        } catch (Exception e) {
            Log.e("LetterAdapter", "Error generating share poster", e);
        }
    }

    /**
     * 将文本分割成适合宽度的行
     */
    private static String[] splitTextToFitWidth(String text, Paint paint, float maxWidth) {
        if (text == null || text.isEmpty()) {
            // Returns one empty line so callers can index the result and draw without extra
            // checks.
            return new String[]{""};
        }

        List<String> lines = new ArrayList<>();
        StringBuilder currentLine = new StringBuilder();

        // Greedy character-by-character wrap, which suits text without spaces; Latin words can
        // break mid-word. Each step re-measures the whole candidate line. With 32px glyphs,
        // roughly 20 fit in the 640px width.
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            String testLine = currentLine.toString() + c;

            float width = paint.measureText(testLine);
            if (width <= maxWidth) {
                currentLine.append(c);
            } else {
                // An overflowing character starts a new line carrying that character.
                if (currentLine.length() > 0) {
                    lines.add(currentLine.toString());
                    currentLine = new StringBuilder();
                    currentLine.append(c);
                } else {
                    // A single character wider than maxWidth on an empty line becomes its own
                    // line, and the next line starts empty.
                    lines.add(String.valueOf(c));
                    currentLine = new StringBuilder();
                }
            }
        }

        // Flushes the last partial line, which the loop never adds itself.
        if (currentLine.length() > 0) {
            lines.add(currentLine.toString());
        }

        return lines.toArray(new String[0]);
    }

    /**
     * 保存海报到文件
     */
    private static void savePosterFile(Context context, Bitmap posterBitmap, PosterCallback callback) {
        // doInBackground runs on a worker thread for the disk write, and onPostExecute runs back
        // on the main thread for the callback.
        new AsyncTask<Void, Void, File>() {
            @Override
            protected File doInBackground(Void... voids) {
                try {
                    // Same share_images subfolder of the app cache that saveVideoPosterFile writes
                    // to and clearPosterCache scans.
                    File cacheDir = new File(context.getCacheDir(), "share_images");
                    if (!cacheDir.exists()) {
                        cacheDir.mkdirs();
                    }

                    // The millisecond timestamp keeps successive posters from overwriting one
                    // another.
                    String fileName = "share_poster_" + System.currentTimeMillis() + ".jpg";
                    File imageFile = new File(cacheDir, fileName);

                    FileOutputStream fos = new FileOutputStream(imageFile);
                    // Written as JPEG at quality 90. The canvas is fully covered by the cover
                    // bitmap, so dropping alpha changes nothing visible.
                    posterBitmap.compress(Bitmap.CompressFormat.JPEG, 90, fos);
                    fos.close();

                    return imageFile;

                } catch (IOException e) {
                    Log.e(TAG, "Error saving poster", e);
                    // A null result signals failure to onPostExecute.
                    return null;
                }
            }

            @Override
            protected void onPostExecute(File imageFile) {
                // Passes on both the in-memory bitmap and the saved file, so the caller can
                // preview and share without decoding the file again.
                if (imageFile != null) {
                    callback.onSuccess(posterBitmap, imageFile);
                } else {
                    callback.onError("保存分享图片失败");
                }
            }
        }.execute();
    }

    /**
     * 清除海报缓存
     */
    public static void clearPosterCache(Context context) {
        try {
            // Scans the same share_images folder written by both save methods.
            File cacheDir = new File(context.getCacheDir(), "share_images");
            if (cacheDir.exists()) {
                // listFiles returns null when the directory cannot be read, so the loop is skipped
                // in that case.
                File[] files = cacheDir.listFiles();
                if (files != null) {
                    for (File file : files) {
                        // Matches the prefix used by savePosterFile; files named by
                        // saveVideoPosterFile use video_poster_ and are not matched.
                        if (file.getName().startsWith("share_poster_")) {
                            file.delete();
                        }
                    }
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "Error clearing poster cache", e);
        }
    }

    public static String buildShareUrl(Letter letter) {
        // The reply video id is appended as the vid query parameter. A missing or empty id logs an
        // error and returns a fixed page with no parameter.
        String videoId = letter.getReplyVideoId();
        if (videoId == null || videoId.isEmpty()) {
            Log.e(TAG, "Video ID is null or empty");
            return "https://share.example/shared_letter.html";
        }

        return String.format("%s?vid=%s",
                "https://share.example/share-1.html",
                videoId);
    }

    public static String buildVideoShareUrl(Video video) {
        // Same scheme as buildShareUrl, but keyed by the video's id, with its own fixed page for a
        // missing id.
        String videoId = video.getId();
        if (videoId == null || videoId.isEmpty()) {
            return "https://share.example/shared_video.html";
        }

        return String.format("%s?vid=%s",
                "https://share.example/share-1.html",
                videoId);
    }

    // ========== 视频海报相关 ==========

    public interface VideoPosterCallback {
        /**
         * Same shape as PosterCallback; only the video flows use it, through saveVideoPosterFile.
         */
        void onSuccess(Bitmap posterBitmap, File posterFile);
        void onError(String error);
    }

    /**
     * 生成视频内容海报
     */
    public static void generateVideoSharePoster(Context context, Video video, VideoPosterCallback callback) {
        // Rejects the call when any argument is missing, before any work starts.
        if (context == null || video == null || callback == null) {
            callback.onError("参数错误");
            return;
        }

        // 获取主播名称
        Host host = null;
        String hostName = "主播";
        if (video.getHostId() != null) {
            try {
                // The video's host id is a String parsed to int. For example, "12" looks up host
                // 12, while "abc" logs the error and keeps the default host name.
                host = DataManager.getInstance().getHostById(Integer.parseInt(video.getHostId()));
            } catch (NumberFormatException e) {
                Log.e(TAG, "Invalid host id", e);
            }
        }
        if (host != null) {
            hostName = host.getName();
        }

        // 加载视频封面
        RequestOptions options = new RequestOptions()
                .placeholder(R.drawable.ic_default_video_cover)
                .error(R.drawable.ic_default_video_cover);

        // A final copy is needed because hostName is reassigned above and the anonymous target
        // must capture it.
        final String finalHostName = hostName;
        Glide.with(context)
                .asBitmap()
                .load(video.getCoverImageUrl())
                .apply(options)
                .into(new SimpleTarget<Bitmap>() {
                    @Override
                    public void onResourceReady(Bitmap videoFrame, Transition<? super Bitmap> transition) {
                        // Runs on the main thread like the letter path, with the video's own
                        // drawing method.
                        generateVideoPosterInternal(context, videoFrame, video, finalHostName, callback);
                    }

                    @Override
                    public void onLoadFailed(Drawable errorDrawable) {
                        // A failed cover load reports an error and draws nothing.
                        callback.onError("加载封面失败");
                    }
                });
    }

    /**
     * 生成视频海报（与回信海报风格一致）
     */
    private static void generateVideoPosterInternal(Context context, Bitmap videoFrame,
                                                    Video video, String hostName,
                                                    VideoPosterCallback callback) {
        // Any exception while drawing is logged and reported through onError with a "failed to
        // generate poster" message.
        try {
            // 海报尺寸 - 竖版
            int posterWidth = 720;
            // Same 720×1280 canvas, gradient, margins and line spacing as the letter poster, so
            // the two look alike.
            int posterHeight = 1280;

            // 创建海报Bitmap
            Bitmap poster = Bitmap.createBitmap(posterWidth, posterHeight, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(poster);

            // 绘制背景
            Paint bgPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

            // 绘制视频封面作为背景
            Rect srcRect = new Rect(0, 0, videoFrame.getWidth(), videoFrame.getHeight());
            Rect dstRect = new Rect(0, 0, posterWidth, posterHeight);
            canvas.drawBitmap(videoFrame, srcRect, dstRect, bgPaint);

            // 渐变区域高度：顶部2/3
            int contentHeight = posterHeight * 2 / 3;

            // 绘制顶部半透明黑色渐变层
            Paint overlayPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            overlayPaint.setDither(true);

            // 创建从半透明黑色到透明的渐变
            int[] colors = new int[] {
                    0xA0000000,  // 顶部半透明黑色
                    0x80000000,
                    0x20000000,
                    0x00000000   // 底部透明
            };

            float[] positions = null; // 均匀分布

            LinearGradient gradient = new LinearGradient(
                    0, 0,
                    0, contentHeight,
                    colors,
                    positions,
                    Shader.TileMode.CLAMP
            );

            overlayPaint.setShader(gradient);

            // 绘制渐变矩形
            canvas.drawRect(0, 0, posterWidth, contentHeight, overlayPaint);

            // 内容起始Y坐标 - 从画布顶部开始
            float currentY = 200;

            // 绘制文字区域
            Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            textPaint.setColor(Color.WHITE);
            textPaint.setTextAlign(Paint.Align.CENTER);

            float textMaxWidth = posterWidth - 80;
            float lineHeight = 40;
            float titleLineHeight = 78;

            // 字幕区域
            textPaint.setTextSize(32);
            textPaint.setTypeface(Typeface.DEFAULT);

            // 使用前3条字幕作为内容
            String displayContent;
            // Concatenates the texts of up to the first three subtitle segments with no separator.
            // A null or empty list falls back to the default thank-you text.
            if (video.getSubtitleSegments() != null && !video.getSubtitleSegments().isEmpty()) {
                StringBuilder contentBuilder = new StringBuilder();
                for (int i = 0; i < Math.min(video.getSubtitleSegments().size(), 3); i++) {
                    contentBuilder.append(video.getSubtitleSegments().get(i).getText());
                }
                displayContent = contentBuilder.toString();
            } else {
                displayContent = "感谢您的回信";
            }

            // 确保内容不为空
            if (displayContent == null || displayContent.isEmpty()) {
                displayContent = "感谢您的回信";
            }

            // 绘制内容
            String[] lines = splitTextToFitWidth(displayContent, textPaint, textMaxWidth);

            // 设置内容行数限制
            int maxContentLines = 3;
            // At most three wrapped lines are drawn, at baselines 200, 240 and 280.
            int displayLines = Math.min(lines.length, maxContentLines);

            for (int i = 0; i < displayLines; i++) {
                canvas.drawText(lines[i], posterWidth/2, currentY + i * lineHeight, textPaint);
            }

            // 标题区域
            textPaint.setTextSize(66);
            textPaint.setTypeface(Typeface.DEFAULT_BOLD);
            textPaint.setFakeBoldText(true);

            String videoTitle = video.getTitle();
            if (videoTitle == null || videoTitle.isEmpty()) {
                videoTitle = "精彩视频";
            }

            // 清理标题中的书名号
            String cleanTitle = videoTitle;
            if (cleanTitle.startsWith("《")) {
                cleanTitle = cleanTitle.substring(1);
            }
            if (cleanTitle.endsWith("》")) {
                cleanTitle = cleanTitle.substring(0, cleanTitle.length() - 1);
            }

            String formattedTitle = "『" + cleanTitle + "』";

            // 绘制标题
            String[] titleLines = splitTextToFitWidth(formattedTitle, textPaint, textMaxWidth);

            // Same placement formula as the letter poster: 60px below the last content slot.
            float titleAreaStartY = 200 + (displayLines * lineHeight) + 60;

            // 绘制每行标题
            for (int i = 0; i < titleLines.length && i < 3; i++) {
                canvas.drawText(titleLines[i], posterWidth/2, titleAreaStartY + i * titleLineHeight, textPaint);
            }

            // 底部信息
            float fromHostY = titleAreaStartY + (Math.min(titleLines.length, 3) * titleLineHeight) + 5;

            textPaint.setTextSize(28);
            textPaint.setTypeface(Typeface.DEFAULT);
            textPaint.setTextAlign(Paint.Align.RIGHT);
            // Right-aligned at x=680; the wording names the video's host.
            String fromHostText = "——来自" + hostName + "的精彩内容";
            canvas.drawText(fromHostText, posterWidth - 40, fromHostY, textPaint);

            // 生成二维码
            try {
                String shareUrl = buildVideoShareUrl(video);
                Log.d(TAG, "Generated video share URL: " + shareUrl);

                Bitmap qrCode = QRCodeUtils.generateQRCodeBitmap(shareUrl);
                // There is no else branch here, so a missing QR bitmap leaves the corner showing
                // only the cover.
                if (qrCode != null) {
                    int qrSize = 168;
                    int qrX = posterWidth - 30 - qrSize;
                    int qrY = posterHeight - 80 - qrSize;

                    Rect qrRect = new Rect(qrX, qrY, qrX + qrSize, qrY + qrSize);
                    canvas.drawBitmap(qrCode, null, qrRect, new Paint(Paint.ANTI_ALIAS_FLAG));

                    textPaint.setTextSize(24);
                    textPaint.setTypeface(Typeface.DEFAULT);
                    textPaint.setTextAlign(Paint.Align.RIGHT);
                    String qrNote = "扫码观看完整视频";
                    canvas.drawText(qrNote, qrX + qrSize, qrY + qrSize + 40, textPaint);
                }
            } catch (Exception e) {
                // The poster is still saved when QR drawing fails.
                Log.e(TAG, "Error drawing QR code", e);
            }

            // 保存海报
            saveVideoPosterFile(context, poster, callback);

        } catch (Exception e) {
            Log.e(TAG, "Error generating video poster", e);
            // Drawing failures reach the caller here, so the callback fires on this path too.
            callback.onError("生成海报失败");
        }
    }

    /**
     * 保存视频海报到文件
     */
    private static void saveVideoPosterFile(Context context, Bitmap posterBitmap,
                                            VideoPosterCallback callback) {
        // Identical to savePosterFile except for the video_poster_ file prefix and the callback
        // type.
        new AsyncTask<Void, Void, File>() {
            @Override
            protected File doInBackground(Void... voids) {
                try {
                    File cacheDir = new File(context.getCacheDir(), "share_images");
                    if (!cacheDir.exists()) {
                        cacheDir.mkdirs();
                    }

                    // Timestamped name with the video_poster_ prefix.
                    String fileName = "video_poster_" + System.currentTimeMillis() + ".jpg";
                    File imageFile = new File(cacheDir, fileName);

                    FileOutputStream fos = new FileOutputStream(imageFile);
                    posterBitmap.compress(Bitmap.CompressFormat.JPEG, 90, fos);
                    fos.close();

                    return imageFile;

                } catch (IOException e) {
                    Log.e(TAG, "Error saving video poster", e);
                    // A null result makes onPostExecute report the save error.
                    return null;
                }
            }

            @Override
            protected void onPostExecute(File imageFile) {
                if (imageFile != null) {
                    // Delivered on the main thread with both the bitmap and the file.
                    callback.onSuccess(posterBitmap, imageFile);
                } else {
                    callback.onError("保存分享图片失败");
                }
            }
        }.execute();
    }

    /**
     * 生成带选中字幕的视频海报
     */
    public static void generateVideoPosterWithSubtitles(Context context, Video video,
                                                        List<?> selectedSubtitles,
                                                        VideoPosterCallback callback) {
        // Rejects the call when any argument is missing.
        if (context == null || video == null || callback == null) {
            callback.onError("参数错误");
            return;
        }

        // 获取主播名称
        Host host = null;
        String hostName = "主播";
        if (video.getHostId() != null) {
            try {
                // A non-numeric host id is logged and the default host name is kept.
                host = DataManager.getInstance().getHostById(Integer.parseInt(video.getHostId()));
            } catch (NumberFormatException e) {
                Log.e(TAG, "Invalid host id", e);
            }
        }
        if (host != null) {
            hostName = host.getName();
        }

        // 加载视频封面
        RequestOptions options = new RequestOptions()
                .placeholder(R.drawable.ic_default_video_cover)
                .error(R.drawable.ic_default_video_cover);

        // A final copy lets the anonymous target capture the resolved host name.
        final String finalHostName = hostName;
        Glide.with(context)
                .asBitmap()
                .load(video.getCoverImageUrl())
                .apply(options)
                .into(new SimpleTarget<Bitmap>() {
                    @Override
                    public void onResourceReady(Bitmap videoFrame, Transition<? super Bitmap> transition) {
                        // The selected subtitles list is passed through unchanged for drawing on
                        // the main thread.
                        generateVideoPosterWithSubtitlesInternal(context, videoFrame, video,
                                finalHostName, selectedSubtitles, callback);
                    }

                    @Override
                    public void onLoadFailed(Drawable errorDrawable) {
                        // A failed load reports an error and draws nothing.
                        callback.onError("加载封面失败");
                    }
                });
    }

    /**
     * 生成带选中字幕的视频海报，兼容多种字幕对象类型
     */
    private static void generateVideoPosterWithSubtitlesInternal(Context context, Bitmap videoFrame,
                                                                 Video video, String hostName,
                                                                 List<?> selectedSubtitles,
                                                                 VideoPosterCallback callback) {
        try {
            // 海报尺寸 - 竖版
            int posterWidth = 1080;
            // A larger 1080×1920 canvas (8,294,400 bytes at ARGB_8888). The QR size, margins and
            // host font stay in the same absolute pixels, so they look smaller here.
            int posterHeight = 1920;

            // 创建海报Bitmap
            Bitmap poster = Bitmap.createBitmap(posterWidth, posterHeight, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(poster);

            // 绘制背景
            Paint bgPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

            // 绘制视频封面作为背景
            Rect srcRect = new Rect(0, 0, videoFrame.getWidth(), videoFrame.getHeight());
            Rect dstRect = new Rect(0, 0, posterWidth, posterHeight);
            canvas.drawBitmap(videoFrame, srcRect, dstRect, bgPaint);

            // 渐变区域高度
            int contentHeight = posterHeight * 2 / 3; // 顶部2/3区域用于文字

            // 绘制顶部半透明黑色渐变层
            Paint overlayPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            overlayPaint.setDither(true);

            // 创建从半透明黑色到透明的渐变
            int[] colors = new int[] {
                    0xA0000000,
                    0x80000000,
                    0x20000000,
                    0x00000000
            };

            float[] positions = null; // 均匀分布

            LinearGradient gradient = new LinearGradient(
                    0, 0,
                    0, contentHeight,
                    colors,
                    positions,
                    Shader.TileMode.CLAMP
            );

            overlayPaint.setShader(gradient);

            // 绘制渐变矩形
            canvas.drawRect(0, 0, posterWidth, contentHeight, overlayPaint);

            // 内容起始Y坐标 - 从画布顶部开始
            float currentY = 200;

            // 绘制文字区域
            Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            textPaint.setColor(Color.WHITE);
            textPaint.setTextAlign(Paint.Align.CENTER);

            // 1000px usable width for the title wrap. Selected subtitles are not wrapped.
            float textMaxWidth = posterWidth - 80;
            // Baseline spacing for the 36px subtitle lines.
            float lineHeight = 51;
            float titleLineHeight = 78;

            // 1. 最上面显示视频标题
            textPaint.setTextSize(66);  // 标题字号
            textPaint.setTypeface(Typeface.DEFAULT_BOLD);
            textPaint.setFakeBoldText(true);

            String videoTitle = video.getTitle();
            if (videoTitle == null || videoTitle.isEmpty()) {
                videoTitle = "精彩视频";
            }

            // 清理标题中的书名号
            String cleanTitle = videoTitle;
            if (cleanTitle.startsWith("《")) {
                cleanTitle = cleanTitle.substring(1);
            }
            if (cleanTitle.endsWith("》")) {
                cleanTitle = cleanTitle.substring(0, cleanTitle.length() - 1);
            }

            String formattedTitle = "『" + cleanTitle + "』";

            // 绘制标题
            String[] titleLines = splitTextToFitWidth(formattedTitle, textPaint, textMaxWidth);

            // 绘制每行标题
            for (int i = 0; i < titleLines.length && i < 3; i++) {
                // The title comes first here, at baselines 200, 278 and 356 for up to three lines.
                canvas.drawText(titleLines[i], posterWidth/2, currentY + i * titleLineHeight, textPaint);
            }

            // Moves the cursor below the title; with 2 title lines: 200 + 156 + 5 = 361.
            currentY += Math.min(titleLines.length, 3) * titleLineHeight + 5;

            // 2. 来自主播信息
            textPaint.setTextSize(28);
            textPaint.setTypeface(Typeface.DEFAULT);
            textPaint.setTextAlign(Paint.Align.RIGHT);
            String fromHostText = "——来自" + hostName + "的精彩内容";
            // The host line is right-aligned at x=1040 and drawn on the current cursor.
            canvas.drawText(fromHostText, posterWidth - 40, currentY, textPaint);

            // The first subtitle baseline sits 80px lower, for example at 441.
            currentY += 80;

            // 3. 显示选中的字幕
            textPaint.setTextSize(36);  // 节目内容字号
            textPaint.setTypeface(Typeface.DEFAULT);
            textPaint.setTextAlign(Paint.Align.CENTER);

            // Each non-empty subtitle becomes one centered line with no wrapping and no count
            // limit. Starting at 441 and stepping 51px, the 26th line reaches y=1716, inside the
            // QR's vertical span 1672–1840.
            if (selectedSubtitles != null && !selectedSubtitles.isEmpty()) {
                // 绘制选中的字幕
                for (Object subtitleObj : selectedSubtitles) {
                    // 处理不同类型的字幕对象
                    String text = null;

                    // Text is resolved in this order: SubtitleSegment.getText(), then a String
                    // as-is, then a "text" field declared on the object's own class read by
                    // reflection. Other objects fall back to toString(). Null elements leave text
                    // null and are skipped.
                    if (subtitleObj instanceof SubtitleSegment) {
                        text = ((SubtitleSegment) subtitleObj).getText();
                    } else if (subtitleObj instanceof String) {
                        text = (String) subtitleObj;
                    } else if (subtitleObj != null) {
                        // 尝试使用反射获取text字段
                        try {
                            Class<?> clazz = subtitleObj.getClass();
                            // getDeclaredField only searches the runtime class itself, so a "text"
                            // field inherited from a superclass is not found and toString() is
                            // used instead.
                            Field textField = clazz.getDeclaredField("text");
                            textField.setAccessible(true);
                            Object textValue = textField.get(subtitleObj);
                            // A field value that is not a String is ignored, which leads to the
                            // toString() fallback.
                            if (textValue instanceof String) {
                                text = (String) textValue;
                            }
                        } catch (Exception e) {
                            Log.d(TAG, "Could not get text field from subtitle object: " + e.getMessage());
                        }
                        // 无法取得text字段时，使用toString方法
                        if (text == null) {
                            text = subtitleObj.toString();
                        }
                    }

                    // Null or empty text draws nothing and does not advance the cursor, so blank
                    // entries leave no gaps.
                    if (text != null && !text.isEmpty()) {
                        canvas.drawText(text, posterWidth/2, currentY, textPaint);
                        currentY += lineHeight;
                    }
                }
            }

            // 二维码放到海报右下角
            try {
                String shareUrl = buildVideoShareUrl(video);
                Log.d(TAG, "Generated video share URL: " + shareUrl);

                Bitmap qrCode = QRCodeUtils.generateQRCodeBitmap(shareUrl);
                if (qrCode != null) {
                    int qrSize = 168;
                    int qrX = posterWidth - 30 - qrSize;
                    // For this canvas the QR spans x 882–1050 and y 1672–1840.
                    int qrY = posterHeight - 80 - qrSize;

                    // 绘制二维码在右下角
                    Rect qrRect = new Rect(qrX, qrY, qrX + qrSize, qrY + qrSize);
                    canvas.drawBitmap(qrCode, null, qrRect, new Paint(Paint.ANTI_ALIAS_FLAG));

                    textPaint.setTextSize(24);
                    textPaint.setTypeface(Typeface.DEFAULT);
                    textPaint.setTextAlign(Paint.Align.RIGHT);
                    String qrNote = "扫码观看完整视频";
                    // Right-aligned with the QR's right edge at x=1050, baseline 1880.
                    canvas.drawText(qrNote, qrX + qrSize, qrY + qrSize + 40, textPaint);
                }
            } catch (Exception e) {
                // The poster is still saved without a QR code.
                Log.e(TAG, "Error drawing QR code", e);
            }

            // 保存海报
            saveVideoPosterFile(context, poster, callback);

        } catch (Exception e) {
            Log.e(TAG, "Error generating video poster with subtitles", e);
            // Drawing failures are reported to the caller as a generation error.
            callback.onError("生成海报失败");
        }
    }
}
