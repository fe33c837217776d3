/*
 * Checks that three screens show what Phone puts in the call log and contacts. setUp adds two
 * contacts and three calls before each test. Each test then starts one activity with Robolectric,
 * waits where the screen loads in the background, and compares the rows its adapters hold. The
 * dialer gets a phone-number extra, the detail screen gets a contact's name, number and id, and
 * the speed dial screen starts after a slot is written straight into its shared preferences.
 */
package com.hcl.balajishankar.bshcalllogspro;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.content.Intent;
import android.provider.CallLog;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.hcl.balajishankar.bshcalllogspro.stubs.Phone;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The screens read the call log and contacts that the stand-in providers hold. */
@RunWith(RobolectricTestRunner.class)
public class PhoneContentsTest {
    /**
     * Set once per test instance, so the three calls sit at fixed offsets of 1, 2 and 3 minutes
     * before it: outgoing, then missed, then incoming.
     */
    private final long now = System.currentTimeMillis();

    @Before
    public void setUp() {
        Phone.install();
        Phone.addContact("Anna Lee", false, "5550101");
        Phone.addContact("Bob Stone", false, "5550202");
        // Anna gets a 125 s outgoing call and a missed call of 0 s, and Bob gets a 30 s incoming
        // call; the detail counts below depend on these exact values.
        Phone.addCall("5550101", "Anna Lee", CallLog.Calls.OUTGOING_TYPE, now - 60000, 125);
        Phone.addCall("5550101", "Anna Lee", CallLog.Calls.MISSED_TYPE, now - 120000, 0);
        Phone.addCall("5550202", "Bob Stone", CallLog.Calls.INCOMING_TYPE, now - 180000, 30);
    }

    @Test
    public void dialerShowsTheContactOfThePhoneNumberExtra() {
        // The extra carries a dash, yet the number field is expected to read 5550202, so the
        // screen must strip separators before it searches.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), DialerActivity.class).putExtra("Phone_Number", "555-0202");
        DialerActivity dialer = Robolectric.buildActivity(DialerActivity.class, intent).setup().get();
        ListView results = dialer.findViewById(R.id.lvSearchContacts);
        // The contact search fills the list after setup returns, so the adapter is polled until it
        // holds Bob as the single match.
        Ui.waitUntil(() -> results.getAdapter().getCount() == 1);
        assertEquals("5550202", ((TextView) dialer.findViewById(R.id.edtPhoneNumber)).getText().toString());
        assertEquals("Bob Stone", ((BaseContact) results.getAdapter().getItem(0)).GetName());
    }

    @Test
    public void detailListsTheNumbersCallsAndTheirCounts() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), CallLogsDetailActivity.class)
                .putExtra("Contact_Name", "Anna Lee").putExtra("Phone_Number", "5550101").putExtra("Contact_Id", "1");
        CallLogsDetailActivity detail = Robolectric.buildActivity(CallLogsDetailActivity.class, intent).setup().get();
        assertEquals("Anna Lee", detail.getTitle().toString());
        ListView history = detail.findViewById(R.id.lvCallData);
        // Only Anna's two calls are listed. The first row is the 125 s outgoing call, shown as
        // 00:02:05 (0 h, 2 min, 5 s).
        assertEquals(2, history.getAdapter().getCount());
        assertEquals("00:02:05", ((SearchResults) history.getAdapter().getItem(0)).GetDetail2());

        android.support.design.widget.TabLayout tabs = detail.findViewById(R.id.tab_layout);
        // The counts tab's list exists only after the tab is selected and the looper runs, so it
        // is looked up after the wait.
        tabs.getTabAt(1).select();
        Ui.waitUntil(() -> detail.findViewById(R.id.listView1) != null);
        ListView counts = detail.findViewById(R.id.listView1);
        // rows: missed, dialed, received, rejected, total; each a map of CallType, NumCalls, TotalDuration
        assertEquals("1", ((java.util.Map<?, ?>) counts.getAdapter().getItem(0)).get("NumCalls"));
        // Row 1 is dialed: one outgoing call totalling 125 s, written with spaced colons, unlike
        // the history row.
        assertEquals("1", ((java.util.Map<?, ?>) counts.getAdapter().getItem(1)).get("NumCalls"));
        assertEquals("00 : 02 : 05", ((java.util.Map<?, ?>) counts.getAdapter().getItem(1)).get("TotalDuration"));
        // Received is 0 because the only incoming call is Bob's. Row 4, the total, counts Anna's 2
        // calls.
        assertEquals("0", ((java.util.Map<?, ?>) counts.getAdapter().getItem(2)).get("NumCalls"));
        assertEquals("2", ((java.util.Map<?, ?>) counts.getAdapter().getItem(4)).get("NumCalls"));
        ListView longest = detail.findViewById(R.id.listView2);
        // Row 0 of the longest-call list holds the outgoing call as the name, a line break, then
        // the duration.
        String outgoing = (String) ((java.util.Map<?, ?>) longest.getAdapter().getItem(0)).get("LongestCallDetail");
        assertEquals(true, outgoing.startsWith("Anna Lee\n") && outgoing.endsWith("00 : 02 : 05"));
    }

    @Test
    public void speedDialShowsTheNameOfAStoredNumber() {
        // The slot is committed before the activity starts, so the grid reads it when it is
        // created. Key speed_dial_3 shows at grid position 3.
        RuntimeEnvironment.getApplication().getSharedPreferences("com.hcl.bshcalllogspro.speeddial", Context.MODE_PRIVATE)
                .edit().putString("speed_dial_3", "5550202").commit();
        SpeedDialActivity speedDial = Robolectric.setupActivity(SpeedDialActivity.class);
        GridView grid = speedDial.findViewById(R.id.gridView1);
        // The grid always has nine slots, set or not. getView builds position 3 on the spot, so no
        // layout pass is needed.
        assertEquals(9, grid.getAdapter().getCount());
        android.view.View slot = grid.getAdapter().getView(3, null, grid);
        assertEquals("Bob Stone", ((TextView) slot.findViewById(R.id.contactName)).getText().toString());
        assertEquals("5550202", ((TextView) slot.findViewById(R.id.contactPhone)).getText().toString());
    }
}
