/*
 * Turns a bitmap into a center-cropped circle with a white ring on its edge, for use with Glide.
 * transform builds the output. equals, hashCode and updateDiskCacheKey let Glide treat two
 * instances with the same border width as the same transformation when it caches results.
 */
package com.selvifen.zoocast.utils;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Shader;

import androidx.annotation.NonNull;

import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool;
import com.bumptech.glide.load.resource.bitmap.BitmapTransformation;

import java.security.MessageDigest;

/**
 * Glide transformation that crops to a circle and draws a white border around it.
 */
public class CircleWithBorderTransformation extends BitmapTransformation {
    private static final String ID = "com.selvifen.zoocast.utils.CircleWithBorderTransformation";
    private static final int BORDER_COLOR = Color.WHITE;

    private final float borderWidth;

    /**
     * There is no Context here, so 2dp is converted with the system display density.
     */
    public CircleWithBorderTransformation() {
        // Example: on a screen with density 3.0 the border is 6 pixels wide.
        borderWidth = 2 * Resources.getSystem().getDisplayMetrics().density;
    }

    @Override
    protected Bitmap transform(@NonNull BitmapPool pool, @NonNull Bitmap toTransform, int outWidth, int outHeight) {
        // 居中裁剪为正方形
        int size = Math.min(toTransform.getWidth(), toTransform.getHeight());
        // The output is size by size, whatever outWidth and outHeight ask for; Glide's pool.get
        // returns a bitmap cleared to transparent.
        Bitmap result = pool.get(size, size, Bitmap.Config.ARGB_8888);
        // Keeps the corners outside the circle transparent instead of black.
        result.setHasAlpha(true);

        Canvas canvas = new Canvas(result);

        // 用位图着色器绘制圆形图像
        BitmapShader shader = new BitmapShader(toTransform, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
        Matrix matrix = new Matrix();
        // Shifts the source so that its center lands in the square. Example: a 400x300 source
        // gives size 300 and a shift of -50 on x and 0 on y.
        matrix.setTranslate(-(toTransform.getWidth() - size) / 2f, -(toTransform.getHeight() - size) / 2f);
        shader.setLocalMatrix(matrix);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setShader(shader);
        float radius = size / 2f;
        canvas.drawCircle(radius, radius, radius, paint);

        // 绘制边框
        Paint borderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        borderPaint.setStyle(Paint.Style.STROKE);
        borderPaint.setColor(BORDER_COLOR);
        borderPaint.setStrokeWidth(borderWidth);
        // A stroke is drawn centered on its circle, so the radius is reduced by half the width to
        // keep the ring inside the bitmap. Example: size 300 with a border of 6 gives radius 147
        // and a ring from 144 to 150.
        canvas.drawCircle(radius, radius, radius - borderWidth / 2f, borderPaint);

        return result;
    }

    @Override
    public boolean equals(Object o) {
        // Compares only borderWidth; the colour is a constant, so it cannot differ.
        return o instanceof CircleWithBorderTransformation
                && ((CircleWithBorderTransformation) o).borderWidth == borderWidth;
    }

    @Override
    public int hashCode() {
        return (ID + borderWidth).hashCode();
    }

    @Override
    public void updateDiskCacheKey(@NonNull MessageDigest messageDigest) {
        // Id, border width and colour are part of the cache key.
        messageDigest.update((ID + borderWidth + BORDER_COLOR).getBytes(CHARSET));
    }
}
