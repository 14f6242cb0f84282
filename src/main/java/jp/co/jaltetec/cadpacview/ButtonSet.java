/*
 * Two custom compound buttons. ToolbarButton is a CheckBox that takes a button image by resource
 * id and builds three variants of it. The checked/pressed variant turns every pixel whose red,
 * green and blue are all nonzero to opaque yellow, the disabled variant turns them gray, and the
 * original is the normal variant. The three are combined into a StateListDrawable so the framework
 * switches images with the button's state. ColorRadioButton draws the standard radio button and
 * then paints a rounded swatch in the color last given to setColor.
 */
package jp.co.jaltetec.cadpacview;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.util.AttributeSet;
import android.widget.CheckBox;
import android.widget.RadioButton;

public class ButtonSet {

	public static class ToolbarButton extends CheckBox {

		private int resId = 0;
		/**
		 * Kept so setResId can reach resources for decoding and for building the BitmapDrawables.
		 */
		private Context context = null;

		public ToolbarButton(Context c, AttributeSet attrs) {
			super(c, attrs);
			context = c;
		}

		public ToolbarButton(Context c, AttributeSet attrs, int defStyle) {
			super(c, attrs, defStyle);
			context = c;
		}

		public ToolbarButton(Context c) {
			this(c, null);
		}

		/**
		 * Routes the int overload through the recoloring in setResId. setResId finishes by calling
		 * the Drawable overload, which is not overridden, so this does not recurse.
		 */
		@Override
		public void setButtonDrawable(int resid) {
			setResId(resid);
		}

		protected void setResId(int id) {
			resId = id;

			// resId must name a resource BitmapFactory can decode; the result's width and height
			// are read directly.
			final Bitmap srcBitmap = BitmapFactory.decodeResource(context.getResources(), resId);

			final int width = srcBitmap.getWidth();
			final int height = srcBitmap.getHeight();

			Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
			Bitmap bitmap_disable = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);

			// 黄信号(255,192,0)
			final int yellow = Color.argb(0xff,0xff,0xC0,0);
			final int gray = Color.argb(0xff,0xA8,0xA8,0xA8);
			// Visits every pixel once, writing both derived bitmaps in the same pass. A 48x48 icon
			// costs 2304 getPixel calls.
			for (int y = 0; y < height; y++) {
				for (int x = 0; x < width; x++) {
					final int color = srcBitmap.getPixel(x,y);
					// Alpha is ignored. White (255,255,255) becomes yellow; black and pure red
					// (255,0,0) are copied unchanged. A transparent pixel with nonzero RGB also
					// becomes opaque yellow or gray.
					if (Color.red(color) !=0 && Color.green(color) !=0 && Color.blue(color) !=0) {
						bitmap.setPixel(x,y,yellow);
						bitmap_disable.setPixel(x,y,gray);
					} else {
						bitmap.setPixel(x,y,color);
						bitmap_disable.setPixel(x,y,color);
					}
				}
			}

			// The normal state shows the decoded source bitmap itself, unmodified.
			mBitmapDrawable_normal = new BitmapDrawable(context.getResources(), srcBitmap);
			mBitmapDrawable_checked = new BitmapDrawable(context.getResources(), bitmap);
			mBitmapDrawable_disabled = new BitmapDrawable(context.getResources(), bitmap_disable);

			StateListDrawable sd = addStateDrawable(
					mBitmapDrawable_normal,
					mBitmapDrawable_checked,
					mBitmapDrawable_disabled);

			// Calls the Drawable overload, which installs the state list as the check mark image.
			setButtonDrawable(sd);
		}

		//State定義
		private StateListDrawable addStateDrawable(Drawable normal, Drawable checked, Drawable disabled) {
			// StateListDrawable uses the first entry that matches, so order matters. A checked
			// button that is also disabled shows the yellow image, because the checked entry comes
			// before the disabled one.
			StateListDrawable sd = new StateListDrawable();

			int[] checkedstate = new int[1];
			checkedstate[0] = android.R.attr.state_checked;
			sd.addState(checkedstate, checked);
			int[] pressedstate = new int[1];
			pressedstate[0]= android.R.attr.state_pressed;
			sd.addState(pressedstate, checked);

			int[] disabledstate = new int[1];
			// A negative attribute id matches when that state is absent, so this entry applies
			// whenever the button is not enabled.
			disabledstate[0]=-android.R.attr.state_enabled; // 非アクティブ
			sd.addState(disabledstate, disabled);
			// The empty state set matches anything, so it must be last as the fallback to the
			// normal image.
			sd.addState(new int[0], normal);

			return sd;
		}

		private BitmapDrawable mBitmapDrawable_normal = null;
		private BitmapDrawable mBitmapDrawable_checked = null;
		private BitmapDrawable mBitmapDrawable_disabled = null;
	}



	public static class ColorRadioButton extends RadioButton {

		private int color = 0;

		private RectF colorRect = new RectF();
		private Paint paint = new Paint();

		public ColorRadioButton(Context context) {
			super(context);
		}

		public ColorRadioButton(Context context, AttributeSet attrs) {
			super(context, attrs);
		}

		public ColorRadioButton(Context context, AttributeSet attrs, int defStyle) {
			super(context, attrs, defStyle);
		}

	    /**
	     * Only stores the color; it does not invalidate, so the swatch changes on the next redraw.
	     */
	    void setColor(final int clr) {
	    	color = clr;
	    }

	    @Override
	    protected void onDraw(Canvas canvas) {
	        // The swatch is drawn after the standard radio rendering, so it sits on top of the
	        // text and background.
	        super.onDraw(canvas);

	    	// 色見本部分描画
	        final int sz = BaseActivity.dipToPixel(5);
	    	// With sz = 5 dp, the swatch is inset 10 dp on the left, top and bottom, and 50 dp on
	    	// the right. At density 2 a 300x100 view gives the rect (20,20,200,80) with corner
	    	// radius 10.
	    	colorRect.left = sz * 2;
	    	colorRect.top = sz * 2;
	    	colorRect.right = getWidth() - sz * 10;
	    	colorRect.bottom = getHeight() - sz * 2;
	    	paint.setColor(color);
	    	paint.setAntiAlias(true);
	    	paint.setStyle(Paint.Style.FILL);
	        canvas.drawRoundRect(colorRect, sz, sz, paint);
	    }
	}
}
