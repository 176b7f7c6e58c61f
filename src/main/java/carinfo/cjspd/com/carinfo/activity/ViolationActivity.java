package carinfo.cjspd.com.carinfo.activity;

import carinfo.cjspd.com.carinfo.SpdWebViewActivity;

/**
 * 违章查询: 网页由 SpdWebViewActivity 按 extras 里的 url_key 与 title 载入
 */
public class ViolationActivity extends SpdWebViewActivity {
}
