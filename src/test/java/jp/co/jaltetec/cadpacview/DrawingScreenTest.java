/*
 * Drives ActCADPACView through its toolbar and touches, then checks the rendered bitmap, the
 * title, the undo state, the dialogs and the files written. Drawings are opened from the data
 * folder as the file list would open them. Shapes are placed in paper coordinates, so the checks
 * hold whatever the fitted zoom is. Named pipes stand for slow files: they block the loader thread
 * until the test writes. That shows the screen comes up before reading ends and that leaving
 * mid-read drops the load.
 */
package jp.co.jaltetec.cadpacview;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.PointF;
import android.net.Uri;
import android.view.MotionEvent;
import android.view.Surface;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.PopupWindow;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDisplay;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileWriter;
import java.io.RandomAccessFile;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class DrawingScreenTest extends AppTestBase {

	/**
	 * PLAN plus one blue line from (20,20) to (100,20).
	 */
	private static final String WITH_LINE = PLAN + "LINE ff0000ff 2 20 20 100 20\n";

	/** A drawing file that is a pipe: it is read only as the test writes into it. */
	private static File pipe(String name) throws Exception {
		File f = new File(dataDir(), name);
		// mkfifo makes a named pipe, and opening it for reading blocks until a writer opens the
		// other end; the test needs a system with mkfifo.
		assertEquals(0, new ProcessBuilder("mkfifo", f.getPath()).start().waitFor());
		return f;
	}

	@Test
	public void opensADrawingWithItsTitleAndFirstPage() throws Exception {
		ActCADPACView act = open("house.fdc", TWO_PAGES);
		assertEquals("house.fdc(1/2)(Ground floor)", act.getTitleTv().getText().toString());
		// The line at y=10 shows black and the empty paper white, while view pixel (1,1) is the
		// grey around the page.
		assertTrue(shows(act, 50, 10, 0xff000000));
		assertEquals(WHITE, pixel(act, 50, 50));
		assertEquals(0xff808080, act.getApp().getDraw().getPixel(1, 1));

		// the file is read on a thread of its own: the screen is up before a slow file has come
		act.getLeftBtn().performClick();
		// Static flags are reset before every new screen in the same test.
		resetStatics();
		File slow = pipe("slow.fdc");
		CountDownLatch screenUp = new CountDownLatch(1);
		// A one-element array lets the lambda hand its result back to the test thread.
		boolean[] upFirst = { false };
		Thread sender = new Thread(() -> {
			try {
				// The sender writes only after setup() has returned; had setup blocked on the
				// read, the latch would time out and upFirst would stay false.
				upFirst[0] = screenUp.await(5, TimeUnit.SECONDS);
				write(dataDir(), "slow.fdc", PLAN);
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		});
		sender.start();
		act = Robolectric.buildActivity(ActCADPACView.class, fromList(slow)).setup().get();
		screenUp.countDown();
		// Joined first so the write is complete; the loader can then finish, and awaitLoader runs
		// its hand-off.
		sender.join();
		awaitLoader();
		assertTrue(upFirst[0]);
		// A one-page drawing's title has no page counter, only the page name.
		assertEquals("slow.fdc(Plan)", act.getTitleTv().getText().toString());
		assertEquals(WHITE, pixel(act, 100, 50));

		// back to the list while a drawing is still read: it is dropped, and the next one opens
		act.getLeftBtn().performClick();
		resetStatics();
		File late = pipe("late.fdc");
		// The loader's open of the pipe returns once the FileWriter opens it; back is pressed
		// while the writer is open but before any data is written.
		act = Robolectric.buildActivity(ActCADPACView.class, fromList(late)).setup().get();
		try (FileWriter w = new FileWriter(late)) {
			act.getLeftBtn().performClick();
			w.write(TWO_PAGES);
		}
		// The loader has finished by now, yet its two-page result must not show; the next open
		// shows plan.fdc.
		awaitLoader();
		resetStatics();
		act = open("plan.fdc", PLAN);
		assertEquals("plan.fdc(Plan)", act.getTitleTv().getText().toString());
	}

	@Test
	public void unreadableOldAndTooBigFilesAreReported() throws Exception {
		// A file without the expected header gives a toast, and the screen finishes.
		ActCADPACView act = open("broken.fdc", "not a drawing\n");
		assertEquals("The file broken.fdc cannot be opened.", ShadowToast.getTextOfLatestToast());
		assertTrue(act.isFinishing());

		resetStatics();
		act = open("old.fdc", "DRAWING 1\nPAGE 10 10 A\n");
		// A version 1 header is refused with its own message, prefixed by "[ " and the file name.
		assertEquals("[ old.fdc]" + act.getString(R.string.str_alert_fileVer_isUnsupport), ShadowToast.getTextOfLatestToast());
		assertTrue(act.isFinishing());

		resetStatics();
		File big = write(dataDir(), "big.fdc", PLAN);
		try (RandomAccessFile f = new RandomAccessFile(big, "rw")) {
			// One byte over 10 MiB (10 × 1024 × 1024 = 10485760); this size is reported in a
			// dialog rather than a toast.
			f.setLength(10485761);
		}
		act = start(fromList(big));
		assertEquals(act.getString(R.string.str_file_isTooBig), message(latestDialog()));
	}

	@Test
	public void prevAndNextWrapAroundThePages() throws Exception {
		ActCADPACView act = open("house.fdc", TWO_PAGES);
		// 13 is next and 12 previous: next from page 2 of 2 wraps to page 1, and previous from
		// page 1 goes to page 2.
		tool(act, 13);
		assertEquals("house.fdc(2/2)(First floor)", act.getTitleTv().getText().toString());
		tool(act, 13);
		assertEquals("house.fdc(1/2)(Ground floor)", act.getTitleTv().getText().toString());
		tool(act, 12);
		assertEquals("house.fdc(2/2)(First floor)", act.getTitleTv().getText().toString());

		act.getLeftBtn().performClick();
		resetStatics();
		act = open("plan.fdc", PLAN);
		assertEquals("plan.fdc(Plan)", act.getTitleTv().getText().toString());
		// With a single page both buttons are disabled.
		assertFalse(toolButton(act, 12).isEnabled());
		assertFalse(toolButton(act, 13).isEnabled());
	}

	@Test
	public void panAndZoomByTouchAndTheRedrawButtonFitsAgain() throws Exception {
		ActCADPACView act = open("plan.fdc", PLAN);
		// origin and k (screen pixels per paper unit) record the fitted view before any touch.
		PointF origin = screen(act, 0, 0);
		double k = act.getCore().GetMatriz().toScreenLength(1);

		// With no tool chosen one finger pans: a move by (40,20) shifts the paper origin by the
		// same pixels.
		touch(act, MotionEvent.ACTION_DOWN, new PointF(100, 150));
		touch(act, MotionEvent.ACTION_MOVE, new PointF(140, 170));
		touch(act, MotionEvent.ACTION_UP, new PointF(140, 170));
		assertEquals(origin.x + 40, screen(act, 0, 0).x, 0.01);
		assertEquals(origin.y + 20, screen(act, 0, 0).y, 0.01);

		PointF a = new PointF(100, 200), b = new PointF(200, 200);
		PointF a2 = new PointF(50, 200), b2 = new PointF(250, 200);
		PointF under = paper(act, 150, 200);
		// The pointer index sits in the action's upper bits, so POINTER_DOWN | second says pointer
		// 1 went down.
		int second = 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT;
		touch(act, MotionEvent.ACTION_DOWN, a);
		touch(act, MotionEvent.ACTION_POINTER_DOWN | second, a, b);
		// The fingers' gap grows from 100 to 200 pixels about x=150, so the scale doubles and the
		// paper point under x=150 stays there.
		touch(act, MotionEvent.ACTION_MOVE, a2, b2);
		touch(act, MotionEvent.ACTION_POINTER_UP | second, a2, b2);
		touch(act, MotionEvent.ACTION_UP, a2);
		assertEquals(2 * k, act.getCore().GetMatriz().toScreenLength(1), 1e-6);
		assertEquals(150, screen(act, under.x, under.y).x, 0.01);

		// Tool 0 refits the view: the scale and origin return to their values at open.
		tool(act, 0);
		assertEquals(k, act.getCore().GetMatriz().toScreenLength(1), 1e-6);
		assertEquals(origin.x, screen(act, 0, 0).x, 0.01);
		assertEquals(origin.y, screen(act, 0, 0).y, 0.01);
	}

	@Test
	public void lineRectangleAndCircleAreDrawnFromTheTouches() throws Exception {
		ActCADPACView act = open("plan.fdc", PLAN);
		// The line goes from DOWN to UP, and the button unchecks afterwards, so one press draws
		// one shape.
		tool(act, 1);
		drag(act, 20, 20, 100, 60);
		assertTrue(shows(act, 60, 40, BLUE));
		assertFalse(toolButton(act, 1).isChecked());

		tool(act, 2);
		// The rectangle is an outline: its top edge at y=20 is blue, while its middle at (145,50)
		// is not.
		drag(act, 110, 20, 180, 80);
		assertTrue(shows(act, 145, 20, BLUE));
		assertFalse(shows(act, 145, 50, BLUE));

		tool(act, 3);
		// The first point is the centre and the drag length the radius: centre (50,75) with radius
		// 15, so (35,75) lies on the circle and the centre stays clear; afterwards the core is
		// back in pan and zoom.
		drag(act, 50, 75, 65, 75);
		assertTrue(shows(act, 35, 75, BLUE));
		assertFalse(shows(act, 50, 75, BLUE));
		assertEquals(OPTYPE.OPTYPE_MOVEZOOM, act.getCore().GetCurrentCommandType());
	}

	@Test
	public void aPolylineEndsWhenItsButtonIsTappedAgain() throws Exception {
		ActCADPACView act = open("plan.fdc", PLAN);
		// Each tap adds a vertex, but nothing shows until tool 4 is tapped again; then both
		// segments, with midpoints (40,80) and (80,80), appear and undo becomes possible.
		tool(act, 4);
		tap(act, 20, 90);
		tap(act, 60, 70);
		tap(act, 100, 90);
		assertFalse(shows(act, 40, 80, BLUE));
		tool(act, 4);
		assertTrue(shows(act, 40, 80, BLUE));
		assertTrue(shows(act, 80, 80, BLUE));
		assertTrue(act.getCore().CanUnDo());
	}

	private static LinearLayout textEntry() {
		// The entry is the latest popup window: its content holds the EditText as child 0 and the
		// OK button as child 1.
		PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		assertTrue(popup.isShowing());
		return (LinearLayout) popup.getContentView();
	}

	@Test
	public void textAndCommentComeFromTheFloatingEntry() throws Exception {
		ActCADPACView act = open("plan.fdc", PLAN);
		tool(act, 6);
		tap(act, 30, 30);
		LinearLayout entry = textEntry();
		// OK with empty text leaves the entry open and adds nothing.
		entry.getChildAt(1).performClick();
		assertTrue(textEntry().isShown());
		assertFalse(act.getCore().CanUnDo());

		((EditText) entry.getChildAt(0)).setText("Door");
		entry.getChildAt(1).performClick();
		idle();
		// Once a text is placed, the activity drops its floating entry.
		assertNull(act.mFloatingView);
		assertTrue(shows(act, 30, 30, 0xff000000));

		tool(act, 5);
		tap(act, 120, 60);
		entry = textEntry();
		((EditText) entry.getChildAt(0)).setText("check");
		entry.getChildAt(1).performClick();
		idle();
		assertTrue(shows(act, 120, 60, 0xff000000));
		File saved = new File(act.getCacheDir(), "out.fdc");
		act.getCore().SaveMailFile(saved.getPath());
		// The text is saved as a TEXT line at (30,30); for the comment, only the position and the
		// text are checked.
		assertTrue(read(saved).contains("TEXT ff000000 4 30 30 Door\n"));
		assertTrue(read(saved).contains(" 120 60 check\n"));
	}

	@Test
	public void measurementShowsDxDyLengthAndAngle() throws Exception {
		ActCADPACView act = open("plan.fdc", PLAN);
		tool(act, 7);
		drag(act, 20, 20, 50, 60);
		// From (20,20) to (50,60): dx 30, dy 40, length √(30² + 40²) = 50, angle atan(40/30) =
		// 53.13°. Lengths show three decimals and the angle two, and measuring leaves nothing to
		// undo.
		assertEquals("dx: 30.000\ndy: 40.000\nLength: 50.000\nAngle: 53.13°", message(latestDialog()));
		assertFalse(act.getCore().CanUnDo());
	}

	@Test
	public void handleDragsAPointAndDeleteRemovesAShape() throws Exception {
		ActCADPACView act = open("plan.fdc", WITH_LINE);
		tool(act, 8);
		// Dragging the end (100,20) to (100,80) moves that point, so the line now runs from
		// (20,20) to (100,80) with its midpoint at (60,50).
		drag(act, 100, 20, 100, 80);
		assertTrue(shows(act, 60, 50, BLUE));
		assertFalse(shows(act, 60, 20, BLUE));

		tool(act, 9);
		// Delete removes the shape under the tap; a tap on empty paper at (150,50) shows the
		// delete-failed message.
		tap(act, 60, 50);
		assertFalse(shows(act, 60, 50, BLUE));

		tool(act, 9);
		tap(act, 150, 50);
		assertEquals(act.getString(R.string.str_tipString_deleteFailed), message(latestDialog()));
	}

	@Test
	public void undoAndRedoFollowCanUnDoAndCanReDo() throws Exception {
		ActCADPACView act = open("plan.fdc", PLAN);
		// Tool 10 is undo and 11 redo; their enabled states are checked after each step to follow
		// CanUnDo and CanReDo.
		assertFalse(toolButton(act, 10).isEnabled());
		tool(act, 1);
		drag(act, 20, 20, 100, 60);
		assertTrue(toolButton(act, 10).isEnabled());
		assertFalse(toolButton(act, 11).isEnabled());

		tool(act, 10);
		assertFalse(shows(act, 60, 40, BLUE));
		assertFalse(toolButton(act, 10).isEnabled());
		assertTrue(toolButton(act, 11).isEnabled());

		tool(act, 11);
		assertTrue(shows(act, 60, 40, BLUE));
		assertTrue(toolButton(act, 10).isEnabled());
		assertFalse(toolButton(act, 11).isEnabled());
	}

	@Test
	public void saveAsksThenWritesTheNewShapesToTheDataFolder() throws Exception {
		ActCADPACView act = open("plan.fdc", PLAN);
		File file = new File(dataDir(), "plan.fdc");
		// Save is enabled only while there are unsaved shapes and is disabled again after saving.
		assertFalse(toolButton(act, 15).isEnabled());
		tool(act, 1);
		drag(act, 20, 20, 100, 60);
		assertTrue(toolButton(act, 15).isEnabled());

		tool(act, 15);
		AlertDialog dlg = latestDialog();
		// An existing file prompts to overwrite. Once the file is deleted the prompt offers to
		// save as, and the negative button writes nothing.
		assertEquals("Overwrite " + file.getAbsolutePath() + "?", message(dlg));
		dlg.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		assertTrue(read(file).startsWith(PLAN + "LINE ff0000ff 2 20"));
		assertFalse(toolButton(act, 15).isEnabled());

		tool(act, 1);
		drag(act, 20, 80, 100, 80);
		assertTrue(file.delete());
		tool(act, 15);
		assertEquals("Save the drawing as " + file.getAbsolutePath() + "?", message(latestDialog()));
		latestDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		assertFalse(file.exists());
	}

	@Test
	public void mailSendsACopyWrittenBySaveMailFile() throws Exception {
		// Mail starts a chooser wrapping ACTION_SEND, with the file name as subject and a stream
		// copy that holds the new line; the file in the data folder stays unchanged.
		ActCADPACView act = open("plan.fdc", PLAN);
		tool(act, 1);
		drag(act, 20, 20, 100, 60);
		tool(act, 14);

		Intent chooser = shadowOf(act).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals("plan.fdc", send.getStringExtra(Intent.EXTRA_SUBJECT));
		Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM);
		assertTrue(read(new File(uri.getPath())).startsWith(PLAN + "LINE ff0000ff 2 20"));
		assertEquals(PLAN, read(new File(dataDir(), "plan.fdc")));
	}

	@Test
	public void theMagnifierShowsWhileAPointIsPlaced() throws Exception {
		ActCADPACView act = open("plan.fdc", PLAN);
		tool(act, 1);
		// The magnifier exists only while a point is placed: it is made on DOWN, follows the
		// finger's screen point on MOVE and is dropped on UP.
		assertNull(act.mFloatingPortView);
		touch(act, MotionEvent.ACTION_DOWN, screen(act, 20, 20));
		assertTrue(act.mFloatingPortView.mIsShow);
		touch(act, MotionEvent.ACTION_MOVE, screen(act, 60, 40));
		assertTrue(act.mFloatingPortView.mIsSetLastPoint);
		assertEquals(screen(act, 60, 40).x, act.mFloatingPortView.mLastPoint.x, 0.01);
		touch(act, MotionEvent.ACTION_UP, screen(act, 60, 40));
		assertNull(act.mFloatingPortView);
	}

	@Test
	public void aRotationKeepsThePaperPointAtTheViewCentre() throws Exception {
		ActCADPACView act = open("plan.fdc", PLAN);
		// A pan first, so the paper point at the centre is not the one the fit puts there.
		touch(act, MotionEvent.ACTION_DOWN, new PointF(100, 150));
		touch(act, MotionEvent.ACTION_UP, new PointF(130, 190));
		PointF centre = paper(act, act.getContentView().getWidth() / 2f, act.getContentViewHeight() / 2f);

		// Turns the screen to landscape and recreates it; the paper point at the view centre
		// before the turn must sit at the new centre within 0.05 paper units.
		RuntimeEnvironment.setQualifiers("+land");
		shadowOf(ShadowDisplay.getDefaultDisplay()).setRotation(Surface.ROTATION_90);
		controller.recreate();
		idle();
		act = controller.get();
		// Width and height differ, so the check cannot pass by symmetry alone.
		assertNotEquals(act.getContentView().getWidth(), act.getContentViewHeight());
		PointF after = paper(act, act.getContentView().getWidth() / 2f, act.getContentViewHeight() / 2f);
		assertEquals(centre.x, after.x, 0.05);
		assertEquals(centre.y, after.y, 0.05);
	}
}
