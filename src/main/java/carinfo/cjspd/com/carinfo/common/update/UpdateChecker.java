/*
 * Checks the server for a newer app version and can download and launch the installer for it.
 * checkVersion starts a VersionThread whose handler parses the response's appVersion into a
 * VersionBean, compares it with the installed version, and either shows a VersionDialog or, unless
 * silent, a toast. download streams the file on a worker thread, updating a progress dialog. It
 * then posts an arg1 1001 message to handler, which dismisses the dialog and starts the installer
 * or shows a failure toast. The cancelled flag is shared across threads: it ends the download loop
 * and stops both handlers from acting.
 */
package carinfo.cjspd.com.carinfo.common.update;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.widget.Toast;

import carinfo.cjspd.com.carinfo.bean.VersionBean;
import carinfo.cjspd.com.carinfo.utility.CommonBaseUtil;
import carinfo.cjspd.com.carinfo.utility.SpdUtil;

import com.alibaba.fastjson.JSON;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;

public class UpdateChecker {
    private Activity activity;
    private VersionThread versionThread;
    private Runnable downloadTask;
    Thread updateThread;
    private boolean cancelled;
    private boolean silent;

    public UpdateChecker(Activity activity) {
        this.activity = activity;
    }

    /**
     * Sets the flag that the download loop and both handlers check; once set, it stays set for
     * this instance.
     */
    public void cancel() {
        cancelled = true;
        handler.removeCallbacks(downloadTask);
    }

    public void checkVersion(boolean silent) {
        this.silent = silent;
        // A Thread can only be started once, so a fresh VersionThread is made unless the existing
        // one has never been started.
        if (versionThread == null || versionThread.getState() != Thread.State.NEW) {
            // This Handler binds to the looper of the thread calling checkVersion, so it must be
            // called on a looper thread such as the UI thread.
            versionThread = new VersionThread(this.activity, new Handler() {
                @Override
                public void handleMessage(Message msg) {
                    if (!cancelled) {
                        switch (msg.what) {
                            case 0:
                                // Message what 0 carries the raw response string that
                                // VersionThread already checked.
                                Map<String, Object> result = (Map<String, Object>) JSON.parse((String) msg.obj);
                                Map<String, Object> versionObject = (Map<String, Object>) result.get("appVersion");
                                VersionBean version = JSON.parseObject(JSON.toJSONString(versionObject), VersionBean.class);
                                String currentVersion = CommonBaseUtil.getVersion(activity);
                                if (version != null) {
                                    int matchResult = SpdUtil.VersionComparison(version.getVersionString(), currentVersion);
                                    // Only a comparison result of 1 opens the update dialog; any
                                    // other result counts as up to date.
                                    if (matchResult == 1) {
                                        Dialog dialog = new VersionDialog(activity).createDialog(version);
                                        if (dialog != null && !dialog.isShowing()) {
                                            dialog.show();
                                        }
                                    } else {
                                        // A silent check gives no feedback when there is nothing
                                        // new.
                                        if (!UpdateChecker.this.silent) {
                                            Toast.makeText(activity, "当前已是最新版本", Toast.LENGTH_SHORT).show();
                                        }
                                    }
                                }
                                break;
                        }
                    }
                }
            });
        }
        versionThread.start();
    }

    public void download(final String url, final boolean forced) {
        // The progress dialog is created and shown on the caller's thread before the worker
        // starts.
        final ProgressDialog progressDialog = createProgressDialog(this.activity, forced);
        downloadTask = new Runnable() {
            @Override
            public void run() {
                try {
                    if (true) {
                        File path = downloadFile(url, progressDialog);
                        Message message = handler.obtainMessage();
                        message.obj = progressDialog;
                        // arg1 1001 routes the message to handler's single case. The bundle is
                        // attached only when a file came back, so a missing file means failure.
                        message.arg1 = 1001;
                        if (path != null) {
                            Bundle bundle = new Bundle();
                            bundle.putString("file", String.valueOf(path));
                            message.setData(bundle);
                        }
                        handler.sendMessage(message);
                    } else throw new InterruptedException();

                } catch (InterruptedException e) {
                    e.printStackTrace();
                } catch (Exception e) {
                    e.printStackTrace();
                    // Any download error posts the same 1001 message without a file, which makes
                    // handler show the failure toast.
                    handler.sendMessage(handler.obtainMessage(0, 1001, 0, progressDialog));
                }
            }
        };
        updateThread = new Thread(downloadTask);
        updateThread.start();
    }


    public ProgressDialog createProgressDialog(Context context, final boolean forced) {
        final ProgressDialog progressDialog = new ProgressDialog(context);
        // 设置进度条风格，风格为水平进度条
        progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        // 设置ProgressDialog 提示信息
        progressDialog.setMessage("正在下载更新");

        progressDialog.setCanceledOnTouchOutside(false);

        progressDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialogInterface, int keyCode, KeyEvent keyEvent) {
                boolean result = true;
                // A forced dialog consumes every key, so back cannot close it. Otherwise back
                // cancels the download and closes the dialog, and other keys pass through.
                if (!forced) {
                    switch (keyCode) {
                        case KeyEvent.KEYCODE_BACK:
                            if (progressDialog != null) {
                                if (progressDialog.isShowing()) {
                                    cancel();
                                    progressDialog.dismiss();
                                }
                            }
                            break;
                        default:
                            result = false;
                            break;
                    }
                }
                return result;
            }
        });
        progressDialog.show();
        return progressDialog;
    }

    /**
     * Created as a field initialiser, so it binds to the looper of the thread constructing
     * UpdateChecker. Messages with arg1 other than 1001 are ignored.
     */
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.arg1) {
                case 1001:
                    ProgressDialog dialog = (ProgressDialog) msg.obj;
                    if (dialog != null) {
                        if (dialog.isShowing()) {
                            dialog.dismiss();
                        }
                    }
                    // The progress dialog is closed even after cancel, but nothing is installed
                    // and no toast appears.
                    if (cancelled) {
                        break;
                    }
                    Bundle bundle = msg.getData();
                    String filePath = bundle.getString("file");
                    if (filePath != null) {
                        File file = new File(filePath);
                        if (file != null) {
                            installApk(activity, file);
                        }
                    } else {
                        Toast.makeText(activity, "下载失败,请重试!", Toast.LENGTH_SHORT).show();
                    }
                    break;
            }
        }
    };

    /**
     * Hands the APK to the system package installer through a file Uri, using request code 1001.
     */
    protected void installApk(Activity activity, File file) {
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_VIEW);
        intent.setDataAndType(Uri.fromFile(file), "application/vnd.android.package-archive");
        activity.startActivityForResult(intent, 1001);
    }

    /**
     * Returns null without connecting when external storage is not mounted. A cancelled download
     * stops early and returns the partial file, which handler then skips because cancelled is set.
     */
    public File downloadFile(String url, ProgressDialog dialog) throws IOException {
        File file = null;
        // 如果相等的话表示当前的sdcard挂载在手机上并且是可用的
        if (Environment.getExternalStorageState().equals(
                Environment.MEDIA_MOUNTED)) {
            URL urls = new URL(url);
            // 根据路径打开流
            HttpURLConnection conn = (HttpURLConnection) urls.openConnection();
            conn.setConnectTimeout(10 * 1000);
            // 获取到文件的大小
            dialog.setMax(conn.getContentLength());
            InputStream is = conn.getInputStream();

            file = new File(activity.getFilesDir(), "管到车.apk");
            // Any earlier download is removed so the stream writes a fresh file.
            if (file.exists())
                file.delete();
            FileOutputStream fos = new FileOutputStream(file);
            BufferedInputStream bis = new BufferedInputStream(is);
            byte[] buffer = new byte[1024];
            int len;
            int total = 0;
            while (!cancelled && (len = bis.read(buffer)) != -1) {
                fos.write(buffer, 0, len);
                total += len;
                // 获取当前下载量
                dialog.setProgress(total);
            }
            fos.close();
            bis.close();
            is.close();
            // 安装程序是另一个应用, 需能读取此文件
            file.setReadable(true, false);
        }
        return file;
    }
}
