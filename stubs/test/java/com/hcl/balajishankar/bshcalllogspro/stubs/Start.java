/*
 * The start of the app here, where Robolectric is its host (the host's part, not the app's): puts a
 * phone's sample contacts and calls in through the stand-in providers, opens the launcher screen,
 * MainActivity, and prints what its three tabs show, row by row.
 * Run: mvn -q test -Dtest=Start
 */
package com.hcl.balajishankar.bshcalllogspro.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.provider.CallLog;
import android.support.design.widget.TabLayout;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.hcl.balajishankar.bshcalllogspro.MainActivity;
import com.hcl.balajishankar.bshcalllogspro.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class Start {
    private static final long DAY = 24 * 60 * 60 * 1000L;

    @Test
    public void start() throws InterruptedException {
        Phone.install();
        Phone.addContact("Anna Lee", true, "555-0101");
        Phone.addContact("Bob Stone", false, "555-0202", "555-0203");
        Phone.addContact("Carla Diaz", false, "555-0303");
        long now = System.currentTimeMillis();
        Phone.addCall("555-0101", "Anna Lee", CallLog.Calls.OUTGOING_TYPE, now - 60 * 60 * 1000L, 185);
        Phone.addCall("555-0202", "Bob Stone", CallLog.Calls.INCOMING_TYPE, now - 2 * 60 * 60 * 1000L, 42);
        Phone.addCall("555-0909", null, CallLog.Calls.MISSED_TYPE, now - DAY, 0);
        Phone.addCall("555-0303", "Carla Diaz", CallLog.Calls.REJECTED_TYPE, now - DAY - 60000, 0);
        Phone.addCall("555-0101", "Anna Lee", CallLog.Calls.INCOMING_TYPE, now - 3 * DAY, 610);

        MainActivity main = Robolectric.setupActivity(MainActivity.class);
        TabLayout tabs = main.findViewById(R.id.tab_layout);
        for (int tab = 0; tab < tabs.getTabCount(); tab++) {
            tabs.getTabAt(tab).select();
            settle();
            System.out.println("== " + tabs.getTabAt(tab).getText());
            ViewGroup frame = main.findViewById(R.id.frame_container);
            View list = frame.getChildAt(0);
            if (list instanceof ExpandableListView)
                printCallLog((ExpandableListView) list);
            else
                printList((ListView) list);
        }
    }

    // Lets the loaders and the adapters' lookups finish on their threads and post back.
    private static void settle() throws InterruptedException {
        for (int i = 0; i < 40; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(25);
        }
    }

    private static void printCallLog(ExpandableListView list) throws InterruptedException {
        ExpandableListAdapter adapter = list.getExpandableListAdapter();
        for (int pass = 0; pass < 2; pass++) { // the first binding starts the contact lookups
            for (int g = 0; g < adapter.getGroupCount(); g++)
                for (int c = 0; c < adapter.getChildrenCount(g); c++)
                    adapter.getChildView(g, c, false, null, list);
            settle();
        }
        for (int g = 0; g < adapter.getGroupCount(); g++) {
            System.out.println(adapter.getGroup(g) + " (" + adapter.getChildrenCount(g) + ")");
            for (int c = 0; c < adapter.getChildrenCount(g); c++) {
                View row = adapter.getChildView(g, c, false, null, list);
                System.out.println("    " + text(row, R.id.heading) + " | " + text(row, R.id.detail1) + " | " + text(row, R.id.detail2));
            }
        }
    }

    private static void printList(ListView list) {
        ListAdapter adapter = list.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            View row = adapter.getView(i, null, list);
            TextView header = row.findViewById(R.id.lblListHeader);
            System.out.println(header != null ? header.getText() : "    " + text(row, R.id.name));
        }
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }
}
