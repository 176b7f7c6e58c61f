/*
 * Takes a photo and hands it back to the calling screen. The back camera is opened in onResume and
 * released in onPause, and the preview starts only once both the camera and the surface holder
 * exist, whichever arrives second. The shutter disables itself and captures a picture. The
 * callback decodes the picture, rotates it by the preview degree, draws the watermark, and saves
 * it as orderNo_timestamp.jpg. In feedback mode the local path is returned at once; otherwise the
 * file is uploaded on a background thread, and the server's saveUrl is wrapped into attachment
 * JSON on the UI thread. Every failure path calls retake, which re-enables the shutter and
 * restarts the preview.
 */
package carinfo.cjspd.com.carinfo.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.hardware.Camera;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.ImageButton;

import com.alibaba.fastjson.JSON;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import carinfo.cjspd.com.carinfo.R;
import carinfo.cjspd.com.carinfo.base.TitleActivity;
import carinfo.cjspd.com.carinfo.utility.CameraUtil;
import carinfo.cjspd.com.carinfo.utility.HttpUtil;
import carinfo.cjspd.com.carinfo.utility.PreferencesUtil;
import carinfo.cjspd.com.carinfo.utility.SpdFileUtil;
import carinfo.cjspd.com.carinfo.utility.SpdLocationManager;
import carinfo.cjspd.com.carinfo.utility.SpdUtil;
import carinfo.cjspd.com.carinfo.utility.UploadUtil;

/**
 * 水印相机: 拍照后加上时间、地址、单号水印并保存.
 * 反馈(isFeekback="1")返回 tag 与 PIC_PATH; 签收时上传照片, 返回 orderAttachment (一个附件的 JSON).
 */
public class WaterCameraActivity extends TitleActivity implements SurfaceHolder.Callback {

    /**
     * Non-null only between a successful open in onResume and the release in onPause, so every
     * camera action checks it first.
     */
    private Camera camera;
    /**
     * Set by surfaceCreated and cleared by surfaceDestroyed; startPreview needs both this and
     * camera to be present.
     */
    private SurfaceHolder holder;
    private ImageButton flashButton;
    private View shutterButton;

    private String dispatchNo;
    private String taskNo;
    private String attachmentType;
    private String tag;
    private boolean isFeekback;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_water_camera);

        Intent intent = getIntent();
        dispatchNo = intent.getStringExtra("dispatchNo");
        taskNo = intent.getStringExtra("taskNo");
        attachmentType = intent.getStringExtra("attachmentType");
        tag = intent.getStringExtra("tag");
        // Only the exact string "1" turns on feedback mode; a missing extra or any other value
        // takes the upload path.
        isFeekback = "1".equals(intent.getStringExtra("isFeekback"));

        setTitle(intent.getStringExtra("action") == null ? "拍照" : intent.getStringExtra("action"));
        setLeftButton(R.string.text_back_none, true);

        SurfaceView surfaceView = (SurfaceView) findViewById(R.id.water_camera_surface);
        surfaceView.getHolder().addCallback(this);

        flashButton = (ImageButton) findViewById(R.id.water_camera_flash);
        flashButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (camera != null) {
                    CameraUtil.setFlashMode(camera, flashButton);
                }
            }
        });

        shutterButton = findViewById(R.id.water_camera_shutter);
        shutterButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (camera != null) {
                    // Disabled before capture so that further taps cannot start a second
                    // takePicture; only retake turns it back on, and a successful capture finishes
                    // the activity.
                    shutterButton.setEnabled(false);
                    camera.takePicture(null, null, pictureCallback);
                }
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        try {
            // Camera.open() with no argument opens the first back-facing camera and returns null
            // when there is none; that null then fails on setDisplayOrientation and is handled by
            // the catch like any other open error.
            camera = Camera.open();
            camera.setDisplayOrientation(CameraUtil.getPreviewDegree(this));
        } catch (Exception e) {
            e.printStackTrace();
            camera = null;
            showMessage("无法打开相机");
            return;
        }
        // Returns at once if the surface has not been created yet; surfaceCreated starts the
        // preview later.
        startPreview();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Releasing here and reopening in onResume means the camera is held only while this screen
        // is in the foreground.
        if (camera != null) {
            camera.stopPreview();
            camera.release();
            camera = null;
        }
    }

    private void startPreview() {
        if (camera == null || holder == null) {
            return;
        }
        // Errors from binding or starting the preview are logged and swallowed, which leaves the
        // preview off and shows no message.
        try {
            camera.setPreviewDisplay(holder);
            camera.startPreview();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void surfaceCreated(SurfaceHolder surfaceHolder) {
        holder = surfaceHolder;
        startPreview();
    }

    @Override
    public void surfaceChanged(SurfaceHolder surfaceHolder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder surfaceHolder) {
        // Clearing the holder stops startPreview, for example when called from retake, from
        // binding a destroyed surface.
        holder = null;
    }

    private Camera.PictureCallback pictureCallback = new Camera.PictureCallback() {
        @Override
        public void onPictureTaken(byte[] data, Camera cam) {
            // decodeByteArray returns null for bytes it cannot decode; that case is handled the
            // same way as missing data.
            Bitmap source = data == null ? null : BitmapFactory.decodeByteArray(data, 0, data.length);
            if (source == null) {
                showMessage("拍照失败");
                retake();
                return;
            }
            // 按预览方向旋转照片
            Matrix matrix = new Matrix();
            matrix.postRotate(CameraUtil.getPreviewDegree(WaterCameraActivity.this));
            // createBitmap applies the rotation; the mutable ARGB_8888 copy is needed because a
            // Canvas can draw only into a mutable bitmap.
            Bitmap photo = Bitmap.createBitmap(source, 0, 0, source.getWidth(), source.getHeight(), matrix, true)
                    .copy(Bitmap.Config.ARGB_8888, true);

            // The watermark and file name use dispatchNo when it has text and taskNo otherwise; if
            // both are null, the file name starts with "null".
            String orderNo = TextUtils.isEmpty(dispatchNo) ? taskNo : dispatchNo;
            drawWaterMark(photo, orderNo);

            // For example, order D1 gives D1_ followed by the time in the SpdUtil.YYYYMMDDHHMMSSS
            // pattern, then .jpg.
            String fileName = orderNo + "_" + SpdUtil.dateToString(new Date(), SpdUtil.YYYYMMDDHHMMSSS) + ".jpg";
            File file = SpdFileUtil.saveImage2SystemDir(photo, fileName);
            // A null file means saving failed; retake lets the user shoot again instead of leaving
            // the shutter disabled.
            if (file == null) {
                showMessage("保存照片失败");
                retake();
                return;
            }

            // In feedback mode the caller's tag and the local path come back immediately with no
            // upload; otherwise the photo must upload first.
            if (isFeekback) {
                Intent result = new Intent();
                result.putExtra("tag", tag);
                result.putExtra("PIC_PATH", file.getAbsolutePath());
                setResult(RESULT_OK, result);
                finish();
            } else {
                upload(file, fileName);
            }
        }
    };

    /**
     * 左下角写入时间、地址、单号
     */
    private void drawWaterMark(Bitmap photo, String orderNo) {
        // The time line is always drawn; the address and order number lines appear only when
        // non-empty, so the block has one to three lines.
        List<String> lines = new ArrayList<>();
        lines.add("时间: " + SpdUtil.dateToString(new Date(), SpdUtil.YYYY_MM_DD_HH_MM_SS));
        String address = SpdLocationManager.shareManeger().getAddress();
        if (!TextUtils.isEmpty(address)) {
            lines.add("地址: " + address);
        }
        if (!TextUtils.isEmpty(orderNo)) {
            lines.add("单号: " + orderNo);
        }

        Canvas canvas = new Canvas(photo);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(Color.YELLOW);
        // Text size is width/30 in integer pixels with a floor of 12. A 3000 px wide photo gets
        // 100 px text, and a 300 px one gets 12 instead of 10.
        paint.setTextSize(Math.max(photo.getWidth() / 30, 12));
        paint.setShadowLayer(2, 1, 1, Color.BLACK);
        float lineHeight = paint.getTextSize() * 1.3f;
        // Baselines are placed so the block ends one line height above the bottom edge. With 100
        // px text, lineHeight is 130, so three lines sit at height-390, -260 and -130, each
        // starting 50 px (half the text size) from the left.
        float y = photo.getHeight() - lineHeight * lines.size();
        for (String line : lines) {
            canvas.drawText(line, paint.getTextSize() / 2, y, paint);
            y += lineHeight;
        }
    }

    /**
     * 签收照片上传, 成功后返回附件信息; 失败提示并留在本页
     */
    private void upload(final File file, final String fileName) {
        // Not cancelable, so the user has to wait for the background upload's outcome.
        showProgressDialog("正在上传照片...", false);
        new Thread() {
            @Override
            public void run() {
                String saveUrl = null;
                try {
                    // Runs off the UI thread. Any exception, an unparsable or non-map reply, or
                    // exeFlag not being true leaves saveUrl null, which is the only failure signal
                    // used below.
                    String response = UploadUtil.uploadFile(file, PreferencesUtil.loginServer() + HttpUtil.Url_Api_Upload_File);
                    Map<String, Object> responseMap = (Map<String, Object>) JSON.parse(response);
                    if (responseMap != null && SpdUtil.toBoolean(responseMap.get("exeFlag"))) {
                        saveUrl = SpdUtil.toString(responseMap.get("saveUrl"));
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // Copied into a final local so the UI-thread Runnable can read it.
                final String filePath = saveUrl;
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // The dialog is dismissed on both outcomes before any message or result.
                        dismissProgressDialog();
                        if (filePath == null) {
                            showMessage("照片上传失败");
                            retake();
                            return;
                        }
                        // LinkedHashMap keeps the five keys in insertion order; a value is null
                        // when the matching intent extra was missing.
                        Map<String, String> attachment = new LinkedHashMap<>();
                        attachment.put("dispatchNo", dispatchNo);
                        attachment.put("taskNo", taskNo);
                        attachment.put("attachmentType", attachmentType);
                        attachment.put("filePath", filePath);
                        attachment.put("fileName", fileName);
                        Intent result = new Intent();
                        // The caller gets exactly one attachment, as a JSON object string under
                        // orderAttachment.
                        result.putExtra("orderAttachment", JSON.toJSONString(attachment));
                        setResult(RESULT_OK, result);
                        finish();
                    }
                });
            }
        }.start();
    }

    /**
     * 拍照后预览已停止, 重新开始以便再拍
     */
    private void retake() {
        shutterButton.setEnabled(true);
        startPreview();
    }
}
