package com.dravator.presenter_control;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;

/**
 * Finger drawing surface. Finished strokes are baked into mBitmap and kept in paths and paints for
 * undo, while the stroke in progress lives in mPath and is drawn on top each frame.
 */
public class BoxDrawingView extends View {
    /**
     * A stroke is closed once it holds MAX_PATH_LENGTH - 1 points (12999); the next move then
     * starts a new stroke.
     */
    private int MAX_PATH_LENGTH = 13000;
    private Path mPath;
    private Paint drawPaint, canvasPaint;
    private ArrayList<Path> paths = new ArrayList<>();
    private ArrayList<Paint> paints = new ArrayList<>();
    private ArrayList<PointF> points = new ArrayList<>();
    private boolean traceGet = false;
    private int paintColor = MainActivity.INITIAL_COLOR;
    private Canvas mCanvas;
    private Bitmap mBitmap;
    private MainActivity root;
    //Bezier path stuff
    private PointF mCurrent, mPrevious1, mPrevious2;
    //Where the finger went down, for the settings trigger
    private PointF mDown = new PointF();
    private boolean undoFlag;
    private float currBrushSize, lastBrushSize;

    //For settings menu trigger
    private Handler settingsHand;
    private Runnable settingsRun;

    //Constructor
    public BoxDrawingView(Context context, AttributeSet att){
        super(context, att);

        root = (MainActivity) context;

        //Determines default pen size if none already chosen
        if(currBrushSize == 0) {
            TypedValue outValue = new TypedValue();
            this.getResources().getValue(R.dimen.brush_small, outValue, true);
            currBrushSize = outValue.getFloat();
        }
        lastBrushSize = currBrushSize;

        mPath = new Path();
        drawPaint = new Paint();

        setDrawPaint(paintColor);
        drawPaint.setAntiAlias(true);
        drawPaint.setStrokeWidth(currBrushSize);
        drawPaint.setStyle(Paint.Style.STROKE);
        drawPaint.setStrokeJoin(Paint.Join.ROUND);
        drawPaint.setStrokeCap(Paint.Cap.ROUND);

        canvasPaint = new Paint(Paint.DITHER_FLAG);

        undoFlag = false;

        //Opens the settings menu after a 3 second long press
        settingsRun = root::openSettings;
        settingsHand = new Handler();
    }

    //Constructor
    public BoxDrawingView (Context c){
        this(c, null);
    }

    //Sets the color of the drawing (used for buttons)
    public void setDrawPaint(int col){
        drawPaint.setColor(col);
    }

    public int getDrawPaint(){
        return drawPaint.getColor();
    }

    public void setDrawSize(float size){
        drawPaint.setStrokeWidth(size);
    }

    public float getDrawSize(){
        return drawPaint.getStrokeWidth();
    }

    //Sets up the drawing surface upon view creation
    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);

        //Don't do anything if view has no size
        if(w == 0 && h==0){
            // Zero by zero means no layout yet, so no bitmap is made.
            return;
        }

        //Resize canvas
        mBitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        // A new blank bitmap drops everything drawn so far, which DragAndDrawFragment.clear relies
        // on.
        mCanvas = new Canvas(mBitmap);
    }

    private PointF midPoint(PointF a, PointF b) {
        return new PointF((a.x + b.x) / 2, (a.y + b.y) / 2);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // mBitmap exists only after onSizeChanged has run with a real size.
        canvas.drawBitmap(mBitmap, 0, 0, canvasPaint);
        /*
        The stroke in progress is drawn with software rendering on the
        supplied canvas. mCanvas is the working drawing board of cached paths
         */
        setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        // Right after undo the live path is skipped once, so the rebuilt bitmap shows by itself.
        if(undoFlag){
            undoFlag = false;
        }
        else {
            canvas.drawPath(mPath, drawPaint);
        }
    }

    /**
     * All three Bezier points start at p, so the first quadTo begins at the touch point.
     */
    private void startTouch(PointF p){
        mPrevious2 = p;
        mPrevious1 = p;
        mCurrent = p;
        points.add(p);
        mPath.reset();
        mPath.moveTo(p.x, p.y);
    }

    /**
     * Curves through the previous point to the midpoint of the newest segment. For example,
     * previous (0,0) and current (10,0) end the curve at (5,0).
     */
    private void moveTouch(PointF p){
        mPrevious2 = mPrevious1;
        mPrevious1 = mCurrent;
        mCurrent = p;
        points.add(p);
        PointF c2 = midPoint(mPrevious1,mCurrent);
        mPath.quadTo(mPrevious1.x, mPrevious1.y, c2.x, c2.y);
    }

    /**
     * Copies of the path and paint are stored because mPath and drawPaint are reused for the next
     * stroke. The end point p is not added to the path.
     */
    private void endTouch(PointF p){
        mCanvas.drawPath(mPath, drawPaint);
        paths.add(new Path(mPath));
        paints.add(new Paint(drawPaint));
        mPath.reset();

        //Triggers bytestream function if user is drawing (not path traced)
        //Also manages traceGet boolean (allows for mixed use of client/server
        //during meetings)
        if(!traceGet) {
            // Only locally drawn strokes are sent. A received trace just resets traceGet, so the
            // next local stroke is sent again.
            root.pathToBytes(points);
        }
        else {
            traceGet = false;
        }
        points.clear();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        PointF point = new PointF(event.getX(), event.getY());
        switch(event.getAction()){
            case MotionEvent.ACTION_DOWN:
                // Settings open if the finger stays within 5 px for 3000 ms.
                settingsHand.postDelayed(settingsRun, 3000);
                mDown = point;
                startTouch(point);
                break;
            case MotionEvent.ACTION_MOVE:
                //If user moves, reset timer
                if(Math.abs(mDown.x - point.x) > 5 || Math.abs(mDown.y - point.y ) > 5){
                    settingsHand.removeCallbacks(settingsRun);
                }
                //Because path traces start with a motion event, we can't start using ACTION_DOWN
                if(points.size() == 0) {
                    startTouch(point);
                }
                else if(points.size() >= MAX_PATH_LENGTH - 1){
                    // Closes the stroke and clears points, so the next move enters the startTouch
                    // branch.
                    endTouch(point);
                }
                else {
                    moveTouch(point);
                    invalidate();
                }
                break;
            case MotionEvent.ACTION_UP:
                // Up and cancel both stop the long-press timer; only up commits the stroke.
                settingsHand.removeCallbacks(settingsRun);
                endTouch(point);
                break;
            case MotionEvent.ACTION_CANCEL:
                settingsHand.removeCallbacks(settingsRun);
                // The cancelled stroke is dropped
                points.clear();
                mPath.reset();
                break;
        }
        return true;
    }

    //Allows for a server to send paths to a client for mirrored drawing
    public void drawPath(ArrayList<PointF> path){
        // path needs at least one point. The first goes to startTouch, the last to endTouch and
        // the rest to moveTouch. traceGet keeps the result from being sent back.
        int i;
        traceGet = true;
        startTouch(path.get(0));
        for(i = 1; i< path.size()-1; i++){
            moveTouch(path.get(i));
        }
        endTouch(path.get(path.size() - 1));
    }

    /**
     * Rebuilds the bitmap from the remaining paths, each with the paint it was drawn with.
     */
    public void undo(){
        if(paths.size() > 0) {
            paths.remove(paths.size() - 1);
            paints.remove(paints.size() - 1);
        }

        undoFlag = true;

        mBitmap = Bitmap.createBitmap(getWidth(), getHeight(), Bitmap.Config.ARGB_8888);
        mCanvas = new Canvas(mBitmap);

        if(paths.size() > 0) {
            for (Path p : paths) {
                Paint paint = paints.get(paths.indexOf(p));
                mCanvas.drawPath(p, paint);
            }
        }

        invalidate();
    }

    public void notErase() {
        drawPaint.setXfermode(null);
    }

    public void erase(){
        // CLEAR wipes pixels under the stroke in mBitmap. notErase drops the mode, but alpha stays
        // 0 until setDrawPaint sets a new colour.
        drawPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
        drawPaint.setAlpha(0);
    }

    /**
     * Forgets the undo history only. The bitmap is reset separately, as in
     * DragAndDrawFragment.clear.
     */
    public void clearPath(){
        paths.clear();
        paints.clear();
    }
}
