/*
 * Posts one file to a URL as a single multipart/form-data part named file and returns the body of
 * a 200 response decoded as UTF-8. The connection is configured first. Then the part header, the
 * file bytes and the closing boundary are written in that order. Only after that is the response
 * code read, so the whole request is sent before any answer is awaited. Any other status, or any
 * exception along the way, yields null.
 */
package carinfo.cjspd.com.carinfo.utility;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.UUID;

/**
 * 文件上传（multipart/form-data，字段名 file），须在工作线程调用
 */
public class UploadUtil {

    private static final String LINE_END = "\r\n";

    /**
     * 上传文件，返回服务器应答文本，失败返回 null
     */
    public static String uploadFile(File file, String url) {
        // A random UUID is the boundary. The Content-Type header, the opening delimiter and the
        // closing delimiter must all use this same value, or the server cannot find where the part
        // starts and ends.
        String boundary = UUID.randomUUID().toString();
        try {
            HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setConnectTimeout(15000);
            conn.setReadTimeout(60000);
            conn.setDoOutput(true);
            conn.setDoInput(true);
            conn.setUseCaches(false);
            conn.setRequestMethod("POST");
            conn.setRequestProperty("Charset", "UTF-8");
            conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);

            DataOutputStream out = new DataOutputStream(conn.getOutputStream());
            out.write(("--" + boundary + LINE_END
                    + "Content-Disposition: form-data; name=\"file\"; filename=\"" + file.getName() + "\"" + LINE_END
                    + "Content-Type: application/octet-stream" + LINE_END + LINE_END).getBytes("UTF-8"));
            InputStream in = new FileInputStream(file);
            byte[] buffer = new byte[8192];
            int len;
            // Copies the file in 8 KB chunks so it is never held whole in memory. len and buffer
            // are reused later to copy the response.
            while ((len = in.read(buffer)) != -1) {
                out.write(buffer, 0, len);
            }
            in.close();
            // CRLF ends the file data, and the delimiter with a trailing -- marks the last
            // boundary of the body.
            out.write((LINE_END + "--" + boundary + "--" + LINE_END).getBytes("UTF-8"));
            out.flush();
            out.close();

            // Reading the response code completes the request. Any status other than 200 returns
            // null without reading the body.
            if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
                conn.disconnect();
                return null;
            }
            InputStream response = conn.getInputStream();
            ByteArrayOutputStream result = new ByteArrayOutputStream();
            while ((len = response.read(buffer)) != -1) {
                result.write(buffer, 0, len);
            }
            response.close();
            conn.disconnect();
            return result.toString("UTF-8");
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }
}
