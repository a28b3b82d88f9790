/*
 * Measures and empties the app's internal and external cache directories. The size is summed
 * recursively over both directories and turned into short text with two decimals. Clearing deletes
 * every child through FileUtils.delete but keeps the two directories themselves. A missing
 * directory counts as zero bytes and is skipped when clearing.
 */
package net.bririvan.logistics.utils;

import android.content.Context;

import java.io.File;
import java.util.Locale;

/**
 * 描述：应用缓存 (内部和外部缓存目录) 的大小与清理
 */
public class DataCleanManager {

    /**
     * 缓存总大小，如 "0B"、"12.50KB"、"3.20MB"
     */
    public static String getTotalCacheSize(Context context) throws Exception {
        // getExternalCacheDir can return null when external storage is unavailable; getFolderSize
        // counts null as 0.
        long size = getFolderSize(context.getCacheDir()) + getFolderSize(context.getExternalCacheDir());
        return getFormatSize(size);
    }

    /**
     * 清空缓存目录里的内容 (目录本身保留)
     */
    public static void clearAllCache(Context context) {
        deleteContents(context.getCacheDir());
        deleteContents(context.getExternalCacheDir());
    }

    private static void deleteContents(File dir) {
        // listFiles returns null for a missing directory or on an I/O error, which skips the loop.
        File[] children = dir == null ? null : dir.listFiles();
        if (children != null) {
            for (File child : children) {
                FileUtils.delete(child);
            }
        }
    }

    private static long getFolderSize(File file) {
        if (file == null) {
            return 0;
        }
        if (!file.isDirectory()) {
            // A plain file contributes its byte length; a directory whose listing fails is counted
            // as zero below.
            return file.length();
        }
        File[] children = file.listFiles();
        if (children == null) {
            return 0;
        }
        long size = 0;
        for (File child : children) {
            size += getFolderSize(child);
        }
        return size;
    }

    private static String getFormatSize(long size) {
        if (size < 1024) {
            return size + "B";
        }
        String[] units = {"KB", "MB", "GB"};
        double value = size;
        int unit = -1;
        // 3,355,443 bytes divide to 3276.8, still at least 1024, then to 3.2, giving "3.20MB". The
        // loop stops at GB, so larger sizes show as a big GB figure, and Locale.US keeps a dot as
        // the decimal separator on every device language.
        do {
            value /= 1024;
            unit++;
        } while (value >= 1024 && unit < units.length - 1);
        return String.format(Locale.US, "%.2f%s", value, units[unit]);
    }
}
