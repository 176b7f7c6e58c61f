/*
 * Collects a feedback report for one order and sends it to the server. The user picks one of three
 * stage tabs, which loads that stage's categories from UserSession into a FeedbackTypeAdapter, and
 * the adapter reports the tapped category back through the handler with what 1. Up to five photos
 * come back from the camera screen as Bitmaps held in fields. The OK button uploads those photos
 * on a worker thread, which then posts what 0 so the handler stores the returned paths and calls
 * submitFeedback on the main thread. submitFeedback posts the feedback and its attachment list,
 * then closes the screen on success; a category must be chosen before photos can be taken or the
 * report sent.
 */
package carinfo.cjspd.com.carinfo.activity;

import com.zhy.http.okhttp.callback.StringCallback;
import okhttp3.Call;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import carinfo.cjspd.com.carinfo.R;
import carinfo.cjspd.com.carinfo.UserSession;
import carinfo.cjspd.com.carinfo.adapter.FeedbackTypeAdapter;
import carinfo.cjspd.com.carinfo.base.TitleActivity;
import carinfo.cjspd.com.carinfo.bean.FeekbackType;
import carinfo.cjspd.com.carinfo.bean.OrderDispatch;
import carinfo.cjspd.com.carinfo.common.log.LogUtil;
import carinfo.cjspd.com.carinfo.utility.AESUtil;
import carinfo.cjspd.com.carinfo.utility.HttpUtil;
import carinfo.cjspd.com.carinfo.utility.PreferencesUtil;
import carinfo.cjspd.com.carinfo.utility.SpdFileUtil;
import carinfo.cjspd.com.carinfo.utility.SpdLocationManager;
import carinfo.cjspd.com.carinfo.utility.SpdUtil;
import carinfo.cjspd.com.carinfo.utility.UploadUtil;

import com.alibaba.fastjson.JSON;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FeekbackActivity extends TitleActivity {

    /**
     * Tab ids compared in selectTab; the stage list index passed to loadTypeList alongside them is
     * one less (send uses 0, on-way 1, arrive 2).
     */
    private static int TAB_SEND = 1;
    private static int TAB_ONWAY = 2;
    private static int TAB_ARRIVE = 3;

    /**
     * Order numbers from the intent extras; dispatchNo also prefixes uploaded file names and tags
     * every attachment, while taskNo is used as orderNo for non-DISPATCH orders.
     */
    private String dispatchNo = "";
    private String taskNo = "";
    private String abnormalClass = "";

    private String action = "";
    private String orderType = "";// DISPATCH:派车单,否则为运单
    private String index = "";// 决定初始选中的标签


    View rootView;

    Button sendButton;
    Button onWayButton;
    Button arriveButton;

    TextView sendDiv;
    TextView onWayDiv;
    TextView arriveDiv;

    ListView typeListView;

    TextView timeText;
    TextView addressText;

    EditText remarkEditor;

    private ImageView reasonImage1;
    private ImageView reasonImage2;
    private ImageView reasonImage3;
    private ImageView reasonImage4;
    private ImageView reasonImage5;

    /**
     * Decoded photos for slots 1 to 5, filled in onActivityResult; a slot that stays null is
     * skipped by uploadPhotos.
     */
    Bitmap photo1;
    Bitmap photo2;
    Bitmap photo3;
    Bitmap photo4;
    Bitmap photo5;


    /**
     * Upload results per slot, each holding filePath and fileName; the handler overwrites all five
     * on every upload round, so a slot whose upload did not succeed becomes null.
     */
    Map<String, String> savePathMap1;
    Map<String, String> savePathMap2;
    Map<String, String> savePathMap3;
    Map<String, String> savePathMap4;
    Map<String, String> savePathMap5;

    FeedbackTypeAdapter typeAdapter;

    /**
     * Cleared by loadTypeList on every tab switch, so a category from one stage can't be sent
     * under another.
     */
    private FeekbackType selectedType;// 当前选择的反馈类别

    /**
     * Snapshot of the remark taken before each edit, used to roll back an edit that makes the text
     * too long.
     */
    private String remarkText;

    public static int feekbackRequestCode = 1007;

    /**
     * Created on the main thread, so its messages run there; this lets the upload thread hand
     * results back before any views are touched.
     */
    private Handler handler = new Handler() {

        public void handleMessage(android.os.Message msg) {
            if (msg.what == 0) {
                Map<String, Object> saveMap = (Map<String, Object>) msg.obj;
                // The keys match the savePath1 to savePath5 entries put by uploadPhotos; a key the
                // thread never put yields null.
                savePathMap1 = (Map<String, String>) saveMap.get("savePath1");
                savePathMap2 = (Map<String, String>) saveMap.get("savePath2");
                savePathMap3 = (Map<String, String>) saveMap.get("savePath3");
                savePathMap4 = (Map<String, String>) saveMap.get("savePath4");
                savePathMap5 = (Map<String, String>) saveMap.get("savePath5");

                // Runs only after the upload thread has finished, so buildAttachments sees the
                // paths from this round.
                submitFeedback();// 提交反馈信息
            } else if (msg.what == 1) {
                // what 1 comes from FeedbackTypeAdapter, which receives this handler in
                // loadTypeList, and carries the tapped category.
                FeekbackType type = (FeekbackType) msg.obj;
                typeAdapter.highlightType(type);
                selectedType = type;
            }
        }
    };

    @SuppressWarnings("unchecked")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // index may be missing; it is set to an empty string so the equals checks in initViews can
        // run, and an empty value selects the arrive tab.
        Bundle bundle = getIntent().getExtras();
        orderType = bundle.getString("orderType");
        dispatchNo = bundle.getString("dispatchNo");
        taskNo = bundle.getString("taskNo");
        abnormalClass = bundle.getString("abnormalClass");
        action = bundle.getString("action");
        index = bundle.getString("index");
        if (index == null) {
            index = "";
        }

        String orderDispatchJson = bundle.getString("orderDispatch");
        LogUtil.info(tag, "****orderDispatchJson****" + orderDispatchJson);
        if (!SpdUtil.isEmpty(orderDispatchJson)) {

        }

        // Runs after the extras are read because it uses index to choose the opening tab.
        initViews();
    }

    private void initViews() {
        // The layout must be set before any findViewById call below.
        setContentView(R.layout.activity_feekback);
        rootView = findViewById(R.id.activity_feekback);
        typeListView = (ListView) findViewById(R.id.feekback_types_listView);
        setTitle("反馈信息填写");
        //添加左边上方按钮
        setLeftButton(R.string.text_back_none, true);
        setRightButton(R.drawable.icon_history_white, true);


        sendDiv = (TextView) findViewById(R.id.feekback_top_send_div);
        sendButton = (Button) findViewById(R.id.feekback_top_send_button);
        // Each tab button both highlights itself and reloads the category list for its stage.
        sendButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                selectTab(TAB_SEND);
                loadTypeList(0);
            }
        });

        onWayDiv = (TextView) findViewById(R.id.feekback_top_onway_div);
        onWayButton = (Button) findViewById(R.id.feekback_top_onway_button);
        onWayButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                selectTab(TAB_ONWAY);
                loadTypeList(1);
            }
        });

        arriveDiv = (TextView) findViewById(R.id.feekback_top_arrive_div);
        arriveButton = (Button) findViewById(R.id.feekback_top_arrive_button);
        arriveButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                selectTab(TAB_ARRIVE);
                loadTypeList(2);
            }
        });

        // 初始化反馈时间
        timeText = (TextView) findViewById(R.id.feekback_time);
        // The time is fixed when the screen opens; submitFeedback reads this text, so the report
        // carries the opening time, not the moment OK is pressed.
        timeText.setText(formatTime(System.currentTimeMillis()));

        // 初始化地址
        addressText = (TextView) findViewById(R.id.feekback_address);
        // The address is also read once here and sent as shown.
        addressText.setText(SpdLocationManager.shareManeger().getAddress());

        // 确定按钮
        Button okButton = (Button) findViewById(R.id.feekback_ok_button);
        // In the view role the OK button is hidden, so no upload or submit can start from this
        // screen.
        if (PreferencesUtil.isViewRole()) {// 查看角色
            okButton.setVisibility(View.GONE);
        }
        okButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Without a category nothing is uploaded; this check is what lets submitFeedback
                // read selectedType later.
                if (selectedType == null) {
                    Toast.makeText(FeekbackActivity.this, "请选择一个反馈类别",
                            Toast.LENGTH_SHORT).show();
                    return;
                }

                uploadPhotos();// 先上传图片
            }
        });


        remarkEditor = (EditText) findViewById(R.id.feekback_remark_editor);
        // Limits the remark to 100 characters: beforeTextChanged keeps the previous text and
        // afterTextChanged puts it back when an edit goes over.
        remarkEditor.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before,
                                      int count) {

            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {
                // Runs before every change, so remarkText holds the last text that was within the
                // limit.
                remarkText = remarkEditor.getText().toString();
            }

            @Override
            public void afterTextChanged(Editable s) {
                if (s.length() > 100) {
                    Toast.makeText(FeekbackActivity.this, "不能超过100个字符",
                            Toast.LENGTH_SHORT).show();
                    // setText fires the watcher again, but the restored text is the earlier
                    // snapshot, so the toast does not repeat.
                    remarkEditor.setText(remarkText);
                }
            }
        });

        // After the photo slots are bound, the opening tab follows index: TASK_STATUS_DELIVER
        // opens the send tab with list 0, TASK_STATUS_SIGN the on-way tab with list 1, and any
        // other value, including the empty default, the arrive tab with list 2.
        bindReasonImages();

        // 根据任务状态选择初始标签
        if (index.equals(String.valueOf(OrderDispatch.TASK_STATUS_DELIVER))) {
            selectTab(TAB_SEND);
            loadTypeList(0);
        } else if (index.equals(String.valueOf(OrderDispatch.TASK_STATUS_SIGN))) {
            selectTab(TAB_ONWAY);
            loadTypeList(1);
        } else {
            selectTab(TAB_ARRIVE);
            loadTypeList(2);
        }
    }


    /**
     * Formats a millisecond timestamp with SpdUtil's YYYY_MM_DD_HH_MM_SS pattern for the time
     * label.
     */
    public String formatTime(long time) {
        Date date = new Date(time);
        return SpdUtil.dateToString(date, SpdUtil.YYYY_MM_DD_HH_MM_SS);

    }

    /**
     * Resets all three tabs to the inactive colours, then highlights the chosen one and plays its
     * sound when the hint-sound preference is "1". The initial selection in initViews also goes
     * through here, so the sound can play when the screen opens.
     */
    private void selectTab(int tab) {
        sendButton.setTextColor(getResources().getColor(R.color.colorGray));
        onWayButton.setTextColor(getResources().getColor(R.color.colorGray));
        arriveButton.setTextColor(getResources().getColor(R.color.colorGray));

        sendDiv.setTextColor(getResources().getColor(R.color.colorDivision));
        onWayDiv.setTextColor(getResources().getColor(R.color.colorDivision));
        arriveDiv.setTextColor(getResources().getColor(R.color.colorDivision));

        if (tab == TAB_SEND) {

            if(PreferencesUtil.playHintSound().equals("1"))
                SpdUtil.playMedia(this, R.raw.fazhan);

            sendButton.setTextColor(getResources()
                    .getColor(R.color.colorPrimary));
            sendDiv.setTextColor(getResources().getColor(R.color.colorPrimary));

        } else if (tab == TAB_ONWAY) {
            if(PreferencesUtil.playHintSound().equals("1"))
                SpdUtil.playMedia(this, R.raw.tuzhong);

            onWayButton.setTextColor(getResources()
                    .getColor(R.color.colorPrimary));
            onWayDiv
                    .setTextColor(getResources().getColor(R.color.colorPrimary));

        } else {
            if(PreferencesUtil.playHintSound().equals("1"))
                SpdUtil.playMedia(this, R.raw.daozhan);

            arriveButton.setTextColor(getResources()
                    .getColor(R.color.colorPrimary));
            arriveDiv.setTextColor(getResources()
                    .getColor(R.color.colorPrimary));
        }
    }

    /**
     * Swaps in a new adapter for the given stage and resizes the ListView to fit every row.
     */
    private void loadTypeList(int type) {
        selectedType = null;

        // 1 selects the halfway list and 2 the pod list; 0 and any other value keep the pol list.
        List<FeekbackType> feekbackTypeList = UserSession.getInstance().getPolFeedbackTypes();
        if (type == 1) {
            feekbackTypeList = UserSession.getInstance().getHalfwayFeedbackTypes();
        } else if (type == 2) {
            feekbackTypeList = UserSession.getInstance().getPodFeedbackTypes();
        }

        typeAdapter = new FeedbackTypeAdapter(this, feekbackTypeList, handler);
        int totalHeight = 0;
        // Each row is inflated and measured with measure(0, 0), an unspecified spec, to get its
        // natural height.
        for (int i = 0; i < typeAdapter.getCount(); i++) {
            View listItem = typeAdapter.getView(i, null, typeListView);
            listItem.measure(0, 0);
            totalHeight += (listItem.getMeasuredHeight() * 1);
        }
        ViewGroup.LayoutParams params = typeListView.getLayoutParams();
        // Row heights plus the dividers between rows; for example 4 rows of 120 px with a 2 px
        // divider give 480 + 3 × 2 = 486 px.
        params.height = totalHeight
                + (typeListView.getDividerHeight() * (typeAdapter.getCount() - 1));
        typeListView.setLayoutParams(params);
        typeListView.requestLayout();
        rootView.requestLayout();
        typeListView.setAdapter(typeAdapter);
    }

    /**
     * Binds the five photo slots; each passes its own tag "1" to "5" so the camera result can be
     * routed back to the right slot.
     */
    private void bindReasonImages() {
        reasonImage1 = (ImageView) findViewById(R.id.feekback_reason_image1);
        reasonImage2 = (ImageView) findViewById(R.id.feekback_reason_image2);
        reasonImage3 = (ImageView) findViewById(R.id.feekback_reason_image3);
        reasonImage4 = (ImageView) findViewById(R.id.feekback_reason_image4);
        reasonImage5 = (ImageView) findViewById(R.id.feekback_reason_image5);

        reasonImage1.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                takePhoto("1");
            }
        });

        reasonImage2.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                takePhoto("2");
            }
        });

        reasonImage3.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                takePhoto("3");
            }
        });

        reasonImage4.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                takePhoto("4");
            }
        });

        reasonImage5.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                takePhoto("5");
            }
        });
    }

    private void takePhoto(String tag) {
        // Photos are refused until a category is picked.
        if (selectedType == null) {
            Toast.makeText(this, "请先选择一个原因", Toast.LENGTH_SHORT).show();
            return;
        }

        // The camera screen is started through an action string equal to WaterCameraActivity's
        // simple class name, not a class reference, so it must be declared under that action.
        Intent intent = new Intent(WaterCameraActivity.class.getSimpleName());
        intent.putExtra("dispatchNo", dispatchNo);
        intent.putExtra("taskNo", taskNo);
        intent.putExtra("attachmentType", "6");
        intent.putExtra("action", "反馈");
        intent.putExtra("tag", tag);
        intent.putExtra("isFeekback", "1");
        // Request code 1001 is the one onActivityResult matches; the camera screen must return the
        // same tag and the saved file in PIC_PATH.
        startActivityForResult(intent, 1001);

        overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Only results that carry data are handled; the tag chooses the slot, and a retake
        // replaces that slot's bitmap and preview.
        if (requestCode == 1001 && data != null) {
            Bundle bundle = data.getExtras();
            String tag = (String) bundle.get("tag");
            String filenameString = (String) bundle.get("PIC_PATH");

            if (tag.equals("1")) {
                photo1 = BitmapFactory.decodeFile(filenameString);
                reasonImage1.setImageBitmap(photo1);
            } else if (tag.equals("2")) {
                photo2 = BitmapFactory.decodeFile(filenameString);
                reasonImage2.setImageBitmap(photo2);
            } else if (tag.equals("3")) {
                photo3 = BitmapFactory.decodeFile(filenameString);
                reasonImage3.setImageBitmap(photo3);
            } else if (tag.equals("4")) {
                photo4 = BitmapFactory.decodeFile(filenameString);
                reasonImage4.setImageBitmap(photo4);
            } else if (tag.equals("5")) {
                photo5 = BitmapFactory.decodeFile(filenameString);
                reasonImage5.setImageBitmap(photo5);
            }
        }
    }


    /**
     * Uploads are done off the main thread because Android forbids network calls there; the thread
     * reports back through the handler in every case.
     */
    private void uploadPhotos() {

        try {
            // Slots are processed one after another in order 1 to 5, each with the same save,
            // upload, parse and record steps.
            new Thread() {
                public void run() {
                    super.run();
                    File file;
                    Map<String, String> filePathMap;
                    String fileName;
                    Boolean success;
                    Map<String, Object> responseMap;
                    Map<String, Object> saveMap = new HashMap<String, Object>();
                    if (!SpdUtil.isEmpty(photo1)) {
                        // The file name is dispatchNo, an underscore, a timestamp and the slot
                        // number; for dispatchNo "D1" the first slot gives "D1_" + timestamp +
                        // "1.jpg".
                        fileName = dispatchNo + "_"
                                + SpdUtil.dateToString(new Date(), SpdUtil.YYYYMMDDHHMMSSS)
                                + "1.jpg";
                        file = SpdFileUtil.saveImage2SystemDir(photo1, fileName);
                        // 上传图片
                        String url = PreferencesUtil.loginServer()
                                + HttpUtil.Url_Api_Upload_File;
                        // The bitmap is written to a local file first because UploadUtil uploads a
                        // File.
                        String response = UploadUtil.uploadFile(file, url);
                        // A response that is not a valid JSON object is treated as a failed
                        // upload.
                        responseMap = JSON.isValidObject(response) ? (Map<String, Object>) JSON
                                .parse(response) : null;
                        if (!SpdUtil.isEmpty(responseMap)
                                && !SpdUtil.isEmpty(responseMap.get("exeFlag"))) {
                            success = SpdUtil.toBoolean(responseMap
                                    .get("exeFlag"));
                            // Only an exeFlag that converts to true records the slot; a failed
                            // upload leaves its savePath key out, so that photo is not attached.
                            if (!SpdUtil.isEmpty(success) && success) {
                                // The saveUrl from the server becomes filePath, and the local file
                                // name is kept as fileName.
                                url = SpdUtil.toString(responseMap
                                        .get("saveUrl"));
                                filePathMap = new HashMap<String, String>();
                                filePathMap.put("filePath", url);
                                filePathMap.put("fileName", fileName);
                                saveMap.put("savePath1", filePathMap);
                                // The local copy is deleted only after a successful upload.
                                SpdFileUtil.deleteFile(file);
                            }
                        }
                    }
                    if (!SpdUtil.isEmpty(photo2)) {
                        fileName = dispatchNo + "_"
                                + SpdUtil.dateToString(new Date(), SpdUtil.YYYYMMDDHHMMSSS)
                                + "2.jpg";
                        file = SpdFileUtil.saveImage2SystemDir(photo2, fileName);
                        // 上传图片
                        String url = PreferencesUtil.loginServer()
                                + HttpUtil.Url_Api_Upload_File;
                        String response = UploadUtil.uploadFile(file, url);
                        responseMap = JSON.isValidObject(response) ? (Map<String, Object>) JSON
                                .parse(response) : null;
                        if (!SpdUtil.isEmpty(responseMap)
                                && !SpdUtil.isEmpty(responseMap.get("exeFlag"))) {
                            success = SpdUtil.toBoolean(responseMap
                                    .get("exeFlag"));
                            if (!SpdUtil.isEmpty(success) && success) {
                                url = SpdUtil.toString(responseMap
                                        .get("saveUrl"));
                                filePathMap = new HashMap<String, String>();
                                filePathMap.put("filePath", url);
                                filePathMap.put("fileName", fileName);
                                saveMap.put("savePath2", filePathMap);
                                SpdFileUtil.deleteFile(file);
                            }
                        }
                    }
                    if (!SpdUtil.isEmpty(photo3)) {
                        fileName = dispatchNo + "_"
                                + SpdUtil.dateToString(new Date(), SpdUtil.YYYYMMDDHHMMSSS)
                                + "3.jpg";
                        file = SpdFileUtil.saveImage2SystemDir(photo3, fileName);
                        // 上传图片
                        String url = PreferencesUtil.loginServer()
                                + HttpUtil.Url_Api_Upload_File;
                        String response = UploadUtil.uploadFile(file, url);
                        responseMap = JSON.isValidObject(response) ? (Map<String, Object>) JSON
                                .parse(response) : null;
                        if (!SpdUtil.isEmpty(responseMap)
                                && !SpdUtil.isEmpty(responseMap.get("exeFlag"))) {
                            success = SpdUtil.toBoolean(responseMap
                                    .get("exeFlag"));
                            if (!SpdUtil.isEmpty(success) && success) {
                                url = SpdUtil.toString(responseMap
                                        .get("saveUrl"));
                                filePathMap = new HashMap<String, String>();
                                filePathMap.put("filePath", url);
                                filePathMap.put("fileName", fileName);
                                saveMap.put("savePath3", filePathMap);
                                SpdFileUtil.deleteFile(file);
                            }
                        }
                    }
                    if (!SpdUtil.isEmpty(photo4)) {
                        fileName = dispatchNo + "_"
                                + SpdUtil.dateToString(new Date(), SpdUtil.YYYYMMDDHHMMSSS)
                                + "4.jpg";
                        file = SpdFileUtil.saveImage2SystemDir(photo4, fileName);
                        // 上传图片
                        String url = PreferencesUtil.loginServer()
                                + HttpUtil.Url_Api_Upload_File;
                        String response = UploadUtil.uploadFile(file, url);
                        responseMap = JSON.isValidObject(response) ? (Map<String, Object>) JSON
                                .parse(response) : null;
                        if (!SpdUtil.isEmpty(responseMap)
                                && !SpdUtil.isEmpty(responseMap.get("exeFlag"))) {
                            success = SpdUtil.toBoolean(responseMap
                                    .get("exeFlag"));
                            if (!SpdUtil.isEmpty(success) && success) {
                                url = SpdUtil.toString(responseMap
                                        .get("saveUrl"));
                                filePathMap = new HashMap<String, String>();
                                filePathMap.put("filePath", url);
                                filePathMap.put("fileName", fileName);
                                saveMap.put("savePath4", filePathMap);
                                SpdFileUtil.deleteFile(file);
                            }
                        }
                    }
                    if (!SpdUtil.isEmpty(photo5)) {
                        fileName = dispatchNo + "_"
                                + SpdUtil.dateToString(new Date(), SpdUtil.YYYYMMDDHHMMSSS)
                                + "5.jpg";
                        file = SpdFileUtil.saveImage2SystemDir(photo5, fileName);
                        // 上传图片
                        String url = PreferencesUtil.loginServer()
                                + HttpUtil.Url_Api_Upload_File;
                        String response = UploadUtil.uploadFile(file, url);
                        responseMap = JSON.isValidObject(response) ? (Map<String, Object>) JSON
                                .parse(response) : null;
                        if (!SpdUtil.isEmpty(responseMap)
                                && !SpdUtil.isEmpty(responseMap.get("exeFlag"))) {
                            success = SpdUtil.toBoolean(responseMap
                                    .get("exeFlag"));
                            if (!SpdUtil.isEmpty(success) && success) {
                                url = SpdUtil.toString(responseMap
                                        .get("saveUrl"));
                                filePathMap = new HashMap<String, String>();
                                filePathMap.put("filePath", url);
                                filePathMap.put("fileName", fileName);
                                saveMap.put("savePath5", filePathMap);
                                SpdFileUtil.deleteFile(file);
                            }
                        }
                    }

                    // Sent even when nothing uploaded, so the feedback is still submitted, then
                    // with an empty attachment list.
                    Message msg = handler.obtainMessage();
                    msg.obj = saveMap;
                    msg.what = 0;
                    handler.sendMessage(msg);
                }
            }.start();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Builds the request from the visible time, address and remark plus the chosen category, and
     * posts it asynchronously; the result arrives in the StringCallback below.
     */
    private void submitFeedback() {
        try {
            String remark = remarkEditor.getText().toString();
            String time = timeText.getText().toString();
            String address = addressText.getText().toString();

            String url = HttpUtil.Url_Api_Add_Order_Feedback;
            Map<String, Object> params = new HashMap<String, Object>();
            params.put("driverTel", UserSession.getInstance().getCurrentUser().getLoginName());

            Map<String, Object> feedback = new HashMap<String, Object>();
            // selectedType is non-null here because the OK button returns early without one. A tab
            // switch clears it, though, so a tab change during the upload ends in 提交失败.
            feedback.put("feedbackClass", selectedType.type);
            feedback.put("feedbackType", selectedType.value);
            feedback.put("orderType", orderType);
            // DISPATCH orders are filed under dispatchNo and every other order type under taskNo.
            if (orderType.equals("DISPATCH")) {
                feedback.put("orderNo", dispatchNo);
            } else {
                feedback.put("orderNo", taskNo);
            }

            Map<String, Object> locationMap = SpdLocationManager.shareManeger()
                    .getLocationMap();
            // Location values go in first, so the feedbackTime, address and other keys put after
            // this line win over any location key with the same name.
            feedback.putAll(locationMap);
            feedback.put("feedbackTime", time);
            feedback.put("feedbackRemark", remark);
            feedback.put("feedbackTime", time);
            feedback.put("address", address);
            feedback.put("username", UserSession.getInstance().getLoginName());
            feedback.put("vehicleNo", PreferencesUtil.getVehicleNo(this));

            params.put("orderFeedback", feedback);

            // Built from the path maps the handler just stored for this round.
            params.put("orderAttachments", buildAttachments());

            // Any exception thrown while building the request lands in the catch below and shows
            // 提交失败.
            HttpUtil.postAsyncWithBaseParams(this, url, params, new StringCallback() {
                @Override
                public void onResponse(String response, int id) {
                    //id是发起的id
                    handleResponse(response, id);
                }

                @Override
                public void onError(Call call, Exception e, int id) {//连接服务器失败回调
                    Toast.makeText(FeekbackActivity.this, "网络出错", Toast.LENGTH_SHORT).show();
                }

                public void handleResponse(String response, int id) {
                    Map<String, Object> dataMap;

                    String result = response;
                    // With AES enabled the body is decrypted before it is logged and parsed.
                    if (HttpUtil.HttpUtil_Use_AES_Encrypt) {
                        result = AESUtil.decrypt(response);
                    }

                    LogUtil.info(tag, "****response**" + result);
                    if (!SpdUtil.isEmpty(response)) {
                        dataMap = (Map<String, Object>) JSON.parse(result);
                        // checkSession gets the parsed map first; when it returns false, nothing
                        // further is shown here.
                        if (UserSession.getInstance().checkSession(FeekbackActivity.this, dataMap)) {
                            if (!SpdUtil.isEmpty(dataMap)
                                    && !SpdUtil.isEmpty(dataMap.get("exeFlag"))) {
                                Boolean success = SpdUtil.toBoolean(dataMap.get("exeFlag"));
                                // On success the screen closes; on failure it stays open with the
                                // server's message, when one is present, so the user can retry.
                                if (!SpdUtil.isEmpty(success) && success) {
                                    if(PreferencesUtil.playHintSound().equals("1"))
                                        SpdUtil.playMedia(FeekbackActivity.this, R.raw.fankuitijiao);
                                    Toast.makeText(FeekbackActivity.this, "提交成功", Toast.LENGTH_SHORT).show();

                                    FeekbackActivity.this.finish();
                                } else {
                                    String message = SpdUtil.toString(dataMap.get("message"));
                                    if (message != null && message.length() > 0)
                                        FeekbackActivity.this.showMessage(message);
                                }
                            } else {
                                // Shown when the body parsed but has no exeFlag.
                                Toast.makeText(FeekbackActivity.this, "返回信息有误", Toast.LENGTH_SHORT).show();
                            }
                        }

                    } else {
                        Toast.makeText(FeekbackActivity.this, "没有返回信息", Toast.LENGTH_SHORT).show();
                    }
                }
            });

        } catch (Exception e) {
            // Errors raised later inside the callback are not caught here, because the request
            // runs asynchronously.
            e.printStackTrace();
            showMessage("提交失败");
        }

    }

    /**
     * Turns each stored upload result into one attachment record, in slot order 1 to 5.
     */
    private List<Map<String, Object>> buildAttachments() {
        List<Map<String, Object>> attachmentList = new ArrayList<Map<String, Object>>();
        Map<String, Object> locationMap = SpdLocationManager.shareManeger()
                .getLocationMap();
        Map<String, Object> attachment;

        // A slot is left out when SpdUtil.isEmpty reports its map empty, which covers slots the
        // handler set to null.
        if (!SpdUtil.isEmpty(savePathMap1)) {
            attachment = new HashMap<String, Object>();
            attachment.put("dispatchNo", dispatchNo);
            attachment.put("attachmentType", "8");
            attachment.putAll(savePathMap1);
            // Every record gets the same location values, added last so they override any
            // same-named key from the path map.
            attachment.putAll(locationMap);
            attachmentList.add(attachment);
        }

        if (!SpdUtil.isEmpty(savePathMap2)) {
            attachment = new HashMap<String, Object>();
            attachment.put("dispatchNo", dispatchNo);
            attachment.put("attachmentType", "8");
            attachment.putAll(savePathMap2);
            attachment.putAll(locationMap);
            attachmentList.add(attachment);
        }

        if (!SpdUtil.isEmpty(savePathMap3)) {
            attachment = new HashMap<String, Object>();
            attachment.put("dispatchNo", dispatchNo);
            attachment.put("attachmentType", "8");
            attachment.putAll(savePathMap3);
            attachment.putAll(locationMap);
            attachmentList.add(attachment);
        }

        if (!SpdUtil.isEmpty(savePathMap4)) {
            attachment = new HashMap<String, Object>();
            attachment.put("dispatchNo", dispatchNo);
            attachment.put("attachmentType", "8");
            attachment.putAll(savePathMap4);
            attachment.putAll(locationMap);
            attachmentList.add(attachment);
        }

        if (!SpdUtil.isEmpty(savePathMap5)) {
            attachment = new HashMap<String, Object>();
            attachment.put("dispatchNo", dispatchNo);
            attachment.put("attachmentType", "8");
            attachment.putAll(savePathMap5);
            attachment.putAll(locationMap);
            attachmentList.add(attachment);
        }

        // May be empty when no photo was taken or every upload failed.
        return attachmentList;
    }

    /**
     * Opens the feedback history for the same order numbers with attachment type "8", the same
     * type given to attachments here.
     */
    @Override
    protected void onRightButtonClick(View v) {
        super.onRightButtonClick(v);

        Intent intent = new Intent(
                FeekbackHistoryActivity.class.getSimpleName());
        intent.putExtra("dispatchNo", dispatchNo);
        intent.putExtra("taskNo", taskNo);
        intent.putExtra("attachmentType", "8");
        // onActivityResult only handles 1001, so whatever comes back under request code 101 is not
        // processed.
        startActivityForResult(intent, 101);

        overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
    }

}
