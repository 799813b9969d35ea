/*
 * Looks for a newer app build without a version server. From a fixed current version it derives
 * the next version number, builds that version's download address and probes it with an HTTP HEAD
 * request. Each call runs on a new background thread and posts the result to the main looper, so
 * the callback may touch UI but must not be null.
 */
package com.selvifen.zoocast.util;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

public class VersionCheckUtil {
    private static final String TAG = "VersionCheckUtil";

    public interface CheckUpdateCallback {
        void onResult(boolean hasUpdate, String newVersion, String downloadUrl);
    }

    public static void checkForUpdates(CheckUpdateCallback callback) {
        new Thread(() -> {
            try {
                // Hard-coded, so every probe targets the version right after this one.
                String currentVersion = "1.1.5";
                String nextVersion = getNextVersion(currentVersion);
                // Only the exact next version's file is probed, so if a release skips that number,
                // e.g. 1.1.7 with no 1.1.6, the check reports no update.
                String downloadUrl = "https://downloads.example/beta/zoocast-v" + nextVersion + ".apk";
                
                Log.d(TAG, "Checking for updates. Current version: " + currentVersion + 
                      ", Next version to check: " + nextVersion + ", URL: " + downloadUrl);

                boolean hasUpdate = pingUrl(downloadUrl);
                Log.d(TAG, "Update check result: " + (hasUpdate ? "Update available" : "No update"));

                new Handler(Looper.getMainLooper()).post(() -> {
                    callback.onResult(hasUpdate, nextVersion, downloadUrl);
                });
            } catch (Exception e) {
                Log.e(TAG, "Error checking for updates: " + e.getMessage(), e);
                new Handler(Looper.getMainLooper()).post(() -> {
                    callback.onResult(false, null, null);
                });
            }
        }).start();
    }

    /**
     * Increments the patch and carries into minor, then major, when a part reaches 10: 1.1.5 →
     * 1.1.6, 1.1.9 → 1.2.0, 1.9.9 → 2.0.0. Fewer than three parts or a non-numeric part yields
     * 1.0.1, and any parts after the third are dropped.
     */
    private static String getNextVersion(String currentVersion) {
        try {
            String[] parts = currentVersion.split("\\.");
            if (parts.length < 3) {
                return "1.0.1";
            }
            
            int major = Integer.parseInt(parts[0]);
            int minor = Integer.parseInt(parts[1]);
            int patch = Integer.parseInt(parts[2]);
            
            patch++;
            
            if (patch >= 10) {
                patch = 0;
                minor++;
                if (minor >= 10) {
                    minor = 0;
                    major++;
                }
            }
            
            return major + "." + minor + "." + patch;
        } catch (Exception e) {
            Log.e(TAG, "Error parsing version: " + currentVersion, e);
            return "1.0.1";
        }
    }

    private static boolean pingUrl(String url) {
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(5000);
            connection.setReadTimeout(5000);
            // HEAD asks only for the status line and headers, so the APK itself is not downloaded.
            connection.setRequestMethod("HEAD");
            
            int responseCode = connection.getResponseCode();
            connection.disconnect();
            
            // Only a 2xx status counts as available; a timeout after 5 s, any other status or any
            // exception gives false.
            return responseCode >= 200 && responseCode < 300;
        } catch (IOException e) {
            Log.e(TAG, "Error pinging URL: " + url + ", Error: " + e.getMessage());
            return false;
        } catch (Exception e) {
            Log.e(TAG, "Unexpected error pinging URL: " + url + ", Error: " + e.getMessage());
            return false;
        }
    }
}
