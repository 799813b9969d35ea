/*
 * Glide transformation that rounds the top two corners of a bitmap and keeps the bottom ones
 * square. It ignores the requested output size and paints the source through a BitmapShader into a
 * same-size ARGB_8888 bitmap taken from the pool, clipped by a path. The cache key holds the
 * radius, so each radius is cached apart.
 */
package com.selvifen.zoocast.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Shader;

import androidx.annotation.NonNull;

import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool;
import com.bumptech.glide.load.resource.bitmap.BitmapTransformation;

import java.security.MessageDigest;

public class TopCornersTransformation extends BitmapTransformation {
    /**
     * Radius in pixels, fixed when the transformation is built.
     */
    private final float cornerRadius;

    /**
     * For example 8dp at density 2.75 gives 22px.
     */
    public TopCornersTransformation(Context context, int cornerRadiusDp) {
        // 将 dp 值转换为 px 值
        cornerRadius = cornerRadiusDp * context.getResources().getDisplayMetrics().density;
    }

    @Override
    protected Bitmap transform(@NonNull BitmapPool pool, @NonNull Bitmap toTransform, int outWidth, int outHeight) {
        // 创建一个具有圆角的位图
        return topCornersCrop(pool, toTransform);
    }

    private Bitmap topCornersCrop(BitmapPool pool, Bitmap source) {
        if (source == null) return null;

        // 获取位图的宽度和高度
        int width = source.getWidth();
        int height = source.getHeight();

        // 创建一个新的位图，用于绘制圆角矩形
        Bitmap result = pool.get(width, height, Bitmap.Config.ARGB_8888);
        // A new bitmap is made when the pool gives none.
        if (result == null) {
            result = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        }

        Canvas canvas = new Canvas(result);

        // 创建一个画笔
        Paint paint = new Paint();
        paint.setAntiAlias(true); // 设置抗锯齿

        // 创建一个位图着色器
        BitmapShader shader = new BitmapShader(source, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
        paint.setShader(shader);

        // 创建一个顶部圆角的路径
        final Path path = new Path();
        // Quadratic curves with control points at the top corners close off each rounded corner
        // between the straight edges.
        path.moveTo(cornerRadius, 0);
        path.lineTo(width - cornerRadius, 0);
        path.quadTo(width, 0, width, cornerRadius);
        path.lineTo(width, height);
        path.lineTo(0, height);
        path.lineTo(0, cornerRadius);
        path.quadTo(0, 0, cornerRadius, 0);
        path.close();

        // 绘制圆角矩形
        canvas.drawPath(path, paint);

        return result;
    }

    @Override
    public void updateDiskCacheKey(@NonNull MessageDigest messageDigest) {
        // Uses the same radius text as equal radii, so they share cached results.
        messageDigest.update(("top_corners_" + cornerRadius).getBytes());
    }
}
