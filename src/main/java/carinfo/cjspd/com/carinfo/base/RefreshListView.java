/*
 * A ListView with pull-to-refresh, handled entirely in dispatchTouchEvent and dispatchDraw.
 * Touches are intercepted only while refresh is enabled, not already refreshing, and a refresh
 * listener is set. A pull starts when the list is at the top and the finger has moved down past
 * the touch slop. The list's own gesture is then cancelled, and the children are drawn shifted by
 * half the finger's travel. Releasing at or past headerHeight calls onRefresh, and the
 * "refreshing" band stays drawn until onRefreshComplete or setRefreshable clears the flag.
 */
package carinfo.cjspd.com.carinfo.base;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.widget.ListView;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * 下拉刷新的 ListView。下拉提示直接画在列表顶部，不是 header view，所以条目位置不变。
 */
public class RefreshListView extends ListView {

    public interface OnRefreshListener {
        void onRefresh(RefreshListView listView);
    }

    public interface OnLoadMoreListener {
    }

    private OnRefreshListener refreshListener;
    private OnLoadMoreListener loadmoreListener;
    private boolean refreshable;
    /**
     * True from a release past the threshold until onRefreshComplete or setRefreshable; while it
     * is true, every touch goes straight to the list.
     */
    private boolean refreshing;
    private boolean pulling;
    private Date lastTime;
    private float startY;
    private int pullDistance;
    /**
     * 48 dp in pixels, e.g. 96 px at density 2. Since the drawn offset is half the finger's
     * travel, the finger must move 192 px to reach it.
     */
    private final int headerHeight;
    private final int touchSlop;
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint bgPaint = new Paint();

    public RefreshListView(Context context) {
        this(context, null);
    }

    public RefreshListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        float density = getResources().getDisplayMetrics().density;
        headerHeight = (int) (48 * density);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        textPaint.setColor(Color.GRAY);
        textPaint.setTextSize(13 * getResources().getDisplayMetrics().scaledDensity);
        textPaint.setTextAlign(Paint.Align.CENTER);
        bgPaint.setColor(0xF0FFFFFF);
    }

    public void setRefreshListener(OnRefreshListener listener) {
        this.refreshListener = listener;
    }

    public void setLoadmoreListener(OnLoadMoreListener listener) {
        this.loadmoreListener = listener;
    }

    /** 打开/关闭下拉刷新，lastTime 为最后更新时间 */
    public void setRefreshable(boolean enabled, Date lastTime) {
        this.refreshable = enabled;
        this.lastTime = lastTime;
        refreshing = false;
        invalidate();
    }

    /** 刷新结束 */
    public void onRefreshComplete(Date time) {
        refreshing = false;
        lastTime = time;
        invalidate();
    }

    private boolean atTop() {
        // An empty list also counts as being at the top.
        return getFirstVisiblePosition() == 0
                && (getChildCount() == 0 || getChildAt(0).getTop() >= getPaddingTop());
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        if (!refreshable || refreshing || refreshListener == null) {
            return super.dispatchTouchEvent(ev);
        }
        float y = ev.getY();
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                startY = y;
                pulling = false;
                break;
            case MotionEvent.ACTION_MOVE:
                if (!pulling) {
                    // Pulling starts only at the top, after the finger is more than touchSlop
                    // below startY. Until then, startY follows the finger whenever the list is
                    // away from the top or the finger moves up, so the slop is measured from where
                    // the downward drag at the top began.
                    if (atTop() && y - startY > touchSlop) {
                        // 开始下拉：取消列表自己的按下/滚动
                        pulling = true;
                        startY = y;
                        // A copy of the event, changed to ACTION_CANCEL, makes the list drop its
                        // pressed row and scroll tracking before this view takes over the gesture.
                        MotionEvent cancel = MotionEvent.obtain(ev);
                        cancel.setAction(MotionEvent.ACTION_CANCEL);
                        super.dispatchTouchEvent(cancel);
                        cancel.recycle();
                    } else if (!atTop() || y < startY) {
                        startY = y;
                    }
                }
                if (pulling) {
                    // Half the travel since the pull began, clamped at 0: 150 px of travel gives a
                    // 75 px offset.
                    pullDistance = (int) Math.max(0, (y - startY) / 2);
                    invalidate();
                    return true;
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (pulling) {
                    pulling = false;
                    if (pullDistance >= headerHeight) {
                        refreshing = true;
                        // refreshing is set before the callback, so a listener that calls
                        // onRefreshComplete synchronously clears it straight away.
                        refreshListener.onRefresh(this);
                    }
                    // The drag offset snaps back to 0 on release whether or not a refresh started.
                    pullDistance = 0;
                    invalidate();
                    return true;
                }
                break;
        }
        return super.dispatchTouchEvent(ev);
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        // Children are shifted only while dragging; during a refresh they draw in place, and the
        // band is painted over their top headerHeight pixels.
        int offset = pulling ? pullDistance : 0;
        if (offset > 0) {
            canvas.save();
            canvas.translate(0, offset);
            super.dispatchDraw(canvas);
            canvas.restore();
        } else {
            super.dispatchDraw(canvas);
        }
        if (offset > 0 || refreshing) {
            int band = refreshing ? headerHeight : offset;
            String text;
            if (refreshing) {
                text = "正在刷新...";
                canvas.drawRect(0, 0, getWidth(), band, bgPaint);
            } else {
                // The hint changes to 松开刷新 once the offset reaches headerHeight, the same test the
                // release uses.
                text = offset >= headerHeight ? "松开刷新" : "下拉刷新";
            }
            if (lastTime != null) {
                // The last update time is added in MM-dd HH:mm form only when one has been set.
                text += "  最后更新 " + new SimpleDateFormat("MM-dd HH:mm", Locale.CHINA).format(lastTime);
            }
            // Putting the baseline at band/2 plus a third of the text size roughly centers the
            // text vertically in the band.
            canvas.drawText(text, getWidth() / 2f, band / 2f + textPaint.getTextSize() / 3, textPaint);
        }
    }
}
