/*
 * Hosts a single WebView that loads the URL passed in the "url_key" intent extra, with JavaScript,
 * DOM storage, zoom controls and a wide viewport enabled. The title bar shows the "title" extra
 * when one is given. A WebChromeClient drives a progress bar while pages load. The left title
 * button returns RESULT_OK and closes with a slide animation.
 */
package carinfo.cjspd.com.carinfo;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import carinfo.cjspd.com.carinfo.base.TitleActivity;
import carinfo.cjspd.com.carinfo.common.log.LogUtil;
import carinfo.cjspd.com.carinfo.utility.SpdUtil;

public class SpdWebViewActivity extends TitleActivity {
	private WebView webView;
	/**
	 * The URL read from the "url_key" extra in onCreate.
	 */
	private String url;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_webview);

		webView = (WebView) findViewById(R.id.webview_activity_webview);
		WebSettings webSettings = webView.getSettings();
		webSettings.setPluginState(WebSettings.PluginState.ON);
		webSettings.setJavaScriptEnabled(true);
		WebSettings set = webView.getSettings();
		set.setBuiltInZoomControls(true);
		set.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NARROW_COLUMNS);
		set.setUseWideViewPort(true);
		set.setLoadWithOverviewMode(true);
		set.setSavePassword(true);
		set.setSaveFormData(true);
		set.setJavaScriptEnabled(true);
		set.setGeolocationEnabled(true);
		set.setDomStorageEnabled(true);
		webView.requestFocus();
		webView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
		// Returning false lets the WebView itself navigate to links tapped inside the page.
		webView.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				loadUrl(view, url);
				return false;
			}

		});

		setTitle("");
		setLeftButton(R.string.text_back_none, true);
		setRightButton(R.string.task_error_activity_forward, false);
		Intent i = getIntent();
		
		String title = i.getStringExtra("title");
		// The title is replaced only when the extra is non-empty, so with no extra it stays as the
		// "" set above.
		if(!SpdUtil.isEmpty(title) && title.length() > 0) {
			setTitle(title);
		} 
		
		url = i.getStringExtra("url_key");
		// Without a URL, the WebView stays blank.
		if (!SpdUtil.isEmpty(url) && url.length() > 0) {
			LogUtil.info("loadUrl=",url);
			webView.loadUrl(url);
		} 
		final ProgressBar progressBar = (ProgressBar) findViewById(R.id.myProgressBar);
		// This local variable shadows the field but looks up the same view id, so it is the same
		// WebView.
		WebView webView = (WebView) findViewById(R.id.webview_activity_webview);
		webView.setWebChromeClient(new WebChromeClient() {
			@Override
			public void onProgressChanged(WebView view, int newProgress) {
				// At 100 the bar is hidden; any lower value makes it visible again and updates it,
				// so each new navigation shows the bar again from its first progress report.
				if (newProgress == 100) {
					progressBar.setVisibility(View.INVISIBLE);
				} else {
					if (View.INVISIBLE == progressBar.getVisibility()) {
						progressBar.setVisibility(View.VISIBLE);
					}
					progressBar.setProgress(newProgress);
				}
				super.onProgressChanged(view, newProgress);
			}
		});
	}

	public void loadUrl(final WebView view, final String url) {
		Thread myThread = new Thread(new Runnable() {
			@Override
			public void run() {
				view.loadUrl(url);
			}
		});
	}

	@Override
	protected void onLeftButtonClick(View v) {
		super.onLeftButtonClick(v);
		Intent intent = new Intent();
		// An empty Intent is returned with RESULT_OK, so the caller gets no extras.
		setResult(RESULT_OK, intent);
		finish();
		overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
	}

	@Override
	protected void onRightButtonClick(View v) {
		super.onRightButtonClick(v);
	}
}
