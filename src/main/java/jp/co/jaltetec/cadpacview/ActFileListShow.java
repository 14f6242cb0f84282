/*
 * Builds the start screen's list from the drawing files in the current data folder and opens a
 * tapped one in ActCADPACView. mItems is shared by reference with AdapterFileListShow, so
 * loadFileList refills it in place and then notifies the adapter. onResume reloads the list each
 * time the screen returns, so files added or removed elsewhere show up. The right title button
 * flips the adapter's editing flag, and deleteItem drops a row only after its file is gone from
 * disk.
 */
package jp.co.jaltetec.cadpacview;

import android.content.Intent;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The start screen: lists the drawings of the data folder; a tap opens one in ActCADPACView, and
 * the delete button switches the rows' check boxes for deleting files.
 */
public class ActFileListShow extends BaseActivity {

	/**
	 * Each row map holds "name" and "modify" (the formatted time); the adapter reads this same
	 * list, so it is cleared and refilled rather than replaced.
	 */
	private List<Map<String, Object>> mItems = new ArrayList<Map<String, Object>>();
	private AdapterFileListShow mAdapter = null;
	private ListView mListView = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		super.BaseSetContentView(R.layout.act_filelistshow
			,""
			,getString(R.string.file_list_tilte_str)
			,getString(R.string.del_str));
		getLeftBtn().setVisibility(View.INVISIBLE);

		mListView = (ListView) findViewById(R.id.ListView_FileBrowse);
		mAdapter = new AdapterFileListShow(this, mItems, getLayoutInflater());
		mListView.setAdapter(mAdapter);

		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				String name = (String) mItems.get(position).get("name");
				Intent intent = new Intent();
				intent.setClass(ActFileListShow.this, ActCADPACView.class);
				intent.putExtra("filename", name);
				// The path is rebuilt from the current data folder at tap time, so position must
				// still match mItems as last loaded.
				intent.putExtra("filePath", AppCADPACView.getCurrentDir() + "/" + name);
				startActivity(intent);
			}
		});

		// 編集モードの切り替え
		getRightBtn().setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				mAdapter.mIsStatusEditing = !mAdapter.mIsStatusEditing;
				mAdapter.notifyDataSetChanged();
			}
		});
	}

	@Override
	protected void onResume() {
		super.onResume();
		loadFileList();
		// Posted so it runs after the list has been laid out, when getWidth no longer returns 0;
		// the adapter then redraws with the real width.
		mListView.post(new Runnable() {
			public void run() {
				mAdapter.nWidth = mListView.getWidth();
				mAdapter.notifyDataSetChanged();
			}
		});
	}

	/** データフォルダーの図面ファイルを一覧に読み込む */
	protected void loadFileList() {
		mItems.clear();
		String strDir = AppCADPACView.getCurrentDir();
		// An empty folder path means there is no usable storage: the list stays empty and a toast
		// says so.
		if (Util.isEmptyString(strDir)) {
			Toast.makeText(this, R.string.str_info_sdcard_not_exist, Toast.LENGTH_LONG).show();
		} else {
			File[] files = new File(strDir).listFiles();
			// listFiles gives null when the path is not a readable directory, which also leaves
			// the list empty.
			if (files != null) {
				// Files compare by path, so rows come in name order, e.g. a_site.fde before
				// b_plan.fdc.
				Arrays.sort(files);
				for (File f : files) {
					// Folders are skipped, and Util.isSupportFile decides by name; in FileListTest
					// a .fda and a .txt file are left out while .fdc and .fde are listed.
					if (f.isFile() && Util.isSupportFile(f.getName())) {
						Map<String, Object> item = new HashMap<String, Object>();
						item.put("name", f.getName());
						item.put("modify", DateFormat.format("yyyy/MM/dd kk:mm", f.lastModified()).toString());
						mItems.add(item);
					}
				}
			}
		}
		mAdapter.notifyDataSetChanged();
	}

	/** ファイルを削除して一覧から外す */
	public void deleteItem(String strFileName) {
		// The row is removed only when the file was actually deleted; the first row with that name
		// is dropped, and the loop stops there because names in one folder are unique.
		if (Util.deleteFile(AppCADPACView.getCurrentDir() + "/" + strFileName)) {
			for (int i = 0; i < mItems.size(); i++) {
				if (strFileName.equals(mItems.get(i).get("name"))) {
					mItems.remove(i);
					break;
				}
			}
		}
	}
}
