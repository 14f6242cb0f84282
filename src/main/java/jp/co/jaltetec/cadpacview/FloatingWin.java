package jp.co.jaltetec.cadpacview;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.PopupWindow;

/**
 * Floating windows over the drawing view: the text entry of the text and comment tools, and the
 * magnifier that shows while a finger places a point.
 */
public class FloatingWin {

	/**
	 * テキスト入力用View: an EditText with an OK button at a point of the drawing view; OK hands
	 * the text to the core.
	 */
	public static class FloatingEditView {

		private ActCADPACView mAct = null;
		private PopupWindow mPopup = null;
		private EditText mEdit = null;

		public FloatingEditView(ActCADPACView act) {
			mAct = act;
		}

		/** Shows the entry at the view point (x, y); false when the point lies outside the view. */
		public boolean setPos(double x, double y) {
			View anchor = mAct.cadView;
			// For a point outside the view, no popup is made or moved.
			if (x < 0 || y < 0 || x >= anchor.getWidth() || y >= anchor.getHeight()) {
				return false;
			}

			int[] loc = new int[2];
			// Popup positions are window coordinates, so the view point is offset by the view's
			// place in the window.
			anchor.getLocationInWindow(loc);
			// The popup is built once; later calls only move it. In update, -1 for the width and
			// height keeps the current size.
			if (mPopup == null) {
				LinearLayout layout = new LinearLayout(mAct);
				layout.setBackgroundResource(R.drawable.floating_editview_selector);
				mEdit = new EditText(mAct);
				mEdit.setSingleLine(true);
				mEdit.setMinWidth(BaseActivity.dipToPixel(120));
				Button btnOk = new Button(mAct);
				btnOk.setText(R.string.str_btn_ok);
				btnOk.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						// An empty text adds nothing and the entry stays open.
						mAct.getCore().SetText(mEdit.getText().toString());
					}
				});
				layout.addView(mEdit);
				layout.addView(btnOk);
				// The popup is focusable so that the EditText can take keyboard input.
				mPopup = new PopupWindow(layout, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
				// With TOP|LEFT gravity, (x, y) is the popup's top-left corner.
				mPopup.showAtLocation(anchor, Gravity.TOP | Gravity.LEFT, loc[0] + (int) x, loc[1] + (int) y);
			} else {
				mPopup.update(loc[0] + (int) x, loc[1] + (int) y, -1, -1);
			}
			return true;
		}

		/**
		 * Destroy can be called again safely. The next setPos then builds a new popup.
		 */
		public void Destroy() {
			if (mPopup != null) {
				mPopup.dismiss();
			}
			mPopup = null;
		}
	}

	/**
	 * 画面拡大用View: a small popup beside the finger whose cadMiniView shows a part of the
	 * drawing enlarged.
	 */
	public static class FloatingPortView implements AppCADPACView.getDataListener {

		public boolean mIsShow = false;
		public boolean mIsSetLastPoint = false;
		public PointF mLastPoint = new PointF();
		public CADPACView cadMiniView = null;

		private ActCADPACView mAct = null;
		private PopupWindow mPopup = null;
		private RectF mArea = new RectF();
		private Bitmap mBmp = null;

		public FloatingPortView(ActCADPACView act) {
			mAct = act;
		}

		/** Opens the magnifier on the half of the drawing view away from ptCenter, showing rcArea. */
		public void show(PointF ptCenter, RectF rcArea) {
			// The rect's values are copied, so later changes to the caller's rect do not move the
			// magnified area.
			mArea.set(rcArea);
			final int size = BaseActivity.dipToPixel(120);
			final int margin = BaseActivity.dipToPixel(8);

			cadMiniView = new CADPACView(mAct);
			cadMiniView.setGetDataListener(this);
			FrameLayout frame = new FrameLayout(mAct);
			frame.addView(cadMiniView, new FrameLayout.LayoutParams(size, size));
			ImageButton btnExit = new ImageButton(mAct);
			btnExit.setImageResource(R.drawable.floating_portview_exit);
			btnExit.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					Destroy();
				}
			});
			frame.addView(btnExit, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.RIGHT));

			View anchor = mAct.cadView;
			int[] loc = new int[2];
			anchor.getLocationInWindow(loc);
			// The popup goes to the half opposite the finger. For example, with a 1080 px view,
			// size 360 and margin 24, a finger at x 300 puts the popup at x 696 (1080 − 360 − 24),
			// and a finger at x 700 puts it at x 24.
			int x = (ptCenter.x < anchor.getWidth() / 2) ? anchor.getWidth() - size - margin : margin;
			// The popup is not focusable, so the window behind keeps input focus.
			mPopup = new PopupWindow(frame, size, size, false);
			mPopup.showAtLocation(anchor, Gravity.TOP | Gravity.LEFT, loc[0] + x, loc[1] + margin);
			mIsShow = true;
		}

		public void Destroy() {
			if (mPopup != null) {
				mPopup.dismiss();
			}
			mPopup = null;
			mIsShow = false;
		}

		/** The rcArea part of the drawing, centred on mLastPoint once it is set, scaled to the mini view. */
		@Override
		public Bitmap getDraw() {
			// The bitmap is reused and rebuilt only when the mini view's size changes.
			// createBitmap throws for a zero size, so the mini view must be laid out first.
			Bitmap src = mAct.getDraw();
			int w = cadMiniView.getWidth();
			int h = cadMiniView.getHeight();
			if (mBmp == null || mBmp.getWidth() != w || mBmp.getHeight() != h) {
				mBmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
			}
			RectF area = new RectF(mArea);
			if (mIsSetLastPoint) {
				// The area keeps its size and is centred on the last point. For example, a 60×60
				// area with the last point at (200, 150) gives the source (170, 120)–(230, 180).
				area.offsetTo(mLastPoint.x - area.width() / 2, mLastPoint.y - area.height() / 2);
			}
			Rect rcSrc = new Rect();
			// The area is rounded to whole pixels, because drawBitmap takes an integer source
			// rect.
			area.round(rcSrc);
			Canvas canvas = new Canvas(mBmp);
			// Grey shows where the source rect falls outside the drawing, or where there is no
			// drawing yet.
			canvas.drawColor(Color.GRAY);
			if (src != null) {
				// The source rect is stretched to fill the whole mini view. For example, a 60 px
				// area in a 360 px view is enlarged 6 times.
				canvas.drawBitmap(src, rcSrc, new Rect(0, 0, w, h), null);
			}
			return mBmp;
		}

		@Override
		public CADPACViewCore getCore() {
			return mAct.getCore();
		}

		/** The main view renders the drawing that the mini view shows. */
		@Override
		public void render() {
		}

		@Override
		public int getBmpViewHeight() {
			return cadMiniView.getHeight();
		}
	}
}
