/*
 * Shows the stored whitelist beacons from NewIBeaconDao in a list and routes the user to the add,
 * edit or main screens. fillData loads every entity into iBeacons and attaches a fresh
 * BeaconListAdapter, which both the row views and the item-click handler index by position.
 * Tapping a row sends that entity to WhiteModifyActivity; each row's delete icon opens a
 * confirmation dialog, and confirming removes the entry by UUID and reloads the list. Every
 * navigation finishes this activity, so coming back always creates a new instance that reads the
 * database again.
 */
package com.bradanix.beacon.activity2;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.bradanix.beacon.R;
import com.bradanix.beacon.db.dao.NewIBeaconDao;
import com.bradanix.beacon.domain.NewIBeaconEntity;

import java.util.List;

public class WhiteListActivity extends Activity implements View.OnClickListener {

	/**
	 * Replaced as a whole on each fillData and never changed in place, so adapter positions and
	 * click positions always refer to the same snapshot.
	 */
	private List<NewIBeaconEntity> iBeacons;
	public NewIBeaconDao engine;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setContentView(R.layout.activity2_whitelist);
		super.onCreate(savedInstanceState);
		init();
	}

	private void init() {
		ImageView add = (ImageView) findViewById(R.id.iv_whitelist_add);
		add.setOnClickListener(this);

		LinearLayout back = (LinearLayout) findViewById(R.id.ll_whitelist_back);
		back.setOnClickListener(this);

		whiteListView = (ListView) this.findViewById(R.id.lv_whitelist);

		// The DAO must exist before fillData runs on the next line, which uses it straight away.
		engine = new NewIBeaconDao(this);
		fillData();
		whiteListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				Intent intent = new Intent(WhiteListActivity.this,
						WhiteModifyActivity.class);

				Bundle bundle = new Bundle();
				// The key "ibeacon" must match the key WhiteModifyActivity reads; the entity is
				// passed in serialized form, so edits there do not touch this list.
				bundle.putSerializable("ibeacon", iBeacons.get(position));
				intent.putExtras(bundle);

				startActivity(intent);
				finish();
			}
		});

	}

	/**
	 * Builds a new adapter over a fresh findAll result, rather than calling notifyDataSetChanged,
	 * so any insert, update or delete shows up. It needs engine and whiteListView, which init sets
	 * first.
	 */
	public void fillData() {
		iBeacons = engine.findAll();
		listAdapter = new BeaconListAdapter();
		whiteListView.setAdapter(listAdapter);
	}

	private ListView whiteListView;

	private BeaconListAdapter listAdapter;

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.iv_whitelist_add:
			Intent intent = new Intent(WhiteListActivity.this,
					WhiteAddActivity.class);
			startActivity(intent);
			finish();
			break;
		case R.id.ll_whitelist_back:
			intent = new Intent(WhiteListActivity.this, MainActivity.class);
			startActivity(intent);
			finish();
			break;
		}
	}

	@Override
	protected void onRestart() {
		// Reloads on return from a stopped state so that changes made in other screens are shown.
		fillData();
		super.onRestart();
	}

	class BeaconListAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return iBeacons.size();
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {

			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			ViewHolder viewHolder;
			// Inflates a row only when no recycled view is available, and caches its child views
			// in a ViewHolder tag to avoid repeated lookups.
			if (convertView == null) {
				convertView = View.inflate(WhiteListActivity.this,
						R.layout.white_list_item, null);

				viewHolder = new ViewHolder();
				viewHolder.itemUUID = (TextView) convertView
						.findViewById(R.id.tv_whitelist_item_uuid);
				viewHolder.itemDelete = (ImageView) convertView
						.findViewById(R.id.iv_whitelist_item_delete);
				viewHolder.itemName = (TextView) convertView
						.findViewById(R.id.tv_whitelist_item_name);

				convertView.setTag(viewHolder);
			} else {
				viewHolder = (ViewHolder) convertView.getTag();
			}

			final NewIBeaconEntity beacon = iBeacons.get(position);
			// Only the displayed text is uppercased. A stored "ab12…" appears as "UUID:AB12…"
			// while the stored value stays unchanged.
			viewHolder.itemUUID.setText("UUID:"
					+ beacon.getUuid().toUpperCase());
			viewHolder.itemName.setText(beacon.getName());

			// The listener is rebound on every call because a recycled row may now show a
			// different beacon; the final local captures the one for this position.
			viewHolder.itemDelete.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					delete(beacon);
				}
			});

			return convertView;
		}

		protected void delete(final NewIBeaconEntity beacon) {
			showDialog(beacon);
		}

	}

	class ViewHolder {
		ImageView itemDelete;
		TextView itemName;
		TextView itemUUID;

	}

	/**
	 * Nothing is deleted until the positive button is pressed. Cancel only closes the dialog.
	 */
	protected void showDialog(final NewIBeaconEntity entity) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(getResources().getString(R.string.delete_message));

		builder.setTitle(getResources().getString(R.string.delete_title));

		builder.setPositiveButton(getResources().getString(R.string.ok),
				new android.content.DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						deleteWhitelist(entity);
					}
				});

		builder.setNegativeButton(getResources().getString(R.string.cancel),
				new android.content.DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});
		builder.create().show();
	}

	private void deleteWhitelist(NewIBeaconEntity entity) {
		// Only the UUID is passed to the DAO, so the entry is chosen by UUID and not by name.
		// fillData then rebuilds the list from the database.
		String uuid = entity.getUuid();
		engine.delete(uuid);

		fillData();
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onPause() {
		super.onPause();
	}

}
