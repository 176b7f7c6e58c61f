/*
 * Lays out full-screen pages side by side in a horizontal scroller and, when the finger lifts,
 * snaps to the next page, the previous page or the same page, depending on how far the drag went.
 * addPage fills the LinearLayout that must already be the scroller's first child, and it sizes
 * each page to the screen. onTouchEvent compares the scroll position with pageOffset, the pixel
 * start of the current page, and moves both together. A PageChangeListener that is set before
 * pages are added receives the current index and the total after each add and each page change.
 */
package carinfo.cjspd.com.carinfo.common;

import android.content.Context;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;

public class PageView extends HorizontalScrollView
{
    private PageChangeListener pageChangeListener;

    private LinearLayout pageContainer; // 承载页面的容器

    // 一个状态标记，表示是否已经将包含每个页面的容器保存下来
    private boolean initialized;

    // 当前页面的序号
    private int currentPage = 0;

    // 页面总数量
    private int pageCount;

    // 手指滑动的最小距离，大于该值时便滚动到下一个（或上一个）页面，否则缓慢退回到当前页
    private final static int SWIPE_THRESHOLD = 200;

    // 屏幕尺寸，用作每个页面的大小
    private int screenWidth;
    private int screenHeight;

    // 已经滚动的页面像素大小
    private int pageOffset;

    public PageView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        // Only the application context is used here, to read the display size once; every page
        // added later takes this width and height.
        context = context.getApplicationContext();

        DisplayMetrics dm = context.getResources().getDisplayMetrics();

        screenWidth = dm.widthPixels;
        screenHeight = dm.heightPixels;
    }

    public void setPageViewChange(PageChangeListener listener)
    {
        pageChangeListener = listener;
    }

    public void addPage(View view)
    {
        addPage(view, -1);
    }

    public void addPage(View view, int i)
    {
        if (!initialized)
        {
            // The first add caches child 0 as the page container. The cast requires the layout to
            // put a LinearLayout there, so addPage must not be called before inflation has given
            // the scroller that child.
            pageContainer = (LinearLayout) getChildAt(0);
            initialized = true;
        }

        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(screenWidth, screenHeight);
        layoutParams.gravity = Gravity.CENTER;

        // -1 表示插在末尾
        if (i == -1)
        {
            pageContainer.addView(view, layoutParams);
        }
        else
        {
            pageContainer.addView(view, i, layoutParams);
        }

        ++pageCount;

        // 通知监听器页数的变化
        if (pageChangeListener != null)
        {
            // currentPage does not change when a page is added, so adding a third page reports (0,
            // 3).
            pageChangeListener.onPageChanged(currentPage, pageCount);
        }
    }

    public int getPageCount()
    {
        return pageCount;
    }

    private int getBaseScrollX()
    {
        // 实际相对于屏幕的偏移量
        return getScrollX() - pageOffset;
    }

    private void smoothScrollToOffset(int offset)
    {
        smoothScrollTo(pageOffset + offset, 0);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event)
    {
        switch (event.getAction())
        {
            case MotionEvent.ACTION_UP:
                // For example, with screenWidth 1080 on the second page, pageOffset is 1080. A
                // scrollX of 1300 gives 220, which passes the 200 threshold, so the view scrolls
                // to 2160 and pageOffset becomes 2160. A scrollX of 1200 gives 120, so the view
                // snaps back to 1080.
                int baseScrollX = getBaseScrollX();

                // 相对于屏幕宽度的滚动
                if (baseScrollX > SWIPE_THRESHOLD)
                {
                    // 下一页
                    smoothScrollToOffset(screenWidth);
                    pageOffset += screenWidth;

                    // 监听
                    if (currentPage < ((pageCount) - 1))
                    {
                        ++currentPage;

                        if (pageChangeListener != null)
                        {
                            pageChangeListener.onPageChanged(currentPage, pageCount);
                        }
                    }
                }
                else if (baseScrollX > 0)
                {
                    // A drag shorter than the threshold in either direction returns to the start
                    // of the current page.
                    smoothScrollToOffset(0);
                }
                else if (baseScrollX > -SWIPE_THRESHOLD)
                {
                    smoothScrollToOffset(0);
                }
                else
                {
                    smoothScrollToOffset(-screenWidth);
                    pageOffset -= screenWidth;

                    // 监听
                    if (currentPage > 0)
                    {
                        --currentPage;

                        if (pageChangeListener != null)
                        {
                            pageChangeListener.onPageChanged(currentPage, pageCount);
                        }
                    }
                }
                // Returning here without calling the superclass means the scroller's own handling
                // of the up event does not run after the snap has started.
                return true;

            default:
                return super.onTouchEvent(event);
        }
    }

    public interface PageChangeListener
    {
        void onPageChanged(int currentPage, int pageCount);
    }
}
