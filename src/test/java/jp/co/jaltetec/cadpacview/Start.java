package jp.co.jaltetec.cadpacview;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app as Android would (not a test; run it with -Dtest=Start): the launcher activity,
 * or with -Dopen=FILE ActCADPACView from an ACTION_VIEW intent on FILE. Prints the title bar and
 * writes a screenshot of the top activity to target/screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

	@Test
	public void start() throws Exception {
		// Reports external storage as mounted before any activity starts, so code that checks its
		// state finds it available.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		String open = System.getProperty("open", "");
		Activity act;
		if (open.isEmpty()) {
			act = Robolectric.buildActivity(ActFileListShow.class).setup().get();
		} else {
			// A relative FILE is resolved against the working directory.
			Intent intent = new Intent(Intent.ACTION_VIEW, Uri.fromFile(new File(open).getAbsoluteFile()));
			act = Robolectric.buildActivity(ActCADPACView.class, intent).setup().get();
		}
		shadowOf(Looper.getMainLooper()).idle();
		// the drawing is read on a thread of its own; its result reaches the title 100 ms later
		Thread.sleep(200);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
		System.out.println("Title: " + ((BaseActivity) act).getTitleTv().getText());

		View root = act.getWindow().getDecorView();
		// Fails if the decor view was never laid out, because its size would be zero.
		Bitmap bmp = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bmp));
		// Throws if target/ does not exist under the working directory.
		try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
			bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
	}
}
