/*
 * Fetches one URL over HTTP on its own thread into a temporary file beside destPath, renames that
 * file into place, and only then posts what=0 with the file's Uri to the handler. A non-200
 * status, an I/O error or a failed rename ends the thread with no message, so callers must not
 * wait for one.
 */
package carinfo.cjspd.com.carinfo.utility;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * 下载图片到 destPath，成功后向 handler 发送 what=0、obj 为文件 Uri 的消息；失败时不发送
 */
public class DownloadPictureThread extends Thread {

    private String url;
    private String destPath;
    private Handler handler;

    public DownloadPictureThread(Context context, String url, String destPath, Handler handler) {
        this.url = url;
        this.destPath = destPath;
        this.handler = handler;
    }

    @Override
    public void run() {
        File dest = new File(destPath);
        // 先写临时文件，下载完整后再改名，避免留下半张图片
        File temp = new File(destPath + ".tmp");
        try {
            HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setConnectTimeout(15000);
            conn.setReadTimeout(30000);
            // Any status other than 200 returns before any file is created.
            if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
                conn.disconnect();
                return;
            }
            // Creates the destination folder so that the temp file beside it can be opened.
            dest.getParentFile().mkdirs();
            InputStream in = conn.getInputStream();
            OutputStream out = new FileOutputStream(temp);
            byte[] buffer = new byte[8192];
            int len;
            while ((len = in.read(buffer)) != -1) {
                out.write(buffer, 0, len);
            }
            out.close();
            in.close();
            conn.disconnect();
            // If the rename fails, the complete temp file is removed and nothing is posted.
            if (!temp.renameTo(dest)) {
                temp.delete();
                return;
            }
            Message msg = handler.obtainMessage(0, Uri.fromFile(dest));
            handler.sendMessage(msg);
        } catch (Exception e) {
            e.printStackTrace();
            temp.delete();
        }
    }
}
