/*
 * Shows a swipeable pager of images whose paths arrive in the launching intent's "bitmaps" list,
 * with one full-screen black ImageView added per path. Each image is fetched asynchronously
 * through SpdFileUtil, and its callback draws a thumbnail and records the resulting Uri at the
 * page's index in loadedUris. A page-change listener keeps currentPage and the "n/count" hint in
 * step with the pager. The right title button saves the current page's image to the gallery, and
 * the left one closes with a slide animation.
 */
package carinfo.cjspd.com.carinfo;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import carinfo.cjspd.com.carinfo.base.TitleActivity;
import carinfo.cjspd.com.carinfo.common.PageView;
import carinfo.cjspd.com.carinfo.utility.SpdFileUtil;
import carinfo.cjspd.com.carinfo.utility.SpdUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;

public class PictureActivity extends TitleActivity {
	private PageView pageView;
	private TextView hintView;
	/**
	 * Zero-based index of the visible page, written only by the page-change listener and read by
	 * the save button.
	 */
	private int currentPage;
	private ArrayList<String> bitmapPaths;
	/**
	 * Parallel to bitmapPaths: slot i holds the Uri of page i once its image has loaded, and null
	 * until then or if loading failed.
	 */
	private ArrayList<Uri> loadedUris;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_picture);

		setTitle("图片浏览");
		setLeftButton(R.string.text_back_none, true);
		setRightButton(R.string.text_save, true);
		bitmapPaths = getIntent().getExtras().getStringArrayList("bitmaps");
		currentPage = 0;
		pageView = (PageView) findViewById(R.id.activity_picture_pageview);
		hintView = (TextView) findViewById(R.id.activity_page_hint);
		pageView.setHorizontalScrollBarEnabled(false);
		pageView.setPageViewChange(new PageView.PageChangeListener() {
			@Override
			public void onPageChanged(int page, int count) {
				currentPage = page;
				// The hint is one-based, so page 0 of 3 shows "1/3".
				hintView.setText((page + 1) + "/" + count);
			}
		});
		// Pre-filled with nulls so each callback can set() its own index in whatever order
		// downloads finish; set() on an empty ArrayList would throw.
		this.loadedUris = new ArrayList<Uri>(Collections.nCopies(bitmapPaths.size(), (Uri) null));
		for(int i = 0; i < bitmapPaths.size(); i++) {
			// A final copy of the loop index is captured by the handler, so each callback writes
			// to its own slot.
			final int page = i;
			final ImageView imageView = new ImageView(this);
			imageView.setBackgroundColor(Color.BLACK);
			String imagePath = bitmapPaths.get(i);

			// Every page is sized to the full display width and height, with a 60 px top margin.
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(this.getScreenWidth(), this.getScreenHeight());
			params.setMargins(0, 60,0,0);
			params.gravity = Gravity.CENTER;
			imageView.setLayoutParams(params);
			pageView.addPage(imageView);
			// A page with an empty path is still added, which keeps page indexes aligned with
			// bitmapPaths; it just stays black.
			if (!SpdUtil.isEmpty(imagePath) && imagePath.length() > 0) {
					// The no-arg Handler binds to the thread running onCreate, so handleMessage
					// and its view updates run on the UI thread.
					SpdFileUtil.getCashImageFromUrl(imagePath, new Handler() {
						@Override
						public void handleMessage(Message msg) {
							super.handleMessage(msg);
							try {
								Uri mUri = (Uri) msg.obj;
								Bitmap bitmap = SpdFileUtil.getThumbnail(mUri, 640);
								imageView.setImageBitmap(bitmap);
								loadedUris.set(page, mUri);
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
					});
			}
		}
	}


	@Override
	protected void onLeftButtonClick(View v) {
		super.onLeftButtonClick(v);
		finish();
		overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
	}

	@Override
	protected void onRightButtonClick(View v) {
		super.onRightButtonClick(v);
			// the image of the current page may not be loaded yet
			Uri loadedUri = currentPage < this.loadedUris.size() ? this.loadedUris.get(currentPage) : null;
			// When the current page has no loaded Uri, the button silently does nothing.
			if(!SpdUtil.isEmpty(loadedUri)) {
				try {
					// The bitmap is decoded again from the stored Uri, and the file name comes
					// from the current time in the SpdUtil.YYYYMMDDHHMMSSS pattern plus ".jpg".
					Bitmap bitmap = SpdFileUtil.getThumbnail(loadedUri, 640);
					String filePath =  SpdFileUtil.saveImageToGallery(
							this,
							bitmap,
							SpdUtil.dateToString(new Date(), SpdUtil.YYYYMMDDHHMMSSS) + ".jpg");
					// An empty returned path is reported with one toast and a non-empty one with
					// another; exceptions go through showMessage instead.
					if (SpdUtil.isEmpty(filePath)) {
						Toast.makeText(this, "保存失败", Toast.LENGTH_SHORT).show();
					} else {
						Toast.makeText(this, "保存成功", Toast.LENGTH_SHORT).show();
					}
				} catch (Exception e) {
					e.printStackTrace();
					showMessage("保存失败");
				}
			}
	}

	private int getScreenWidth() {
		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		return dm.widthPixels;
	}

	private int getScreenHeight() {
		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		return dm.heightPixels;
	}

}
