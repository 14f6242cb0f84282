/*
 * Shows the string array chosen by the "type" extra as radio buttons in a scroll view, with the
 * item equal to the "value" extra (ignoring case) checked. Types ending in Color get colour-swatch
 * buttons whose items are parsed as colours. A click returns RESULT_OK with the item's index and
 * text. The caller's fromId and fromIdx are echoed back so the caller can tell which setting
 * asked.
 */
package jp.co.jaltetec.cadpacview;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ScrollView;

/**
 * Picker that ActSettings starts for a result: lists the items of one array as radio buttons,
 * the current value checked, and returns the chosen item.
 */
public class ActOptionSelect extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		final Bundle bundle = getIntent().getExtras();
		final String type = bundle.getString("type");
		final String value = bundle.getString("value");

		// The "title" extra is a string resource id, not text.
		super.BaseSetContentView(R.layout.act_optionselect, "", getString(bundle.getInt("title")), "");
		getLeftBtn().setVisibility(View.INVISIBLE);
		getRightBtn().setVisibility(View.INVISIBLE);

		// 色の項目は色見本で表示する
		final boolean isColor = type.endsWith("Color");
		final String[] items = getResources().getStringArray(getArrayId(type));

		RadioGroup group = new RadioGroup(this);
		for (int i = 0; i < items.length; i++) {
			RadioButton rb;
			if (isColor) {
				ButtonSet.ColorRadioButton crb = new ButtonSet.ColorRadioButton(this);
				// Color.parseColor throws IllegalArgumentException for an item that is not a
				// colour string, so a type ending in Color must map to a colour array.
				crb.setColor(Color.parseColor(items[i]));
				crb.setButtonDrawable(android.R.color.transparent);
				crb.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.color_radio_selector, 0);
				rb = crb;
			} else {
				rb = (RadioButton) getLayoutInflater().inflate(R.layout.optionselect_radiobutton, group, false);
				rb.setText(items[i]);
			}
			rb.setId(i + 1);
			// When no item matches the current value, no button starts checked.
			rb.setChecked(items[i].equalsIgnoreCase(value));

			final int index = i;
			rb.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					Intent data = new Intent();
					// fromId and fromIdx are passed back unchanged so the result can be routed to
					// the row that asked.
					data.putExtra("fromId", bundle.getInt("fromId"));
					data.putExtra("fromIdx", bundle.getInt("fromIdx"));
					data.putExtra("SelectIndex", index);
					data.putExtra("value", items[index]);
					setResult(RESULT_OK, data);
					finish();
					overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);
				}
			});
			group.addView(rb, new RadioGroup.LayoutParams(RadioGroup.LayoutParams.MATCH_PARENT, dipToPixel(48)));
		}
		((ScrollView) findViewById(R.id.optionselect_scrollview)).addView(group);
	}

	/**
	 * LineTermArr is matched by suffix, so every type ending in it shares one array. Any other
	 * unknown type falls back to ColorArr, and that includes the colour types.
	 */
	protected static int getArrayId(String type) {
		if (type.equals("LineTypeArr")) {
			return R.array.LineTypeArr;
		} else if (type.equals("LineWidthArr")) {
			return R.array.LineWidthArr;
		} else if (type.endsWith("LineTermArr")) {
			return R.array.LineTermArr;
		} else if (type.equals("FontSizeArr")) {
			return R.array.FontSizeArr;
		}
		return R.array.ColorArr;
	}
}
