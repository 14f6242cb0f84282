/*
 * View that shows a bitmap supplied by its data listener and forwards touches to the native
 * drawing core through the listener. The constructor takes the listener from the hosting context.
 * SetFullRefresh asks the listener to render, and onDraw then copies the bitmap at the origin.
 * SetDstRectRefresh instead stretches the existing bitmap into a destination rectangle for a
 * single frame; onDraw clears the flag after that frame. Touch handling packs up to two pointers
 * into an x,y array and keeps a gesture type that is passed to every core call until the gesture
 * ends.
 */
package jp.co.jaltetec.cadpacview;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

public class CADPACView extends View implements View.OnTouchListener {

	// インターフェース
	private AppCADPACView.getDataListener listener = null;

    /**
     * Destination rectangle used only by the one-frame scaled draw.
     */
    private Rect prevRt = null;
    /**
     * Set by SetDstRectRefresh and cleared by onDraw after one scaled frame.
     */
    private boolean mScaleMoveBitmap = false;
    /**
     * 0 for a single-pointer gesture, 2 once a second pointer goes down; reset on pointer-up and
     * cancel.
     */
    private int ntype = 0;


	//----------------------------------------------------------------------------------------
	//	コンストラクタ
	//----------------------------------------------------------------------------------------
	public CADPACView(Context context) {
		this(context, null);
	}

	public CADPACView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public CADPACView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);

		// The hosting context must be an ActCADPACView or this cast throws ClassCastException;
		// setGetDataListener can replace the listener later.
		listener = (ActCADPACView)context;

		// 表示矩形初期化
		prevRt = new Rect(0, 0, 0,0);
        mScaleMoveBitmap = false;

		setWillNotDraw(false);
		setKeepScreenOn(true);
		setOnTouchListener(this);
	}

	/**
	 * Drops the listener. The view must not be drawn or touched afterwards, because drawing and
	 * touch handling call the listener without a null check.
	 */
	public void Destroy() {
		listener = null;
	}

	// データ取得リスナーを設定する
    public void setGetDataListener (AppCADPACView.getDataListener l) {
    	listener = l;
    }

	//----------------------------------------------------------------------------------------
	public final Rect GetViewRect() {

    	// Width comes from this view, but height comes from the listener's bitmap height, not from
    	// the view's own height.
    	return new Rect(0,0,getWidth(),listener.getBmpViewHeight());
	}

    public void SetDstRectRefresh(int l, int t, int w, int h) {
    	// Converts origin plus size into edges. For example, (10, 20, 300, 200) gives the rect
    	// (10,20,310,220).
    	prevRt.set(new Rect(l, t, l + w, t + h));
        mScaleMoveBitmap = true;	//メモリ内にあるビットマップ拡大・縮小・移動

        // Stops ancestors from intercepting the rest of the gesture while the drawing is being
        // panned or zoomed.
        getParent().requestDisallowInterceptTouchEvent(true);
		invalidate();
    }

	/** 表示画面を更新する */
    public void SetFullRefresh() {
    	prevRt.set(GetViewRect());
    	mScaleMoveBitmap = false;
        // The listener renders before invalidate, so the bitmap is already up to date when onDraw
        // copies it.
        listener.render();

        getParent().requestDisallowInterceptTouchEvent(true);
		invalidate();
    }


	//----------------------------------------------------------------------------------------
	//	OnDraw
	//----------------------------------------------------------------------------------------
	@Override
	protected void onDraw(Canvas canvas) {
		// The black fill shows in any area the bitmap does not cover, such as around a shrunken
		// scaled frame.
		super.onDraw(canvas);

		// barのところを黒に
    	canvas.drawColor(Color.BLACK);

		// 表示BitmapをMemoryBitmapに転送
		Bitmap bmp = listener.getDraw();

        // The scaled path runs once per SetDstRectRefresh; any other invalidate draws the bitmap
        // unscaled.
        if (mScaleMoveBitmap) {
    		// An empty destination falls back to the full view rect, which makes the scaled draw a
    		// one-to-one copy.
    		if (prevRt.isEmpty())
    	    	prevRt.set(GetViewRect());
    		// Maps the bitmap region of view size onto prevRt, stretching or shrinking it for this
    		// frame only.
    		canvas.drawBitmap(bmp, GetViewRect(), prevRt, null);
            mScaleMoveBitmap = false;
        } else {
            canvas.drawBitmap(bmp, 0, 0, null);
        }
	}


	//----------------------------------------------------------------------------------------
	// タッチイベント
    //----------------------------------------------------------------------------------------
    @Override
    public boolean onTouch(View v, MotionEvent e) {
    	boolean bRet = false;

		// X, Y座標を取得(同時押し可)
		double[] pt = null;
		// ncount counts values, not pointers, and is capped at 4. One finger gives 2, and three
		// fingers still give 4, so any pointer beyond the second is ignored.
		int ncount = 4;
		if (e.getPointerCount() * 2 < ncount)
			ncount = e.getPointerCount() * 2;
		pt = new double[ncount];
		for (int i = 0; i < ncount / 2; i++) {
			pt[i * 2]		= e.getX(i);
			pt[i * 2 + 1]	= e.getY(i);
		}

		// Masking removes the pointer-index bits, so POINTER_DOWN and POINTER_UP match for any
		// pointer index.
		final int action = e.getAction() & MotionEvent.ACTION_MASK;
		switch(action){
		case MotionEvent.ACTION_DOWN:
		case MotionEvent.ACTION_POINTER_DOWN:

			if (action == MotionEvent.ACTION_DOWN) {
				// A fresh gesture always starts as type 0, even if the previous one ended with
				// type 2.
				ntype = 0;
				listener.getCore().actionDown(pt, ncount, ntype);

			} else {
				// A second finger switches the gesture to type 2, and the following moves are
				// reported with it.
				ntype = 2;
				listener.getCore().actionDown(pt, ncount, ntype);
			}
			bRet = true;
			break;
		case MotionEvent.ACTION_MOVE:
			listener.getCore().actionMove(pt, ncount, ntype);

			bRet = true;
	        break;
		case MotionEvent.ACTION_POINTER_UP:
			// The up event is reported with the current type before the reset, so the remaining
			// finger's moves go out as type 0.
			listener.getCore().actionUp(pt, ncount, ntype);
			ntype = 0;
			bRet = true;

			break;
		case MotionEvent.ACTION_UP:
			// The type is not reset here; the next ACTION_DOWN sets it to 0.
			listener.getCore().actionUp(pt, ncount, ntype);
			bRet = true;

			break;
		case MotionEvent.ACTION_CANCEL:
			listener.getCore().actionCancelled(pt, ncount, ntype);
			ntype = 0;
			bRet = true;
			break;
		}

    	// True for the five handled actions, so the view keeps receiving the rest of the gesture;
    	// false for any other action.
    	return bRet;
    }
}
