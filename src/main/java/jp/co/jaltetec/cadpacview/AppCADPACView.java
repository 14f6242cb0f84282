/*
 * Holds state shared across activities: the line and string style objects, a native core created
 * on first use, a bitmap the core draws into, and the orientation and size needed to keep the
 * drawing centred across rotations. initLoadApp loads the saved config and sets up the core.
 * initCacheBmp must then set a size before render and getDraw. onSaveJNICore records the screen
 * before a rotation, and onRestoreJNICore re-centres afterwards. Settings persist in the
 * "CADPACViewConfig" preferences, where the stored_magic key marks that a save has happened.
 */
package jp.co.jaltetec.cadpacview;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.PointF;
import android.graphics.Rect;
import android.os.Environment;
import android.util.DisplayMetrics;

import java.io.File;

public class AppCADPACView extends Application {

	/**
	 * Staticメンバ
	 */

	// カレント ディレクトリ
	private static String mCurrentDir = "/jp.co.jaltetec.CADPACView/data";

	/**
	 * インスタンスメンバ
	 */
	public StyleConfig.StringStyle stringStyle = null;
	public StyleConfig.LineStyle lineStyle = null;

	// 現在開かれているFDA/DXFファイルのフルパス
	public String curStrPath = "";
	// CACHE DATA
	private CADPACViewCore jniCore = null;
	private Bitmap bmpCache = null;
	/**
	 * Zero until initCacheBmp sets them.
	 */
	private int nWidth = 0;
	private int nHeight = 0;
	
	/**
	 * Stays -1 until the first save or restore, so the first restore sees an odd difference and
	 * re-centres.
	 */
	public int orientation = -1;    
	public int prev_screenWidth = 0;
	public int prev_screenHeight = 0;

	public AppCADPACView() {
		super();

		stringStyle = new StyleConfig.StringStyle();
		lineStyle = new StyleConfig.LineStyle();
	}

	public static String getCurrentDir() {
		// Returns the data folder on external storage, creating it and the folders above it when
		// missing; returns "" when storage is not mounted. The mkdirs result is not checked.
		if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
			String strPath = Environment.getExternalStorageDirectory().getPath();
			String result = strPath + mCurrentDir;
			File fl = new File( result);
			if(!fl.exists()) {
				fl.mkdirs();
			}
			return result;
		}
		else {
			// アクセス不能の場合
			return "";
		}
	}

	public void initLoadApp(BaseActivity act, String szPath) {

    	// 画面サイズの取得
        DisplayMetrics dm = new DisplayMetrics();
        act.getWindowManager().getDefaultDisplay().getMetrics(dm);
        
        StyleConfig.StringStyle.density = dm.density;

		// APPCONFIGのロード
		LoadConfig();

        // Font ManagerとViewを設定
        getCore().SetVectorFontManager(act.getAssets());
		getCore().setImgViewAndControler(act, null);
		getCore().SetDensity(dm.densityDpi);
		
		return;
	}

	public void initCacheBmp(int width,int height) {
		
		// The old bitmap is recycled before being replaced. ARGB_8888 uses 4 bytes per pixel, so
		// 1080x1920 takes 8,294,400 bytes.
		if(bmpCache != null) {
			 if ( ! bmpCache.isRecycled() ) {
				 bmpCache.recycle();
			}
		}
		bmpCache = null;
		
		nWidth = width;
		nHeight = height;
		
		bmpCache = Bitmap.createBitmap(nWidth,nHeight, Bitmap.Config.ARGB_8888);
		getCore().SetViewRect(nWidth, nHeight);
		getCore().ChangeToCommand(OPTYPE.OPTYPE_MOVEZOOM);
	}
	
	public void render() {
		if(getCore() != null) {
			getCore().DrawHSWithText(nWidth,nHeight);
		}
	}

	public Bitmap getDraw() {
		if(bmpCache == null) {
			// Uses the stored size, so initCacheBmp must first have been called with a positive
			// size; createBitmap rejects zero.
			initCacheBmp(nWidth,nHeight);
		}

		// Returns null when the core reports that drawing failed.
		if(getCore() == null || getCore().getDraw(bmpCache) == false) {
			return null;
		}
		
		return bmpCache;
	}

	public interface getDataListener {
		Bitmap getDraw();
		CADPACViewCore getCore();
		void render();
		int getBmpViewHeight();
	}

	public CADPACViewCore getCore() {
		if(jniCore == null) {
			jniCore = new CADPACViewCore();
		}
		
		return jniCore;
	}

	public void onSaveJNICore(BaseActivity act) {
	    orientation = act.getWindowManager().getDefaultDisplay().getRotation();    
	    prev_screenWidth = act.getContentView().getWidth();
	    prev_screenHeight = act.getContentViewHeight();
	}

	public void onRestoreJNICore(BaseActivity act) {
	    int screenOrientation = act.getWindowManager().getDefaultDisplay().getRotation();    
	    // Rotations are 0 to 3, and an odd difference means portrait and landscape swapped. 1
	    // minus 0 is 1, which re-centres; 2 minus 0 is 0, which only records the new rotation.
	    if ((screenOrientation - orientation) % 2 != 0) {
	        orientation = screenOrientation;
	        Matriz m = getCore().GetMatriz();
	        // The screen length of one paper unit, reused below so the view keeps its zoom.
	        double scale = m.toScreenLength(1);
	        int screenWidth = act.getContentView().getWidth();
	        int screenHeight = act.getContentViewHeight();
	        Rect frame = new Rect();
	        act.getWindow().getDecorView().getWindowVisibleDisplayFrame(frame);
	        // The old screen centre goes through m.toPaperPoint, then through a fresh fmCoord with
	        // only the same scale, giving the point to put at the new centre.
	        PointF centerPt = new PointF(prev_screenWidth / 2.0f, prev_screenHeight / 2.0f);
	        m.toPaperPoint(centerPt);
	        prev_screenWidth = screenWidth;
	        prev_screenHeight = screenHeight;
	        Matriz.fmCoord coord = new Matriz.fmCoord();
	        coord.multiplyScale(scale);
	        centerPt = coord.toScreenPoint(centerPt);
	        PointF matrizPt = new PointF(0, 0);
	        m.toScreenPoint(matrizPt);
	        // The first scroll cancels the screen offset of the origin, and the second moves the
	        // chosen point to the middle of the new screen size.
	        m.Scroll(-matrizPt.x, -matrizPt.y);
	        m.Scroll(screenWidth / 2.0f - centerPt.x, screenHeight / 2.0f - centerPt.y);
	    } else {
	        orientation = screenOrientation;
	    }
	}


	/**
	 * メソッド:APP CONFIG LOAD
	 */
	public void LoadConfig() {
		SharedPreferences preferences = getSharedPreferences("CADPACViewConfig", Context.MODE_PRIVATE);
		int storedPreference = preferences.getInt("stored_magic", -1);

		// SaveConfig writes stored_magic as 0, so -1 means nothing was saved yet and the defaults
		// from init are used.
		if (storedPreference < 0) {
			stringStyle.init();
			lineStyle.init();

			// SAVE CONFIG TO JNI
			setStyleToJniCore();
			return;
		}
		
		lineStyle.lineWidth = preferences.getInt("lineWidth", 3);
		lineStyle.lineType = preferences.getInt("line_Type", 0);
		lineStyle.sLineTerm = preferences.getInt("line_sLineTerm", 0);
		lineStyle.eLineTerm = preferences.getInt("line_eLineTerm", 0);

		int clr = preferences.getInt("line_Color", 0);
		// 0 is read as "not stored", so a colour whose int is 0 keeps the style's current colour.
		if(clr != 0) { lineStyle.setLineColor(clr); }
		
		// Stored in points; SaveConfig writes getFontHeightPoint back under the same key.
		stringStyle.setFontHeight(preferences.getInt("string_FontHeight", 10));	// 単位:P
		
		clr = preferences.getInt("string_Color", 0);
		if(clr != 0) { stringStyle.setFontColor(clr); }
		
		// SAVE CONFIG TO JNI
		setStyleToJniCore();

		return;
	}

	/**
	 * メソッド:APP CONFIG SAVE
	 */
	public void SaveConfig() {

		SharedPreferences sp = getSharedPreferences("CADPACViewConfig",
				Context.MODE_PRIVATE);

		SharedPreferences.Editor edit = sp.edit();
		// ------------
		edit.clear().commit();

		edit.putInt("stored_magic", 0);
		// The width is cast to int, so a fractional width loses its fraction.
		edit.putInt("lineWidth", (int)lineStyle.lineWidth);
		edit.putInt("line_Type",lineStyle.lineType);
		edit.putInt("line_sLineTerm",lineStyle.sLineTerm);
		edit.putInt("line_eLineTerm",lineStyle.eLineTerm);
		edit.putInt("line_Color",lineStyle.getLineColor());

		edit.putInt("string_FontHeight",(int)stringStyle.getFontHeightPoint());
		edit.putInt("string_Color",stringStyle.getFontColor());
		
		// ------------
		edit.commit(); // 変更の適用
	}

	/**
	 * メソッド:STYLE CONFIG SAVE TO JNI
	 */
	public void setStyleToJniCore() {
		
		// Called after every load so the native core draws with the same styles the settings
		// screen shows.
		getCore().setLineStyleValue(lineStyle);
		getCore().setStringStyleValue(stringStyle);
		
	}

}
