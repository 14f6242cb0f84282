/*
 * Shows the app's version name and build number, both read through Util.getVersionName (false for
 * the name, true for the build), under the About title; the right title button is hidden and the
 * left one closes the screen.
 */
package jp.co.jaltetec.cadpacview;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

/**
 * About screen: the version name and the build number; the left title button goes back.
 */
public class ActAbout extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The left button's label comes from the caller's LeftButtonTitle extra, and no
		// right-button text is given.
		super.BaseSetContentView(R.layout.act_about
			,getIntent().getStringExtra("LeftButtonTitle")
			,getString(R.string.str_about_title)
			,"");
		getRightBtn().setVisibility(View.INVISIBLE);

		((TextView) findViewById(R.id.about_ver)).setText(
			getString(R.string.str_act_about_title) + ": " + Util.getVersionName(this, false));
		((TextView) findViewById(R.id.about_buildNumber)).setText(
			getString(R.string.str_act_about_build_number) + ": " + Util.getVersionName(this, true));

		getLeftBtn().setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
				// Called right after finish() so the slide-out replaces the default exit
				// animation.
				overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);
			}
		});
	}
}
