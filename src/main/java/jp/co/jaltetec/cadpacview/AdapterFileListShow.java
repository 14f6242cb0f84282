/*
 * Binds a list of maps, using the "name" and "modify" keys, to file rows. The layout switches
 * between side-by-side and stacked depending on the public nWidth, which is read on every getView.
 * In editing mode each row shows a checkbox. Clicking it stores that row's file name and opens a
 * confirm dialog; OK passes the name to ActFileListShow.deleteItem. strFileName and mbDlgReturnBtn
 * carry the pending delete from the click to whichever dialog button is pressed.
 */
package jp.co.jaltetec.cadpacview;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.TextView;

import java.util.List;
import java.util.Map;

public class AdapterFileListShow extends BaseAdapter {

	private List<Map<String, Object>> list = null;
	private LayoutInflater mInflater = null;
	/**
	 * Compared with 750 in getView, so the owner must set it before the rows are bound.
	 */
	public int nWidth = 0;
	public int nHeight = 0;
	private Context context;
	/**
	 * Set by Dlg and unchecked by both dialog buttons.
	 */
	public CompoundButton mbDlgReturnBtn;
	public String strFileName;
	/**
	 * Controls checkbox visibility for every row on the next bind.
	 */
	public boolean mIsStatusEditing = false;
	/**
	 * Only stored and returned here.
	 */
	private int selectItem = -1;

	/**
	 * context must be an ActFileListShow, because the OK button casts it to call deleteItem.
	 */
	public AdapterFileListShow(Context context, List<Map<String, Object>> items, LayoutInflater inflater) {
		this.context = context;
		mInflater = inflater;
		list = items;
	}

	public int getCount() {
		return list.size();
	}

	public Object getItem(int position) {
		return list.get(position);
	}

	public long getItemId(int position) {
		return position;
	}

	public View getView(final int position, View convertView, ViewGroup parent) {
		// 行のViewを取得
		ViewHolder holder = null;

		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.filelistshow_listview_item, null);

			holder = new ViewHolder();

			// サイズの対応
			holder.bSmallLayout = (nWidth < 750);

			// コントロールの設定
			holder.checked = (CheckBox) convertView.findViewById(R.id.listview_checked);
			holder.frame = (LinearLayout) convertView.findViewById(R.id.listview_frame);
			holder.name = (TextView) convertView.findViewById(R.id.listview_name);
			holder.mod_time = (TextView) convertView.findViewById(R.id.listview_mod_time);

			// コントロールの保存
			convertView.setTag(holder);

			// 設定の適用
			if (holder.bSmallLayout == true) {
				((LinearLayout) convertView).setOrientation(LinearLayout.VERTICAL);

				holder.frame.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));
				holder.name.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));
				// Width 1 and GONE together keep the time from taking any room in the stacked
				// layout.
				holder.mod_time.setLayoutParams(new LinearLayout.LayoutParams(1, LayoutParams.WRAP_CONTENT));

				holder.mod_time.setVisibility(View.GONE);

			}
		}
		else {
			holder = (ViewHolder) convertView.getTag();

			boolean bModify = holder.bSmallLayout;
			// A recycled view keeps its old flag, and the XOR is true only when the flag flips.
			// For example, a width change from 800 to 600 redoes the layout, while 800 to 900
			// skips it.
			holder.bSmallLayout = (nWidth < 750);

			if(bModify ^ holder.bSmallLayout) {

				if (holder.bSmallLayout == true) {
					((LinearLayout) convertView).setOrientation(LinearLayout.VERTICAL);

					holder.frame.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));

					holder.name.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));
					holder.mod_time.setLayoutParams(new LinearLayout.LayoutParams(1, LayoutParams.WRAP_CONTENT));

					holder.mod_time.setVisibility(View.GONE);
				}
				else {
					((LinearLayout) convertView).setOrientation(LinearLayout.HORIZONTAL);

					holder.frame.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));
					// Weight 1 on each with width 0 splits the row evenly between name and time.
					holder.name.setLayoutParams(new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f));
					holder.mod_time.setLayoutParams(new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f));

					holder.mod_time.setVisibility(View.VISIBLE);
				}
			}
		}
		// The listener is set again on every bind, so a recycled checkbox always refers to this
		// position's map.
		Map<String, Object> item = list.get(position);
		String fileName = (String) item.get("name");
		holder.name.setText(fileName);
		holder.mod_time.setText((String) item.get("modify"));

		// チェックボックス編集の表示
		holder.checked.setVisibility(mIsStatusEditing ? View.VISIBLE : View.GONE);
		
		// チェックボックス押下処理
		holder.checked
				.setOnClickListener(
				new OnClickListener() {
					public void onClick(View v) {
						strFileName = (String) item.get("name");
						Dlg(v);
					}
				});
		
		//--------------------
		// ListView 背景色設定
		//--------------------
		String szFileExt = fileName.substring(fileName.lastIndexOf('.') + 1, fileName.length());

		// display different color for fda file name
		if(szFileExt.equalsIgnoreCase("fda")
			|| szFileExt.equalsIgnoreCase("fdb")
			|| szFileExt.equalsIgnoreCase("fdc")
			|| szFileExt.equalsIgnoreCase("fdd")
			|| szFileExt.equalsIgnoreCase("fde")) {
			convertView.setBackgroundResource(R.drawable.filelist_item_selector_fda);
		}
		else {
			convertView.setBackgroundResource(R.drawable.filelist_item_selector);
		}
		
		return convertView;
	}

	public void Dlg(View v) {
		mbDlgReturnBtn = (CompoundButton) v;
		
		AlertDialog.Builder builder = new AlertDialog.Builder(context);

		builder.setMessage(Util.sFormat(
				context.getString(R.string.str_info_delfile_dlg_msg)
				, strFileName));

		// Not cancelable, so one of the two buttons always runs and unchecks the box.
		builder.setCancelable(false);
		builder.setTitle(context.getString(R.string.appName)); 

		builder.setPositiveButton(R.string.str_btn_ok, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				mbDlgReturnBtn.setChecked(false);
				
				((ActFileListShow) context).deleteItem(strFileName);
				
				strFileName = "";
				// Asks the list to rebuild after the activity has removed the file.
				notifyDataSetInvalidated();
			}
		});

		builder.setNegativeButton(R.string.str_btn_cancel, new DialogInterface.OnClickListener() {

			public void onClick(DialogInterface dialog, int id) {
				strFileName = "";
				dialog.cancel();
				
				mbDlgReturnBtn.setChecked(false);
			}
		});
		// AlertDialogを表示する
		builder.create().show();
	}

	public int getSelectItem() {
		return selectItem;
	}

	public void setSelectItem(int selectItem) {
		this.selectItem = selectItem;
	}

	private static class ViewHolder {
		boolean bSmallLayout;
		CheckBox checked;
		LinearLayout frame;
		TextView mod_time;
		TextView name;
	}
}
