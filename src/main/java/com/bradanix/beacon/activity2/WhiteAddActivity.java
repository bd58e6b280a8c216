/*
 * Form that adds a name and UUID pair to the whitelist stored by NewIBeaconDao. Save checks that
 * both fields are filled, that the UUID has the 8-4-4-4-12 hex-digit layout, and that it is not
 * already stored. On success it stores the pair, starts WhiteListActivity and finishes. Back also
 * starts WhiteListActivity before finishing.
 */
package com.bradanix.beacon.activity2;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.bradanix.beacon.R;
import com.bradanix.beacon.db.dao.NewIBeaconDao;

import java.util.List;

public class WhiteAddActivity extends Activity implements View.OnClickListener {

	private static final String TAG = "WhiteAddActivity";
	private LinearLayout ll_whitelist_add_back;
	private Button addSaveButton;
	private EditText addNameText;
	private EditText addUuidText;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		this.setContentView(R.layout.activity2_whitelist_add);
		super.onCreate(savedInstanceState);

		init();

	}

	private void init() {
		addSaveButton = (Button) findViewById(R.id.btn_whitelist_add_save);
		addSaveButton.setOnClickListener(this);

		ll_whitelist_add_back = (LinearLayout) findViewById(R.id.ll_whitelist_add_back);
		ll_whitelist_add_back.setOnClickListener(this);

		addNameText = (EditText) findViewById(R.id.et_whitelist_add_name);
		addUuidText = (EditText) findViewById(R.id.et_whitelist_add_uuid);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_whitelist_add_save:
			Log.i(TAG, "btn_whitelist_add_save");
			NewIBeaconDao newIbeaconDao = new NewIBeaconDao(WhiteAddActivity.this);
			String name = addNameText.getText().toString();
			// The UUID is uppercased before validation and the duplicate check, so lowercase and
			// uppercase input count as the same stored UUID; the name is stored untrimmed.
			String uuid = addUuidText.getText().toString().toUpperCase();
			// The checks run in order (empty fields, then format, then duplicates), and each
			// failure shows a toast and leaves the form open. For example, a 36-character value
			// such as 12345678-1234-1234-1234-123456789ABC passes the format check.
			if (TextUtils.isEmpty(name) || TextUtils.isEmpty(uuid)) {
				Toast.makeText(this, getResources().getString(R.string.checkAddInput), Toast.LENGTH_SHORT).show();
			} else if (!uuid.matches("^[0-9a-fA-F]{8}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{12}$")) {
				Toast.makeText(getApplicationContext(), getResources().getString(R.string.error_uuid_format), Toast.LENGTH_SHORT).show();
			} else {
				List<String> allUUID = newIbeaconDao.findAllUUID();
				// When nothing is stored yet, the duplicate check is skipped; both branches add
				// the pair the same way.
				if (allUUID != null && allUUID.size() > 0) {
					if (allUUID.contains(uuid)) {
						Toast.makeText(getApplicationContext(), getResources().getString(R.string.whitelist_exist), Toast.LENGTH_SHORT).show();
					} else {
						newIbeaconDao.add(name, uuid);
						// Opens WhiteListActivity and finishes this form, so back from the list
						// does not return here.
						this.startActivity(new Intent(WhiteAddActivity.this,
								WhiteListActivity.class));
						finish();
					}
				} else {
					newIbeaconDao.add(name, uuid);
					this.startActivity(new Intent(WhiteAddActivity.this,
							WhiteListActivity.class));
					finish();
				}
			}
			break;
		case R.id.ll_whitelist_add_back:
			this.startActivity(new Intent(WhiteAddActivity.this,
					WhiteListActivity.class));
			finish();
		}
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
