/*
 * Shows a small text badge over a target view. It replaces the target in its parent with a
 * FrameLayout at the same index with the same layout params, which holds the target at full size
 * and the badge on top. The target must already have a ViewGroup parent when the constructor runs.
 * Both the position and margin setters go through applyLayout, which rewrites the badge's
 * FrameLayout gravity and margins. show and hide only toggle visibility, and the badge starts
 * hidden.
 */
package carinfo.cjspd.com.carinfo.base;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import carinfo.cjspd.com.carinfo.R;

/**
 * 角标：把目标 View 包进同位置的 FrameLayout，在其上显示一个小 TextView。
 */
public class BadgeView extends TextView {

    public static final int POSITION_TOP_LEFT = 1;
    public static final int POSITION_TOP_RIGHT = 2;
    public static final int POSITION_BOTTOM_LEFT = 3;
    public static final int POSITION_BOTTOM_RIGHT = 4;

    private int position = POSITION_TOP_RIGHT;
    private int marginH;
    private int marginV;

    public BadgeView(Context context, View target) {
        super(context);
        setTextColor(Color.WHITE);
        setTextSize(10);
        setGravity(Gravity.CENTER);
        setBackgroundResource(R.drawable.badge_number);
        setVisibility(View.GONE);

        ViewGroup parent = (ViewGroup) target.getParent();
        int index = parent.indexOfChild(target);
        ViewGroup.LayoutParams lp = target.getLayoutParams();
        parent.removeView(target);
        FrameLayout frame = new FrameLayout(context);
        parent.addView(frame, index, lp);
        frame.addView(target, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        frame.addView(this, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT));
        // Must come after frame.addView(this), because applyLayout casts the FrameLayout params
        // that this add installed.
        applyLayout();
    }

    /** 与目标边缘的距离（像素） */
    public void setBadgeMargin(int horizontal, int vertical) {
        marginH = horizontal;
        marginV = vertical;
        applyLayout();
    }

    public void setBadgePosition(int position) {
        this.position = position;
        applyLayout();
    }

    public void show() {
        setVisibility(View.VISIBLE);
    }

    public void hide() {
        setVisibility(View.GONE);
    }

    private void applyLayout() {
        FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) getLayoutParams();
        boolean left = position == POSITION_TOP_LEFT || position == POSITION_BOTTOM_LEFT;
        boolean top = position == POSITION_TOP_LEFT || position == POSITION_TOP_RIGHT;
        lp.gravity = (left ? Gravity.LEFT : Gravity.RIGHT) | (top ? Gravity.TOP : Gravity.BOTTOM);
        // Margins go only on the two anchored edges: POSITION_BOTTOM_LEFT with margins (4, 6)
        // gives left 4, bottom 6 and 0 elsewhere. Any position value outside 1..4 acts as
        // bottom-right.
        lp.setMargins(left ? marginH : 0, top ? marginV : 0, left ? 0 : marginH, top ? 0 : marginV);
        setLayoutParams(lp);
    }
}
