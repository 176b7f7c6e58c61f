/*
 * Splash activity that shows the cached launch ad under a countdown and then returns RESULT_OK to
 * its caller. onCreate loads the stored ad and its image. The first onResume starts a one-second
 * tick on the Handler. Each tick swaps the welcome image for the ad layout, shows the remaining
 * seconds and schedules the next tick. Skip, or the count reaching zero, ends the activity.
 * Tapping the ad opens its link instead.
 */
package carinfo.cjspd.com.carinfo.ad;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import carinfo.cjspd.com.carinfo.R;

public class StartLoadingActivity extends Activity {

	private final int MSG_LOGIN_SUCCESS = 100;
	private final int MSG_LOGIN_FAIL = 101;
	private final int MSG_VERSION_CHECK_TIMEOUT = 102;
	private final int UPDATE_TEAY_TIME = 103;
	/**
	 * Seconds shown on the countdown. From 3 the ticks show 3, 2, 1, then the fourth tick finishes
	 * the activity, about four seconds after onResume.
	 */
	private int delayTime = 3;
	private AdEntity mAdver;
	private ImageView welComeImg;
	private ImageView adImg;
	private RelativeLayout adLayout;
	private TextView dTime;
	private Button skipBtn;
	/**
	 * Null until the first onResume, so returning to the activity does not start a second tick
	 * chain.
	 */
	private Boolean myIsfirst = null;
	private boolean adIsFinish = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.start_loading_activity);
		welComeImg = (ImageView) findViewById(R.id.iv_welcome_img);
		adLayout = (RelativeLayout) findViewById(R.id.rl_show_ad);
		skipBtn = (Button) findViewById(R.id.ll_ad_skip_btn);
		adImg = (ImageView) findViewById(R.id.iv_ad_img);
		dTime = (TextView) findViewById(R.id.tv_time);
		dTime.setText(delayTime + "");
		mAdver = AdvertiseUtil.getAdEntity(StartLoadingActivity.this);
		Bitmap image = AdvertiseUtil.getAdImage(StartLoadingActivity.this);
		adImg.setImageBitmap(image);
		adIsFinish = true;
		skipBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				jumpToMain();
			}
		});

		adImg.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Opens the ad's link with the VIEW action and finishes without setting a result;
				// an empty link leaves the tap ignored.
				if (mAdver.key1 != null && mAdver.key1.length() > 0) {
					Intent intent = new Intent();
					intent.setAction("android.intent.action.VIEW");
					Uri content_url = Uri.parse(mAdver.key1);
					intent.setData(content_url);
					startActivity(intent);
					finish();
				}
			}
		});

	}

	@Override
	protected void onResume() {
		super.onResume();
		if (myIsfirst == null) {
			handler.sendEmptyMessageDelayed(UPDATE_TEAY_TIME, 1000);
			myIsfirst = true;
		}
	}

	@Override
	protected void onDestroy() {
		// Clears queued ticks and drops the Handler so no delayed message runs after the activity
		// is gone.
		if (handler != null) {
			handler.removeCallbacksAndMessages(null);
			handler.removeMessages(MSG_VERSION_CHECK_TIMEOUT);
			handler = null;
		}
		super.onDestroy();
	}

	/**
	 * Reports "ok" under the "return" extra with RESULT_OK, then closes.
	 */
	private void jumpToMain() {

		Intent intent = new Intent();
		intent.putExtra("return", "ok");
		setResult(RESULT_OK, intent);
		finish();
	}

	private Handler handler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MSG_LOGIN_SUCCESS:
				finish();
				break;
			case MSG_LOGIN_FAIL:
				break;
			case MSG_VERSION_CHECK_TIMEOUT:
				skipToLoginOrMain();
				break;
			case UPDATE_TEAY_TIME:
				if (adIsFinish) {
					if (delayTime <= 0) {
						jumpToMain();
						return;
					}
					welComeImg.setVisibility(View.GONE);
					adLayout.setVisibility(View.VISIBLE);
					dTime.setText(delayTime + "");
					// The next tick is queued before the decrement, so the value shown is the one
					// just before it drops.
					handler.sendEmptyMessageDelayed(UPDATE_TEAY_TIME, 1000);
					delayTime--;
				} else {
					jumpToMain();
					return;

				}
			default:
				break;
			}
		}
	};

	private void skipToLoginOrMain() {
		handler.sendEmptyMessageDelayed(UPDATE_TEAY_TIME, 1000);
	}
}
