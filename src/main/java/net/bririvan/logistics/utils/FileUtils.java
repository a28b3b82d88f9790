/*
 * Creates and shrinks image files for photo capture and upload. createPictureFile picks the
 * external cache directory, falling back to internal cache, and makes a uniquely named empty file.
 * compressImage reads an image at a power-of-two sample size so its longest side is at most
 * MAX_SIDE, writes it as JPEG to internal cache and returns the new path. delete removes a file or
 * a whole directory tree depth-first.
 */
package net.bririvan.logistics.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * 描述：拍照、裁剪、上传用的图片文件
 */
public class FileUtils {
    // 压缩后图片的最长边 (px)
    private static final int MAX_SIDE = 1280;

    /**
     * 新建一个空的图片文件，供相机或裁剪写入 (放在外部缓存目录，相机应用可以写)
     *
     * @param type 0：图片 (.jpg)
     */
    public static File createPictureFile(Context context, int type) throws IOException {
        File dir = context.getExternalCacheDir();
        if (dir == null) {
            dir = context.getCacheDir();
        }
        // The timestamp only has seconds, but createTempFile appends random digits after the
        // prefix, so two calls within one second still get distinct files.
        String name = "IMG_" + new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date()) + "_";
        // Any type other than 0 passes a null suffix, which createTempFile turns into ".tmp".
        return File.createTempFile(name, type == 0 ? ".jpg" : null, dir);
    }

    /**
     * 压缩图片：缩小到最长边不超过 MAX_SIDE，存为 JPEG (质量 80) 的新文件
     *
     * @return 新文件的路径；图片不能读取或写入失败时返回原路径
     */
    public static String compressImage(Context context, String path) {
        if (path == null) {
            return null;
        }
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        // Only the size is read and no pixels are allocated; if the file can't be decoded,
        // outWidth and outHeight are -1, so sample stays 1 and the second decode returns null.
        BitmapFactory.decodeFile(path, options);
        int sample = 1;
        // Doubling keeps inSampleSize a power of two: for a 4000x3000 photo, 4000/2 = 2000 is
        // still over 1280, then 4000/4 = 1000 stops it, so sample is 4 and the result is about
        // 1000x750.
        while (Math.max(options.outWidth, options.outHeight) / sample > MAX_SIDE) {
            sample *= 2;
        }
        options.inJustDecodeBounds = false;
        options.inSampleSize = sample;
        Bitmap bitmap = BitmapFactory.decodeFile(path, options);
        if (bitmap == null) {
            // Undecodable input falls back to the original path, so callers always get back a path
            // they can upload.
            return path;
        }
        OutputStream out = null;
        try {
            File file = File.createTempFile("UPLOAD_", ".jpg", context.getCacheDir());
            out = new FileOutputStream(file);
            bitmap.compress(Bitmap.CompressFormat.JPEG, 80, out);
            return file.getPath();
        } catch (IOException e) {
            e.printStackTrace();
            return path;
        } finally {
            // Runs on success and on failure alike, so the bitmap is released and the stream
            // closed even when file creation or compression throws.
            bitmap.recycle();
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * 删除文件或目录 (连同其中的文件)
     */
    public static boolean delete(File file) {
        // listFiles returns null for a plain file, so files skip the loop; children are deleted
        // first because File.delete fails on a non-empty directory, and their results are ignored,
        // so the return value reports only the top entry.
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                delete(child);
            }
        }
        return file.delete();
    }
}
