/*
 * Robolectric tests drive the settings screen by tapping its rows and checking what the list, the
 * application's style fields, the stored preferences, the drawing engine and the scale dialog then
 * show. A style row opens ActOptionSelect for a result with request code 1001. `pick` builds that
 * picker from the recorded intent, clicks a radio button and feeds the picker's result back into
 * the settings activity. Tests that start from the drawing screen open settings through its right
 * button and hand the settings result back with `returnTo`, so the drawing handles it as it would
 * on a device.
 */
package jp.co.jaltetec.cadpacview;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.PointF;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.PopupWindow;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class SettingsTest extends AppTestBase {

	/**
	 * Opaque ARGB red, expected both in the colour cell and in pixels the engine draws after the
	 * colour is saved.
	 */
	private static final int RED = 0xffff0000;

	/**
	 * setup() takes the activity through create, start and resume with the given intent, and the
	 * base class's idle() runs before the list is read.
	 */
	private static ActSettings settings(Intent intent) {
		ActSettings act = Robolectric.buildActivity(ActSettings.class, intent).setup().get();
		idle();
		return act;
	}

	/**
	 * Each settings group's second child holds the rows, so a layout with another child order
	 * breaks every lookup here with a cast or null error.
	 */
	private static View row(Activity settings, int groupId, int index) {
		ViewGroup corner = (ViewGroup) settings.findViewById(groupId);
		return ((ViewGroup) corner.getChildAt(1)).getChildAt(index);
	}

	private static String value(Activity settings, int groupId, int index) {
		return ((TextView) row(settings, groupId, index).findViewById(R.id.cell_value)).getText().toString();
	}

	/**
	 * Colour rows show their value as the ColorDrawable background of cell_value rather than as
	 * text.
	 */
	private static int colour(Activity settings, int groupId, int index) {
		return ((ColorDrawable) row(settings, groupId, index).findViewById(R.id.cell_value).getBackground()).getColor();
	}

	/** Taps a settings row, sees the current item checked in the picker and picks another. */
	private static RadioGroup pick(ActSettings settings, int groupId, int index, int current, int item) {
		row(settings, groupId, index).performClick();
		// The row must start the picker for a result, and this call takes the next recorded start,
		// so any earlier unconsumed start would be returned instead.
		ShadowActivity.IntentForResult request = shadowOf(settings).getNextStartedActivityForResult();
		assertEquals(1001, request.requestCode);
		ActOptionSelect picker = Robolectric.buildActivity(ActOptionSelect.class, request.intent).setup().get();
		// The radio buttons sit in the scroll view's only child, so `current` and `item` are child
		// positions in that group.
		RadioGroup group = (RadioGroup) ((ScrollView) picker.findViewById(R.id.optionselect_scrollview)).getChildAt(0);
		assertTrue(((RadioButton) group.getChildAt(current)).isChecked());
		group.getChildAt(item).performClick();
		assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
		// Delivers the picker's OK result and intent to the settings activity's onActivityResult,
		// as the system would after the picker finishes.
		shadowOf(settings).receiveResult(request.intent, Activity.RESULT_OK, shadowOf(picker).getResultIntent());
		return group;
	}

	@Test
	public void thePickerChangesEachStyleAndTheListShowsIt() throws Exception {
		ActSettings act = settings(new Intent());
		assertEquals("Solid", value(act, R.id.act_setting_group_line, 0));
		assertEquals("2", value(act, R.id.act_setting_group_line, 1));

		// Line rows start at Solid and width "2" (item 1). Item 2 shows Dotted, and width item 4
		// shows "5", one more than its position.
		pick(act, R.id.act_setting_group_line, 0, 0, 2);
		assertEquals("Dotted", value(act, R.id.act_setting_group_line, 0));
		pick(act, R.id.act_setting_group_line, 1, 1, 4);
		assertEquals("5", value(act, R.id.act_setting_group_line, 1));
		pick(act, R.id.act_setting_group_line, 2, 0, 1);
		assertEquals("Arrow", value(act, R.id.act_setting_group_line, 2));
		pick(act, R.id.act_setting_group_line, 3, 0, 3);
		assertEquals("Bar", value(act, R.id.act_setting_group_line, 3));
		// The colour row starts at item 1. Item 2 is a ButtonSet.ColorRadioButton and gives RED.
		RadioGroup colours = pick(act, R.id.act_setting_group_line, 4, 1, 2);
		assertTrue(colours.getChildAt(2) instanceof ButtonSet.ColorRadioButton);
		assertEquals(RED, colour(act, R.id.act_setting_group_line, 4));
		// Font size starts at item 2, and item 3 shows 12pt. The font colour row's item 3 gives
		// opaque green 0xff008000.
		pick(act, R.id.act_setting_group_font, 0, 2, 3);
		assertEquals("12pt", value(act, R.id.act_setting_group_font, 0));
		pick(act, R.id.act_setting_group_font, 2, 0, 3);
		assertEquals(0xff008000, colour(act, R.id.act_setting_group_font, 2));

		// The picks are already in the application's styles before any save: lineType 2, width 5,
		// start term 1 and end term 3 match the items picked above.
		AppCADPACView app = (AppCADPACView) act.getApplication();
		assertEquals(2, app.lineStyle.lineType);
		assertEquals(5, (int) app.lineStyle.lineWidth);
		assertEquals(1, app.lineStyle.sLineTerm);
		assertEquals(3, app.lineStyle.eLineTerm);
		assertEquals(12, (int) app.stringStyle.getFontHeightPoint());

		// back leaves without saving
		act.onBackPressed();
		// Back finishes with RESULT_CANCELED, and the CADPACViewConfig preferences get no
		// stored_magic key, so nothing was written even though the in-memory styles changed.
		assertEquals(Activity.RESULT_CANCELED, shadowOf(act).getResultCode());
		assertFalse(app.getSharedPreferences("CADPACViewConfig", Context.MODE_PRIVATE).contains("stored_magic"));
	}

	@Test
	public void theBackButtonOfThePickerChangesNothing() throws Exception {
		ActSettings act = settings(new Intent());
		row(act, R.id.act_setting_group_line, 1).performClick();
		// The plain getNextStartedActivity also returns the picker intent, since only its request
		// code is left unchecked here.
		ActOptionSelect picker = Robolectric.buildActivity(ActOptionSelect.class,
				shadowOf(act).getNextStartedActivity()).setup().get();
		picker.onBackPressed();
		assertEquals(Activity.RESULT_CANCELED, shadowOf(picker).getResultCode());
		assertTrue(picker.isFinishing());
	}

	/** Opens the settings from the drawing screen. */
	private static ActSettings settingsOf(ActCADPACView drawing) {
		// The drawing screen's right button starts settings for a result, so settings is built
		// from exactly the intent the drawing sent.
		drawing.getRightBtn().performClick();
		ShadowActivity.IntentForResult request = shadowOf(drawing).getNextStartedActivityForResult();
		return settings(request.intent);
	}

	private static void returnTo(ActCADPACView drawing, ActSettings settings) {
		// Passes the settings activity's result code and intent to the drawing's onActivityResult,
		// then idles so the drawing reacts before the test goes on.
		Intent request = new Intent(drawing, ActSettings.class);
		shadowOf(drawing).receiveResult(request, shadowOf(settings).getResultCode(), shadowOf(settings).getResultIntent());
		idle();
	}

	@Test
	public void savedStylesAreKeptAndTheEngineDrawsWithThem() throws Exception {
		ActCADPACView drawing = open("plan.fdc", PLAN);
		ActSettings act = settingsOf(drawing);
		pick(act, R.id.act_setting_group_line, 4, 1, 2);
		pick(act, R.id.act_setting_group_line, 1, 1, 4);
		// The settings right button saves and ends with RESULT_OK, unlike back.
		act.getRightBtn().performClick();
		assertEquals(Activity.RESULT_OK, shadowOf(act).getResultCode());
		returnTo(drawing, act);

		tool(drawing, 1);
		// Tool 1 and a horizontal drag at y 50.3 draw a line. Its midpoint at x 60 and the pixel
		// two rows below are both red only with colour RED and width 5 applied.
		drag(drawing, 20, 50.3f, 100, 50.3f);
		PointF p = screen(drawing, 60, 50.3f);
		Bitmap bmp = drawing.getApp().getDraw();
		assertEquals(RED, bmp.getPixel((int) p.x, (int) p.y));
		assertEquals(RED, bmp.getPixel((int) p.x, (int) p.y + 2));

		AppCADPACView app = drawing.getApp();
		// init() resets the line style and LoadConfig reads it back from preferences, so red and
		// width 5 prove the values were stored, not just left in memory.
		app.lineStyle.init();
		app.LoadConfig();
		assertEquals(RED, app.lineStyle.getLineColor());
		assertEquals(5, (int) app.lineStyle.lineWidth);
	}

	/** The settings' scale row: the drawing screen opens DlgScaleSetting; returns its popup. */
	private static PopupWindow scaleDialog(ActCADPACView drawing) {
		ActSettings act = settingsOf(drawing);
		// Tapping the scale value finishes settings instead of opening a picker, and the drawing
		// screen shows the scale dialog once it gets the result.
		row(act, R.id.act_setting_group_scale, 0).findViewById(R.id.cell_value).performClick();
		assertTrue(act.isFinishing());
		returnTo(drawing, act);
		return latestPopup();
	}

	private static PopupWindow latestPopup() {
		// Takes the newest popup shown in the application and requires it to be visible.
		PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		assertTrue(popup.isShowing());
		return popup;
	}

	private static void type(PopupWindow popup, int id, String text) {
		((EditText) popup.getContentView().findViewById(id)).setText(text);
	}

	@Test
	public void aTypedScaleMakesMeasurementsRealLengths() throws Exception {
		ActCADPACView drawing = open("plan.fdc", PLAN);
		PopupWindow popup = scaleDialog(drawing);
		// The fraction 1/50 is read as 0.02.
		type(popup, R.id.dlg_show_et_scaleValue, "1/50");
		popup.getContentView().findViewById(R.id.dlg_button_ok).performClick();
		assertEquals(0.02, drawing.getCore().GetDrawingScale(), 1e-9);

		tool(drawing, 7);
		// With scale 0.02, a drag of 30 by 40 units reports 30/0.02 = 1500 and 40/0.02 = 2000. The
		// length is 2500 (a 3-4-5 triangle), and the angle is atan(40/30) = 53.13°.
		drag(drawing, 20, 20, 50, 60);
		assertEquals("dx: 1500.000\ndy: 2000.000\nLength: 2500.000\nAngle: 53.13°", message(latestDialog()));
		latestDialog().dismiss();

		// Empty text and zero are both rejected with a toast, and the scale stays 0.02.
		for (String bad : new String[] { "", "0" }) {
			popup = scaleDialog(drawing);
			type(popup, R.id.dlg_show_et_scaleValue, bad);
			popup.getContentView().findViewById(R.id.dlg_button_ok).performClick();
			assertEquals("Invalid input value!!", ShadowToast.getTextOfLatestToast());
			assertEquals(0.02, drawing.getCore().GetDrawingScale(), 1e-9);
		}

		// a scale with no short exact form is shown again with six decimals
		popup = scaleDialog(drawing);
		type(popup, R.id.dlg_show_et_scaleValue, "23/45");
		popup.getContentView().findViewById(R.id.dlg_button_ok).performClick();
		// Reopening the dialog fills the field from the scale now in use.
		popup = scaleDialog(drawing);
		assertEquals("0.511110", ((EditText) popup.getContentView().findViewById(R.id.dlg_show_et_scaleValue)).getText().toString());
	}

	@Test
	public void aMeasuredAndTypedBaseDistanceGivesTheScale() throws Exception {
		ActCADPACView drawing = open("plan.fdc", PLAN);
		PopupWindow popup = scaleDialog(drawing);
		// The custom-scale button switches to base-distance mode, and the measure button hides the
		// popup so a distance can be dragged on the drawing.
		popup.getContentView().findViewById(R.id.dlg_show_btn_custScale).performClick();
		popup.getContentView().findViewById(R.id.dlg_set_btn_measureDistance).performClick();
		assertFalse(popup.isShowing());

		// A vertical drag of 20 units brings the popup back, showing the measured length with an
		// "(mm)" suffix.
		drag(drawing, 20, 20, 20, 40);
		popup = latestPopup();
		String measured = ((TextView) popup.getContentView().findViewById(R.id.dlg_set_btn_measureDistanceValue)).getText().toString();
		assertEquals(20, Double.parseDouble(measured.replace("(mm)", "")), 1e-3);
		// A measured 20 over a typed base of 1000 gives 20/1000 = 0.02.
		type(popup, R.id.dlg_set_et_baseDistanceValue, "1000");
		popup.getContentView().findViewById(R.id.dlg_button_ok).performClick();

		String shown = ((EditText) popup.getContentView().findViewById(R.id.dlg_show_et_scaleValue)).getText().toString();
		assertEquals(0.02, Util.TranslateStringToDouble(shown), 1e-4);
		// OK applies the computed scale and leaves the engine in the move/zoom command.
		popup.getContentView().findViewById(R.id.dlg_button_ok).performClick();
		assertEquals(0.02, drawing.getCore().GetDrawingScale(), 1e-4);
		assertEquals(OPTYPE.OPTYPE_MOVEZOOM, drawing.getCore().GetCurrentCommandType());
	}

	@Test
	public void aboutShowsTheVersionNameAndBuildNumber() throws Exception {
		ActSettings act = settings(new Intent());
		row(act, R.id.act_setting_group_about, 0).performClick();
		// The about row starts ActAbout, which is built from that intent to check the version
		// lines.
		ActAbout about = Robolectric.buildActivity(ActAbout.class, shadowOf(act).getNextStartedActivity()).setup().get();
		assertEquals("Version: 2.0.1", ((TextView) about.findViewById(R.id.about_ver)).getText().toString());
		assertEquals("Build number: 2.0.1 (201)", ((TextView) about.findViewById(R.id.about_buildNumber)).getText().toString());
		// Its left button is labelled Settings and finishes the about screen.
		assertEquals("Settings", about.getLeftBtn().getText().toString());
		about.getLeftBtn().performClick();
		assertTrue(about.isFinishing());
	}
}
