/*
 * Inflates a devices list row and checks two things. Its uuid text is a FocusedTextView set to
 * marquee that reports itself focused while being neither focusable nor holding focus, and its
 * plain name text is not focused.
 */
package com.bradanix.beacon.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.bradanix.beacon.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class FocusedTextViewTest {
    @Test
    public void listRowTextReportsFocusForItsMarquee() {
        View row = LayoutInflater.from(RuntimeEnvironment.getApplication())
                .inflate(R.layout.devices_list_item, null);
        TextView uuid = row.findViewById(R.id.tv_bluetooth_list_item_fragment_uuid);
        TextView name = row.findViewById(R.id.tv_bluetooth_list_item_fragment_name);
        assertTrue(uuid instanceof FocusedTextView);
        assertEquals(TextUtils.TruncateAt.MARQUEE, uuid.getEllipsize());
        // TextView scrolls a marquee only while it is focused or selected, so reporting isFocused
        // lets the text scroll without taking real focus.
        assertFalse(uuid.hasFocus() || uuid.isFocusable());
        assertTrue(uuid.isFocused());
        assertFalse(name.isFocused());
    }
}
