/*
 * Edits one whitelist entry that arrives in the intent extras under "ibeacon". The original name
 * and uppercased UUID are kept to tell the DAO which row to change. Save checks that both fields
 * are filled and that the UUID has the 8-4-4-4-12 hex form, then calls update and opens a new
 * WhiteListActivity. Back opens the list without saving.
 */
package com.bradanix.beacon.activity2;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.bradanix.beacon.R;
import com.bradanix.beacon.db.dao.NewIBeaconDao;
import com.bradanix.beacon.domain.NewIBeaconEntity;

public class WhiteModifyActivity extends Activity implements View.OnClickListener {

	/**
	 * Captured before any editing, so the update can still find the row after the user changes
	 * both fields.
	 */
	private String oldName;
	private String oldUUID;
	private EditText modifyUuidText;
	private EditText modifyNameText;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setContentView(R.layout.activity2_whitelist_modify);
		super.onCreate(savedInstanceState);
		init();
	}

	private void init() {

		Intent intent = getIntent();
		Bundle bundle = intent.getExtras();
		NewIBeaconEntity ibeacon = (NewIBeaconEntity) bundle
				.getSerializable("ibeacon");
		oldName = ibeacon.getName();
		// Uppercased here, so the key passed to update is always uppercase, whatever case the
		// stored value has.
		oldUUID = ibeacon.getUuid().toUpperCase();

		modifyNameText = (EditText) findViewById(R.id.et_whitelist_modify_name);
		modifyUuidText = (EditText) findViewById(R.id.et_whitelist_modify_uuid);

		Button save = (Button) findViewById(R.id.btn_whitelist_modify_save);
		save.setOnClickListener(this);

		LinearLayout back = (LinearLayout) findViewById(R.id.ll_whitelist_modify_back);
		back.setOnClickListener(this);

		modifyNameText.setText(oldName);
		modifyUuidText.setText(oldUUID);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_whitelist_modify_save:
			Intent intent;

			String newName = modifyNameText.getText().toString();
			// Uppercased before checking and saving, so new UUIDs are stored in uppercase even
			// though the pattern accepts either case.
			String newUUID = modifyUuidText.getText().toString().toUpperCase();

			// When either field is empty, the user sees a toast and stays on this screen with the
			// input kept.
			if (TextUtils.isEmpty(newName) || TextUtils.isEmpty(newUUID)) {
				Toast.makeText(
						getApplicationContext(),
						getResources().getString(R.string.checkAddInput), Toast.LENGTH_SHORT)
						.show();
			} else {
				// For example, "0123ABCD-0000-1111-2222-333344445555" matches; the same digits
				// without hyphens, or with any group one character short, do not.
				if (!newUUID
						.matches("^[0-9a-fA-F]{8}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{12}$")) {
					Toast.makeText(
							getApplicationContext(),
							getResources().getString(
									R.string.error_uuid_format), Toast.LENGTH_SHORT).show();
				} else {
					NewIBeaconDao engine = new NewIBeaconDao(this);
					engine.update(oldName, oldUUID, newName, newUUID);
					intent = new Intent(WhiteModifyActivity.this,
							WhiteListActivity.class);
					startActivity(intent);
					finish();
				}
			}
			break;
		case R.id.ll_whitelist_modify_back:
			// Leaves without saving; any edits in the text fields are discarded.
			intent = new Intent(WhiteModifyActivity.this, WhiteListActivity.class);
			startActivity(intent);
			finish();
			break;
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
