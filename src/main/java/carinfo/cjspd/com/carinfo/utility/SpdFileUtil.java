/*
 * Keeps the app's files under one root folder in external app storage, or in internal storage when
 * that is missing, with a system subfolder for pictures. Remote images are cached in the root
 * under the MD5 of their URL and fetched through DownloadPictureThread when absent; either way the
 * file Uri reaches the Handler as what=0. Bitmaps are written as JPEG through one private helper,
 * and getFolderSize, deleteFolderFile and getFormatSize work together to show and clear the cache.
 */
package carinfo.cjspd.com.carinfo.utility;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.util.Locale;

import carinfo.cjspd.com.carinfo.base.SpdApplication;

/**
 * 文件工具：应用目录（可清空的缓存）、图片缓存与保存
 */
public class SpdFileUtil {

    /**
     * 应用根目录（“清空缓存”清空的目录）
     */
    public static String getAppRootFilePath() {
        Context context = SpdApplication.getInstance();
        // getExternalFilesDir returns null when shared storage is unavailable.
        File base = context.getExternalFilesDir(null);
        if (base == null) {
            base = context.getFilesDir();
        }
        File dir = new File(base, "carinfo");
        // mkdirs runs on every call and its result is ignored, so the path is returned even if
        // creation failed.
        dir.mkdirs();
        return dir.getAbsolutePath();
    }

    /**
     * 应用图片目录（待上传照片、广告图片），在根目录下
     */
    public static String getAppSystemFilePath() {
        File dir = new File(getAppRootFilePath(), "system");
        dir.mkdirs();
        return dir.getAbsolutePath();
    }

    /**
     * URL 对应的文件名（URL 的 MD5，不带扩展名）
     */
    public static String apiFileNameForURL(String url) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(url.getBytes("UTF-8"));
            // %032x pads with leading zeros, so the name is always 32 hex digits even when the
            // digest begins with zero bytes.
            return String.format("%032x", new BigInteger(1, digest));
        } catch (Exception e) {
            // Falls back to the decimal String.hashCode, which can be negative, e.g. "-12345".
            return String.valueOf(url.hashCode());
        }
    }

    /**
     * 取 URL 的本地缓存图片，没有时在后台线程下载到根目录；成功后向 handler 发送 obj 为文件 Uri 的消息
     */
    public static void getCashImageFromUrl(String url, Handler handler) {
        if (url == null || url.length() == 0) {
            return;
        }
        File file = new File(getAppRootFilePath(), apiFileNameForURL(url) + ".jpg");
        // An existing file is reported at once through the handler's queue, with no freshness
        // check.
        if (file.exists()) {
            Message msg = handler.obtainMessage(0, Uri.fromFile(file));
            handler.sendMessage(msg);
        } else {
            // The download writes to this same path, so the next call finds the image cached.
            new DownloadPictureThread(SpdApplication.getInstance(), url, file.getAbsolutePath(), handler).start();
        }
    }

    /**
     * 按 inSampleSize 缩小图片，使长边不小于 size 的前提下尽量小
     */
    public static Bitmap getThumbnail(Uri uri, int size) throws IOException {
        Context context = SpdApplication.getInstance();
        BitmapFactory.Options options = new BitmapFactory.Options();
        // The first pass reads only the dimensions and allocates no pixels.
        options.inJustDecodeBounds = true;
        InputStream input = context.getContentResolver().openInputStream(uri);
        BitmapFactory.decodeStream(input, null, options);
        input.close();

        int longSide = Math.max(options.outWidth, options.outHeight);
        int sampleSize = 1;
        // Doubles while half the long side still reaches size, e.g. 4000 px with size 800: 2000
        // and 1000 pass, 500 fails, so a sampleSize of 4 gives a 1000 px long side.
        while (longSide / (sampleSize * 2) >= size) {
            sampleSize *= 2;
        }
        // New options clear inJustDecodeBounds, and the stream is reopened because the first one
        // was already read.
        options = new BitmapFactory.Options();
        options.inSampleSize = sampleSize;
        input = context.getContentResolver().openInputStream(uri);
        Bitmap bitmap = BitmapFactory.decodeStream(input, null, options);
        input.close();
        return bitmap;
    }

    /**
     * 压缩保存到图片目录（JPEG 质量 80），失败返回 null
     */
    public static File saveImage2SystemDir(Bitmap bitmap, String fileName) {
        return saveBitmap(bitmap, new File(getAppSystemFilePath(), fileName), 80);
    }

    /**
     * 原质量保存到图片目录（JPEG 质量 100），失败返回 null
     */
    public static File saveRawImage2SystemDir(Bitmap bitmap, String fileName) {
        return saveBitmap(bitmap, new File(getAppSystemFilePath(), fileName), 100);
    }

    /**
     * 保存到系统相册目录并通知媒体库，返回文件路径，失败返回 null
     */
    public static String saveImageToGallery(Context context, Bitmap bitmap, String fileName) {
        File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        dir.mkdirs();
        File file = saveBitmap(bitmap, new File(dir, fileName), 100);
        if (file == null) {
            return null;
        }
        MediaScannerConnection.scanFile(context, new String[]{file.getAbsolutePath()}, null, null);
        return file.getAbsolutePath();
    }

    private static File saveBitmap(Bitmap bitmap, File file, int quality) {
        try {
            FileOutputStream out = new FileOutputStream(file);
            boolean ok = bitmap.compress(Bitmap.CompressFormat.JPEG, quality, out);
            out.close();
            // When compress returns false the result is null, although the file may already exist.
            return ok ? file : null;
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    public static void deleteFile(File file) {
        if (file != null && file.exists()) {
            file.delete();
        }
    }

    /**
     * 目录（含子目录）中文件的总字节数
     */
    public static long getFolderSize(File folder) {
        long size = 0;
        File[] files = folder.listFiles();
        if (files != null) {
            for (File file : files) {
                // Subfolders are added recursively; listFiles returns null for a non-folder or
                // unreadable path, which counts as 0.
                size += file.isDirectory() ? getFolderSize(file) : file.length();
            }
        }
        return size;
    }

    /**
     * 删除目录下的所有文件；deleteThisPath 为 true 时连目录本身一起删除
     */
    public static void deleteFolderFile(String filePath, boolean deleteThisPath) {
        File file = new File(filePath);
        File[] files = file.listFiles();
        if (files != null) {
            for (File child : files) {
                // Children are deleted depth first together with their own folders, so each folder
                // is empty by the time it is deleted.
                deleteFolderFile(child.getAbsolutePath(), true);
            }
        }
        if (deleteThisPath) {
            file.delete();
        }
    }

    /**
     * 字节数格式化，如 "0B"、"12.0KB"、"1.5MB"
     */
    public static String getFormatSize(double size) {
        if (size < 1024) {
            return (long) size + "B";
        }
        String[] units = {"KB", "MB", "GB", "TB"};
        int i = -1;
        // Divides until the value is below 1024 or reaches TB, e.g. 1572864 becomes 1536 KB and
        // then "1.5MB"; sizes below 1024 are truncated, so 1023.9 gives "1023B".
        while (size >= 1024 && i < units.length - 1) {
            size /= 1024;
            i++;
        }
        return String.format(Locale.US, "%.1f%s", size, units[i]);
    }
}
