/*
 * Shows the application-wide line and text style settings as grouped rows. Tapping a row opens a
 * picker activity, and the picked value is written back into both that row and the shared style
 * objects. onCreate takes the style objects from the Application, so edits here change the
 * instances the rest of the app reads. BuildListView fills four groups, and onRowClick sends the
 * row's group id and index to the picker with request 1001. onActivityResult reads the id and
 * index back to choose the field to set. The save button persists through the Application's
 * SaveConfig; back leaves without saving, though fields already changed stay changed in memory.
 */
package jp.co.jaltetec.cadpacview;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;

import java.util.ArrayList;
import java.util.List;

import jp.co.jaltetec.cadpacview.CornerLayout.CornerItem;

public class ActSettings extends BaseActivity implements CornerLayout.OnRowClickListener {

	/**
	 * Filled in onCreate with references to the Application's own style objects; onActivityResult
	 * assigns into them directly.
	 */
	protected StyleConfig.StringStyle stringStyle = null;
	protected StyleConfig.LineStyle lineStyle = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		AppCADPACView application = (AppCADPACView) getApplication();
		stringStyle = application.stringStyle;
		lineStyle = application.lineStyle;

		super.BaseSetContentView(R.layout.act_settings
			,""
			,getString(R.string.setting_str)
			,getString(R.string.action_save_and_exit));
		
		// The left button is hidden, so the only exits are the right save button, back, and the
		// scale row.
		getLeftBtn().setVisibility(View.INVISIBLE);
		
		setBtnClickListener();
		
		BuildListView();
		
	}

	protected CornerLayout FindCorner(int id) {
		return (CornerLayout)findViewById(id);
	}
	
	protected void BuildListView() {

		CornerLayout corner;
		List<CornerLayout.CornerItem> cells;

		CornerItem item;
		
		// ---------------
		// 線設定
		// ---------------
		corner = FindCorner(R.id.act_setting_group_line);
		// The order rows are added here is what the index cases in onRowClick and onActivityResult
		// assume: 0 type, 1 width, 2 start end, 3 end end, 4 colour.
		cells = new ArrayList<CornerLayout.CornerItem>();

		// 線種
		item = new CornerItem(getString(R.string.str_setting_popwin_linetype)
			, getResources().getStringArray(R.array.LineTypeArr)[lineStyle.lineType]
			, true);
		
		cells.add(item);

		// 線幅
		item = new CornerItem(getString(R.string.str_setting_popwin_linewidth)
			, getResources().getStringArray(R.array.LineWidthArr)[(int)lineStyle.lineWidth - 1]
			, true);

		// The width above is 1-based: width 3 shows LineWidthArr[2], and onActivityResult stores
		// SelectIndex + 1 so the two stay in step.
		cells.add(item);

		// 線端(始)
		item = new CornerItem(getString(R.string.str_setting_popwin_sterm)
			, getResources().getStringArray(R.array.LineTermArr)[lineStyle.sLineTerm]
			, true);

		cells.add(item);

		// 線端(終)
		item = new CornerItem(getString(R.string.str_setting_popwin_eterm)
			, getResources().getStringArray(R.array.LineTermArr)[lineStyle.eLineTerm]
			, true);

		cells.add(item);

		// 線色
		item = new CornerItem(getString(R.string.str_setting_popwin_linecolor)
			, null
			, true);
		// The colour row has no text value; it carries the current colour through setBgColor, and
		// onActivityResult later updates it with an int colour.
		item.setValType(1);
		item.setBgColor(lineStyle.getLineColor());
		
		cells.add(item);

		corner.setHeader(getString(R.string.str_setting_popwin_line));
		corner.setCellList(cells);
		corner.setOnRowClickListener(this);

		// ---------------
		// 文字設定
		// ---------------
		corner = FindCorner(R.id.act_setting_group_font);
		cells = new ArrayList<CornerLayout.CornerItem>();

		// 文字サイズ
		item = new CornerItem(getString(R.string.str_setting_popwin_fontsize)
			,stringStyle.getFontHeightToString()
			,true
		);

		cells.add(item);

		// 文字種
		item = new CornerItem(getString(R.string.str_setting_popwin_fontname)
			, stringStyle.cFontName
			, true);
		// The font name row is disabled, and onRowClick has no case 1 for the font group, so it
		// never opens a picker.
		item.setEnable(false);
		item.setArrow(false);

		cells.add(item);

		// 文字色
		item = new CornerItem(getString(R.string.str_setting_popwin_fontcolor)
			, null
			, true);
		item.setValType(1);
		item.setBgColor(stringStyle.getFontColor());

		cells.add(item);

		corner.setHeader(getString(R.string.str_setting_popwin_font));
		corner.setCellList(cells);
		corner.setOnRowClickListener(this);

		// ---------------
		// レイヤ設定
		// ---------------
		corner = FindCorner(R.id.act_setting_group_scale);
		cells = new ArrayList<CornerLayout.CornerItem>();

		// 縮尺設定
		item = new CornerItem(getString(R.string.str_setting_popwin_layerscale)
			, getString( R.string.str_setting_popwin_layerscale_default_val)
			,false);
		// The scale row uses its own inflated cell; tapping it is handled in onRowClick by
		// finishing with RESULT_FIRST_USER rather than opening a picker.
		item.setValType(2);
		item.setView(getLayoutInflater().inflate(
			R.layout.nerve_corner_cell_2
			,null)
			);
		
		item.setEnable(false);

		cells.add(item);

		corner.setHeader(getString(R.string.str_setting_popwin_scale));
		corner.setCellList(cells);
		corner.setOnRowClickListener(this);

		
		// ---------------
		// バージョン情報
		// ---------------
		final CornerLayout corner_about = FindCorner(R.id.act_setting_group_about);
		List<CornerLayout.CornerItem> cells_about = new ArrayList<CornerLayout.CornerItem>();

		// VERSION
		final CornerItem item_about = new CornerItem(getString(R.string.str_act_about_title), " ", true);
		cells_about.add(item_about);

		corner_about.setHeader(getString(R.string.str_about_title));
		corner_about.setCellList(cells_about);
		corner_about.setOnRowClickListener(this);

		
	}
	protected void setBtnClickListener() {

		// Save persists the current in-memory style values, which already hold every pick made on
		// this screen.
		getRightBtn().setOnClickListener(new OnClickListener() {
			public void onClick(View v) {

				AppCADPACView application = (AppCADPACView) getApplication();
				// AppConfigの保存
				application.SaveConfig();
				// 保存したらanimationする
				setResult(RESULT_OK,new Intent());
				finish();
				overridePendingTransition(R.anim.in_from_left,R.anim.out_to_right);
			}
		});
	}

	@Override
	public void onBackPressed() {
		// Leaves without SaveConfig; values picked here remain in the shared style objects until
		// they are next reloaded.
		setResult(RESULT_CANCELED,new Intent());
		finish();
		overridePendingTransition(R.anim.in_from_left,R.anim.out_to_right);
		super.onBackPressed();
	}

	/**
	 * ListView の選択イベント
	 */
	@Override
	public void onRowClick(CornerLayout layout, View v, int index) {
		// The tag must hold the row index as decimal text, or Integer.valueOf throws. fromId and
		// fromIdx go to ActOptionSelect and come back in onActivityResult to locate the row.
		Intent intent = new Intent();
		intent.setClass(this, ActOptionSelect.class);

		Bundle bundle = new Bundle();
		bundle.putInt("fromId", layout.getId());
		bundle.putInt("fromIdx", Integer.valueOf(v.getTag().toString()));
		
		switch(layout.getId()) {
			case R.id.act_setting_group_line:	// 線設定
						
				switch(Integer.valueOf(v.getTag().toString())) {
					case 0:	// 線種
						// "value" is the text currently shown, so the picker can mark the present
						// choice.
						bundle.putString("type", "LineTypeArr");
						bundle.putInt("title",R.string.str_setting_popwin_linetype);
						bundle.putString("value", getResources().getStringArray(R.array.LineTypeArr)[lineStyle.lineType]);
						break;

					case 1:	// 線幅
						bundle.putString("type", "LineWidthArr");
						bundle.putInt("title",R.string.str_setting_popwin_linewidth);
						bundle.putString("value", getResources().getStringArray(R.array.LineWidthArr)[(int)lineStyle.lineWidth - 1]);
						break;

					case 2:	// 線端(始)
						// Start and end use different type keys but both show values from
						// LineTermArr.
						bundle.putString("type", "SLineTermArr");
						bundle.putInt("title",R.string.str_setting_popwin_sterm);
						bundle.putString("value", getResources().getStringArray(R.array.LineTermArr)[lineStyle.sLineTerm]);
						break;

					case 3: // 線端(終)
						bundle.putString("type", "ELineTermArr");
						bundle.putInt("title",R.string.str_setting_popwin_eterm);
						bundle.putString("value", getResources().getStringArray(R.array.LineTermArr)[lineStyle.eLineTerm]);
						break;

					case 4: // 線色
						bundle.putString("type", "LineColor");
						bundle.putInt("title",R.string.str_setting_popwin_linecolor);
						bundle.putString("value", lineStyle.getColorToString());
						break;
					default:
						// Any other index starts nothing.
						return; // subselectなし
				}
				break;

			case R.id.act_setting_group_font:	// 文字設定
					
				switch(Integer.valueOf(v.getTag().toString())) {
					case 0:	// 文字サイズ
						bundle.putString("type", "FontSizeArr");
						bundle.putInt("title",R.string.str_setting_popwin_fontsize);
						bundle.putString("value", stringStyle.getFontHeightToString());
						break;

					case 2:	// 文字色
						bundle.putString("type", "FontColor");
						bundle.putInt("title",R.string.str_setting_popwin_fontcolor);
						bundle.putString("value", stringStyle.getColorToString());
						break;
					default:
						// Index 1, the font name, falls here.
						return; // subselectなし
				}
				break;
				
			// Every path in this case returns, so no break is needed before the next case.
			case R.id.act_setting_group_scale:	// 縮尺設定

				switch(Integer.valueOf(v.getTag().toString())) {
					case 0:	// 0:全レイヤ設定項目
						// RESULT_FIRST_USER is neither RESULT_OK nor RESULT_CANCELED and tells the
						// caller to open the all-layer scale settings.
						setResult(RESULT_FIRST_USER,new Intent());
						finish();
						return;
					default:
						return;
				}

			// Opened with startActivity, so no result comes back to onActivityResult.
			case R.id.act_setting_group_about:	// B.アプリについて
			{
				Intent intAbout = new Intent();
				intAbout.setClass( this, ActAbout.class);
				
				final Bundle bundleAbout = new Bundle();
				bundleAbout.putString("LeftButtonTitle",getString(R.string.setting_str));
				intAbout.putExtras(bundleAbout);

				startActivity(intAbout);
				overridePendingTransition(R.anim.in_from_right,R.anim.out_to_left);
				return;
			}
			default:
				return;
		}

		intent.putExtras(bundle);
		// 1001 is the request code that onActivityResult matches.
		startActivityForResult(intent, 1001);
		overridePendingTransition(R.anim.in_from_right,R.anim.out_to_left);
	}
	
	/**
	 * 下位ActivityよりResultが返ってきたときの処理
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		switch(requestCode){
			/*
			 * 選択画面の結果受取
			 */
			case 1001:
				// Any other result, such as cancel, leaves the row and the styles unchanged.
				if(resultCode == RESULT_OK) {

					int fromId = 0;
					int fromIdx = -1;
					int SelectIndex = -1;
					String szValue = "";
					
					// 戻り値の取得
					fromId = data.getIntExtra("fromId",0);
					fromIdx = data.getIntExtra("fromIdx", -1);
					SelectIndex = data.getIntExtra("SelectIndex", -1);
					// If any extra is missing, its default marks it and nothing is changed.
					if(fromId == 0 || fromIdx == -1 || SelectIndex == -1) {
						return;
					}
					szValue = data.getStringExtra("value");
					
					// 表示の変更
					CornerLayout corner = FindCorner(fromId);

					// "#" plus 8 hex digits is the #AARRGGBB form Color.parseColor accepts, giving
					// an int colour for the swatch. Any other value is shown as text.
					if(szValue.charAt(0) == '#' && szValue.length() == 9) {
						// カラーコード
						corner.updateCellValue(fromIdx,Color.parseColor(szValue));
					}
					else {
						corner.updateCellValue(fromIdx,szValue);
					}
					
					// Only the line and font groups map back to fields; other ids only had their
					// row updated above.
					switch(fromId) {
						case R.id.act_setting_group_line:	// 線設定

							switch(fromIdx) {
								case 0:	// 線種
									lineStyle.lineType = SelectIndex;
									break;
								case 1:	// 線幅
									// The picker index is 0-based and widths are 1-based: index 2
									// stores width 3.
									lineStyle.lineWidth = SelectIndex + 1;
									break;

								case 2:	// 線端(始)
									lineStyle.sLineTerm = SelectIndex;
									break;

								case 3:	// 線端(終)
									lineStyle.eLineTerm = SelectIndex;
									break;

								case 4:	// 線色
									lineStyle.setLineColor(Color.parseColor(szValue));
									break;

								default:
									return; // 存在しないボタン
							}
							break;

						case R.id.act_setting_group_font:	// 文字設定
								
							switch(fromIdx) {
								case 0:	// 文字サイズ
									// Drops the last two characters before parsing. The value must
									// be digits followed by exactly two more characters, or
									// Integer.valueOf throws.
									stringStyle.setFontHeight(
										Integer.valueOf(szValue.substring(
											0,szValue.length() - 2))
										);
									break;

								case 2:	// 文字色
									stringStyle.setFontColor(Color.parseColor(szValue));
									break;

								default:
									return; // 存在しないボタン
							}
							break;
					}
					
				}
				break;
			default:
				break;
		}
	}

}
