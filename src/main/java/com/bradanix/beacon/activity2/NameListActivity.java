/*
 * Lists the stored filter names from FilterNameDao and lets the user add, rename and delete them.
 * Tapping a row or the add icon opens a one-field dialog whose OK button writes through the DAO
 * and rebuilds the list with fillData. Delete requests arrive as Handler messages from
 * NameListAdapter, which carry the row position in arg1 and open a confirmation dialog. The
 * handler holds the activity only through a weak reference, and its queue is cleared in onDestroy.
 */
package com.bradanix.beacon.activity2;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.InputType;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.bradanix.beacon.R;
import com.bradanix.beacon.adapter.NameListAdapter;
import com.bradanix.beacon.db.dao.FilterNameDao;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class NameListActivity extends Activity implements View.OnClickListener {
	private ListView lvNamelist;
	private NameListAdapter nameListAdapter;
	private LinearLayout llNamelistBack;
	private ImageView ivNamelistAdd;
	private List<String> nameInfos;
	private FilterNameDao nameDao;

	// Cannot run outside the static class, resulting in memory leaks
	private final MyHandler handler = new MyHandler(this);

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity2_namelist);
		findViews();
		// Must exist before fillData; rows, the item click listener and the handler all index into
		// this list.
		nameInfos = new ArrayList<String>();
		nameDao = new FilterNameDao(NameListActivity.this);
		fillData();

	}

	/**
	 * Reloads every name into the same list instance and attaches a new adapter each time, so
	 * positions used for clicks and delete messages match the rows just shown.
	 */
	private void fillData() {
		nameInfos.clear();
		nameInfos.addAll(nameDao.findAllName());
		nameListAdapter = new NameListAdapter(nameInfos, handler,
				NameListActivity.this);
		lvNamelist.setAdapter(nameListAdapter);
	}

	private void findViews() {
		this.llNamelistBack = (LinearLayout) findViewById(R.id.ll_namelist_back);
		this.ivNamelistAdd = (ImageView) findViewById(R.id.iv_namelist_add);
		this.lvNamelist = (ListView) findViewById(R.id.lv_namelist);
		lvNamelist.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// Passing the row's name opens the dialog in rename mode.
				showNameDialog(nameInfos.get(position));
			}
		});
		llNamelistBack.setOnClickListener(this);
		ivNamelistAdd.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.ll_namelist_back: // Return
			finish();
			break;
		case R.id.iv_namelist_add: // Add
			// An empty name marks add mode in showNameDialog.
			showNameDialog("");
			break;
		}
	}

	private void showNameDialog(final String name) {
		// Reuses the password dialog layout, clearing its hint and switching the field to plain
		// text input.
		View dialogView = LayoutInflater.from(NameListActivity.this).inflate(
				R.layout.dialog_password, null);
		final EditText nameText = (EditText) dialogView
				.findViewById(R.id.et_password_dialog);
		nameText.setHint("");
		nameText.setText(name);
		nameText.setInputType(InputType.TYPE_CLASS_TEXT);
		final TextView errorView = (TextView) dialogView
				.findViewById(R.id.tv_password_dialog);
		final Button okButton = (Button) dialogView
				.findViewById(R.id.btn_password_ok);
		final Button cancelButton = (Button) dialogView
				.findViewById(R.id.btn_password_cancle);
		final Dialog nameDialog = new Dialog(NameListActivity.this);
		nameDialog.setTitle(R.string.set_filtername);
		nameDialog.setContentView(dialogView);
		// Puts the cursor after the prefilled name, or at 0 when adding.
		nameText.setSelection(name.length());
		nameDialog.show();

		okButton.setOnClickListener(new View.OnClickListener() {

			private String filterName;

			@Override
			public void onClick(View v) {
				// The input is trimmed, so whitespace-only input counts as empty; the error text
				// is shown and the dialog stays open.
				filterName = nameText.getText().toString().trim();
				if (TextUtils.isEmpty(filterName)) {
					errorView.setText(R.string.name_not_empty);
				} else {
					// An empty original name means add; otherwise the DAO is updated only if the
					// name changed. For example, editing "a" to "a " trims back to "a", which
					// equals the original, so nothing is written and the dialog just closes.
					if ("".equals(name)) {
						nameDao.add(filterName);
						fillData();
					} else if (!filterName.equals(name)) {
						nameDao.update(name, filterName);
						fillData();
					}
					nameDialog.dismiss();
				}
			}
		});
		cancelButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				nameDialog.dismiss();
			}
		});
	}

	/**
	 * DeleteDialog
	 * 
	 * @param name the filter name to delete
	 */
	protected void showDelDialog(final String name) {
		AlertDialog.Builder builder = new AlertDialog.Builder(NameListActivity.this);
		builder.setMessage(getResources().getString(R.string.delete_message));
		builder.setTitle(getResources().getString(R.string.delete_title));
		builder.setPositiveButton(getResources().getString(R.string.ok),
				new android.content.DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						// The dialog is dismissed first, then the name is deleted and the list
						// reloaded.
						nameDao.delete(name);
						fillData();
					}
				});
		builder.setNegativeButton(getResources().getString(R.string.cancel),
				new android.content.DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});
		builder.create().show();
	}

	// Cannot run outside the static class, resulting in memory leaks
	static class MyHandler extends Handler {
		/**
		 * The weak reference lets the activity be collected while messages are still queued.
		 */
		WeakReference<NameListActivity> mActivityReference;

		MyHandler(NameListActivity activity) {
			mActivityReference = new WeakReference<NameListActivity>(activity);
		}

		@Override
		public void handleMessage(Message msg) {
			final NameListActivity activity = mActivityReference.get();
			if (activity != null) {
				// msg.arg1 is a position in nameInfos; if the activity has been collected, the
				// message is dropped.
				activity.showDelDialog(activity.nameInfos.get(msg.arg1));
			}
		}
	}

	/**
	 * Called when deactivity
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// A null token removes every pending callback and message, so no delete dialog opens after
		// destruction.
		handler.removeCallbacksAndMessages(null);
	}

}
