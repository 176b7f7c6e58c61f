/*
 * Shows one feedback record: the record arrives as JSON in the "orderFeedback" extra, its fields
 * fill the text views, and a second request fetches its attachments for up to five thumbnails.
 * onCreate parses the extra into feedback, starts loadDetail, then runs initViews, which binds
 * every view and click listener. The response handler stores the attachment list in attachments
 * and calls showThumbnails. showThumbnails reads the image view fields that initViews assigns, so
 * it depends on the response arriving after onCreate has finished. Tapping any thumbnail hands
 * every attachment path to the picture viewer through openPictures.
 */
package carinfo.cjspd.com.carinfo.activity;

import com.zhy.http.okhttp.callback.StringCallback;
import okhttp3.Call;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import carinfo.cjspd.com.carinfo.PictureActivity;
import carinfo.cjspd.com.carinfo.R;
import carinfo.cjspd.com.carinfo.UserSession;
import carinfo.cjspd.com.carinfo.base.TitleActivity;
import carinfo.cjspd.com.carinfo.bean.OrderFeedback;
import carinfo.cjspd.com.carinfo.utility.AESUtil;
import carinfo.cjspd.com.carinfo.utility.HttpUtil;
import carinfo.cjspd.com.carinfo.utility.SpdFileUtil;
import carinfo.cjspd.com.carinfo.utility.SpdUtil;

import com.alibaba.fastjson.JSON;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 反馈详情
 */
public class FeekbackDetailActivity extends TitleActivity {

    // 返回代码
    public static int requestCode = 1006;
    /**
     * Parsed from the launching intent in onCreate. It stays null when the extra is missing, and
     * then initViews leaves the text views untouched and loadDetail returns without sending
     * anything.
     */
    private OrderFeedback feedback;
    private TextView orderNoView;
    private TextView orderTimeView;
    private TextView userNameView;
    private TextView accountTypeView;
    private TextView feedbackTypeView;
    private TextView statusView;
    private TextView addressView;
    private TextView remarkView;
    private ImageView reasonImage1;
    private ImageView reasonImage2;
    private ImageView reasonImage3;
    private ImageView reasonImage4;
    private ImageView reasonImage5;

    /**
     * Null until a successful detail response. It is then set to the server's orderAttachments,
     * which may itself be null, or to an empty list when the orderFeedback entry parses to null;
     * openPictures and showThumbnails treat null and empty alike.
     */
    List<OrderFeedback.OrderAttachment> attachments;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_feekback_detail);
        setTitle("反馈详情");
        setLeftButton(R.string.text_back_none, true);
        setRightButton(R.drawable.icon_history_white, false);

        Bundle extras = getIntent().getExtras();
        // A missing extras bundle and a missing key both leave feedbackJson null, so feedback
        // keeps its null default.
        String feedbackJson = extras != null ? extras.getString("orderFeedback") : null;
        if (feedbackJson != null) {
            feedback = JSON.parseObject(feedbackJson, OrderFeedback.class);
        }

        loadDetail();

        initViews();
    }

    private void initViews() {
        reasonImage1 = (ImageView) findViewById(R.id.feekback_detail_reason_image1);
        reasonImage2 = (ImageView) findViewById(R.id.feekback_detail_reason_image2);
        reasonImage3 = (ImageView) findViewById(R.id.feekback_detail_reason_image3);
        reasonImage4 = (ImageView) findViewById(R.id.feekback_detail_reason_image4);
        reasonImage5 = (ImageView) findViewById(R.id.feekback_detail_reason_image5);

        orderNoView = (TextView) findViewById(R.id.activity_feekback_detail_order_no);
        orderTimeView = (TextView) findViewById(R.id.activity_feekback_detail_order_time);
        userNameView = (TextView) findViewById(R.id.activity_feekback_detail_user_name);
        accountTypeView = (TextView) findViewById(R.id.activity_feekback_detail_account_type);
        feedbackTypeView = (TextView) findViewById(R.id.activity_feekback_detail_feekback_type);
        statusView = (TextView) findViewById(R.id.activity_feekback_detail_feekback_status);
        addressView = (TextView) findViewById(R.id.activity_feekback_detail_address);
        remarkView = (TextView) findViewById(R.id.activity_feekback_detail_remark);

        if (feedback != null) {
            orderNoView.setText("单号：" + feedback.orderNo);
            orderTimeView.setText("反馈日期：" + feedback.feedbackTime);
            String username = feedback.username;
            // 只显示账号的后四位
            String suffix = username != null && username.length() > 4 ? "/" + username.substring(username.length() - 4) : "";
            String user = feedback.vehicleNo + suffix;
            userNameView.setText("反馈账号：" + user);
            feedbackTypeView.setText("反馈类型：" + feedback.feedbackTitle);
            // A delFlag of "4" shows the record as closed; any other value shows it as still being
            // handled.
            if(feedback.delFlag.equals("4")) statusView.setText("反馈状态：关闭");
            else statusView.setText("反馈状态：处理中");

            addressView.setText("反馈位置：" + feedback.address);
            // Concatenating with "" turns a null remark into the text "null" instead of throwing.
            remarkView.setText("" + feedback.feedbackRemark);
        }

        // Each of the five thumbnails passes its own index, 0 to 4, to openPictures.
        reasonImage1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openPictures(0);
            }
        });
        reasonImage2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openPictures(1);
            }
        });
        reasonImage3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openPictures(2);
            }
        });
        reasonImage4.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openPictures(3);
            }
        });
        reasonImage5.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openPictures(4);
            }
        });

    }

    private void openPictures(int position) {
        ArrayList<String> pictures = new ArrayList<String>();
        // The null check sits in the loop condition, so a null attachments list yields an empty
        // pictures list instead of an exception.
        for (int i = 0; attachments != null && i < attachments.size(); i++) {
            pictures.add(attachments.get(i).filePath);
        }
        // With no attachments, or none loaded yet, a tap does nothing.
        if (pictures.size() > 0) {
            // The action string is the viewer class's simple name, so the viewer is found by
            // intent action matching rather than by an explicit class.
            Intent intent = new Intent(PictureActivity.class.getSimpleName());
            // All attachment file paths go under "bitmaps", in the order the server returned them.
            intent.putStringArrayListExtra("bitmaps", pictures);
            startActivity(intent);
            overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
        }
    }

    private void showThumbnails() {
        // All five slots are hidden first so a reload with fewer attachments does not leave extra
        // slots showing. Each following block reveals one slot per attachment index. Example:
        // three attachments make slots 1 to 3 visible while 4 and 5 stay invisible; a sixth or
        // later attachment gets no thumbnail but is still passed on by openPictures.
        reasonImage1.setVisibility(View.INVISIBLE);
        reasonImage2.setVisibility(View.INVISIBLE);
        reasonImage3.setVisibility(View.INVISIBLE);
        reasonImage4.setVisibility(View.INVISIBLE);
        reasonImage5.setVisibility(View.INVISIBLE);
        if (attachments != null && attachments.size() > 0) {
            reasonImage1.setVisibility(View.VISIBLE);
            // The slot is made visible before its image arrives. getCashImageFromUrl reports back
            // through this Handler with the image Uri in msg.obj, and getThumbnail turns that Uri
            // into the bitmap shown.
            SpdFileUtil.getCashImageFromUrl(attachments.get(0).filePath, new Handler() {
                @Override
                public void handleMessage(Message msg) {
                    super.handleMessage(msg);
                    // Any failure in the cast or the thumbnail step is swallowed, leaving the
                    // visible slot without an image.
                    try {
                        Bitmap bitmap = SpdFileUtil.getThumbnail((Uri) msg.obj, 100);
                        reasonImage1.setImageBitmap(bitmap);
                    } catch (Exception e) {
                    }
                }
            });
        }
        if (attachments != null && attachments.size() > 1) {
            reasonImage2.setVisibility(View.VISIBLE);
            // Same pattern for the second attachment, shown only when there are at least two.
            SpdFileUtil.getCashImageFromUrl(attachments.get(1).filePath, new Handler() {
                @Override
                public void handleMessage(Message msg) {
                    super.handleMessage(msg);
                    try {
                        Bitmap bitmap = SpdFileUtil.getThumbnail((Uri) msg.obj, 100);
                        reasonImage2.setImageBitmap(bitmap);
                    } catch (Exception e) {
                    }
                }
            });
        }
        if (attachments != null && attachments.size() > 2) {
            reasonImage3.setVisibility(View.VISIBLE);
            // Third attachment, shown only when there are at least three.
            SpdFileUtil.getCashImageFromUrl(attachments.get(2).filePath, new Handler() {
                @Override
                public void handleMessage(Message msg) {
                    super.handleMessage(msg);
                    try {
                        Bitmap bitmap = SpdFileUtil.getThumbnail((Uri) msg.obj, 100);
                        reasonImage3.setImageBitmap(bitmap);
                    } catch (Exception e) {
                    }
                }
            });
        }

        if (attachments != null && attachments.size() > 3) {
            reasonImage4.setVisibility(View.VISIBLE);
            // Fourth attachment, shown only when there are at least four.
            SpdFileUtil.getCashImageFromUrl(attachments.get(3).filePath, new Handler() {
                @Override
                public void handleMessage(Message msg) {
                    super.handleMessage(msg);
                    try {
                        Bitmap bitmap = SpdFileUtil.getThumbnail((Uri) msg.obj, 100);
                        reasonImage4.setImageBitmap(bitmap);
                    } catch (Exception e) {
                    }
                }
            });
        }

        if (attachments != null && attachments.size() > 4) {
            reasonImage5.setVisibility(View.VISIBLE);
            // Fifth and last slot, shown when there are five or more attachments.
            SpdFileUtil.getCashImageFromUrl(attachments.get(4).filePath, new Handler() {
                @Override
                public void handleMessage(Message msg) {
                    super.handleMessage(msg);
                    try {
                        Bitmap bitmap = SpdFileUtil.getThumbnail((Uri) msg.obj, 100);
                        reasonImage5.setImageBitmap(bitmap);
                    } catch (Exception e) {
                    }
                }
            });
        }
    }

    /**
     * Posts the login name and the whole feedback record, as converted by convert2Map, to the
     * detail endpoint. On success the callback replaces attachments and redraws the thumbnails. On
     * any other outcome the thumbnails are left as they were.
     */
    public void loadDetail() {
        // With no logged-in user or no feedback, no request is made and the thumbnails stay
        // unconfigured.
        if (SpdUtil.isEmpty(UserSession.getInstance().getCurrentUser()) || feedback == null) return;
        Map<String, Object> postValue = new HashMap<String, Object>();
        postValue.put("loginName", UserSession.getInstance().getCurrentUser().getLoginName());
        postValue.put("orderFeedback", feedback.convert2Map());

        HttpUtil.postAsyncWithBaseParams(this, HttpUtil.Url_Api_Get_Order_Feedback_Detail, postValue, new StringCallback() {
            @Override
            public void onResponse(String response, int id) {
                handleResponse(response, id);
            }

            @Override
            public void onError(Call httpRequest, Exception e, int i) {
                // On a network error, attachments keep their previous value and the thumbnails are
                // not touched.
                e.printStackTrace();
                showMessage("网络出错");
            }
            public void handleResponse(String s, int i) {
                String result = s;
                // When the AES flag is on, the body is decrypted before any check, so the
                // emptiness test below applies to the decrypted text.
                if(HttpUtil.HttpUtil_Use_AES_Encrypt) {
                    result = AESUtil.decrypt(s);
                }

                if (SpdUtil.isEmpty(result)) {
                    // 接口返回为空
                    Toast.makeText(FeekbackDetailActivity.this, "接口返回为空", Toast.LENGTH_SHORT).show();
                    return;
                }
                Map dataMap = (Map) JSON.parse(result);
                UserSession session = UserSession.getInstance();
                // checkSession decides from the parsed map whether the session is still valid. On
                // false, the handler stops here without a message of its own.
                if (!session.checkSession(FeekbackDetailActivity.this, dataMap))
                    return;

                if (SpdUtil.isEmpty(dataMap)|| SpdUtil.isEmpty(dataMap.get("exeFlag"))) {
                    // 返回值有误
                    Toast.makeText(FeekbackDetailActivity.this, "返回值有误", Toast.LENGTH_SHORT).show();
                    return;
                }

                // exeFlag is converted by SpdUtil.toBoolean. Only a non-empty true counts as
                // success; false or an empty conversion result takes the failure branch.
                Boolean successFlag = SpdUtil.toBoolean(dataMap.get("exeFlag"));
                if (!SpdUtil.isEmpty(successFlag) && successFlag) {
                    // 返回成功
                    OrderFeedback data = JSON.parseObject(JSON.toJSONString(dataMap.get("orderFeedback")), OrderFeedback.class);
                    if (data != null) {
                        attachments = data.orderAttachments;
                    } else {
                        // With no orderFeedback object, all five thumbnails end up hidden and taps
                        // open nothing.
                        attachments = new ArrayList<OrderFeedback.OrderAttachment>();
                    }
                    showThumbnails();
                } else {
                    // 返回不成功
                    String message = SpdUtil.toString(dataMap.get("message"));
                    if (message != null && message.length() > 0) {
                        showMessage(message);
                    }

                }
            }
        });
    }
}
