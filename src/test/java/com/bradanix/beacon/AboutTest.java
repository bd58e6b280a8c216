/*
 * Starts About under Robolectric and checks the text of its single view.
 */
package com.bradanix.beacon;

import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class AboutTest {

    @Test
    public void showsNameAndVersion() {
        About about = Robolectric.buildActivity(About.class).setup().get();
        TextView text = (TextView) ((ViewGroup) about.findViewById(android.R.id.content)).getChildAt(0);
        // The expected text is the app name, a space and the build's versionName, as
        // About.onCreate joins them.
        assertEquals("Beacon Manager 1.0", text.getText().toString());
    }
}
