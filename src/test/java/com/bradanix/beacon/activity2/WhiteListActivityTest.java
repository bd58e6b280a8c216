/*
 * Walks through the whitelist screens, which share the entries stored in NewIBeaconDao.
 * WhiteListActivity lists them. Its add icon finishes it and starts WhiteAddActivity, and clicking
 * a row starts WhiteModifyActivity with the entry in the intent. Saving in either form finishes it
 * and starts a fresh WhiteListActivity. next() takes the last intent the application recorded,
 * checks which class it targets and builds that activity from it, so each screen runs from the
 * intent the previous screen sent. save() fills in the name and UUID, clicks save and returns the
 * latest toast, which the bad-input checks compare.
 */
package com.bradanix.beacon.activity2;

import android.app.Activity;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.bradanix.beacon.R;
import com.bradanix.beacon.db.dao.NewIBeaconDao;
import com.bradanix.beacon.domain.NewIBeaconEntity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class WhiteListActivityTest {
    private static final String U1 = "E2C56DB5-DFFB-48D2-B060-D0F5A71096E0";
    private static final String U2 = "FDA50693-A4E2-4FB1-AFCF-C6EB07647825";
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Shares the application's database with the activities under test.
     */
    private final NewIBeaconDao dao = new NewIBeaconDao(app);

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private <T extends Activity> T next(Class<T> type) {
        Intent intent = shadowOf(app).getNextStartedActivity();
        // Checks the target class before building, so a wrong navigation fails here rather than as
        // an odd cast later.
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    private static String save(Activity form, int name, int uuid, int button, String n, String u) {
        ((EditText) form.findViewById(name)).setText(n);
        ((EditText) form.findViewById(uuid)).setText(u);
        form.findViewById(button).performClick();
        return ShadowToast.getTextOfLatestToast();
    }

    private static String text(ListView list, int row, int id) {
        return ((TextView) list.getChildAt(row).findViewById(id)).getText().toString();
    }

    @Test
    public void listAddEditAndDeleteEntries() {
        // Stored in lower case. The list below shows it in upper case after the "UUID:" prefix.
        dao.add("Door", U1.toLowerCase());
        WhiteListActivity list = Robolectric.buildActivity(WhiteListActivity.class).setup().get();
        idle();
        ListView lv = list.findViewById(R.id.lv_whitelist);
        assertEquals("Door", text(lv, 0, R.id.tv_whitelist_item_name));
        assertEquals("UUID:" + U1, text(lv, 0, R.id.tv_whitelist_item_uuid));

        list.findViewById(R.id.iv_whitelist_add).performClick();
        // Opening the add form finishes the list screen.
        assertTrue(list.isFinishing());
        WhiteAddActivity add = next(WhiteAddActivity.class);
        save(add, R.id.et_whitelist_add_name, R.id.et_whitelist_add_uuid, R.id.btn_whitelist_add_save,
                "Desk", U2.toLowerCase());
        assertTrue(add.isFinishing());
        // A new UUID is stored in upper case, while the existing lower-case row is left as it was.
        assertEquals(Arrays.asList(U1.toLowerCase(), U2), dao.findAllUUID());

        list = next(WhiteListActivity.class);
        idle();
        lv = list.findViewById(R.id.lv_whitelist);
        assertEquals(2, lv.getAdapter().getCount());
        // Clicking row 1 opens the modify form, filled in with "Desk".
        lv.performItemClick(lv.getChildAt(1), 1, 0);
        WhiteModifyActivity modify = next(WhiteModifyActivity.class);
        assertEquals("Desk", ((EditText) modify.findViewById(R.id.et_whitelist_modify_name)).getText().toString());
        save(modify, R.id.et_whitelist_modify_name, R.id.et_whitelist_modify_uuid, R.id.btn_whitelist_modify_save,
                "Shelf", "aaaaaaaa-bbbb-cccc-dddd-eeeeeeeeeeee");
        assertTrue(modify.isFinishing());
        List<NewIBeaconEntity> all = dao.findAll();
        assertEquals("Shelf", all.get(1).getName());
        // The modified UUID is also stored in upper case.
        assertEquals("AAAAAAAA-BBBB-CCCC-DDDD-EEEEEEEEEEEE", all.get(1).getUuid());

        list = next(WhiteListActivity.class);
        idle();
        lv = list.findViewById(R.id.lv_whitelist);
        lv.getChildAt(0).findViewById(R.id.iv_whitelist_item_delete).performClick();
        // The delete icon only asks first. Nothing is removed until the positive button is
        // clicked.
        assertEquals(2, dao.findAll().size());
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(Arrays.asList("AAAAAAAA-BBBB-CCCC-DDDD-EEEEEEEEEEEE"), dao.findAllUUID());
        assertEquals(1, lv.getAdapter().getCount());
    }

    @Test
    public void formsToastAndStayOnBadInput() {
        dao.add("Door", U1);
        WhiteAddActivity add = Robolectric.buildActivity(WhiteAddActivity.class).setup().get();
        int n = R.id.et_whitelist_add_name, u = R.id.et_whitelist_add_uuid, b = R.id.btn_whitelist_add_save;
        // Either field empty gives checkAddInput. A UUID with no dashes gives error_uuid_format.
        assertEquals(app.getString(R.string.checkAddInput), save(add, n, u, b, "", U2));
        assertEquals(app.getString(R.string.checkAddInput), save(add, n, u, b, "Desk", ""));
        assertEquals(app.getString(R.string.error_uuid_format), save(add, n, u, b, "Desk", U2.replace("-", "")));
        // The stored U1 is upper case and the input is lower case, yet whitelist_exist is shown,
        // so the duplicate check ignores case.
        assertEquals(app.getString(R.string.whitelist_exist), save(add, n, u, b, "Desk", U1.toLowerCase()));
        assertFalse(add.isFinishing());

        // WhiteModifyActivity reads the entry to edit from the "ibeacon" extra.
        Intent edit = new Intent(app, WhiteModifyActivity.class).putExtra("ibeacon", dao.findAll().get(0));
        WhiteModifyActivity modify = Robolectric.buildActivity(WhiteModifyActivity.class, edit).setup().get();
        n = R.id.et_whitelist_modify_name;
        u = R.id.et_whitelist_modify_uuid;
        b = R.id.btn_whitelist_modify_save;
        assertEquals(app.getString(R.string.checkAddInput), save(modify, n, u, b, "", U1));
        // One extra character is enough to fail the format check.
        assertEquals(app.getString(R.string.error_uuid_format), save(modify, n, u, b, "Door", U1 + "0"));
        assertFalse(modify.isFinishing());
        // No new screen was started, so every rejected save kept the user on the form.
        assertNull(shadowOf(app).getNextStartedActivity());
        assertEquals(Arrays.asList(U1), dao.findAllUUID());
        assertEquals("Door", dao.findAll().get(0).getName());
    }
}
