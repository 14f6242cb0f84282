/*
 * Opens a drawing file handed in by a view or send intent, or named in extras by the file list,
 * copies it into the app's working directory when needed, and loads it into the shared core on a
 * worker thread. It then shows the drawing with a toolbar of edit, page, mail and save commands.
 * onCreate and onNewIntent settle szPath and szFileName through CheckRepeat and CheckFile, and
 * threadLoadFile posts its result codes to MyHandler, which reacts on the main thread. The core
 * and its bitmap belong to the application object, and the static bExistData records whether the
 * core already holds data, which decides whether onResume saves state and resets coordinates. The
 * core calls back into Command with a mode number and a double array.
 */
package jp.co.jaltetec.cadpacview;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.OpenableColumns;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.util.Locale;

public class ActCADPACView extends BaseActivity implements AppCADPACView.getDataListener
{
	/**
	 * Message codes handled by MyHandler.handleMessage; the load thread, onStart, page jumps and
	 * the save dialog send them.
	 */
	public static final int REFRESH				= 0;
	public static final int RENDER				= 1;
	public static final int FileOpenErr			= 2;
	public static final int FileIsOldVer		= 3;
	public static final int UpdateStatusString	= 4;
	
	private String szFileName;
	private String szPath;
	protected CADPACView cadView			= null;	//CADPACView View
	protected HorizontalScrollView scrollview	= null;	// Toolbar
	protected int checkId		= -1;					// Toolbar check button id
	protected int screenHalf		= 0;				// Half screen
	/**
	 * Static, so it outlives one activity instance; false makes the next resume, page jump or
	 * redraw fit the coordinates again, and makes threadLoadFile call LoadFile.
	 */
	protected static boolean bExistData = false;
	/**
	 * Set only for VIEW and SEND launches; onBackPressed then ends the whole process instead of
	 * only finishing this screen.
	 */
	protected boolean mIsExist = false;
	/**
	 * Created while the activity is built on the main thread, so its messages and posted runnables
	 * run there and may touch views.
	 */
	private MyHandler mHandler = new MyHandler(this);

	// 他ファイルのコピーの必要を判断する
	protected static class fileStatus
	{
		public static final int STATUS_Err = -1;
		public static final int STATUS_NeedMoreCheck = 0;
		public static final int STATUS_Repeat = 1;
		public static final int STATUS_NewFile = 2;
	    public static final int STATUS_UnneedCopy = 3;
	}
	
	static class MyHandler extends Handler
	{
	    /**
	     * Weak reference, so delayed messages still queued do not keep a destroyed activity
	     * reachable.
	     */
	    WeakReference<ActCADPACView> outerClass;
	 
	    MyHandler(ActCADPACView activity)
	    {
	        outerClass = new WeakReference<ActCADPACView>(activity);        
	    }
	    @Override
		public void handleMessage(Message msg)
		{
	    	ActCADPACView theClass = outerClass.get();
	    	switch (msg.what)
			{
				// RENDER asks the view for a full redraw of the drawing, while REFRESH below only
				// invalidates the view so it repaints what is already drawn.
				case ActCADPACView.RENDER: //描画をする
					if( theClass != null && theClass.cadView !=null)
					{
						theClass.cadView.SetFullRefresh();
					}
					break;
				case ActCADPACView.REFRESH:
					if( theClass != null && theClass.cadView !=null)
					{
						theClass.cadView.postInvalidate();	//描画View
					}
					break;
				case ActCADPACView.FileOpenErr:
					theClass.FileOpenErrShow();
					break;
				case ActCADPACView.FileIsOldVer:
					theClass.FileIsOldShow();
					break;
				case ActCADPACView.UpdateStatusString:
					theClass.updateStatusString();
					break;
    			default:
    				break;
			}
	    }
	}
	
	protected FloatingWin.FloatingEditView mFloatingView		= null;	// 単位キー変更用View
	protected FloatingWin.FloatingPortView mFloatingPortView	= null;	// 画面変更用View
	/**
	 * Picks the working copy of sPath in the current directory and fills szPath and szFileName. A
	 * file there with the same name and the same byte length is reused, since length is the only
	 * test for the same file. Otherwise name_1 up to name_10000 with the same extension are tried,
	 * stopping at the first missing name or the first same-length match. Example: plan.ext and
	 * plan_1.ext exist with other lengths and plan_2.ext does not, so the source is copied as
	 * plan_2.ext. True means a usable path was set.
	 */
	protected boolean CheckFile(String sPath)
	{
		File old = new File(sPath);
		int pos = sPath.lastIndexOf("/");
		if(pos >= -1)
		{
			int posDot = sPath.lastIndexOf(".");
			if(posDot >= -1)
			{
				String strExt = sPath.substring(posDot, sPath.length());
				String sFileName = AppCADPACView.getCurrentDir() + "/" + sPath.substring(pos + 1, sPath.length());
				File f = new File(sFileName);
				if (f.exists())
				{
					// Unneed for copy.
					if(f.length() == old.length())
					{
						try {
							// The core is cleared only when the match is a different file, by
							// canonical path, from the one recorded in curStrPath. Reopening the
							// same file therefore keeps the loaded drawing and its edits. If
							// canonical paths cannot be resolved, the core is left as it is.
							if( !getApp().curStrPath.isEmpty()
							&& !f.getCanonicalPath().equals(new File(getApp().curStrPath).getCanonicalPath()))
							{
								getCore().Clear();
							}
						}
						catch (IOException e) {
						}
						szPath = sFileName;
						pos = szPath.lastIndexOf("/");
						szFileName = szPath.substring(pos + 1, szPath.length());
						return true;
					}
					
					// 同じ名前のファイルがある、自動にリネームする。_1から10000までを操作する。
					for (int Count = 1; Count < 10000 + 1; Count++)
					{
						sFileName = AppCADPACView.getCurrentDir() + "/" + sPath.substring(pos + 1, posDot) + "_" + Count + strExt;
						File f1 = new File(sFileName);
						if (!f1.exists())
						{
							break;
						}
						
						if (f1.length() == old.length())
						{
							try {
								if( !getApp().curStrPath.isEmpty()
								&& !f1.getCanonicalPath().equals(new File(getApp().curStrPath).getCanonicalPath()))
								{
									getCore().Clear();
								}
							}
							catch (IOException e) {
							}
							szPath = sFileName;
							pos = szPath.lastIndexOf("/");
							szFileName = szPath.substring(pos + 1, szPath.length());
							return true;
						}
					}
				}
				
				// Reached when no existing copy matched; sFileName is the plain name, or the last
				// numbered name tried when that one was missing.
				pos = sFileName.lastIndexOf("/");
				// Util.forTransfer returning 0 counts as a successful copy; the core is cleared
				// because a new file is about to be loaded.
				if(Util.forTransfer(new File(sPath), sFileName.substring(pos + 1, sFileName.length()), new File(AppCADPACView.getCurrentDir())) ==0)
				{
					szPath = sFileName;
					szFileName = sFileName.substring(sFileName.lastIndexOf("/") + 1, sFileName.length());
					getCore().Clear();
	    			return true;
				}
			}
		}
		return false;
	}
	
	/**
	 * Accepts only a non-empty path of a supported type that exists on disk. Files already inside
	 * the app's own resource folder are opened in place, and all others go through CheckFile. A
	 * false result makes both callers finish and end the process.
	 */
	protected boolean CheckRepeat(String curSzPath)
	{
		if(!Util.isEmptyString(curSzPath)
		&& curSzPath.lastIndexOf(".") >= -1
		&& Util.isSupportFile(curSzPath))
		{
			File old = new File(curSzPath);
			if (old.exists())
			{
				// CADPACView のリソースフォルダーにあるファイル。
				if(Util.isInSystemPath(curSzPath))
				{
					try {
						if( !getApp().curStrPath.isEmpty()
						&& !old.getCanonicalPath().equals(new File(getApp().curStrPath).getCanonicalPath()))
						{
							getCore().Clear();
						}
					}
					catch (IOException e) {
					}
					szPath = curSzPath;
					int pos = szPath.lastIndexOf("/");
					szFileName = szPath.substring(pos + 1, szPath.length());
					return true;
				}else
				{
					return CheckFile(curSzPath);
				}
			}
		}
		return false;
	}
	
	// 他アプリから渡されたURIのファイルパス。content: URIはキャッシュフォルダーにコピーしてそのパスを返す(失敗時はnull)
	protected String getUriPath(Uri uri)
	{
		if (!ContentResolver.SCHEME_CONTENT.equals(uri.getScheme()))
		{
			return uri.getPath();
		}
		try
		{
			String name = uri.getLastPathSegment();
			Cursor cursor = getContentResolver().query(uri, new String[] { OpenableColumns.DISPLAY_NAME }, null, null, null);
			if (cursor != null)
			{
				if (cursor.moveToFirst() && !Util.isEmptyString(cursor.getString(0)))
				{
					name = cursor.getString(0);
				}
				cursor.close();
			}
			File f = new File(getCacheDir(), new File(name).getName());
			// try-with-resources closes both streams even when the read or write throws, and the
			// copy then goes to the null return below.
			try (InputStream in = getContentResolver().openInputStream(uri); OutputStream out = new FileOutputStream(f))
			{
				byte[] buffer = new byte[4096];
				for (int len; (len = in.read(buffer)) != -1; )
				{
					out.write(buffer, 0, len);
				}
			}
			return f.getPath();
		}
		catch (Exception e)
		{
			return null;
		}
	}

	/**
	 * Handles a new launch while this activity already exists, the same way onCreate does. It
	 * differs only in saving the core state when the core is empty after initLoadApp.
	 */
	@Override
	protected void onNewIntent(Intent intent)
	{
		super.onNewIntent(intent);
		final String action = intent.getAction();
		Uri uri = null;
		mIsExist = false;
		
		Log.i("jp.co.jaltetec.cadpacview", "ActCADPACView::onNewIntent:getAction :" + getIntent().getAction());
		
		if (Intent.ACTION_VIEW.equals(action))
		{
			uri = intent.getData();
			mIsExist = true;
			if( !CheckRepeat(getUriPath(uri)))
			{
				finish();
				System.exit(0);
			}
		}
		else if (Intent.ACTION_SEND.equals(action))
		{
			uri = intent.getParcelableExtra(Intent.EXTRA_STREAM);
			if (uri == null)
			{
				super.finish();
				System.exit(0);
				return;
			}
			mIsExist = true;
			if( !CheckRepeat(getUriPath(uri)))
			{
				finish();
				System.exit(0);
			}
		}else if(action == null || action.equals("") || action.length() == 0)
		{
			// With no action, the caller is this app's file list, which passes the name and path
			// as extras.
			Bundle bundle=intent.getExtras();
			szFileName = bundle.getString("filename");
			szPath = bundle.getString("filePath");
		}
		
		// curStrPath is recorded before loading so a later CheckFile or CheckRepeat can tell
		// whether a newly opened file is the one already loaded.
		getApp().curStrPath = szPath;
		getApp().initLoadApp(this, szPath);
	    // If initLoadApp already left data in the core, the load thread skips LoadFile and reports
	    // success.
	    bExistData = !getCore().IsEmpty();
		if(!bExistData)
		{
			getApp().onSaveJNICore(this);
		}
		threadLoadFile(); // 触るファイルから起動
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);	
		Intent intent = getIntent();
		final String action = intent.getAction();
		Uri uri = null;
		mIsExist = false;
		
		Log.i("jp.co.jaltetec.cadpacview", "ActCADPACView::onCreate:getAction :" + getIntent().getAction());
		
		if (Intent.ACTION_VIEW.equals(action))
		{
			uri = intent.getData();
			mIsExist = true;
			if( !CheckRepeat(getUriPath(uri)))
			{
				finish();
				System.exit(0);
			}
		}
		else if (Intent.ACTION_SEND.equals(action))
		{
			uri = intent.getParcelableExtra(Intent.EXTRA_STREAM);
			if(uri == null)
			{
				super.finish();
				System.exit(0);
				return;
			}
			mIsExist = true;
			if( !CheckRepeat(getUriPath(uri)))
			{
				finish();
				System.exit(0);
			}
		}else if(action == null || action.equals("") || action.length() == 0)
		{
			Bundle bundle=intent.getExtras();
			szFileName = bundle.getString("filename");
			szPath = bundle.getString("filePath");
		}

		getApp().curStrPath = szPath;
		getApp().initLoadApp(this, szPath);
	    bExistData = !getCore().IsEmpty();
		threadLoadFile(); // 触るファイルから起動
	}
	
	// file读取用线程
	public void threadLoadFile()
	{
		final Thread mDataDeal = new Thread()
		{   
		    @Override  
		    public void run()
		    {
				int nRet = 0;
				Log.i("jp.co.jaltetec.cadpacview", "Thread.LoadFile: " + szPath);
				{
					if( !bExistData)
					{
						nRet = getCore().LoadFile(szPath);
						if( nRet == 0)
						{
							// 読み込んだ図面を画面に合わせて描画する(再描画ボタンと同じ)
							mHandler.post(new Runnable()
							{
								public void run()
								{
									viewStart(true);
									mHandler.sendEmptyMessage(REFRESH);
								}
							});
						}
					}
					
					if( nRet == 0)
					{
						Log.i("jp.co.jaltetec.cadpacview", "Thread.LoadFile OK. ");						
					}
					else
					{
						Log.i("jp.co.jaltetec.cadpacview", "Thread.LoadFile Err. " + nRet);
					}
				}
				
				int cmdId = ActCADPACView.FileOpenErr;
				if (nRet == 0)
				{
					cmdId = ActCADPACView.UpdateStatusString;
				}else if(nRet == 12)
				{
					cmdId = ActCADPACView.FileIsOldVer;			
				}
				// Delayed by 100 ms, so on the same queue the status update or error message
				// follows the fit-and-render runnable posted just before.
				mHandler.sendEmptyMessageDelayed(cmdId, 100);
		    }
		};
		
		if( Util.isTooBigFile(szPath))
		{
			AlertDialog dlg;
			AlertDialog.Builder builder = new AlertDialog.Builder(this)
					.setTitle(getString(R.string.appName))
					.setMessage(getString(R.string.str_file_isTooBig))
					.setIcon(R.drawable.ic_launcher)
					.setInverseBackgroundForced(true)
					.setPositiveButton(R.string.str_btn_ok, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							mDataDeal.start();
						}
					})
					.setNegativeButton(R.string.str_btn_cancel, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
						}
					});
			dlg = builder.create();
			dlg.setCanceledOnTouchOutside(false);
			dlg.show();
		}else
		{
			mDataDeal.start();  
		}
	}
	
	public void FileOpenErrShow()
	{
		// The application context keeps the toast showing after finish() closes this screen.
		Toast.makeText(getApplicationContext(), 
					Util.sFormat(getString(R.string.str_info_openfile_error), 
					szFileName), Toast.LENGTH_LONG).show();
		finish();
	}
	
	public void FileIsOldShow()
	{
		Toast.makeText(getApplicationContext(), 
					"[ " + szFileName + "]" + getString(R.string.str_alert_fileVer_isUnsupport),
					Toast.LENGTH_LONG).show();
		finish();
	}
	
	@Override
	protected void onStart()
	{
		// The layout is rebuilt on every start, so floating views tied to the old one are closed
		// first. BaseSetContentView must run before findViewById and buildToolbar can find their
		// views.
		destroyFloating();
		super.BaseSetContentView(R.layout.act_cadpacview, getString(R.string.file_list_tilte_str), szFileName, getString(R.string.setting_str));
		cadView = (CADPACView) findViewById(R.id.cadpac_view);
		mHandler.sendEmptyMessage(UpdateStatusString);
		buildToolbar();		//Configure Toolbar
		setBtnClickListener();	//Button Click Deal
		super.onStart();
	}
	
	// 画面サイズ変更時にも呼び出されるAPI
	@Override
	protected void onResume()
	{
		//cadView描画サイズを設定
		cadView.post(new Runnable()
		{
			public void run()
			{
				// Posted to cadView so it runs after layout, when the visible frame has its real
				// size. The coordinates are reset only when the core had no data, so an existing
				// zoom and pan survive a resume or screen-size change. bExistData is then
				// recomputed from the core.
				if(!bExistData)
				{
					getApp().onSaveJNICore(ActCADPACView.this);
				}
				getApp().onRestoreJNICore(ActCADPACView.this);
				viewStart(!bExistData);

				bExistData = !getCore().IsEmpty();
				mHandler.sendEmptyMessage(REFRESH);
			}
		});
		super.onResume();
	}
	
	@Override
	protected void onPause()
	{
		super.onPause();
	}

	@Override
	public void onDestroy()
	{
		// Pending messages are dropped before cadView is nulled below, so none of them reaches a
		// destroyed view.
		mHandler.removeCallbacksAndMessages(null);
		if (cadView != null)
		{
			cadView.Destroy();
		}
		cadView = null;

		if (scrollview != null)
		{
			scrollview.removeAllViews();
		}
		scrollview = null;

		destroyFloating();
		super.onDestroy();
	}

	// FootBar(Toolbar)配置・イベント処理
	private void buildToolbar()
	{
		// Fills the footer's radio group with one button per toolbar entry. Each button's id is
		// its index i and its tag is the command code from toolbar_cmdArr, and the checked
		// listener reads both. The two arrays must have equal length, or only a warning toast is
		// shown.
		super.AddFootBarView(R.layout.cmd_toolbar);
		scrollview = (HorizontalScrollView) findViewById(R.id.cmd_toolbar_view);
		scrollview.setBackgroundResource(R.drawable.footbar);
		checkId = -1;

		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		screenHalf = dm.widthPixels / 2;

		RadioGroup group = null;
		
		if (OPTYPE.toolbar_imgArr.length == OPTYPE.toolbar_cmdArr.length)
		{
			group = (RadioGroup) getFootBar().findViewById(R.id.cmd_toolbar_radiogroup);
			group.removeAllViews();
			
			// Total row width is 36 dp per button plus the scroll view's horizontal padding.
			int w = BaseActivity.dipToPixel(36) * OPTYPE.toolbar_imgArr.length + scrollview.getPaddingLeft() + scrollview.getPaddingRight();
			for (int i = 0; i < OPTYPE.toolbar_imgArr.length; i++)
			{
				if(i == OPTYPE.toolbar_imgArr.length - 1)
				{
					// A spacer before the last button pads the row to a target width. Example:
					// screen width 1080 px and w = 700 px give a 380 px spacer, so the row fills
					// the screen and the last button sits at its right edge. Wider rows pad to
					// twice the shorter or twice the longer screen side, and a result of zero or
					// less adds no spacer.
					int tbWidth = 0;
					if (w < (dm.widthPixels))
					{
						tbWidth = dm.widthPixels - w;
					}else if (w < (Math.min(dm.widthPixels, dm.heightPixels) * 2))
					{
						tbWidth = Math.min(dm.widthPixels, dm.heightPixels) * 2 - w;
					}else if (w < (Math.max(dm.widthPixels, dm.heightPixels) * 4))
					{
						tbWidth = Math.max(dm.widthPixels, dm.heightPixels) * 2 - w;
					}
					if(tbWidth > 0)
					{
						View v = new View(this);
						LinearLayout.LayoutParams vParams = new LinearLayout.LayoutParams(tbWidth, LinearLayout.LayoutParams.WRAP_CONTENT);
						v.setLayoutParams(vParams);
						group.addView(v);
					}
				}
				
				ButtonSet.ToolbarButton btn = new ButtonSet.ToolbarButton(this);
				btn.setLayoutParams(new LinearLayout.LayoutParams(dipToPixel(36), LinearLayout.LayoutParams.WRAP_CONTENT));
				btn.setButtonDrawable(OPTYPE.toolbar_imgArr[i]);
				btn.setId(i);
				btn.setTag(OPTYPE.toolbar_cmdArr[i]);
				btn.setOnCheckedChangeListener(listener);

				// Previous and next page are disabled when the drawing has at most one page.
				if(R.drawable.toolbar_12_prev == OPTYPE.toolbar_imgArr[i])
				{
					if( getCore().GetPageCount() <= 1)
					{
						btn.setEnabled(false);
					}
				}
				else if( R.drawable.toolbar_13_next == OPTYPE.toolbar_imgArr[i])
				{
					if(getCore().GetPageCount() <= 1)
					{
						btn.setEnabled(false);
					}
				}
				
				group.addView(btn);
			}
			updateToolbarUI();
		} else
		{
			Toast.makeText(this, "toolbar_imgArr.length != toolbar_cmdArr.length", Toast.LENGTH_LONG).show();
		}
	}

	// 画面サイズ取得・cadView设定
	protected void viewStart(boolean bInitCoord)
	{
		// The drawing area is the visible window frame minus the title and footer bars. Example: a
		// 1080×1920 frame with a 150 px title and a 120 px footer gives a 1080×1650 cache bitmap.
		// bInitCoord resets the core's coordinates to fit the drawing before rendering.
		Rect frame = new Rect();
		getWindow().getDecorView().getWindowVisibleDisplayFrame(frame);
		int iWidth = Math.abs(frame.width());
		int iheight = Math.abs(frame.height() - getTitleBarHeight() - getFootBarHeight());
		getApp().initCacheBmp(iWidth, iheight);
		if(bInitCoord)
		{
			getCore().GetMatriz().SetCoord();
		}
		getApp().render();
	}

	// toolbar图标的灰化处理
	protected void updateToolbarUI()
	{
		// Button ids are toolbar indexes, so each button is found through the index of its
		// drawable. A button that is absent is skipped.
		RadioGroup group = (RadioGroup) getFootBar().findViewById(R.id.cmd_toolbar_radiogroup);
		if (null != group)
		{
			Button btn = (Button) group.findViewById(OPTYPE.getToolbar_ItemIndex(R.drawable.toolbar_11_redo));
			if (null != btn)
			{
				btn.setEnabled(getCore().CanReDo());
			}
			btn = (Button) group.findViewById(OPTYPE.getToolbar_ItemIndex(R.drawable.toolbar_10_undo));
			if (null != btn)
			{
				btn.setEnabled(getCore().CanUnDo());
			}
			btn = (Button) group.findViewById(OPTYPE.getToolbar_ItemIndex(R.drawable.toolbar_12_prev));
			if (null != btn)
			{
				btn.setEnabled(getCore().GetPageCount() > 1);
			}
			btn = (Button) group.findViewById(OPTYPE.getToolbar_ItemIndex(R.drawable.toolbar_13_next));
			if (null != btn)
			{
				btn.setEnabled(getCore().GetPageCount() > 1);
			}
			btn = (Button) group.findViewById(OPTYPE.getToolbar_ItemIndex(R.drawable.toolbar_15_save));
			if (null != btn)
			{
				btn.setEnabled(getCore().IsModified());
			}
		}
	}

	//タイトル更新・ツールバーの有効化
	protected void updateStatusString()
	{
		// The title shows name(page) for a single page, or name(current/total)(page) with a
		// 1-based page number. Example: page index 1 of 3 named B in a.ext gives a.ext(2/3)(B). An
		// empty page name becomes an empty pair of brackets.
		String szStatus;
		String szTitle = getCore().GetCurrentPageName();
		if (Util.isEmptyString(szTitle))
		{
			szTitle = "";
		}

		if (getCore().GetPageCount() <= 1)
		{
			szStatus = Util.sFormat("%s(%s)", szFileName, szTitle);
		} else
		{
			szStatus = Util.sFormat("%s(%s/%s)(%s)", szFileName, Integer.toString(getCore().GetCurrentPageNo() + 1), Integer.toString(getCore().GetPageCount()), szTitle);
		}
		
		getTitleTv().setText(szStatus);
		updateToolbarUI();
	}

	// Setting Click
	protected void setBtnClickListener()
	{
		// The core is cleared before the file list opens so the next file starts from an empty
		// core; this screen is not finished.
		getLeftBtn().setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				getCore().Clear();
				Intent intent = new Intent();
				intent.setClass(ActCADPACView.this, ActFileListShow.class);
				startActivity(intent);
			}
		});

		// Any running command is cancelled and floating views closed before settings opens;
		// request code 1001 is matched in onActivityResult.
		getRightBtn().setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				getCore().CancelCommand();
				destroyFloating();
				Intent intent = new Intent();
				intent.setClass(ActCADPACView.this, ActSettings.class);
				final Bundle bundle = new Bundle();
				intent.putExtras(bundle);
				startActivityForResult(intent, 1001);
				overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
			}
		});
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		// RESULT_OK applies the chosen style to the core, and RESULT_FIRST_USER opens the scale
		// dialog instead.
		if (requestCode == 1001)
		{
			if (resultCode == Activity.RESULT_OK)
			{
				getApp().setStyleToJniCore();
			} else if (Activity.RESULT_FIRST_USER == resultCode)
			{
				final DlgScaleSetting dlgScale = new DlgScaleSetting(this);
				dlgScale.show(); 
			}
		}
	}

	@Override  
	public void onBackPressed(){
		// The core is cleared on every back press. A launch from another app ends the process, and
		// a launch from the file list finishes with a slide-out animation.
		getCore().Clear();
		if( mIsExist)
		{
			System.exit(0);
		}
		else
		{
			finish();
			overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);
		}
		super.onBackPressed();
	}

	@Override
	public CADPACViewCore getCore()
	{
		// Every core access goes through the application object, so the same core serves each
		// instance of this activity.
		return getApp().getCore();
	}

	@Override
	public Bitmap getDraw()
	{
		return getApp().getDraw();
	}

	@Override
	public void render()
	{
		getApp().render();
	}
	
	@Override
	public int getBmpViewHeight()
	{
		return getContentViewHeight();
	}
	
	public AppCADPACView getApp()
	{
		return (AppCADPACView) this.getApplication();
	}
	
	@Override 
    public void onSaveInstanceState(Bundle outState){
		// Unchecking the active command button fires the checked listener, which ends that
		// command. checkId is reset and the command cancelled so a recreated screen starts with no
		// command active.
		destroyFloating();
		
		if(checkId >= 0)
		{
			RadioGroup group = (RadioGroup) findViewById(R.id.cmd_toolbar_radiogroup);
			CheckBox rb = (CheckBox) group.findViewById(checkId);
			if (Integer.valueOf(rb.getTag().toString()) >= 0)
			{
				rb.setChecked(false);
			}
		}
		
		checkId = -1;
		getCore().CancelCommand();
		super.onSaveInstanceState(outState);
		return ;
	}
	
	/**
	* 指定範囲の描画を更新
	*/
	public void SetPartRefresh(int l, int t, int w, int h)
	{
		// Partial redraws go to the mini view while the port view is shown, and otherwise to the
		// main view. SetFullRefresh below redraws both.
		if( null != mFloatingPortView && mFloatingPortView.mIsShow)
		{
			mFloatingPortView.cadMiniView.SetDstRectRefresh(l, t, w, h);
		}else
		{
			cadView.SetDstRectRefresh(l, t, w, h);
		}
	}

	/**
	* 描画を全体更新
	*/
	public void SetFullRefresh()
	{
		if( null != mFloatingPortView && mFloatingPortView.mIsShow)
		{
			mFloatingPortView.cadMiniView.SetFullRefresh();
		}
		cadView.SetFullRefresh();
	}

	public int[] GetStringSize(String szText, double dFontHeight)
	{
		// Returns the text size measured by BaseActivity as a two-element array of width then
		// height.
		Point pt = BaseActivity.ptGetStringSize(szText, dFontHeight);
		int[] ptInt = new int[2];
		ptInt[0] = pt.x;
		ptInt[1] = pt.y;
		return ptInt;
	}
	
	protected void destroyFloating()
	{		
		// Can be called repeatedly; both references are nulled whether or not a view existed.
		if(null != mFloatingPortView)
		{
			mFloatingPortView.Destroy();
		}
		mFloatingPortView = null;
		if(null != mFloatingView)
		{
			mFloatingView.Destroy();
		}
		mFloatingView = null;
	}
	
	/**
	 * Core側からのコマンドを処理する
	 */
	public int Command(int mode, double[] dArr)
	{
		// Handles requests from the core by mode. Mode 1 accepts a null array, and Command(1,
		// null) from mode 100 relies on that. Returns 0 when the request is handled and -1 when
		// the array has the wrong length. Modes 6, 100, 101 and 102 leave the switch by break and
		// also return -1, as does any unknown mode.
		switch (mode)
		{
				case 1 :	//スクリーン更新
				{
					updateStatusString();
					destroyFloating();

					// Unchecking the active command button fires the listener, which cancels that
					// command; the core is then put back into move and zoom.
					if(checkId >= 0)
					{
						RadioGroup group = (RadioGroup) findViewById(R.id.cmd_toolbar_radiogroup);
						CheckBox rb = (CheckBox) group.findViewById(checkId);
						if (Integer.valueOf(rb.getTag().toString()) >= 0)
						{
							rb.setChecked(false);
						}
					}
					
					checkId = -1;
					getCore().ChangeToCommand(OPTYPE.OPTYPE_MOVEZOOM);

					cadView.SetFullRefresh();
					return 0;
				}
				case 2 :	//画面拡大・縮小用View
				{
					// Layout is centre x, centre y, then left, top, right and bottom of the area;
					// any port view already open is replaced.
					if (dArr.length != 6)
					{
						return -1;
					}

					PointF ptCenter = new PointF();
					ptCenter.x = (float)dArr[0];
					ptCenter.y = (float)dArr[1];

					RectF rcArea = new RectF();
					rcArea.left = (float)dArr[2];
					rcArea.top = (float)dArr[3];
					rcArea.right = (float)dArr[4];
					rcArea.bottom = (float)dArr[5];
					SysUtils.log("rcArea :" + rcArea.toString());
					
					if(null != mFloatingPortView)
					{
						mFloatingPortView.Destroy();
					}
					
					mFloatingPortView = new FloatingWin.FloatingPortView(this);
					mFloatingPortView.show(ptCenter, rcArea);
					return 0;
				}
				case 3 :	//操作ヒント表示
				{
					String strTips = null;
					// The two values are cast to ints for the tip lookup; an empty tip leaves the
					// title unchanged.
					if(dArr.length == 2)
					{
						strTips = OPTYPE.ShowOperationTip(this, (int)dArr[0], (int)dArr[1]);
						if(null != strTips && strTips.length() != 0)
						{
							getTitleTv().setText(strTips);
						}
					}
					return 0;
				}
				case 4 :	//単位キーbord表示
				{
					if (dArr.length != 2)
					{
						return -1;
					}
					
					// An edit view already open is reused, and the result follows whether it
					// accepted the position.
					if(null == mFloatingView)
					{
						mFloatingView = new FloatingWin.FloatingEditView(this);
					}

					return mFloatingView.setPos(dArr[0], dArr[1]) ? 0 : -1;
				}
				case 5 :	// フローティングViewを閉じる
				{
					destroyFloating();
					return 0;
				}
				case 6 :	// 画面変更用Viewの最終点を設定
				{
					// The last point is recorded only while the port view is visible.
					if(null != mFloatingPortView && mFloatingPortView.mIsShow && dArr.length == 2)
					{
						mFloatingPortView.mIsSetLastPoint = true;
						mFloatingPortView.mLastPoint.x = (float)dArr[0];
						mFloatingPortView.mLastPoint.y = (float)dArr[1];
					}

					break;
				}
				case 100 :	// 削除失敗アラート
				{
					final AlertDialog dlg;
					dlg = new AlertDialog.Builder(this)
							.setTitle(getString(R.string.appName))
							.setMessage(getString(R.string.str_tipString_deleteFailed))
							.setIcon(R.drawable.ic_launcher)
							.setInverseBackgroundForced(true)
							.setPositiveButton(R.string.str_btn_ok, new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int whichButton) {
								}
							})
							.create();
					dlg.setCanceledOnTouchOutside(false);
					Window win = dlg.getWindow();
					WindowManager.LayoutParams lp = win.getAttributes();
					// The alert is drawn at 80 percent opacity, and mode 1 then resets the toolbar
					// and screen behind it.
					lp.alpha = 0.8f;
					win.setAttributes(lp);
					dlg.show();
				    Command(1, null);
					break;
				}
				case 101 :	//縮尺更新
				{
					if(dArr.length != 2)
					{
						return -1;
					}

					// Only the first value is passed to the scale dialog.
					new DlgScaleSetting(this).set(dArr[0]);
					
					break;
				}
				case 102 :	//測定値
				{
					if (dArr.length != 4)
					{
						return -1;
					}

					cadView.SetFullRefresh();
					
					double dx = dArr[0];
					double dy = dArr[1];
					double dLength = dArr[2];
					double dAngle = dArr[3];

					// dArr holds dx, dy, length and angle, formatted with the device locale.
					// Pressing OK switches back to length measurement so another distance can be
					// measured.
					String strSz = String.format(Locale.getDefault(), getString(R.string.str_dlg_measurement_msg), dx, dy, dLength, dAngle);
					final AlertDialog dlg;
					dlg = new AlertDialog.Builder(this)
							.setTitle(getString(R.string.str_measurement))
							.setMessage(strSz)
							.setIcon(R.drawable.ic_launcher)
							.setInverseBackgroundForced(true)
							.setNegativeButton(R.string.str_btn_ok, new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int whichButton) {
									getCore().ChangeToCommand(OPTYPE.OPTYPE_LENGTHMEASUREMENT);
								}
							})
							.create();
					dlg.setCanceledOnTouchOutside(false);
					Window win = dlg.getWindow();
					WindowManager.LayoutParams lp = win.getAttributes();
					lp.alpha = 0.6f;
					win.setAttributes(lp);
					dlg.show(); 
					break;
				}
				default:
					break;
	    	}
		
		return -1;
	}

	private void SendMailto()
	{
		// アタッチするメール添付ファイルをコピーする。
		File fileSavePath = this.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
		// The original file is copied into the app's downloads folder under its display name, and
		// the core then writes the attachment into that copy. A non-zero result aborts before any
		// mail intent is sent.
		String fPath = fileSavePath.getAbsolutePath() + "/" + szFileName;
		Util.copyFile(szPath, fPath);

		// アタッチするメール添付ファイルを保存する。
		if(0 != getCore().SaveMailFile(fPath))
		{
			return;
		}

		// メール添付ファイルを送信する。
		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.putExtra(Intent.EXTRA_TEXT, "\n\n  Send by CADPACView for Android.");
		intent.putExtra(Intent.EXTRA_SUBJECT, szFileName);
		intent.putExtra(Intent.EXTRA_STREAM, Uri.parse("file:///" + fPath));
		intent.setType("application/octet-stream");
		// The second setType replaces the first, so the chooser is offered message/rfc822.
		intent.setType("message/rfc822");
		startActivity(Intent.createChooser(intent, "Choose Email Client"));
	}

	// Toolbar按钮事件
	protected CompoundButton.OnCheckedChangeListener listener = new CompoundButton.OnCheckedChangeListener()
	{
		// A tag of 0 or more is a command the button toggles, and a negative tag is a one-shot
		// action chosen by button id, which is the toolbar index. Unchecking another button fires
		// this listener again for that button, so destroyFloating and the command reset also run
		// for it.
		public void onCheckedChanged(CompoundButton rb, boolean isChecked)
		{
			RadioGroup group = (RadioGroup) findViewById(R.id.cmd_toolbar_radiogroup);
			destroyFloating();		// フローティングViewを閉じる
			
			int cmd = Integer.valueOf(rb.getTag().toString());
			if (cmd >= 0)
			{
				if (rb.isChecked() && getCore().GetCurrentCommandType() != cmd)
				{
					// The previous button is unchecked first, and its nested call sets checkId to
					// -1. checkId must be assigned after that call, or the new button would not be
					// recorded.
					if(checkId >= 0)
					{
						CheckBox old_cb = (CheckBox) group.findViewById(checkId);
						if (old_cb != null)
						{
							old_cb.setChecked(false);
						}
					}
					
					getCore().CancelCommand();
					checkId = rb.getId();
					getCore().ChangeToCommand(cmd);
				} else
				{
					// Unchecking a polyline commits the shape, while any other command is
					// cancelled; both return to move and zoom.
					if( cmd == OPTYPE.OPTYPE_POLYLINE)	//drawing完了
					{
						getCore().CommitCommand();
					}else
					{
						getCore().CancelCommand();
					}
					
					checkId = -1;
					getCore().ChangeToCommand(OPTYPE.OPTYPE_MOVEZOOM);
				}
			} else 
			{
				if(checkId >= 0)
				{
					CheckBox old_cb = (CheckBox) group.findViewById(checkId);
					if (old_cb != null)
					{
						old_cb.setChecked(false);
					}
				}
				
				if(rb.isChecked())
				{
					rb.setChecked(false);
				}
				
				// Case numbers are toolbar positions, because each button's id is its index.
				switch (rb.getId())
				{
					case 12: // " prev "
						{
							int pageNo = getCore().GetCurrentPageNo();
							// Paging wraps around: with three pages, previous from index 0 jumps
							// to index 2, and next from index 2 jumps to index 0.
							if( pageNo == 0)
							{
								getCore().JumpPageTo( getCore().GetPageCount() - 1);
							}
							else
							{
								getCore().JumpPageTo( pageNo - 1);
							}
							
							mHandler.sendEmptyMessage(UpdateStatusString);
							// Clearing bExistData and posting viewStart(true) fits the new page to
							// the screen once the current layout pass is done.
							bExistData = false;
							cadView.post(new Runnable()
							{
								public void run()
								{
									viewStart(true);
									mHandler.sendEmptyMessage(REFRESH);
								}
							});
						}
					break;
					case 13: // " next "
						{
							int pageNo = getCore().GetCurrentPageNo();
							if( pageNo >= getCore().GetPageCount() -1)
							{
								getCore().JumpPageTo( 0);
							}
							else
							{
								getCore().JumpPageTo( pageNo + 1);
							}

							mHandler.sendEmptyMessage(UpdateStatusString);
							bExistData = false;
							cadView.post(new Runnable()
							{
								public void run()
								{
									viewStart(true);
									mHandler.sendEmptyMessage(REFRESH);
								}
							});
						}
					break;
					case 10: // " undo "
						{
							if(getCore().CanUnDo())
							{
								getCore().UnDo();
							}

							// The toolbar is refreshed so undo and redo reflect the core's new
							// history.
							updateToolbarUI();
							SetFullRefresh();
							break;
						}
					case 11: // " redo "
						{
							if(getCore().CanReDo())
							{
								getCore().ReDo();
							}

							updateToolbarUI();
							SetFullRefresh();
							break;
						}
					case 0: // 再描画
						{
							bExistData = false;
							cadView.post(new Runnable()
							{
							    public void run()
							    {
									viewStart(true);
							    	mHandler.sendEmptyMessage(REFRESH);
							    }
							});
							break;
						}
					case 14: // Mail
						{
							SendMailto(); //この部分でメール送信動作を行う。
							break;
						}
					case 15: //" save ", save
					{
						// Saving is offered only for a modified drawing, and the target is the
						// current directory under the same file name. An existing writable file
						// asks to overwrite, a missing one asks to save, and an existing read-only
						// file only shows a toast.
						if(getCore().IsModified())
						{
							int pos = szPath.lastIndexOf("/");
							if(pos >= -1)
							{
								int posDot = szPath.lastIndexOf(".");
								if(posDot >= -1)
								{
									String strExt = szPath.substring(posDot, szPath.length());
									if(Util.isSupportFile(szPath))
									{
										String sFileName = AppCADPACView.getCurrentDir() + "/" + szPath.substring(pos + 1, posDot) + strExt;
										int resId;
									    File f = new File(sFileName);
										if (f.exists() && f.canWrite())
										{
									    	resId = R.string.str_info_overridefile_dlg_msg;
										} else if (!f.exists())
										{
									    	resId = R.string.str_info_savefile_dlg_msg;
										}else
									    {
									    	Toast.makeText(ActCADPACView.this, "Saved File " + szPath 
											+ "to \n " + f.getAbsolutePath() + "Failed."
									    	, Toast.LENGTH_LONG).show();
									    	break;
									    }
										
										AlertDialog dlg;
										final String sFileName1 = sFileName;
										AlertDialog.Builder builder = new AlertDialog.Builder(ActCADPACView.this)
												.setTitle(getString(R.string.appName))
												.setMessage(Util.sFormat(getString(resId), f.getAbsolutePath()))
												.setIcon(R.drawable.ic_launcher)
												.setInverseBackgroundForced(true)
												.setPositiveButton(R.string.str_btn_ok, new DialogInterface.OnClickListener() {
													public void onClick(DialogInterface dialog, int whichButton) {
														// The status update after saving also refreshes the
														// save button from the core's modified flag.
														getCore().SaveFile(sFileName1);
														mHandler.sendEmptyMessage(UpdateStatusString);
													}
												})
												.setNegativeButton(R.string.str_btn_cancel, new DialogInterface.OnClickListener() {
													public void onClick(DialogInterface dialog, int whichButton) {
													}
												});
										dlg = builder.create();
										dlg.setCanceledOnTouchOutside(false);
										dlg.show();
									}									
								}
							}
						}
						break;
					}

					default:
					break;
				}
			}
		}
	};
}
