/*
 * Base screen with a title bar, a content area and a footer that stays hidden until a subclass
 * uses it. onCreate must run first: it removes the window title and loads base_act, and every
 * other instance method looks up views inside that layout. A subclass calls BaseSetContentView to
 * set the three title-bar texts and put its own layout into the content area, and calls
 * AddFootBarView only if it needs a footer. The title and footer containers are found lazily,
 * cached in fields and released in onDestroy. Static helpers convert between dp and pixels using
 * system density and measure a string's size.
 */
package jp.co.jaltetec.cadpacview;

import android.app.Activity;
import android.content.res.Resources;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

//----------------------------------------------------------------------------------------
//	ヘッダ部、フッタ部がある共通の画面クラス。
//	フッタ部表示・非表示：継承元でフッタ部を使用するときのみ表示する
//----------------------------------------------------------------------------------------
public class BaseActivity extends Activity {

	/**
	 * Cached title-bar and footer containers. The getters fill them on first use, and onDestroy
	 * clears them so no view references outlive the activity.
	 */
	private ViewGroup titlebar = null;
	private ViewGroup footbar = null;


	@Override
	protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Android only accepts window features before content is added, so this call has to come
        // before setContentView.
        getWindow().requestFeature(Window.FEATURE_NO_TITLE); // タイトルバーを消す
        setContentView(R.layout.base_act);
	}
	/**
	 * Requires onCreate to have run, because the title views and the content container come from
	 * base_act.
	 */
	public void BaseSetContentView(final int layoutResID, final String strLeft, final String strTitle, final String strRight) {

		getTitleTv().setText(strTitle);
		getLeftBtn().setText(strLeft);
		getRightBtn().setText(strRight);

		ViewGroup lllay = (ViewGroup) findViewById(R.id.content);
		// Clearing the container first means each call replaces the previous screen instead of
		// stacking layouts.
		lllay.removeAllViews();
		lllay.addView(LayoutInflater.from(this).inflate(layoutResID, null));
	}
    @Override
    public void onDestroy() {
		// Each bar is emptied only if it was cached; a bar that was never looked up is left alone.
		if (titlebar != null)
			titlebar.removeAllViews();
		titlebar = null;

		if (footbar != null)
			footbar.removeAllViews();
		footbar = null;
		super.onDestroy();
    }

	//------------------------------------------------------------------------------------
	//	ボタン定義
	//------------------------------------------------------------------------------------

	/** タイトルバーを返す */
	public View getTitleBar() {
		if (titlebar == null)
			titlebar = (ViewGroup) findViewById(R.id.titlebar);
		return titlebar;
	}

	/** フッタ部を返す */
	public View getFootBar() {
		if (footbar == null)
			footbar = (ViewGroup) findViewById(R.id.footbar);
		return footbar;
	}

	/** コンテンツ領域を返す */
	public View getContentView() {
		return findViewById(R.id.content);
	}

	/** コンテンツ領域の高さを返す(フッタ部を除く) */
	public int getContentViewHeight() {
		// A hidden footer counts as zero height. For example, content 1000 px with a visible 120
		// px footer gives 880; with the footer hidden it gives 1000.
		return getContentView().getHeight() - getFootBarHeight();
	}

	/** タイトルバーの高さを返す */
	public int getTitleBarHeight() {
		if (titlebar == null)
			titlebar = (ViewGroup) findViewById(R.id.titlebar);
		return titlebar.getHeight();
	}

	/** フッタバーの高さを返す */
	public int getFootBarHeight() {
		if (footbar == null)
			footbar = (ViewGroup) findViewById(R.id.footbar);
		// Both INVISIBLE and GONE count as 0, so callers get only the space the footer visibly
		// takes.
		return footbar.getVisibility()==View.VISIBLE ? footbar.getHeight() : 0;
	}

	/** フッタバーが表示されているか返す */
	public boolean isVisibleFootbar() {
		return getFootBar().getVisibility()==View.VISIBLE;
	}

	/** フッタバーにレイアウトを挿入する */
	public void AddFootBarView(final int layoutResID) {
		// Reads the footer by id rather than through the cache; it makes the footer visible and
		// replaces its children with the inflated layout.
		ViewGroup llcontent = (ViewGroup) findViewById(R.id.footbar);
		llcontent.setVisibility(View.VISIBLE);
		llcontent.removeAllViews();
		llcontent.addView(LayoutInflater.from(this).inflate(layoutResID, null));
	}

	/** タイトルバーの左ボタンを返す */
    public Button getLeftBtn() {
        return (Button) findViewById(R.id.titlebar_leftbtn);
    }

    /** タイトルバーの右ボタンを返す */
    public Button getRightBtn() {
        return (Button) findViewById(R.id.titlebar_rightbtn);
    }

    /** タイトルバーのタイトル表示部を返す */
    public TextView getTitleTv() {
        return (TextView) findViewById(R.id.titlebar_title);
    }


	//------------------------------------------------------------------------------------
	//	DPI関連関数
	//------------------------------------------------------------------------------------
    /** DPに合わせて書き直す */
    public static int dipToPixel(int dipValue)
    {
		// Uses the system display density, not this activity's resources, so the method can be
		// static.
		float scale =  Resources.getSystem().getDisplayMetrics().density;
		// Adding 0.5 before truncation rounds positive results to the nearest pixel. For example,
		// 5 dp at density 1.5 gives 7.5 + 0.5 = 8.
		int pixel = (int) (dipValue * scale + 0.5);
    	return pixel;
    }

    /** 幅（DP）に合わせて書き直す */
    public static int pixelToDip(int pixelValue)
    {
		float scale =  Resources.getSystem().getDisplayMetrics().density;
		// The inverse of dipToPixel with the same rounding. For example, 10 px at density 1.5
		// gives 6.67 + 0.5 = 7.17, which becomes 7.
		int dip = (int) ((pixelValue * 1.0 / scale) + 0.5);

		return dip;

    }

	//------------------------------------------------------------------------------------
	//	マクロ
	//------------------------------------------------------------------------------------
    public static Point ptGetStringSize(String szText, double dFontHeight)
    {

		// A fresh Paint at the requested text size; no typeface is set, so the default font is
		// measured.
		Paint paint = new Paint();
		paint.setTextSize((float)dFontHeight);

    	Rect rt = new Rect();
		paint.getTextBounds(szText, 0, szText.length(), rt);

		Paint.FontMetrics fmr = paint.getFontMetrics();
		// Width is the tight bounds width plus half the average per-character width; for example,
		// 100 px over 4 chars gives 100 + 12.5 = 112. Height is ceil((descent - top) * 100). For
		// an empty string the extra term is 0/0 = NaN, and the int cast turns the width into 0.
		Point Sz = new Point((int)(rt.width() + rt.width() * 0.5d / szText.length()), (int)Math.ceil((fmr.descent - fmr.top) * 100f)); //  小数部繰り上がり
    	return Sz;
    }
}
