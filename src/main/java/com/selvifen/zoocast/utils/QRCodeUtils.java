/*
 * Turns a string into a black-and-white QR code bitmap. ZXing encodes the content into a bit
 * matrix of about 512 pixels square, using UTF-8, medium error correction and a one-module quiet
 * zone. Each set module becomes a black pixel and each clear one a white pixel. Null or empty
 * content, and any encoding failure, give null instead of an exception.
 */
package com.selvifen.zoocast.utils;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.util.Log;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel;

import java.util.EnumMap;
import java.util.Map;

/**
 * 二维码生成工具
 */
public class QRCodeUtils {
    private static final String TAG = "QRCodeUtils";
    private static final int QR_SIZE = 512; // 二维码边长（像素）

    /**
     * 生成二维码图片，失败或内容为空时返回 null
     */
    public static Bitmap generateQRCodeBitmap(String content) {
        // Checked before encoding so that callers get null for blank input rather than a logged
        // encoder error.
        if (content == null || content.isEmpty()) {
            return null;
        }
        try {
            Map<EncodeHintType, Object> hints = new EnumMap<>(EncodeHintType.class);
            hints.put(EncodeHintType.CHARACTER_SET, "UTF-8");
            hints.put(EncodeHintType.ERROR_CORRECTION, ErrorCorrectionLevel.M);
            hints.put(EncodeHintType.MARGIN, 1);
            BitMatrix matrix = new QRCodeWriter().encode(content, BarcodeFormat.QR_CODE, QR_SIZE, QR_SIZE, hints);

            int width = matrix.getWidth();
            int height = matrix.getHeight();
            // The buffer is row-major: pixel (x, y) sits at y * width + x, so with width 512 the
            // pixel (3, 2) lands at 1027. That is the layout setPixels reads with a stride of
            // width.
            int[] pixels = new int[width * height];
            for (int y = 0; y < height; y++) {
                for (int x = 0; x < width; x++) {
                    pixels[y * width + x] = matrix.get(x, y) ? Color.BLACK : Color.WHITE;
                }
            }
            Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            bitmap.setPixels(pixels, 0, width, 0, 0, width, height);
            return bitmap;
        } catch (Exception e) {
            Log.e(TAG, "Error generating QR code: " + e.getMessage());
            return null;
        }
    }
}
