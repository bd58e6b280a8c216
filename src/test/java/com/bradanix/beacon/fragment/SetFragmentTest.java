/*
 * Checks the settings tab of MainActivity. Before each test the activity is launched, the settings
 * tab clicked and the main looper drained. One test checks that the fragment in rl_content is
 * SetFragment and that each row starts its screen. The other drives the password dialog through
 * its refusals to a stored value.
 */
package com.bradanix.beacon.fragment;

import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import com.bradanix.beacon.About;
import com.bradanix.beacon.R;
import com.bradanix.beacon.activity2.MainActivity;
import com.bradanix.beacon.activity2.NameListActivity;
import com.bradanix.beacon.activity2.SortedNewModifyAllActivity;
import com.bradanix.beacon.activity2.WhiteListActivity;
import com.bradanix.beacon.standin.StandInPhone;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SetFragmentTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private MainActivity main;

    @Before
    public void openSettingsTab() {
        StandInPhone.setUp();
        main = Robolectric.buildActivity(MainActivity.class,
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup().get();
        main.findViewById(R.id.ll_tab_set).performClick();
        // Runs the pending tab switch so that SetFragment and its rows exist before the tests look
        // them up.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Clicks the row and returns the class of the next started activity. getNextStartedActivity
     * returns null when nothing started, so a row that opens no screen fails here with a
     * NullPointerException.
     */
    private String opened(int row) {
        main.findViewById(row).performClick();
        return shadowOf(app).getNextStartedActivity().getComponent().getClassName();
    }

    @Test
    public void rowsOpenTheirScreens() {
        assertTrue(main.getFragmentManager().findFragmentById(R.id.rl_content) instanceof SetFragment);
        assertEquals(NameListActivity.class.getName(), opened(R.id.ll_set_namefilter));
        assertEquals(WhiteListActivity.class.getName(), opened(R.id.ll_set_whitelist));
        assertEquals(SortedNewModifyAllActivity.class.getName(), opened(R.id.ll_set_modifyAll));
        assertEquals(About.class.getName(), opened(R.id.about));
    }

    @Test
    public void passwordDialogRefusesEmptyAndWrongLengthAndStoresTwelve() {
        main.findViewById(R.id.ll_set_password).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        EditText field = dialog.findViewById(R.id.et_password_dialog);
        TextView error = dialog.findViewById(R.id.tv_password_dialog);

        // Input of spaces only is refused as empty, so the text is trimmed before the check.
        field.setText("   ");
        dialog.findViewById(R.id.btn_password_ok).performClick();
        assertEquals(main.getString(R.string.password_not_empty), error.getText().toString());
        // Eleven characters are refused as the wrong length, and the dialog stays open showing its
        // error text.
        field.setText("12345678901");
        dialog.findViewById(R.id.btn_password_ok).performClick();
        assertEquals(main.getString(R.string.password_not_match), error.getText().toString());
        assertTrue(dialog.isShowing());

        // The surrounding spaces are trimmed, leaving twelve characters. That closes the dialog,
        // saves the value under "password" in the "PassWord" preferences and shows it in the
        // settings field.
        field.setText(" abcdefghijkl ");
        dialog.findViewById(R.id.btn_password_ok).performClick();
        assertFalse(dialog.isShowing());
        assertEquals("abcdefghijkl", app.getSharedPreferences("PassWord", 0).getString("password", null));
        assertEquals("abcdefghijkl", ((TextView) main.findViewById(R.id.et_set_password)).getText().toString());
    }
}
