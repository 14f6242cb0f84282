/*
 * Gives the Robolectric tests, run with native graphics so rendered pixels can be read, a common
 * set of steps. They write drawing files into the data folder, open one in ActCADPACView the way
 * the file list does and wait for its loader thread. They also press toolbar buttons by index and
 * send touches at paper coordinates mapped through the core's matrix. Before each test the static
 * state the activity keeps is reset and external storage is marked mounted. controller holds the
 * last started drawing screen so tests can recreate, stop or feed it.
 */
package jp.co.jaltetec.cadpacview;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.PointF;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CompoundButton;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;

import static org.robolectric.Shadows.shadowOf;

/** Shared steps of the tests: drawing files, opening the drawing screen, toolbar and touches. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public abstract class AppTestBase {

	/**
	 * One page named Plan, 200 by 100 on the paper; tests append shape lines to it.
	 */
	protected static final String PLAN = "DRAWING 2\nPAGE 200 100 Plan\n";
	/**
	 * Two pages, the first holding a black line from (10,10) to (100,10); the title shows the page
	 * counter and page name, e.g. (1/2)(Ground floor).
	 */
	protected static final String TWO_PAGES = "DRAWING 2\nPAGE 297 210 Ground floor\n"
			+ "LINE ff000000 1 10 10 100 10\nPAGE 210 297 First floor\n";
	/**
	 * ARGB values as Bitmap.getPixel returns them: BLUE is what the drawing tools paint in these
	 * tests and WHITE the empty paper.
	 */
	protected static final int BLUE = 0xff0000ff;
	protected static final int WHITE = 0xffffffff;

	protected ActivityController<ActCADPACView> controller;

	/**
	 * Tests call this again before each further screen they open within one test.
	 */
	@Before
	public void resetStatics() {
		// Both live as long as the process, which the tests share.
		ActCADPACView.bExistData = false;
		DlgScaleSetting.calculate_scale = 1.0;
		// Without a mounted state AppCADPACView.getCurrentDir gives an empty path, as the storage
		// test shows, and dataDir would point nowhere.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
	}

	/**
	 * Creates the folder first; FileWriter uses the default charset while read decodes UTF-8,
	 * which agree for the ASCII texts used here.
	 */
	protected static File write(File dir, String name, String text) throws IOException {
		dir.mkdirs();
		File f = new File(dir, name);
		try (FileWriter w = new FileWriter(f)) {
			w.write(text);
		}
		return f;
	}

	protected static String read(File f) throws IOException {
		return new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
	}

	protected static File dataDir() {
		return new File(AppCADPACView.getCurrentDir());
	}

	protected static void idle() {
		// Advances the paused main looper by 300 ms of fake time, running posted work such as
		// dialog clicks and the list's width update.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
	}

	/** Opens a drawing of the data folder as the file list does. */
	protected ActCADPACView open(String name, String text) throws IOException, InterruptedException {
		return start(fromList(write(dataDir(), name, text)));
	}

	/** The intent with which the file list opens a drawing. */
	protected static Intent fromList(File f) {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), ActCADPACView.class);
		intent.putExtra("filename", f.getName());
		intent.putExtra("filePath", f.getPath());
		return intent;
	}

	protected ActCADPACView start(Intent intent) throws InterruptedException {
		// setup() runs create, start, postCreate, resume and visible; the file is still being read
		// on another thread afterwards, hence awaitLoader.
		controller = Robolectric.buildActivity(ActCADPACView.class, intent).setup();
		awaitLoader();
		return controller.get();
	}

	/** Waits for the drawing screen's file loader thread, then runs what it handed to the UI thread. */
	protected static void awaitLoader() throws InterruptedException {
		// The loader is found as a Thread subclass nested in ActCADPACView and joined, so this
		// blocks until the file is read; with a named pipe as the file, that means until its
		// writer closes it.
		for (Thread t : Thread.getAllStackTraces().keySet()) {
			if (t.getClass().getEnclosingClass() == ActCADPACView.class) {
				t.join();
			}
		}
		idle();
	}

	protected static CompoundButton toolButton(ActCADPACView act, int index) {
		// Tool buttons carry their index as id inside the radio group, e.g. 1 is the line tool, 10
		// undo, 14 mail and 15 save in DrawingScreenTest.
		return (CompoundButton) act.findViewById(R.id.cmd_toolbar_radiogroup).findViewById(index);
	}

	protected static void tool(ActCADPACView act, int index) {
		toolButton(act, index).performClick();
		idle();
	}

	protected static PointF screen(ActCADPACView act, float x, float y) {
		PointF p = new PointF(x, y);
		// Converts in place with the core's current matrix, so the result changes after any pan or
		// zoom; paper() is the inverse.
		act.getCore().GetMatriz().toScreenPoint(p);
		return p;
	}

	protected static PointF paper(ActCADPACView act, float x, float y) {
		PointF p = new PointF(x, y);
		act.getCore().GetMatriz().toPaperPoint(p);
		return p;
	}

	protected static void touch(ActCADPACView act, int action, PointF... pts) {
		int n = pts.length;
		MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[n];
		MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[n];
		for (int i = 0; i < n; i++) {
			props[i] = new MotionEvent.PointerProperties();
			// Pointer ids 0..n-1 follow argument order, so in a pinch the second point is pointer
			// 1.
			props[i].id = i;
			coords[i] = new MotionEvent.PointerCoords();
			coords[i].x = pts[i].x;
			coords[i].y = pts[i].y;
		}
		long t = SystemClock.uptimeMillis();
		// Down and event time are both now; after the coordinates come meta and button state 0, x
		// and y precision 1, and device, edge flags, source and flags 0.
		MotionEvent e = MotionEvent.obtain(t, t, action, n, props, coords, 0, 0, 1, 1, 0, 0, 0, 0);
		// Sent straight to the drawing view, then recycled because obtain takes events from a
		// pool.
		act.cadView.dispatchTouchEvent(e);
		e.recycle();
		idle();
	}

	/** One finger down at a, moved and lifted at b (points on the paper). */
	protected static void drag(ActCADPACView act, float ax, float ay, float bx, float by) {
		// Both ends are mapped before any event is sent, so a drag that pans the view still ends
		// at the screen point where b was.
		PointF a = screen(act, ax, ay);
		PointF b = screen(act, bx, by);
		touch(act, MotionEvent.ACTION_DOWN, a);
		touch(act, MotionEvent.ACTION_MOVE, b);
		touch(act, MotionEvent.ACTION_UP, b);
	}

	protected static void tap(ActCADPACView act, float x, float y) {
		// A tap is a drag of length zero: DOWN, MOVE on the same point, UP.
		drag(act, x, y, x, y);
	}

	/** The colour that the drawing shows at a paper point. */
	protected static int pixel(ActCADPACView act, float x, float y) {
		PointF p = screen(act, x, y);
		// getDraw is the bitmap the app renders into; the screen point is truncated to a pixel.
		return act.getApp().getDraw().getPixel((int) p.x, (int) p.y);
	}

	/** Whether the drawing shows the colour at a paper point, give or take a pixel. */
	protected static boolean shows(ActCADPACView act, float x, float y, int color) {
		PointF p = screen(act, x, y);
		Bitmap bmp = act.getApp().getDraw();
		// Checks the 3 by 3 block around the rounded point, since a thin stroke can land one pixel
		// off after rounding.
		for (int dy = -1; dy <= 1; dy++) {
			for (int dx = -1; dx <= 1; dx++) {
				if (bmp.getPixel(Math.round(p.x) + dx, Math.round(p.y) + dy) == color) {
					return true;
				}
			}
		}
		return false;
	}

	protected static AlertDialog latestDialog() {
		return (AlertDialog) ShadowAlertDialog.getLatestDialog();
	}

	protected static String message(AlertDialog dlg) {
		return shadowOf(dlg).getMessage().toString();
	}
}
