/*
 * Checks how NameListActivity manages filter names stored through FilterNameDao. Names are added
 * through a text dialog from the add icon, renamed by clicking a row, which opens the same kind of
 * dialog with the current name filled in, and deleted only after a confirmation dialog. A blank
 * name keeps the dialog open with an error message. The name dialog uses the view ids
 * et_password_dialog, btn_password_ok and tv_password_dialog, and type() drives it.
 */
package com.bradanix.beacon.activity2;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.bradanix.beacon.R;
import com.bradanix.beacon.db.dao.FilterNameDao;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;
import java.util.Collections;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class NameListActivityTest {

    /**
     * Fills the dialog's field, clicks OK and drains the looper so the list refresh has run. It
     * returns the same dialog so the caller can check whether it stayed open.
     */
    private static Dialog type(Dialog dialog, String text) {
        ((EditText) dialog.findViewById(R.id.et_password_dialog)).setText(text);
        dialog.findViewById(R.id.btn_password_ok).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return dialog;
    }

    private static String rowName(ListView list, int i) {
        // getChildAt indexes the rows currently laid out. These match adapter positions only while
        // the list is scrolled to the top, as it is here.
        return ((TextView) list.getChildAt(i).findViewById(R.id.tv_whitelist_item_name)).getText().toString();
    }

    @Test
    public void addRenameAndDeleteFilterNames() {
        NameListActivity activity = Robolectric.buildActivity(NameListActivity.class).setup().get();
        FilterNameDao dao = new FilterNameDao(activity);
        ListView list = activity.findViewById(R.id.lv_namelist);

        activity.findViewById(R.id.iv_namelist_add).performClick();
        // A valid name closes the dialog.
        assertFalse(type(ShadowDialog.getLatestDialog(), "PROX_A").isShowing());
        activity.findViewById(R.id.iv_namelist_add).performClick();
        // The padded input is stored trimmed as "PROX_B", as the next assertion shows.
        type(ShadowDialog.getLatestDialog(), " PROX_B ");
        assertEquals(Arrays.asList("PROX_A", "PROX_B"), dao.findAllName());
        assertEquals("PROX_B", rowName(list, 1));

        // Clicking a row opens the rename dialog, filled in with that row's current name.
        list.performItemClick(list.getChildAt(0), 0, 0);
        Dialog rename = ShadowDialog.getLatestDialog();
        assertEquals("PROX_A", ((EditText) rename.findViewById(R.id.et_password_dialog)).getText().toString());
        type(rename, "PROX_C");
        // Renaming replaces the entry in place: PROX_C keeps PROX_A's first position rather than
        // moving to the end.
        assertEquals(Arrays.asList("PROX_C", "PROX_B"), dao.findAllName());
        assertEquals("PROX_C", rowName(list, 0));

        list.getChildAt(1).findViewById(R.id.iv_whitelist_item_delete).performClick();
        // The confirmation dialog is shown through the looper, so it must run before the latest
        // dialog can be read.
        shadowOf(Looper.getMainLooper()).idle();
        // The positive button is what deletes. Clicking the row's delete icon alone only opens the
        // prompt.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Collections.singletonList("PROX_C"), dao.findAllName());
        // The adapter count drops as well, so the list is reloaded after the delete.
        assertEquals(1, list.getAdapter().getCount());
    }

    @Test
    public void emptyNameKeepsDialogOpenAndCancelDeletesNothing() {
        NameListActivity activity = Robolectric.buildActivity(NameListActivity.class).setup().get();
        FilterNameDao dao = new FilterNameDao(activity);
        activity.findViewById(R.id.iv_namelist_add).performClick();
        // Three spaces count as empty. The dialog stays open, shows name_not_empty and stores
        // nothing.
        Dialog dialog = type(ShadowDialog.getLatestDialog(), "   ");
        assertTrue(dialog.isShowing());
        assertEquals(activity.getString(R.string.name_not_empty),
                ((TextView) dialog.findViewById(R.id.tv_password_dialog)).getText().toString());
        assertTrue(dao.findAllName().isEmpty());

        // The same dialog accepts a valid name after the error.
        type(dialog, "PROX_A");
        ListView list = activity.findViewById(R.id.lv_namelist);
        list.getChildAt(0).findViewById(R.id.iv_whitelist_item_delete).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        // The negative button closes the prompt and leaves the row in place.
        confirm.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(confirm.isShowing());
        assertEquals(Collections.singletonList("PROX_A"), dao.findAllName());
    }
}
