/*
 * Draws a 3×3 unlock-pattern grid and turns a finger drag across it into a string of dot numbers.
 * The grid is built once, on the first onDraw, because the view has no size before layout. Each
 * onTouchEvent hit-tests the touch point against the dots, appends newly touched dots to
 * selectedDots in order and marks them pressed. On release, the pattern is scored and sent to the
 * listener. onDraw then paints each dot by its state, joins consecutive selected dots with
 * stretched line bitmaps, and while a drag is in progress can draw a tail from the last dot to the
 * finger.
 */
package carinfo.cjspd.com.carinfo.common.deblockingdot;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;

import carinfo.cjspd.com.carinfo.R;

import java.util.ArrayList;

public class DeblockingDot extends View {

    private static final String TAG = DeblockingDot.class.getSimpleName();
    private Bitmap defaultBitmap;//默认
    private Bitmap errorBitmap;//错误
    private Bitmap pressedBitmap;//选中
    private Bitmap pressedLineBitmap;//选中-线
    private Bitmap errorLineBitmap;//错误-线

    /**
     * Half the default dot bitmap's height. It is both the hit-test radius and the offset that
     * centres each dot bitmap on its point.
     */
    private float radius;
    private Paint paint;
    /**
     * The 3×3 grid in row-major order; it stays null until the first onDraw lays it out.
     */
    private Dot[][] dots;
    private boolean laidOut;

    private float touchX;
    private float touchY;

    /**
     * Distance from the edge of the centred square to the outer row and column centres; init
     * raises it to at least radius.
     */
    private float padding;
    private boolean released;
    private boolean touching;
    private boolean showTail;
    /**
     * Dots in the order they were touched, each at most once; this order becomes the reported
     * pattern.
     */
    private ArrayList<Dot> selectedDots;


    private OnPointChangeListener listener;
    /**
     * One matrix is reused for every segment; drawSegment overwrites it with setScale before each
     * use.
     */
    private Matrix matrix;


    public DeblockingDot(Context context) {
        this(context, null);
    }

    public DeblockingDot(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public DeblockingDot(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        // Only dotPadding is read from XML; if it is absent, padding keeps its field default of 0
        // until init clamps it.
        TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.DeblockingDot);
        int count = typedArray.getIndexCount();
        for (int i = 0; i < count; i++) {
            int index = typedArray.getIndex(i);
            switch (index) {
                case R.styleable.DeblockingDot_dotPadding:
                    padding = typedArray.getDimension(index, TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 0, getResources().getDisplayMetrics()));
                    break;
            }
        }
        typedArray.recycle();

        init();
    }

    private void init() {
        defaultBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.ic_default);
        errorBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.ic_error);
        pressedBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.ic_pressed);
        pressedLineBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.line_pressed);
        errorLineBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.line_error);

        // Integer division: a 75 px tall bitmap gives a radius of 37.
        radius = defaultBitmap.getHeight() / 2;
        paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setAntiAlias(true);
        // Keeps outer dots fully inside the square, e.g. with padding 0 and radius 37 the outer
        // centres sit 37 px from the edge.
        padding = padding < radius ? radius : padding;
        selectedDots = new ArrayList<Dot>();
        matrix = new Matrix();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // getWidth and getHeight are only meaningful after layout, so the grid is built lazily
        // here and only once.
        if (!laidOut) {
            layoutDots();
            laidOut = true;
        }
        drawDots(canvas);
        // Lines are drawn after the dots so segments appear on top of the dot bitmaps.
        drawLines(canvas);
    }

    /// <summary>
    /// 绘制线段
    /// </summary>
    private void drawLines(Canvas canvas) {
        // Segments chain each selected dot to the next; the optional tail goes from the last dot
        // to the current touch point.
        if (selectedDots.size() > 0) {
            Dot from = selectedDots.get(0);
            for (int i = 1; i < selectedDots.size(); i++) {
                Dot to = selectedDots.get(i);
                drawSegment(canvas, from, to);
                from = to;
            }
            if (showTail) {
                drawSegment(canvas, from, new Dot(touchX, touchY));
            }
        }
    }

    /**
     * Rotates the canvas about the start dot so the segment lies along the x axis, then stretches
     * the line bitmap horizontally to the segment length.
     */
    private void drawSegment(Canvas canvas, Dot from, Dot to) {
        float length = (float) Dot.distance(from, to);//线段长度
        float angle = angleBetween(from, to);//线段角度

        canvas.rotate(angle, from.x, from.y);//画布旋转

        // A segment's look follows its start dot's state, so after markError every segment
        // switches to the error bitmap.
        if (from.state == Dot.STATE_PRESSED) {//选中线段
            // Only the width is scaled, e.g. a 300 px segment with a 30 px bitmap gives scale 10;
            // the translate offsets the start by half a bitmap width and centres it vertically on
            // the dot.
            matrix.setScale(length / pressedLineBitmap.getWidth(), 1);
            matrix.postTranslate(from.x - errorLineBitmap.getWidth() / 2, from.y - errorLineBitmap.getHeight() / 2);
            canvas.drawBitmap(pressedLineBitmap, matrix, paint);
        } else {//错误线段
            matrix.setScale(length / errorLineBitmap.getWidth(), 1);
            matrix.postTranslate(from.x - errorLineBitmap.getWidth() / 2, from.y - errorLineBitmap.getHeight() / 2);
            canvas.drawBitmap(errorLineBitmap, matrix, paint);
        }

        // Undoes the rotation so the next segment and later drawing start from an unrotated
        // canvas.
        canvas.rotate(-angle, from.x, from.y);//画布复原
    }

    /// <summary>
    /// 绘制点
    /// </summary>
    private void drawDots(Canvas canvas) {
        for (int i = 0; i < dots.length; i++) {
            for (int j = 0; j < dots[i].length; j++) {
                Dot dot = dots[i][j];
                if (dot.state == Dot.STATE_NORMAL) {
                    // Bitmaps are placed at the centre minus radius so they are centred on the
                    // dot.
                    canvas.drawBitmap(defaultBitmap, dot.x - radius, dot.y - radius, paint);
                } else if (dot.state == Dot.STATE_PRESSED) {
                    canvas.drawBitmap(pressedBitmap, dot.x - radius, dot.y - radius, paint);
                } else if (dot.state == Dot.STATE_ERROR) {
                    canvas.drawBitmap(errorBitmap, dot.x - radius, dot.y - radius, paint);
                }
            }
        }
    }

    /// <summary>
    /// 布局
    /// </summary>
    private void layoutDots() {
        float deltaY = 0;
        float deltaX = 0;
        float width = getWidth();
        float height = getHeight();
        // The grid uses a square with the smaller side, centred on the longer axis, e.g. 1080×1500
        // gives deltaY 210 and a 1080 px square.
        if (height > width) {
            deltaY = (height - width) / 2;
            height = width;
        } else {
            deltaX = (width - height) / 2;
            width = height;
        }
        dots = new Dot[3][3];

        float x1 = deltaX + padding;//x1第一列
        float x2 = deltaX + width / 2;//x2第二列
        float x3 = deltaX + width - padding;//x3第三列

        float y1 = deltaY + padding;//y1第一排
        float y2 = deltaY + height / 2;//y2第二排
        // By this point width and height are equal, so width yields the same bottom row as height
        // would.
        float y3 = deltaY + width - padding;//y3第三排

        dots[0][0] = new Dot(x1, y1);
        dots[0][1] = new Dot(x2, y1);
        dots[0][2] = new Dot(x3, y1);

        dots[1][0] = new Dot(x1, y2);
        dots[1][1] = new Dot(x2, y2);
        dots[1][2] = new Dot(x3, y2);

        dots[2][0] = new Dot(x1, y3);
        dots[2][1] = new Dot(x2, y3);
        dots[2][2] = new Dot(x3, y3);

        // Numbers the dots 1 to 9 row by row; these digits form the pattern string.
        int order = 0;
        for (Dot[] dotRow : dots) {
            for (Dot dot : dotRow) {
                dot.order = ++order;
            }
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {

        Dot touchDot = null;
        touchX = event.getX();
        touchY = event.getY();

        // Both flags are recomputed on every event; the tail only shows when this event sets
        // showTail again.
        released = false;
        showTail = false;

        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // A new press always clears the previous pattern, including an error display.
                reset();
                touchDot = findTouchedDot();
                if (touchDot != null) {
                    touching = true;
                    if (listener != null) {
                        listener.onTouchStateChanged(true);
                    }
                }
                break;
            case MotionEvent.ACTION_UP:
                touching = false;
                released = true;
                break;
            case MotionEvent.ACTION_MOVE:
                // While dragging, a finger between dots shows the tail instead of selecting.
                if (touching) {
                    touchDot = findTouchedDot();
                    if (touchDot == null) {
                        showTail = true;
                    }
                } else {
                    // A drag that began off the grid starts the pattern when it first enters a
                    // dot.
                    touchDot = findTouchedDot();
                    if (touchDot != null) {
                        touching = true;
                        if (listener != null) {
                            listener.onTouchStateChanged(true);
                        }
                    }
                }
                break;
        }

        if (!released && touching && touchDot != null) {
            // Passing over an already selected dot does not repeat it; it only keeps the tail
            // visible.
            if (!selectedDots.contains(touchDot)) {
                touchDot.state = Dot.STATE_PRESSED;
                selectedDots.add(touchDot);
            } else {
                showTail = true;
            }
        }

        if (released) {
            // Patterns of 1–4 dots are shown as errors and reported as null. Zero dots falls to
            // the else branch and reports an empty string. For example, dots 1, 2, 3, 6, 9 report
            // "12369".
            if (selectedDots.size() < 5 && selectedDots.size() > 0) {
                markError();
                if (listener != null) {
                    listener.onPatternComplete(null);
                }
            } else {
                String password = "";
                for (int i = 0; i < selectedDots.size(); i++) {
                    password += selectedDots.get(i).order;
                }
                if (listener != null) {
                    listener.onPatternComplete(password);
                }
            }
        }
        // Requests a redraw after every event so dot states and the tail track the finger.
        postInvalidate();
        // Consuming every event, including a down off the grid, keeps MOVE and UP events coming to
        // this view.
        return true;
    }

    /**
     * Returns selected dots to normal and empties the selection; dots never selected keep their
     * state.
     */
    public void reset() {
        for (int i = 0; i < selectedDots.size(); i++) {
            selectedDots.get(i).state = Dot.STATE_NORMAL;
        }
        selectedDots.clear();
    }

    private void markError() {
        for (int i = 0; i < selectedDots.size(); i++) {
            selectedDots.get(i).state = Dot.STATE_ERROR;
        }
    }

    /// <summary>
    /// 找到触摸点
    /// </summary>
    private Dot findTouchedDot() {
        // A touch must be strictly inside radius; if circles overlap, the last matching dot in
        // row-major order wins.
        Dot dotTouched = null;
        for (int i = 0; i < dots.length; i++) {
            for (int j = 0; j < dots[i].length; j++) {
                Dot dot = dots[i][j];
                if (Dot.isWithin(dot.x, dot.y, touchX, touchY, radius)) {
                    dotTouched = dot;
                }
            }
        }
        return dotTouched;
    }

    /// <summary>
    /// 角度计算
    /// </summary>
    private float angleBetween(Dot from, Dot to) {
        // Returns degrees clockwise from the positive x axis in screen coordinates (y grows
        // downward), as canvas.rotate expects. From (0,0) to (100,100) gives 90 − 45 = 45.
        // Identical points give 0.
        float angle = 0;
        float x1 = from.x;
        float y1 = from.y;
        float x2 = to.x;
        float y2 = to.y;
        if (x1 == x2) {
            if (y1 > y2) {
                angle = 270;
            } else if (y1 < y2) {
                angle = 90;
            }
        } else if (y1 == y2) {
            if (x1 > x2) {
                angle = 180;
            } else if (x1 < x2) {
                angle = 0;
            }
        } else if (x1 > x2) {
            if (y1 < y2) {
                angle = 90 + atan2Degrees(Math.abs(x2 - x1), Math.abs(y2 - y1));
            } else if (y1 > y2) {
                angle = 270 - atan2Degrees(Math.abs(x2 - x1), Math.abs(y2 - y1));
            }
        } else if (x1 < x2) {
            if (y1 > y2) {
                angle = 270 + atan2Degrees(Math.abs(x2 - x1), Math.abs(y2 - y1));
            } else if (y1 < y2) {
                angle = 90 - atan2Degrees(Math.abs(x2 - x1), Math.abs(y2 - y1));
            }
        }
        return angle;
    }

    /// <summary>
    ///  atan2角度计算
    /// </summary>
    private float atan2Degrees(float x, float y) {
        // With the x difference passed first, atan2 measures the angle from the vertical axis,
        // which is why the callers add it to or subtract it from 90 and 270.
        return (float) Math.toDegrees(Math.atan2(x, y));
    }

    /// <summary>
    /// 点绘制状态改变监听器
    /// </summary>
    public void setOnPointChangeListener(OnPointChangeListener listener) {
        this.listener = listener;
    }

    public static class Dot {

        public static int STATE_NORMAL = 0;
        public static int STATE_ERROR = 1;
        public static int STATE_PRESSED = 2;

        public int state;
        /**
         * Set to 1–9 for grid dots; the temporary tail dot keeps 0.
         */
        public int order;
        public float x;
        public float y;

        public Dot(float x, float y) {
            this.x = x;
            this.y = y;
        }

        /**
         * Strict less-than, so a touch exactly radius away is a miss.
         */
        public static boolean isWithin(float dotPosX, float dotPosY, float touchPosX, float touchPosY, float radius) {
            return Math.sqrt((dotPosX - touchPosX) * (dotPosX - touchPosX) + (dotPosY - touchPosY) * (dotPosY - touchPosY)) < radius;
        }

        public static double distance(Dot from, Dot to) {
            return java.lang.Math.sqrt((from.x - to.x) * (from.x - to.x) + (from.y - to.y) * (from.y - to.y));
        }

    }

}
