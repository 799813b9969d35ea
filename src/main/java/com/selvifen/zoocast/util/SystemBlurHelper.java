/*
 * Applies a blur to a view or a window through whatever the device offers. On API 31 (Android 12)
 * and later it uses the platform calls. On older systems it picks a vendor path from the
 * lowercased Build.BRAND and reaches a vendor class and static method by reflection, so nothing
 * vendor-specific is needed at compile time. Every path catches its own exceptions, logs them and
 * returns false, so callers only learn whether a call went through. isBlurSupported answers from
 * SDK level and brand alone, and clearBlur only removes platform blur.
 */
package com.selvifen.zoocast.util;

import android.app.Activity;
import android.content.Context;
import android.graphics.RenderEffect;
import android.graphics.Shader;
import android.os.Build;
import android.util.Log;
import android.view.View;
import android.view.Window;

import java.lang.reflect.Method;

public class SystemBlurHelper {

    private static final String TAG = "SystemBlurHelper";

    /**
     * Returns true when the chosen call completed without throwing. On API 31+ the vendor branches
     * are never tried, and below that level an unknown brand gets false.
     */
    public static boolean setViewBlur(View view, float blurRadius) {
        if (view == null) {
            return false;
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            return setNativeBlur(view, blurRadius);
        }

        // Brands are matched exactly after lowercasing; e.g. a BRAND of "Redmi" becomes "redmi"
        // and takes the Xiaomi path, while an empty brand falls to default.
        String brand = getSystemBrand();
        switch (brand) {
            case "xiaomi":
            case "redmi":
                return setMiuiBlur(view, blurRadius);
            case "oppo":
            case "realme":
            case "oneplus":
                return setOppoBlur(view, blurRadius);
            case "huawei":
            case "honor":
                return setHuaweiBlur(view, blurRadius);
            case "meizu":
                return setMeizuBlur(view, blurRadius);
            case "vivo":
                return setVivoBlur(view, blurRadius);
            default:
                return false;
        }
    }

    /**
     * Below API 31 only Xiaomi/Redmi and Huawei/Honor have a window path, so for the other brands
     * isBlurSupported can report true while this returns false.
     */
    public static boolean setWindowBlur(Activity activity, float blurRadius) {
        if (activity == null) {
            return false;
        }

        Window window = activity.getWindow();
        if (window == null) {
            return false;
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            try {
                // The radius is truncated to whole pixels, e.g. 12.7f becomes 12.
                window.setBackgroundBlurRadius((int) blurRadius);
                return true;
            } catch (Exception e) {
                Log.e(TAG, "Failed to set native window blur: " + e.getMessage());
                return false;
            }
        }

        String brand = getSystemBrand();
        switch (brand) {
            case "xiaomi":
            case "redmi":
                return setMiuiWindowBlur(window, blurRadius);
            case "huawei":
            case "honor":
                return setHuaweiWindowBlur(window, blurRadius);
            default:
                return false;
        }
    }

    /**
     * Uses the same radius on both axes, and CLAMP repeats edge pixels when sampling past the
     * bounds. The effect blurs this view's own drawn content and replaces any RenderEffect already
     * set on it.
     */
    private static boolean setNativeBlur(View view, float blurRadius) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            try {
                RenderEffect blurEffect = RenderEffect.createBlurEffect(
                        blurRadius, blurRadius, Shader.TileMode.CLAMP);
                view.setRenderEffect(blurEffect);
                return true;
            } catch (Exception e) {
                Log.e(TAG, "Failed to set native blur: " + e.getMessage());
                return false;
            }
        }
        return false;
    }

    private static boolean setMiuiBlur(View view, float blurRadius) {
        try {
            // A missing class or method throws ClassNotFoundException or NoSuchMethodException,
            // caught below, which is how an unsupported device ends with false; the null receiver
            // marks a static call.
            Class<?> blurUtilsClass = Class.forName("miui.view.BlurUtils");
            Method setBlurMethod = blurUtilsClass.getMethod(
                    "setBlurBackground", View.class, float.class);
            setBlurMethod.invoke(null, view, blurRadius);
            return true;
        } catch (Exception e) {
            Log.e(TAG, "MIUI blur not supported: " + e.getMessage());
            return false;
        }
    }

    private static boolean setMiuiWindowBlur(Window window, float blurRadius) {
        try {
            Class<?> blurUtilsClass = Class.forName("miui.view.BlurUtils");
            Method setBlurMethod = blurUtilsClass.getMethod(
                    "setWindowBlurRadius", Window.class, float.class);
            setBlurMethod.invoke(null, window, blurRadius);
            return true;
        } catch (Exception e) {
            Log.e(TAG, "MIUI window blur not supported: " + e.getMessage());
            return false;
        }
    }

    /**
     * Blurs the decor view of the hosting Activity, not the view passed in. It gives up with false
     * when the view's context is not directly an Activity, such as a wrapped context.
     */
    private static boolean setHuaweiBlur(View view, float blurRadius) {
        try {
            Context context = view.getContext();
            if (context instanceof Activity) {
                Activity activity = (Activity) context;
                Window window = activity.getWindow();
                View decorView = window.getDecorView();
                
                Class<?> blurManagerClass = Class.forName("com.huawei.android.view.HwBlurManager");
                Method setBlurMethod = blurManagerClass.getMethod(
                        "setBlurView", View.class, int.class);
                setBlurMethod.invoke(null, decorView, (int) blurRadius);
                return true;
            }
        } catch (Exception e) {
            Log.e(TAG, "Huawei blur not supported: " + e.getMessage());
        }
        return false;
    }

    private static boolean setHuaweiWindowBlur(Window window, float blurRadius) {
        try {
            Class<?> blurManagerClass = Class.forName("com.huawei.android.view.HwBlurManager");
            Method setBlurMethod = blurManagerClass.getMethod(
                    "setWindowBlurRadius", Window.class, int.class);
            setBlurMethod.invoke(null, window, (int) blurRadius);
            return true;
        } catch (Exception e) {
            Log.e(TAG, "Huawei window blur not supported: " + e.getMessage());
            return false;
        }
    }

    private static boolean setOppoBlur(View view, float blurRadius) {
        try {
            // This vendor method takes an int, so the radius is truncated, e.g. 7.9f becomes 7.
            Class<?> blurUtilsClass = Class.forName("com.color.os.BlurUtils");
            Method setBlurMethod = blurUtilsClass.getMethod(
                    "setBlurBackground", View.class, int.class);
            setBlurMethod.invoke(null, view, (int) blurRadius);
            return true;
        } catch (Exception e) {
            Log.e(TAG, "OPPO blur not supported: " + e.getMessage());
            return false;
        }
    }

    private static boolean setMeizuBlur(View view, float blurRadius) {
        try {
            Class<?> blurUtilsClass = Class.forName("meizu.view.BlurUtils");
            Method setBlurMethod = blurUtilsClass.getMethod(
                    "setBlurBackground", View.class, float.class);
            setBlurMethod.invoke(null, view, blurRadius);
            return true;
        } catch (Exception e) {
            Log.e(TAG, "Meizu blur not supported: " + e.getMessage());
            return false;
        }
    }

    private static boolean setVivoBlur(View view, float blurRadius) {
        try {
            Class<?> blurUtilsClass = Class.forName("vivo.view.BlurUtils");
            Method setBlurMethod = blurUtilsClass.getMethod(
                    "setBlurBackground", View.class, int.class);
            // Truncated to int as in the OPPO path.
            setBlurMethod.invoke(null, view, (int) blurRadius);
            return true;
        } catch (Exception e) {
            Log.e(TAG, "vivo blur not supported: " + e.getMessage());
            return false;
        }
    }

    /**
     * Returns "" when BRAND is null; that matches no case in the switches, so it selects the
     * default branch.
     */
    public static String getSystemBrand() {
        return Build.BRAND != null ? Build.BRAND.toLowerCase() : "";
    }

    /**
     * Lists the same brands as setViewBlur but does not check that the vendor class exists, so
     * true only means a path will be attempted.
     */
    public static boolean isBlurSupported() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            return true;
        }

        String brand = getSystemBrand();
        switch (brand) {
            case "xiaomi":
            case "redmi":
            case "oppo":
            case "realme":
            case "oneplus":
            case "huawei":
            case "honor":
            case "meizu":
            case "vivo":
                return true;
            default:
                return false;
        }
    }

    /**
     * Below API 31 this does nothing, so a blur applied through a vendor method is not removed
     * here.
     */
    public static void clearBlur(View view) {
        if (view == null) {
            return;
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            view.setRenderEffect(null);
        }
    }
}
