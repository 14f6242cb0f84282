/*
 * Java wrapper around a native drawing core that is identified by a handle from CADPACViewCoreJNI.
 * Nearly every method forwards to the matching JNI call with that handle; color overloads first
 * convert 0–255 channels to 0–1 floats. The class also owns up to two ARGB_8888 bitmaps used as
 * render targets by DrawHSWithText. One slot, bmp, is paired with a second slot, bmpRevert, so two
 * different sizes, such as portrait and landscape, can each keep a buffer. delete frees both
 * bitmaps and the native handle; finalize calls it, and clearing the handle stops the native
 * teardown from running twice.
 */
package jp.co.jaltetec.cadpacview;

import android.app.Activity;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.PointF;
import android.view.View;

public class CADPACViewCore {
	static {
		// Runs once when the class is initialized, so the native library is loaded before any JNI
		// method of the core is called.
		System.loadLibrary("CADPACView");
	}

	/**
	 * Zero means no native object: it starts at 0 only until a constructor assigns it, and delete
	 * resets it to 0.
	 */
	private long mlHandle = 0; // NCADPACView Code
	/**
	 * Primary render target; its size is kept in g_nWidth and g_nHeight. bmpRevert holds a second
	 * size.
	 */
	private Bitmap bmp = null;
	private Bitmap bmpRevert = null;
	private int g_nWidth = 0;
	private int g_nHeight = 0;
	private int g_nWidthRevert = 0;
	private int g_nHeightRevert = 0;


	/**
	 * Adopts an existing native pointer. DestroyBmp here only resets the size fields, since no
	 * bitmaps exist yet.
	 */
	protected CADPACViewCore(final long cPtr) {
		mlHandle = cPtr;
		DestroyBmp();
	}

	public CADPACViewCore() {
		this(CADPACViewCoreJNI.newHandle());
	}

	public CADPACViewCore(final CADPACViewCore jniCore) {
		// The new native handle is created from the other core's data; bitmaps are not shared, and
		// this copy starts with none.
		this(CADPACViewCoreJNI.newHandleWithData(jniCore.mlHandle));
	}

	@Override
	protected void finalize() {
		delete();
	}

	/**
	 * Synchronized and guarded by the zero check, so explicit and finalizer calls do not tear down
	 * the native object twice. The native data is cleared before the handle is destroyed.
	 */
	public synchronized void delete() {
		DestroyBmp();
		if (mlHandle != 0) {
			CADPACViewCoreJNI.Clear(mlHandle);
			CADPACViewCoreJNI.DestroyHandle(mlHandle);
			mlHandle = 0;
		}
	}

	/** 座標変換を返す */
	public Matriz GetMatriz() {
		// The Matriz receives the raw handle value; after delete that value is 0.
		return new Matriz(mlHandle);
	}

	/** 描画データをクリアする */
	public void Clear() {
		// The bitmaps are dropped too, so the next DrawHSWithText allocates new ones.
		DestroyBmp();
		CADPACViewCoreJNI.Clear(mlHandle);
	}

	/** 描画データがあるか調べる */
	public boolean IsEmpty() {
		return CADPACViewCoreJNI.IsEmpty(mlHandle);
	}

	/** ファイルが修正しているか調べる */
	public boolean IsModified() {
		return CADPACViewCoreJNI.IsModified(mlHandle);
	}

	/** Assetsを指定する */
	public void SetVectorFontManager(final AssetManager assetManager) {
		// No handle is passed, so this setting is not tied to this instance's handle.
		CADPACViewCoreJNI.SetVectorFontManager(assetManager);
	}

	//------------------------------------------------------------------------------------
	//	View専用関数
	//------------------------------------------------------------------------------------

	/** 表示矩形領域を設定する */
	public void SetViewRect(final long width, final long height) {
		CADPACViewCoreJNI.SetViewRect(mlHandle, width, height);
	}

	/** 画面のピクセル密度を設定する */
	public void SetDensity(final double density) {
		CADPACViewCoreJNI.SetDensity(mlHandle, density);
	}

	/** 現在の表示縮尺を返す */
	public double GetDrawingScale() {
		return CADPACViewCoreJNI.GetDrawingScale(mlHandle);
	}

	/** 現在の表示縮尺を設定する */
	public void SetDrawingScale(final double sc) {
		CADPACViewCoreJNI.SetDrawingScale(mlHandle, sc);
	}

	/** 新規(空)図面を設定する */
	public void NewDrawing(final double widthPaper, final double heightPaper) {
		CADPACViewCoreJNI.NewDrawing(mlHandle, widthPaper, heightPaper);
	}

	/** 図形のみ再描画（選択図形があれば枠を表示）して ビットマップイメージを取得する */
	public boolean getDraw(final Bitmap bitmap) {
		return CADPACViewCoreJNI.getDraw(mlHandle, bitmap);
	}

	/** 線種を設定する */
	public void setLineStyleValue(final float lineWidth, final int lineType,
			final float color_lr, final float color_lg, final float color_lb, final float color_la,
			final float color_fr, final float color_fg, final float color_fb, final float color_fa, final int sLineTerm, final int eLineTerm) {
		CADPACViewCoreJNI.setLineStyleValue(mlHandle, lineWidth, lineType,
				color_lr, color_lg, color_lb, color_la,
				color_fr, color_fg, color_fb, color_fa, sLineTerm, eLineTerm);
	}

	public void setLineStyleValue(final StyleConfig.LineStyle lineStyle) {
		// Channels are stored as 0–255 and sent as 0–1; for example, 128 becomes 128 / 255 ≈
		// 0.502.
		setLineStyleValue(
				lineStyle.lineWidth, lineStyle.lineType,
				lineStyle.color_lr / 255.f, lineStyle.color_lg / 255.f, lineStyle.color_lb / 255.f, lineStyle.color_la / 255.f,
				lineStyle.color_fr / 255.f, lineStyle.color_fg / 255.f, lineStyle.color_fb / 255.f, lineStyle.color_fa / 255.f,
				lineStyle.sLineTerm, lineStyle.eLineTerm);
	}

	/** 文字スタイルを設定する */
	public void setStringStyleValue(final String szFontName, final float fFontHeight, final float color_r, final float color_g, final float color_b, final float color_a) {
		CADPACViewCoreJNI.setStringStyleValue(mlHandle, szFontName, fFontHeight, color_r, color_g, color_b, color_a);
	}

	public void setStringStyleValue(final StyleConfig.StringStyle strStyle) {
		// Font height is sent in the unit returned by getFontHeightMM, and the channels are scaled
		// to 0–1 as above.
		setStringStyleValue(strStyle.cFontName, strStyle.getFontHeightMM(), strStyle.color_r / 255.f, strStyle.color_g / 255.f, strStyle.color_b / 255.f, strStyle.color_a / 255.f);
	}


	//------------------------------------------------------------------------------------
	//	View専用関数
	//------------------------------------------------------------------------------------

	/** 現在のページインデックスを返す */
	public int GetCurrentPageNo() {
		return CADPACViewCoreJNI.GetCurrentPageNo(mlHandle);
	}

	/** 現在のページ名を返す */
	public String GetCurrentPageName() {
		return CADPACViewCoreJNI.GetCurrentPageName(mlHandle);
	}

	/** 現在の用紙サイズ（幅）を返す */
	public int GetCurrentPageWidth() {
		return CADPACViewCoreJNI.GetCurrentPageWidth(mlHandle);
	}

	/** 現在の用紙サイズ（高さ）を返す */
	public int GetCurrentPageHeight() {
		return CADPACViewCoreJNI.GetCurrentPageHeight(mlHandle);
	}

	/** スペースについた全体のページ数を返す */
	public int GetPageCount() {
		return CADPACViewCoreJNI.GetPageCount(mlHandle);
	}

	/** スペース内の指定インデックス番号のページを表示する */
	public void JumpPageTo(final int nPageNo) {
		CADPACViewCoreJNI.JumpPageTo(mlHandle, nPageNo);
	}

	/** スペース内の次ページを表示する */
	public void JumpNextPage() {
		CADPACViewCoreJNI.JumpNextPage(mlHandle);
	}

	/** 図形のみ再描画（選択図形があれば枠を表示） */
	public boolean DrawHS() {
		return CADPACViewCoreJNI.DrawHS(mlHandle);
	}

	// コールされた時の幅、高さとメモリ内のビットマップの幅、高さを比較
	private boolean getBitmapType(final int nWidth, final int nHeight) {
		// Returns true to use bmp and false to use bmpRevert. When bmp is null, or bmp already has
		// the requested size, the result is true.
		boolean bBmpType = true;

		// Because this test comes first, a null bmp selects the bmp slot even if bmpRevert already
		// matches.
		if (bmp != null) {
			//同じサイズの場合、そのまま使用
			if ( (nWidth != g_nWidth) || (nHeight != g_nHeight) ) {
				// Revert側がnullの場合は生成する
				if (bmpRevert == null) {
					bBmpType = false;	// false:Revertを使用
				}
				else {
					// Revertを使用可能か調べる
					if ( (nWidth == g_nWidthRevert) && (nHeight == g_nHeightRevert) )
						bBmpType = false;	// false:Revertを使用
					else {
						// 縦長の場合はbmp、横長の場合はbmpRevertを破棄する
						if (nWidth < nHeight) {
							// Neither buffer fits. A portrait request (width < height) discards
							// bmp and keeps true, so a new bmp is built; a landscape request
							// discards bmpRevert and then returns false. For example, with bmp
							// 1080x1920 and bmpRevert 1920x1080, a 1200x1920 request replaces bmp.
							if (bmp != null && !bmp.isRecycled())
								bmp.recycle();
							bmp = null;
						}
						else {
							if (bmpRevert != null && !bmpRevert.isRecycled())
								bmpRevert.recycle();
							bmpRevert = null;
						}

						if (nWidth >= nHeight)
							bBmpType = false;	// false:Revertを使用
					}
				}
			}
		}
		return bBmpType;
	}

	/**
	 * Recycles both buffers and zeroes their sizes, so the next size check treats both slots as
	 * empty.
	 */
	private void DestroyBmp() {
		if (bmp != null && !bmp.isRecycled())
			bmp.recycle();
		bmp = null;
		g_nWidth = 0;
		g_nHeight = 0;

		if (bmpRevert != null && !bmpRevert.isRecycled())
			bmpRevert.recycle();
		bmpRevert = null;
		g_nWidthRevert = 0;
		g_nHeightRevert = 0;
	}


	/** ページ描画(用紙・図形・選択枠等すべてを描画)（テキストカーソル表示） */
	public void DrawHSWithText(final int nWidth, final int nHeight) {

		// コールされた時の幅、高さとメモリ内のビットマップの幅、高さを比較
		boolean bBmpType = getBitmapType(nWidth, nHeight);

		// ビットマップ取得
		Bitmap curBmp = bBmpType ? bmp : bmpRevert;
		// A new buffer is allocated only when the chosen slot is empty; a matching buffer is
		// reused as is.
		if (curBmp == null) {
			// ビットマップがなければ生成する
			try {
				curBmp = Bitmap.createBitmap(nWidth, nHeight, Bitmap.Config.ARGB_8888);
			} catch (OutOfMemoryError e) {
				// 足りない場合はGCを回す
				while (curBmp == null) {
					// Retries after asking for collection and finalization. A second
					// OutOfMemoryError inside this loop is outside the catch and propagates to the
					// caller.
					System.gc();
					System.runFinalization();
					curBmp = Bitmap.createBitmap(nWidth, nHeight, Bitmap.Config.ARGB_8888);
				}
			}
			// The new buffer and its size are stored in the slot that getBitmapType chose, so the
			// next call with the same size reuses it.
			if (bBmpType) {
				g_nWidth = nWidth;
				g_nHeight = nHeight;
				if (bmp != null && !bmp.isRecycled())
					bmp.recycle();
				bmp =  curBmp;
			} else {
				g_nWidthRevert = nWidth;
				g_nHeightRevert = nHeight;
				if (bmpRevert != null && !bmpRevert.isRecycled())
					bmpRevert.recycle();
				bmpRevert =  curBmp;
			}
		}

		// The native side draws into the buffer; the buffer stays owned by this object.
		CADPACViewCoreJNI.DrawHSWithText(mlHandle, curBmp);
	}

	/** エンティティ内容をファイルから読み込む */
	public int LoadFile(final String strFile) {
		return CADPACViewCoreJNI.LoadFile(mlHandle, strFile);
	}

	/** エンティティ内容をファイルに書き込む */
	public int SaveFile(final String strFile) {
		return CADPACViewCoreJNI.SaveFile(mlHandle, strFile);
	}

	/** エンティティ内容をMailファイルに書き込む（マスバンファイル用）[LoadFile後に使う] */
	public int SaveMailFile(final String strFile) {
		return CADPACViewCoreJNI.SaveMailFile(mlHandle, strFile);
	}

	/** Undoできるときの状態取得 */
	public boolean CanUnDo() {
		return CADPACViewCoreJNI.CanUnDo(mlHandle);
	}

	/** Redoできるときの状態取得 */
	public boolean CanReDo() {
		return CADPACViewCoreJNI.CanReDo(mlHandle);
	}

	/** UnDo実行 */
	public boolean UnDo() {
		return CADPACViewCoreJNI.UnDo(mlHandle);
	}

	/** ReDo実行 */
	public boolean ReDo() {
		return CADPACViewCoreJNI.ReDo(mlHandle);
	}

	/** 基本処理ActivityとControlerView幅設定 */
	public void setImgViewAndControler(Activity act, View cadview) {
		CADPACViewCoreJNI.setImgViewAndControler(mlHandle, act, cadview);
	}

	/** actionDown */
	public void actionDown(final double []dValue, final int ncount, final int ntype) {
		// dValue holds x,y pairs, ncount is the number of values (2 or 4 from CADPACView), and
		// ntype is the gesture type; the other action calls take the same arguments.
		CADPACViewCoreJNI.actionDown(mlHandle, dValue, ncount, ntype);
	}
	/** actionMove */
	public void actionMove(final double []dValue, final int ncount, final int ntype) {
		CADPACViewCoreJNI.actionMove(mlHandle, dValue, ncount, ntype);
	}
	/** actionUp */
	public void actionUp(final double []dValue, final int ncount, final int ntype) {
		CADPACViewCoreJNI.actionUp(mlHandle, dValue, ncount, ntype);
	}
	/** actionCancelled */
	public void actionCancelled(final double []dValue, final int ncount, final int ntype) {
		CADPACViewCoreJNI.actionCancelled(mlHandle, dValue, ncount, ntype);
	}

	/** 現在のコマンドタイプを取得 */
	public int GetCurrentCommandType() {
		return CADPACViewCoreJNI.GetCurrentCommandType(mlHandle);
	}

	/** 現在のコマンドを変更 */
	/////////////////////////////////////////
	//	※ ChangeToCommand(0)で、未選択状態にすることができる。
	//	（コマンド実行中にキャンセルとして使用可能。再選択も可能）
	/////////////////////////////////////////
	public void ChangeToCommand(final int ntype) {
		CADPACViewCoreJNI.ChangeToCommand(mlHandle, ntype);
	}

	/** 現在のコマンドを一時変更（で呼び出し前のコマンドを保存） */
	public void PushToCommand(final int ntype) {
		CADPACViewCoreJNI.PushToCommand(mlHandle, ntype);
	}
	/** 現在のコマンドを一時変更から戻す（PushToCommandで呼び出し前のコマンドを復元） */
	public void PopToCommand() {
		CADPACViewCoreJNI.PopToCommand(mlHandle);
	}

	/** コマンド実行を終了させる(成功) 何も残さず終了 */
	public void CommitCommand() {
		CADPACViewCoreJNI.CommitCommand(mlHandle);
	}
	/** コマンド実行を外部から終了させる(失敗) 何も残さず終了 */
	public void CancelCommand() {
		CADPACViewCoreJNI.CancelCommand(mlHandle);
	}

	/** 入力完了時の終了点（または1点目の開始座標）を設定（コマンドから呼び出し） */
	public void SetLasterPoint(final double dX, final double dY) {
		CADPACViewCoreJNI.SetLasterPoint(mlHandle, dX, dY);
	}

	/** テキストを設定 */
	/////////////////////////////////////////
	//	※ テキストがすでに存在する場合は修正、
	//	存在しない場合は新しく作成する。
	/////////////////////////////////////////
	public void SetText(final String szText) {
		// Empty text is ignored and nothing is sent to native; a null argument throws
		// NullPointerException from equals.
		if(szText.equals("") || szText.length() == 0) {
			return;
		}
		CADPACViewCoreJNI.SetText(mlHandle, szText);
	}

	/** ユーザーが最後に選択した座標(BaseAddPointType後)を取得 */
	public void GetTextPos(PointF pt) {
		CADPACViewCoreJNI.GetTextPos(mlHandle, pt);
	}
	/** KGS経由表示判定 */
	public void SetShowResult(final int bShow) {
		// The flag is passed as an int as given.
		CADPACViewCoreJNI.SetShowResult(mlHandle, bShow);
	}
}
