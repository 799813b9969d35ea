/*
 * Renders a shareable emotion-tag image. It creates a padded ARGB bitmap, shifts the canvas by the
 * padding, then draws the card background, an optional half-transparent host picture in the
 * bottom-right corner, and centered wrapped text, in that order, so later layers paint over
 * earlier ones. One Paint is shared by the background and text steps, and each step sets the
 * color, stroke or text size it needs before drawing. Sizes given in dp use the system display
 * density, not the passed context.
 */
package com.selvifen.zoocast.utils;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;

/**
 * 情绪标签分享图片生成器
 */
public class EmotionTagShareGenerator {

    private static final int CARD_WIDTH = 1080;
    private static final int CARD_HEIGHT = 810;
    private static final int PADDING = 72;
    private static final int CANVAS_WIDTH = CARD_WIDTH + PADDING * 2;
    /**
     * The padding adds 144 px per axis, giving a 1224 x 954 canvas.
     */
    private static final int CANVAS_HEIGHT = CARD_HEIGHT + PADDING * 2;

    /**
     * 生成分享图片
     * 卡片背景，主角右下角半透明叠加，文字居中显示
     * @param context  上下文
     * @param emotionText 情绪标签文字
     * @param hostBitmap  主角图片（半透明叠加在右下角）
     * @return 生成的 Bitmap
     */
    public static Bitmap generateShareImage(Context context, String emotionText, Bitmap hostBitmap) {
        Bitmap bitmap = Bitmap.createBitmap(CANVAS_WIDTH, CANVAS_HEIGHT, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        // Card coordinates start at 0,0 after this shift, so the padding border stays transparent.
        canvas.translate(PADDING, PADDING);

        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

        drawCardBackground(canvas, paint, CARD_WIDTH, CARD_HEIGHT);

        if (hostBitmap != null) {
            drawHostImage(canvas, paint, hostBitmap, CARD_WIDTH, CARD_HEIGHT);
        }

        if (emotionText != null && !emotionText.isEmpty()) {
            drawContent(canvas, paint, emotionText, CARD_WIDTH, CARD_HEIGHT);
        }

        return bitmap;
    }

    /**
     * 绘制卡片背景，带半透明遮罩和细横线
     */
    private static void drawCardBackground(Canvas canvas, Paint paint, int width, int height) {
        paint.setColor(Color.parseColor("#FFF8E7"));
        // The cream fill is inset by 4 px, and the 10%-alpha black layer drawn next covers the
        // full card, leaving a faint darker rim.
        canvas.drawRoundRect(4, 4, width - 4, height - 4, 12, 12, paint);

        paint.setColor(Color.parseColor("#1A000000"));
        canvas.drawRoundRect(0, 0, width, height, 12, 12, paint);

        paint.setColor(Color.parseColor("#0D000000"));
        paint.setStrokeWidth(1);
        int gridSize = 4;
        // With height 810 and step 4, lines are drawn at y = 0, 4, … 808, which is 203 lines.
        for (int i = 0; i < height; i += gridSize) {
            canvas.drawLine(4, i, width - 4, i, paint);
        }
    }

    /**
     * 在右下角绘制半透明主角图片
     */
    private static void drawHostImage(Canvas canvas, Paint paint, Bitmap hostBitmap, int w, int h) {
        // With h = 810, the square is 486 px. At density 3 the margin is 24, so left = 570 and top
        // = 300.
        int viewSize = (int) (h * 0.6f);
        int margin = dpToPxStatic(8);
        int left = w - viewSize - margin;
        int top = h - viewSize - margin;
        int right = left + viewSize;
        int bottom = top + viewSize;

        // Saving and restoring keeps the rounded clip from cutting off the text drawn afterwards.
        int saveCount = canvas.save();

        Path clipPath = new Path();
        clipPath.addRoundRect(new RectF(left, top, right, bottom), 16f, 16f, Path.Direction.CW);
        canvas.clipPath(clipPath);

        Paint alphaPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        alphaPaint.setAlpha(128);
        // The whole source is stretched into the square destination, so non-square host images are
        // distorted.
        android.graphics.Rect src = new android.graphics.Rect(0, 0, hostBitmap.getWidth(), hostBitmap.getHeight());
        android.graphics.Rect dst = new android.graphics.Rect(left, top, right, bottom);
        canvas.drawBitmap(hostBitmap, src, dst, alphaPaint);

        canvas.restoreToCount(saveCount);
    }

    private static int dpToPxStatic(int dp) {
        return (int) (dp * Resources.getSystem().getDisplayMetrics().density);
    }

    /**
     * 绘制标签文字，自动换行居中
     */
    private static void drawContent(Canvas canvas, Paint paint, String emotionText, int w, int h) {
        int padding = dpToPxStatic(16);
        float baseWidth = dpToPxStatic(320);
        // The base size 38 is scaled by card width over 320 dp. At density 3, 1080 / 960 × 38 =
        // 42.75 px.
        float textSize = (w / baseWidth) * 38;
        paint.setColor(Color.parseColor("#2D2D2D"));
        paint.setTextSize(textSize);
        paint.setTextAlign(Paint.Align.CENTER);

        String[] lines = wrapText(emotionText, w - padding * 2, textSize, paint);
        float totalHeight = lines.length * getLineHeight(textSize, paint);
        // This places the text block's vertical middle at the card's middle, offset by half a line
        // for the first baseline.
        float startY = (h - totalHeight) / 2 + getLineHeight(textSize, paint) / 2;

        for (int i = 0; i < lines.length; i++) {
            float y = startY + i * getLineHeight(textSize, paint);
            canvas.drawText(lines[i], w / 2f, y, paint);
        }
    }

    private static String[] wrapText(String text, int maxWidth, float textSize, Paint paint) {
        java.util.List<String> lines = new java.util.ArrayList<>();
        // One string per code point, so a line can break between any two characters, not only at
        // spaces, and never inside a surrogate pair such as an emoji.
        String[] chars = text.codePoints().mapToObj(cp -> new String(Character.toChars(cp))).toArray(String[]::new);
        StringBuilder currentLine = new StringBuilder();

        paint.setTextSize(textSize);
        for (String ch : chars) {
            String test = currentLine.toString() + ch;
            // The non-empty check keeps a single character that is wider than maxWidth on its own
            // line, instead of emitting an empty line.
            if (paint.measureText(test) > maxWidth && currentLine.length() > 0) {
                lines.add(currentLine.toString());
                currentLine = new StringBuilder(ch);
            } else {
                currentLine.append(ch);
            }
        }
        if (currentLine.length() > 0) {
            lines.add(currentLine.toString());
        }
        return lines.toArray(new String[0]);
    }

    private static float getLineHeight(float textSize, Paint paint) {
        paint.setTextSize(textSize);
        Paint.FontMetrics fm = paint.getFontMetrics();
        // Line height is the font's ascent-to-descent span plus 4 dp of spacing. The call also
        // leaves the paint at this text size.
        return fm.descent - fm.ascent + dpToPxStatic(4);
    }
}
