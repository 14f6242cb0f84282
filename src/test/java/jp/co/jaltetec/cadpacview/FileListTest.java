/*
 * Checks the start screen's file list and how drawings reach the data folder. It covers which
 * files are listed and in what order, and that a tap starts ActCADPACView with the file's extras.
 * Edit mode must delete a ticked file only after confirmation. A drawing handed over by another
 * app through ACTION_VIEW or ACTION_SEND is copied into the data folder, renamed on a name clash
 * and not copied twice. A last test covers the list when external storage is missing.
 */
package jp.co.jaltetec.cadpacview;

import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class FileListTest extends AppTestBase {

	private ActFileListShow list() {
		// setup() resumes the screen, so onResume has loaded the list; idle then runs the posted
		// width update.
		ActFileListShow act = Robolectric.buildActivity(ActFileListShow.class).setup().get();
		idle();
		return act;
	}

	private static ListView listView(ActFileListShow act) {
		return (ListView) act.findViewById(R.id.ListView_FileBrowse);
	}

	private static View row(ActFileListShow act, int position) {
		ListView lv = listView(act);
		// Each call builds a new row straight from the adapter, with no recycled view, so it shows
		// the adapter's current state.
		return lv.getAdapter().getView(position, null, lv);
	}

	private static String name(ActFileListShow act, int position) {
		return ((TextView) row(act, position).findViewById(R.id.listview_name)).getText().toString();
	}

	@Test
	public void listsTheSupportedDrawingsOfTheDataFolderWithTheirTimes() throws Exception {
		File plan = write(dataDir(), "b_plan.fdc", PLAN);
		// A fixed time lets the row's text be compared with the same DateFormat pattern the screen
		// uses.
		plan.setLastModified(1700000000000L);
		write(dataDir(), "a_site.fde", PLAN);
		write(dataDir(), "c_old.fda", PLAN);
		write(dataDir(), "notes.txt", "x");
		ActFileListShow act = list();

		// Of the four files only the .fdc and .fde ones are listed, sorted by name.
		assertEquals(2, listView(act).getAdapter().getCount());
		assertEquals("a_site.fde", name(act, 0));
		assertEquals("b_plan.fdc", name(act, 1));
		String time = android.text.format.DateFormat.format("yyyy/MM/dd kk:mm", 1700000000000L).toString();
		assertEquals(time, ((TextView) row(act, 1).findViewById(R.id.listview_mod_time)).getText().toString());
	}

	@Test
	public void aTapOpensTheDrawing() throws Exception {
		write(dataDir(), "plan.fdc", PLAN);
		ActFileListShow act = list();
		ListView lv = listView(act);
		// Goes through the list's item-click listener, which starts ActCADPACView with filename
		// and filePath.
		lv.performItemClick(row(act, 0), 0, 0);

		Intent next = shadowOf(act).getNextStartedActivity();
		assertEquals(ActCADPACView.class.getName(), next.getComponent().getClassName());
		ActCADPACView drawing = start(next);
		assertEquals("plan.fdc(Plan)", drawing.getTitleTv().getText().toString());

		// back to the list and another drawing: the open drawing screen gets it as a new intent
		write(dataDir(), "house.fdc", TWO_PAGES);
		drawing.getLeftBtn().performClick();
		// Back on the drawing screen starts the file list, and that intent builds the next list
		// screen.
		act = Robolectric.buildActivity(ActFileListShow.class, shadowOf(drawing).getNextStartedActivity()).setup().get();
		idle();
		listView(act).performItemClick(row(act, 0), 0, 0);
		// The drawing screen is paused, stopped, handed the new intent and restarted rather than
		// built anew, and then shows house.fdc in place of plan.fdc.
		controller.pause().stop().newIntent(shadowOf(act).getNextStartedActivity()).restart().resume();
		awaitLoader();
		assertEquals("house.fdc(1/2)(Ground floor)", drawing.getTitleTv().getText().toString());
	}

	@Test
	public void editModeDeletesATickedFileAndCancelKeepsIt() throws Exception {
		File keep = write(dataDir(), "keep.fdc", PLAN);
		File gone = write(dataDir(), "gone.fdc", PLAN);
		ActFileListShow act = list();
		View first = row(act, 0);
		// Outside edit mode the check box is GONE; the right button turns edit mode on.
		assertEquals(View.GONE, first.findViewById(R.id.listview_checked).getVisibility());

		act.getRightBtn().performClick();
		// gone.fdc sorts before keep.fdc, so row 0 is the file to delete.
		View goneRow = row(act, 0);
		assertEquals(View.VISIBLE, goneRow.findViewById(R.id.listview_checked).getVisibility());
		// Ticking the box asks first; only the positive button deletes, after which one row is
		// left.
		goneRow.findViewById(R.id.listview_checked).performClick();
		AlertDialog dlg = latestDialog();
		assertEquals("Delete gone.fdc?", message(dlg));
		dlg.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		assertFalse(gone.exists());
		assertEquals(1, listView(act).getAdapter().getCount());
		assertEquals("keep.fdc", name(act, 0));

		// The negative button keeps both the file and its row.
		row(act, 0).findViewById(R.id.listview_checked).performClick();
		latestDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		idle();
		assertTrue(keep.exists());
		assertEquals(1, listView(act).getAdapter().getCount());
	}

	@Test
	public void aDrawingFromAnotherAppIsCopiedOnceIntoTheDataFolder() throws Exception {
		File outside = new File(RuntimeEnvironment.getApplication().getCacheDir(), "mail");
		File sent = write(outside, "house.fdc", TWO_PAGES);
		// The app's top folder on external storage does not exist yet and is made when the first
		// drawing arrives.
		File top = new File(Environment.getExternalStorageDirectory(), "jp.co.jaltetec.CADPACView");
		assertFalse(top.exists());

		// A file URI outside the data folder is copied in under its own name and then opened.
		ActCADPACView act = start(new Intent(Intent.ACTION_VIEW, Uri.fromFile(sent)));
		assertTrue(top.isDirectory());
		assertEquals(TWO_PAGES, read(new File(dataDir(), "house.fdc")));
		assertEquals("house.fdc(1/2)(Ground floor)", act.getTitleTv().getText().toString());
		controller.pause().stop().destroy();

		// the same name with another length goes to house_1.fdc; the same file again is not copied
		File other = write(new File(outside, "other"), "house.fdc", PLAN);
		Intent send = new Intent(Intent.ACTION_SEND);
		send.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(other));
		resetStatics();
		act = start(send);
		assertEquals(PLAN, read(new File(dataDir(), "house_1.fdc")));
		assertEquals("house_1.fdc(Plan)", act.getTitleTv().getText().toString());
		controller.pause().stop().destroy();

		resetStatics();
		act = start(new Intent(Intent.ACTION_VIEW, Uri.fromFile(sent)));
		assertEquals("house.fdc(1/2)(Ground floor)", act.getTitleTv().getText().toString());
		// Opening the first file again shows the existing house.fdc, and the folder still holds
		// exactly two files.
		assertFalse(new File(dataDir(), "house_2.fdc").exists());
		assertEquals(2, dataDir().list().length);
		controller.pause().stop().destroy();

		// a content: URI, as mail and file apps hand a drawing on, is copied the same way
		Uri content = Uri.parse("content://mail.attachments/7/porch.fdc");
		// Robolectric's content resolver serves the registered bytes; the copy takes its name from
		// the URI's last segment.
		shadowOf(RuntimeEnvironment.getApplication().getContentResolver())
				.registerInputStream(content, new ByteArrayInputStream(PLAN.getBytes(StandardCharsets.UTF_8)));
		resetStatics();
		act = start(new Intent(Intent.ACTION_VIEW, content));
		assertEquals(PLAN, read(new File(dataDir(), "porch.fdc")));
		assertEquals("porch.fdc(Plan)", act.getTitleTv().getText().toString());
	}

	@Test
	public void withoutStorageTheListIsEmptyAndSaysSo() throws Exception {
		// With storage removed the data folder path is empty, so the list shows nothing and the
		// storage toast appears.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
		ActFileListShow act = list();
		assertEquals(0, listView(act).getAdapter().getCount());
		assertEquals(act.getString(R.string.str_info_sdcard_not_exist), ShadowToast.getTextOfLatestToast());
	}
}
