/*
 * A freehand drawing layer: touch input builds a smoothed Path that is drawn step by step onto an
 * offscreen bitmap, and onDraw copies that bitmap to the screen. A stroke may only start inside
 * the on-screen area of the image shown by the ImageView passed to setRestrictView, so that view
 * must be set before the first touch. The offscreen bitmap and canvas are created on the first
 * onDraw, which must happen before moves, undo or reset. Each finished stroke is stored with its
 * own Paint so undo can rebuild the bitmap. applyToBitmap maps the drawing onto a copy of a given
 * image and then clears it.
 */
package com.teldelin.imageprocess;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PathMeasure;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import java.util.ArrayList;
import java.util.List;

public class DoodleView extends View {

    /**
     * Starting width in pixels; setStrokeWidth changes the current stroke's paint, and touchUp
     * copies that paint, so the new width also carries over to later strokes.
     */
    private static final float DEFAULT_STROKE_WIDTH = 5;

    private Bitmap mBitmap;
    private Canvas mCanvas;
    private Path mPath;
    private Paint mBitmapPaint;// 画布的画笔
    private Paint mPaint;// 真实的画笔
    private float mX, mY;//临时点坐标
    /**
     * Minimum movement in either axis before a point is added; a move from (10,10) to (12,13) is
     * ignored, one to (14,10) is kept.
     */
    private static final float TOUCH_MOVE_THRESHOLD = 4;

    /**
     * Finished strokes, oldest first; undo replays all but the last one onto a blank bitmap.
     */
    private List<DoodlePath> mDoodlePaths;
    private ImageView mRestrictView;

    /**
     * Screen-coordinate bounds of the displayed image, computed on the first touch and then
     * cached, so later layout or image changes are not reflected.
     */
    private Rect mRestrictRect;

    public DoodleView(Context context) {
        super(context);
        init();
    }

    public DoodleView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public DoodleView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        mPaint = new Paint();
        mPaint.setAntiAlias(true);
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setStrokeJoin(Paint.Join.ROUND);
        mPaint.setStrokeCap(Paint.Cap.SQUARE);
        mPaint.setStrokeWidth(DEFAULT_STROKE_WIDTH);

        mPath = new Path();

        mBitmapPaint = new Paint(Paint.DITHER_FLAG);
        mBitmapPaint.setAntiAlias(true);

        mDoodlePaths = new ArrayList<>();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Width and height are only known after layout, so the bitmap is made here rather than in
        // init.
        if (mBitmap == null || mCanvas == null) {
            mBitmap = Bitmap.createBitmap(getWidth(), getHeight(), Bitmap.Config.ARGB_8888);
            mCanvas = new Canvas(mBitmap);
        }
        canvas.drawBitmap(mBitmap, 0, 0, mBitmapPaint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        float x = event.getX();
        float y = event.getY();
        // Raw coordinates are screen-based to match mRestrictRect, while x and y are view-local
        // and feed the path.
        int rawX = (int) event.getRawX();
        int rawY = (int) event.getRawY();
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // Returning false for a down event outside the image means the view does not
                // receive the rest of that gesture.
                if(!checkInRestrictRect(rawX, rawY)) {
                    return false;
                }
                touchDown(x, y);
                break;
            case MotionEvent.ACTION_MOVE:
                // Moves outside the image are dropped but the stroke goes on; when the finger
                // comes back, quadTo joins from the last accepted point.
                if(checkInRestrictRect(rawX, rawY)) {
                    touchMove(x, y);
                }
                break;
            case MotionEvent.ACTION_UP:
                touchUp(x, y);
                break;
            default:
                break;
        }
        return true;
    }

    private boolean checkInRestrictRect(int x, int y) {
        if(mRestrictRect == null) {
            initRestrictRect();
        }
        return mRestrictRect.contains(x, y);
    }

    /**
     * values[0] and values[4] are the image matrix's x and y scale, and the image is taken as
     * centred; e.g. drawable 400x300, scale 2, view 1000x800 at screen (0,100) gives 800x600 and
     * rect (100,200,900,800).
     */
    private void initRestrictRect() {
        int[] location = new int[2];
        mRestrictView.getLocationOnScreen(location);
        Rect bounds = mRestrictView.getDrawable().getBounds();
        float[] values = new float[10];
        mRestrictView.getImageMatrix().getValues(values);
        float imgWidth = bounds.width() * values[0];
        float imgHeight = bounds.height() * values[4];
        float left = location[0] + (mRestrictView.getWidth() - imgWidth) / 2;
        float top = location[1] + (mRestrictView.getHeight() - imgHeight) / 2;
        float right = left + imgWidth;
        float bottom = top + imgHeight;
        mRestrictRect = new Rect((int) left, (int) top, (int) right, (int) bottom);
    }

    private void touchUp(float x, float y) {
        // A path of length zero has no segments, so taps and tiny drags create no undo entry.
        if (new PathMeasure(mPath, false).getLength() > 0) { // a tap draws nothing
            mDoodlePaths.add(new DoodlePath(mPath, mPaint));
        }
        // A fresh Path and a copied Paint keep the stored DoodlePath unchanged when later strokes
        // or setPaintColor/setStrokeWidth modify the current ones.
        mPath = new Path();
        mPaint = new Paint(mPaint);
    }

    private void touchMove(float x, float y) {
        float dltX = Math.abs(x - mX);
        float dltY = Math.abs(y - mY);
        if (dltX >= TOUCH_MOVE_THRESHOLD || dltY >= TOUCH_MOVE_THRESHOLD) {
            // The previous point is the control point and the midpoint is the end, which smooths
            // corners; from (0,0) to (10,4) the curve ends at (5,2).
            mPath.quadTo(mX, mY, (x + mX) / 2, (y + mY) / 2);
            mX = x;
            mY = y;

            // Draws the whole path so far on each move, so earlier segments of the stroke are
            // painted again.
            mCanvas.drawPath(mPath, mPaint);
            invalidate();
        }
    }

    private void touchDown(float x, float y) {
        mPath.moveTo(x, y);
        mX = x;
        mY = y;
    }

    public void setStrokeWidth(float width) {
        mPaint.setStrokeWidth(width);
    }

    public void setPaintColor(int color) {
        mPaint.setColor(color);
    }

    public void setRestrictView(ImageView iv) {
        mRestrictView = iv;
    }

    /**
     * Clears to a fresh bitmap, drops the newest stroke and redraws the rest; with no strokes it
     * only clears.
     */
    public void undo() {
        mBitmap = Bitmap.createBitmap(getWidth(), getHeight(), Bitmap.Config.ARGB_8888);
        mCanvas.setBitmap(mBitmap);
        if(mDoodlePaths != null && !mDoodlePaths.isEmpty()) {
            mDoodlePaths.remove(mDoodlePaths.size() - 1);
            for(DoodlePath doodlePath : mDoodlePaths) {
                mCanvas.drawPath(doodlePath.path, doodlePath.paint);
            }
        }
        invalidate();
    }

    public void reset() {
        mBitmap = Bitmap.createBitmap(getWidth(), getHeight(), Bitmap.Config.ARGB_8888);
        mCanvas.setBitmap(mBitmap);
        mDoodlePaths.clear();
        invalidate();
    }

    public int getDoodlePathsSize() {
        return mDoodlePaths.size();
    }

    /**
     * src is the centred region of the doodle bitmap sized like mRestrictRect; with a 1000x800
     * doodle and an 800x600 rect it is (100,100,900,700). For a 1600x1200 image, scale is
     * max(1.6,1.5)=1.6, giving 1280x960 and dst (-160,-120,1440,1080). dst is always imgWidth by
     * imgHeight in size.
     */
    public Bitmap applyToBitmap(Bitmap img) {
        int imgWidth = img.getWidth();
        int imgHeight = img.getHeight();
        Bitmap newImg = Bitmap.createBitmap(imgWidth, imgHeight, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(newImg);
        canvas.drawBitmap(img, 0, 0, null);
        if(mBitmap != null && mBitmapPaint != null) {
            Rect src;
            int tmpWidth = mBitmap.getWidth();
            int tmpHeight = mBitmap.getHeight();
            float srcLeft = (tmpWidth - mRestrictRect.width()) / 2;
            float srcRight = (mRestrictRect.width() + tmpWidth) / 2;
            float srcTop = (tmpHeight - mRestrictRect.height()) / 2;
            float srcBottom = (mRestrictRect.height() + tmpHeight) / 2;
            src = new Rect((int) srcLeft, (int) srcTop, (int) srcRight, (int) srcBottom);
            float scale = Math.max((float) imgWidth / tmpWidth, (float) imgHeight / tmpHeight);
            float scaledWidth = src.width() * scale;
            float scaledHeight = src.height() * scale;
            float left = (scaledWidth - imgWidth) / 2;
            float right = (imgWidth + scaledWidth) / 2;
            float top = (scaledHeight - imgHeight) / 2;
            float bottom = (imgHeight + scaledHeight) / 2;
            Rect dst = new Rect((int) left, (int) top, (int) right, (int) bottom);
            canvas.drawBitmap(mBitmap, src, dst, mBitmapPaint);
        }
        canvas.save(Canvas.ALL_SAVE_FLAG);
        //重置
        reset();
        return newImg;
    }

    /**
     * Holds the path and paint references a finished stroke was drawn with.
     */
    class DoodlePath {
        public Path path;
        public Paint paint;

        public DoodlePath(Path path, Paint paint) {
            this.path = path;
            this.paint = paint;
        }
    }
}
