package com.dalsanix.cherrymusic.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.PorterDuff;
import android.util.AttributeSet;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.dalsanix.cherrymusic.R;
import com.dalsanix.cherrymusic.utils.LogHelper;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

public class BezierView extends SurfaceView implements SurfaceHolder.Callback, Runnable {

    /**
     * 波线扩散步长（y）
     */
    private static final float MOVE_MAIN_STEP = 20;
    /**
     * 波线扩散步长（y）
     */
    private static final float MOVE_SECOND_STEP = 20;
    /**
     * 波线扩散步长（y）
     */
    private static final float MOVE_THIRD_STEP = 20;

    /**
     * Stroke width in pixels, shared by all three lines; only the alpha differs between them in
     * DrawLines.
     */
    private static final float LINE_STROKE_WIDTH = 4;
    /**
     * Default line color, used when the styled attribute at index 0 is not set.
     */
    private static final int MAIN_LINE_COLOR = Color.rgb(0, 137, 216);
    /**
     * 波线状态 完成
     */
    private static final int WAVE_STATUS_FINISH = 0;
    /**
     * 波线状态 移动
     */
    private static final int WAVE_STATUS_MOVE = 1;
    // 波线运动状态
    private int[] mWaveStatus;
    // 波线当前目标形状的序号
    private int[] mLinesStatus;

    private static final int[] LINE_START_FLAG = new int[]{0, 1, 3};

    /**
     * 容器宽度
     */
    public static int viewWidth;
    /**
     * 容器高度
     */
    public static int viewHeight;

    // 点
    private Point[] mMainLinePoints;
    /**
     * Control points of the second line, drawn at alpha 120; same length and layout as
     * mMainLinePoints.
     */
    private Point[] mSecondFancyPoints;

    /**
     * Control points of the third line, drawn faintest at alpha 60.
     */
    private Point[] mThirdFancyPoints;

    /**
     * Per-line, per-point increment added to the matching control point each frame; setPoints
     * reuses these Point objects and overwrites them with set whenever a new transition begins.
     */
    private Point[][] mStep;
    private SurfaceHolder mSfh;
    private Paint mMainLinePaint;
    /**
     * The thread currently allowed to run the loop; run compares itself against this field, so
     * clearing or replacing it makes an older thread leave its loop.
     */
    private volatile Thread mThread;
    private volatile boolean isRunning;
    private Canvas mCanvas;
    /**
     * The four target shapes, each five points with x from 0 to 1 and y from about -1.1 to 1.1,
     * where y 0 is the vertical center.
     */
    private List<List<Point>> mOriginalList;
    /**
     * Evaluates curves for DrawLines and is also the lock that run holds while updating and
     * drawing a frame.
     */
    private BezierLine mBezier;

    public BezierView(Context context) {
        super(context);
        init(null, 0);
    }

    public BezierView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(attrs, 0);
    }

    public BezierView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(attrs, defStyle);
    }

    private void init(AttributeSet attrs, int defStyle) {
        // Load attributes
        final TypedArray a = getContext().obtainStyledAttributes(
                attrs, R.styleable.BezierView, defStyle, 0);
        // Reads the color at index 0 of the BezierView styleable and falls back to
        // MAIN_LINE_COLOR.
        final int backColor = a.getColor(
                0,
                MAIN_LINE_COLOR);

        a.recycle();

        this.mSfh = this.getHolder();
        this.mSfh.addCallback(this);

        mBezier = new BezierLine();
        mMainLinePaint = new Paint();
        mMainLinePaint.setStyle(Paint.Style.STROKE);
        mMainLinePaint.setStrokeCap(Paint.Cap.ROUND);
        mMainLinePaint.setAntiAlias(true);
        mMainLinePaint.setStrokeWidth(LINE_STROKE_WIDTH);
        mMainLinePaint.setColor(backColor);
        // All lines start in the moving state, so the first frames use the steps computed below,
        // which lead from flat toward each line's starting shape.
        mWaveStatus = new int[3];
        mWaveStatus[0] = WAVE_STATUS_MOVE;
        mWaveStatus[1] = WAVE_STATUS_MOVE;
        mWaveStatus[2] = WAVE_STATUS_MOVE;

        mLinesStatus = new int[3];
        mLinesStatus[0] = LINE_START_FLAG[0];
        mLinesStatus[1] = LINE_START_FLAG[1];
        mLinesStatus[2] = LINE_START_FLAG[2];

        // 每条线5个控制点，首尾固定在y=0
        mOriginalList = new ArrayList<List<Point>>();
        {
            // 线1
            List<Point> points1 = new ArrayList<Point>();
            points1.add(new Point(0f, 0f));
            points1.add(new Point(0.3f, 0.6f));
            points1.add(new Point(0.5f, -0.95f));
            points1.add(new Point(0.8f, 0.95f));
            points1.add(new Point(1, 0f));
            mOriginalList.add(points1);
            // 线2
            List<Point> points2 = new ArrayList<Point>();
            points2.add(new Point(0f, 0f));
            points2.add(new Point(0.4f, 1.1f));
            points2.add(new Point(0.7f, -1.1f));
            points2.add(new Point(0.9f, 0f));
            points2.add(new Point(1, 0f));
            mOriginalList.add(points2);
            // 线3
            List<Point> points3 = new ArrayList<Point>();
            points3.add(new Point(0f, 0f));
            points3.add(new Point(0.3f, -0.6f));
            points3.add(new Point(0.5f, 0.95f));
            points3.add(new Point(0.9f, -0.95f));
            points3.add(new Point(1, 0f));
            mOriginalList.add(points3);

            // 线4
            List<Point> points4 = new ArrayList<Point>();
            points4.add(new Point(0f, 0f));
            points4.add(new Point(0.4f, -1.1f));
            points4.add(new Point(0.6f, 1.1f));
            points4.add(new Point(0.9f, 0f));
            points4.add(new Point(1, 0f));
            mOriginalList.add(points4);
        }

        // Every shape has the same number of points, so the size of shape 0 sets the length of all
        // point and step arrays.
        mStep = new Point[3][mOriginalList.get(0).size()];
        int count = mOriginalList.get(0).size();

        mMainLinePoints = new Point[count];
        mSecondFancyPoints = new Point[count];
        mThirdFancyPoints = new Point[count];

        // Each line starts flat, with the x of its first shape and y 0, and a y-only step of one
        // twentieth of the target. For example, main line point 1 targets y 0.6, so its step is
        // 0.03 and it arrives after about 20 frames.
        for (int i = 0; i < count; i++) {
            List<Point> pointsMain = mOriginalList.get(0);
            Point tempPointMain = pointsMain.get(i);
            mStep[0][i] = new Point(0, tempPointMain.y / MOVE_MAIN_STEP);
            mMainLinePoints[i] = new Point(tempPointMain.x, 0);

            List<Point> pointsSecond = mOriginalList.get(1);
            Point tempPointSecond = pointsSecond.get(i);
            mStep[1][i] = new Point(0, tempPointSecond.y / MOVE_SECOND_STEP);
            mSecondFancyPoints[i] = new Point(tempPointSecond.x, 0);

            List<Point> pointsThird = mOriginalList.get(3);
            Point tempPointThird = pointsThird.get(i);
            mStep[2][i] = new Point(0, tempPointThird.y / MOVE_THIRD_STEP);
            mThirdFancyPoints[i] = new Point(tempPointThird.x, 0);
        }

        // Places the surface above the window and makes it translucent, so the areas DrawLines
        // clears to transparent show what lies beneath.
        this.setZOrderOnTop(true);
        this.getHolder().setFormat(PixelFormat.TRANSLUCENT);
        this.isRunning = false;

    }

    /**
     * Advances line lineNum (0, 1 or 2; larger values do nothing) by one frame. In the finish
     * state it computes new steps from the previous shape to the current target and takes the
     * first step. In the move state it takes one step and snaps points that reached their target;
     * once every inner point is there, it advances the target index and marks the line finished.
     */
    private void setPoints(int lineNum) {
        if (lineNum > 2) {
            return;
        }

        Point[] ponits = null;
        float MOVE_STEP = 1;
        switch (lineNum) {
            case 0:
                ponits = mMainLinePoints;
                MOVE_STEP = MOVE_MAIN_STEP;
                break;
            case 1:
                ponits = mSecondFancyPoints;
                MOVE_STEP = MOVE_SECOND_STEP;
                break;
            case 2:
                ponits = mThirdFancyPoints;
                MOVE_STEP = MOVE_THIRD_STEP;
                break;
        }

        // The previous shape wraps around the list: with target index 0 and four shapes, (0 + 4 -
        // 1) % 4 gives shape 3.
        List<Point> currentLineList = mOriginalList.get(mLinesStatus[lineNum]);
        List<Point> lastLineList = mOriginalList
                .get((mLinesStatus[lineNum] + mOriginalList.size() - 1) % mOriginalList.size());

        if (mWaveStatus[lineNum] == WAVE_STATUS_FINISH) {
            mWaveStatus[lineNum] = WAVE_STATUS_MOVE;

            // Only indices 1 to length - 2 move; the end points keep x 0 and x 1 with y 0, so
            // every curve is pinned at the left and right edges.
            if (ponits != null)
                for (int i = 1; i < ponits.length - 1; i++) {
                    Point tempPoint = currentLineList.get(i);
                    Point tempLastPoint = lastLineList.get(i);
                    // Splits the distance between shapes into MOVE_STEP equal steps. From shape 0
                    // to shape 1, point 1 goes from (0.3, 0.6) to (0.4, 1.1), so its step is
                    // (0.005, 0.025).
                    mStep[lineNum][i].set((tempPoint.x - tempLastPoint.x) / MOVE_STEP,
                            (tempPoint.y - tempLastPoint.y) / MOVE_STEP);
                    ponits[i].add(mStep[lineNum][i]);
                }
        } else if (mWaveStatus[lineNum] == WAVE_STATUS_MOVE) {
            boolean fin = true;
            if (ponits != null)
                for (int i = 1; i < ponits.length - 1; i++) {
                    ponits[i].add(mStep[lineNum][i]);
                    Point tempPoint = currentLineList.get(i);
                    // True while the point still lies short of its target on an axis it moves
                    // along; a point whose step is zero on both axes counts as arrived at once.
                    if ((mStep[lineNum][i].y > 0 && ponits[i].y < tempPoint.y)
                            || (mStep[lineNum][i].y < 0 && ponits[i].y > tempPoint.y)
                            || (mStep[lineNum][i].x > 0 && ponits[i].x < tempPoint.x)
                            || (mStep[lineNum][i].x < 0 && ponits[i].x > tempPoint.x)) {
                        fin = false;
                        // In this branch one axis may still be short while the other has already
                        // passed its target, so the axis that passed is clamped to the target.
                        if ((mStep[lineNum][i].y > 0 && ponits[i].y > tempPoint.y)
                                || (mStep[lineNum][i].y < 0 && ponits[i].y < tempPoint.y)) {
                            ponits[i].y = tempPoint.y;
                        }
                        if ((mStep[lineNum][i].x > 0 && ponits[i].x > tempPoint.x)
                                || (mStep[lineNum][i].x < 0 && ponits[i].x < tempPoint.x)) {
                            ponits[i].x = tempPoint.x;
                        }
                    } else {
                        // The point has reached or passed its target on every moving axis, so it
                        // is set exactly to the target, which removes float error left from adding
                        // the step about twenty times.
                        ponits[i].set(tempPoint);
                    }
                }
            // Advancing modulo the list size cycles the target through shapes 0, 1, 2, 3 and back
            // to 0; the finish state makes the next call compute steps toward the new target.
            if (fin) {
                mLinesStatus[lineNum]++;
                mLinesStatus[lineNum] %= mOriginalList.size();
                mWaveStatus[lineNum] = WAVE_STATUS_FINISH;
            }
        }
    }

    @Override
    public void run() {
        LogHelper.trace("bezier run");
        // The identity check lets an older thread exit when stopWave clears mThread or startWave
        // replaces it, even if isRunning is true again.
        while (isRunning && Thread.currentThread() == mThread) {
            // Updates all three lines and draws them as one unit while holding the lock on
            // mBezier.
            synchronized (mBezier) {
                setPoints(0);
                setPoints(1);
                setPoints(2);
                DrawLines();
            }

            try {
                // About 30 ms between frames, plus update and draw time; an interrupt only prints
                // the stack trace, and the loop goes on.
                Thread.sleep(30);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Starts a new animation thread only when none is marked running; calls made while it runs do
     * nothing.
     */
    public void startWave() {
        if (!isRunning) {
            LogHelper.trace("bezier start wave");
            isRunning = true;
            mThread = new Thread(this);
            mThread.start();
        }
    }

    /**
     * Clears the flag and the thread reference; the running thread finishes its current frame and
     * sleep, then fails the loop check.
     */
    public void stopWave() {
        LogHelper.trace("bezier stop wave");
        isRunning = false;
        mThread = null;
    }

    class BezierLine {
        /**
         * Evaluates a Bezier curve of degree points.length - 1 at t as the Bernstein-weighted sum
         * of the control points. For five points at t = 0.5 the weights are 1/16, 4/16, 6/16, 4/16
         * and 1/16; at t = 0 all weight falls on the first point, because Math.pow(0, 0) is 1.
         */
        public Point GetBezierPoint(float t, Point[] points) {
            float x_p = 0f, y_p = 0f;
            int count = points.length;
            for (int i = 0; i < count; i++) {
                float weight = bernstein(count - 1, i, t);
                x_p += points[i].x * weight;
                y_p += points[i].y * weight;
            }
            return new Point(x_p, y_p);
        }

        /**
         * Bernstein basis value C(n, i) * u^i * (1 - u)^(n - i).
         */
        private float bernstein(int n, int i, float u) {
            return (float) (binomial(n, i) * Math.pow(u, i) * Math.pow(1 - u, n - i));
        }

        /**
         * C(n, i) computed from factorials; for n = 4 and i = 2 this is 24 / (2 * 2) = 6.
         */
        private float binomial(int n, int i) {
            float numerator = factorial(n);
            float denominator = factorial(i) * factorial(n - i);
            return numerator / denominator;
        }

        /**
         * Product of 1 to n, kept in an int; 0 and 1 both give 1, and with five control points n
         * is at most 4.
         */
        private float factorial(int n) {
            int i = 1;
            for (int k = 1; k <= n; k++) {
                i *= k;
            }
            return i;
        }
    }

    @Override
    public void surfaceCreated(SurfaceHolder surfaceHolder) {
        // Stores the size in static fields shared by every instance, which DrawLines uses to scale
        // normalized points to pixels.
        viewWidth = this.getWidth();
        viewHeight = this.getHeight();
    }

    @Override
    public void surfaceChanged(SurfaceHolder surfaceHolder, int i, int i2, int i3) {

    }

    @Override
    public void surfaceDestroyed(SurfaceHolder surfaceHolder) {
        // Stops the render loop; mThread stays set, but startWave checks only isRunning, so a
        // later call starts a new thread.
        isRunning = false;
    }

    /**
     * Draws one frame: it clears the surface to transparent, then strokes the third, second and
     * main lines in that order with alpha 60, 120 and 255, so the opaque main line lies on top.
     */
    private void DrawLines() {
        try {
            // lockCanvas can return null, for example when the surface is not ready; in that case
            // nothing is drawn or posted.
            mCanvas = mSfh.lockCanvas();
            if (mCanvas != null) {
                mCanvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
                final Path path1 = new Path();
                {
                    Point tempPoint = mBezier.GetBezierPoint(0, mThirdFancyPoints);
                    // Maps normalized points to pixels: x times width, and y from -1..1 to
                    // 0..height via (y + 1) * height / 2. With height 200, y 0.6 lands at 160 and
                    // y 0 at the center, 100.
                    path1.moveTo(tempPoint.x * viewWidth,
                            (tempPoint.y + 1) * viewHeight / 2);

                    // Samples the curve in steps of 0.01 and joins the samples with straight
                    // segments; the explicit t = 1 point afterwards makes the path reach the right
                    // end, since the float sum may stop just short of 1.
                    for (float t = 0; t < 1; t += 0.01f) {
                        tempPoint = mBezier.GetBezierPoint(t, mThirdFancyPoints);
                        path1.lineTo(tempPoint.x * viewWidth,
                                (tempPoint.y + 1) * viewHeight / 2);
                    }

                    tempPoint = mBezier.GetBezierPoint(1, mThirdFancyPoints);
                    path1.lineTo(tempPoint.x * viewWidth,
                            (tempPoint.y + 1) * viewHeight / 2);

                    mMainLinePaint.setAlpha(60);
                    mCanvas.drawPath(path1, mMainLinePaint);
                }

                final Path path2 = new Path();
                {
                    Point tempPoint = mBezier.GetBezierPoint(0, mSecondFancyPoints);
                    path2.moveTo(tempPoint.x * viewWidth,
                            (tempPoint.y + 1) * viewHeight / 2);

                    for (float t = 0; t < 1; t += 0.01f) {
                        tempPoint = mBezier.GetBezierPoint(t, mSecondFancyPoints);
                        path2.lineTo(tempPoint.x * viewWidth,
                                (tempPoint.y + 1) * viewHeight / 2);
                    }

                    tempPoint = mBezier.GetBezierPoint(1, mSecondFancyPoints);
                    path2.lineTo(tempPoint.x * viewWidth,
                            (tempPoint.y + 1) * viewHeight / 2);
                    mMainLinePaint.setAlpha(120);
                    mCanvas.drawPath(path2, mMainLinePaint);
                }

                final Path path3 = new Path();
                {
                    Point tempPoint = mBezier.GetBezierPoint(0, mMainLinePoints);
                    path3.moveTo(tempPoint.x * viewWidth,
                            (tempPoint.y + 1) * viewHeight / 2);

                    for (float t = 0; t < 1; t += 0.01f) {
                        tempPoint = mBezier.GetBezierPoint(t, mMainLinePoints);
                        path3.lineTo(tempPoint.x * viewWidth,
                                (tempPoint.y + 1) * viewHeight / 2);
                    }

                    tempPoint = mBezier.GetBezierPoint(1, mMainLinePoints);
                    path3.lineTo(tempPoint.x * viewWidth,
                            (tempPoint.y + 1) * viewHeight / 2);
                    mMainLinePaint.setAlpha(255);
                    mCanvas.drawPath(path3, mMainLinePaint);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // Posts only a canvas that was actually locked, including when drawing threw, so the
            // surface is not left locked.
            if (mCanvas != null && mSfh != null) {
                mSfh.unlockCanvasAndPost(mCanvas);
            }
        }
    }

    /**
     * Mutable 2D point used both as a control point and as a step vector; add and set change it in
     * place.
     */
    public static class Point {
        public float x;
        public float y;

        public Point(float x, float y) {
            this.x = x;
            this.y = y;
        }

        public void add(Point p) {
            this.x += p.x;
            this.y += p.y;
        }

        public void set(float xp, float yp) {
            this.x = xp;
            this.y = yp;
        }

        public void set(Point p) {
            this.x = p.x;
            this.y = p.y;
        }

        @Override
        public String toString() {
            return "(" + this.x + ", " + this.y + ")";
        }

        /**
         * 按x升序排序的比较器
         */
        public static final Comparator<Point> X_COMPARATOR = new Comparator<Point>() {

            @Override
            public int compare(Point point1, Point point2) {
                // Orders by x scaled by 1000 and cut to an int, so x values closer than 0.001
                // compare as equal.
                return (int) (point1.x * 1000 - point2.x * 1000);
            }
        };
    }
}
