// Stand-in for the launcher: starts the app on the stand-in phone and prints what each tab shows.
package com.bradanix.beacon.standin;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.bradanix.beacon.R;
import com.bradanix.beacon.activity2.AprilBeaconDetailActivity;
import com.bradanix.beacon.activity2.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;

import static org.robolectric.Shadows.shadowOf;

/**
 * Run with: mvn -q test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() {
        StandInPhone.setUp();
        StandInBeacon ibeacon = StandInPhone.put(new StandInBeacon("C8:FD:19:00:00:01", "PROX_IoT iBeacon", 0));
        StandInPhone.put(new StandInBeacon("C8:FD:19:00:00:02", "PROX_IoT UID", 1));
        StandInPhone.put(new StandInBeacon("C8:FD:19:00:00:03", "PROX_IoT URL", 2));
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        MainActivity main = Robolectric.buildActivity(MainActivity.class, launcher).setup().get();
        idle(0);
        StandInPhone.advertise();
        idle(100);
        print("Devices tab", main);

        // The iBeacon's row: a tap opens its detail screen, a long press whitelists its UUID.
        ListView list = main.findViewById(R.id.lv_fragment_devices_devicelist);
        int row = 0;
        while (!text(row(list, row)).contains(ibeacon.mac)) {
            row++;
        }
        list.performItemClick(row(list, row), row, 0);
        // Robolectric only records the intent that the tap starts, where Android would launch the
        // detail screen itself, so the test builds that activity from the recorded intent.
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        ActivityController<AprilBeaconDetailActivity> detail =
                Robolectric.buildActivity(AprilBeaconDetailActivity.class, next).setup();
        idle(100);
        print("Detail screen of " + ibeacon.name, detail.get());
        // Nothing here closes the detail screen the way a back press would on a device, so its
        // lifecycle is run to destroy by hand before the list is used again.
        detail.pause().stop().destroy();
        list.getOnItemLongClickListener().onItemLongClick(list, row(list, row), row, 0);

        main.findViewById(R.id.ll_tab_beacons).performClick();
        idle(0);
        StandInPhone.advertise();
        idle(2000);
        print("Beacons tab", main);

        main.findViewById(R.id.ll_tab_set).performClick();
        idle(100);
        print("Settings tab", main);
    }

    private static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private static void print(String title, Activity activity) {
        System.out.println("== " + title + "\n" + text(activity.findViewById(android.R.id.content)));
    }

    private static View row(ListView list, int position) {
        return list.getAdapter().getView(position, null, list);
    }

    /** The texts of the visible views under v, one a line; each list row's texts on one line. */
    private static String text(View v) {
        if (v.getVisibility() != View.VISIBLE) {
            return "";
        }
        if (v instanceof TextView) {
            CharSequence t = ((TextView) v).getText();
            return t.length() == 0 ? "" : t + "\n";
        }
        StringBuilder sb = new StringBuilder();
        if (v instanceof ListView) {
            for (int i = 0; i < ((ListView) v).getAdapter().getCount(); i++) {
                sb.append("  - ").append(text(row((ListView) v, i)).trim().replace("\n", " | ")).append('\n');
            }
        } else if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                sb.append(text(((ViewGroup) v).getChildAt(i)));
            }
        }
        return sb.toString();
    }
}
