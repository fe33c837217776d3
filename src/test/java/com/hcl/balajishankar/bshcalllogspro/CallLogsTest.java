/*
 * Robolectric tests for the call-log tab of MainActivity, run over a stub phone that seed fills
 * with two contacts and five calls timed from today's noon. setUp turns on group totals, starts
 * the activity and waits for the three day groups. Each test then acts through the fragment's
 * options menu and the dialogs it opens. It reads the list back as flat strings through rows() or
 * headings(), and checks the preferences those dialogs write.
 */
package com.hcl.balajishankar.bshcalllogspro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.database.Cursor;
import android.preference.PreferenceManager;
import android.provider.CallLog;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.SearchView;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.hcl.balajishankar.bshcalllogspro.stubs.Phone;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/** The call-log tab: grouping, sorting, viewing a type, search and deleting by type. */
@RunWith(RobolectricTestRunner.class)
public class CallLogsTest {
    /**
     * Milliseconds in a day, 86,400,000; the long literal makes the whole product long, and every
     * seeded time is an offset of this from todayNoon.
     */
    static final long DAY = 24 * 60 * 60 * 1000L;
    /**
     * Static so the expected group headers can be built from the same instant the calls were
     * seeded with; only seed sets it.
     */
    static long todayNoon;
    private MainActivity main;
    private ExpandableListView list;

    /** Anna (a contact) twice today, Bob (a contact) yesterday, an unsaved number three days ago, a private number today. */
    static void seed() {
        // Only the hour and minute are moved to noon, so offsets of one or two minutes (11:59,
        // 11:58) stay inside today whenever the test runs.
        Calendar noon = Calendar.getInstance();
        noon.set(Calendar.HOUR_OF_DAY, 12);
        noon.set(Calendar.MINUTE, 0);
        todayNoon = noon.getTimeInMillis();
        // The stub is installed before any contact or call is added to it.
        Phone.install();
        Phone.addContact("Anna Lee", false, "5550101");
        Phone.addContact("Bob Stone", false, "5550202");
        Phone.addCall("5550101", "Anna Lee", CallLog.Calls.OUTGOING_TYPE, todayNoon, 125);
        Phone.addCall("5550101", "Anna Lee", CallLog.Calls.MISSED_TYPE, todayNoon - 60000, 0);
        // The call with number "-2" and no name is the one the list shows as "Private number",
        // filed as Unsaved.
        Phone.addCall("-2", null, CallLog.Calls.MISSED_TYPE, todayNoon - 120000, 0);
        Phone.addCall("5550202", "Bob Stone", CallLog.Calls.INCOMING_TYPE, todayNoon - DAY, 30);
        Phone.addCall("5550909", null, CallLog.Calls.REJECTED_TYPE, todayNoon - 3 * DAY, 0);
    }

    /**
     * The adapter fills asynchronously, so this polls until the expected group count appears
     * rather than reading the list at once.
     */
    static ExpandableListView open(MainActivity main, int groups) {
        ExpandableListView list = main.findViewById(R.id.listView1);
        Ui.waitUntil(() -> list.getExpandableListAdapter().getGroupCount() == groups);
        return list;
    }

    @Before
    public void setUp() {
        seed();
        // Written before setupActivity so the first load already carries counts such as "Today
        // (2)" in the group headers.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean("pref_key_group_total", true).commit();
        main = Robolectric.setupActivity(MainActivity.class);
        // Three groups: today, yesterday and the day three days back.
        list = open(main, 3);
    }

    /** Binds every row twice (the first binding starts the contact lookups) and returns what they show. */
    private List<String> rows() {
        ExpandableListAdapter adapter = list.getExpandableListAdapter();
        List<String> rows = new ArrayList<>();
        // Only the second pass is returned; rows is cleared at the top of each pass, so text from
        // the first, still-unresolved binding is dropped.
        for (int pass = 0; pass < 2; pass++) {
            rows.clear();
            for (int g = 0; g < adapter.getGroupCount(); g++) {
                View group = adapter.getGroupView(g, true, null, list);
                // A group line is the header and its count; a child line is indented two spaces,
                // which is how headings() tells children from groups.
                rows.add(text(group, R.id.lblListHeader) + " " + text(group, R.id.txtChildItemCount));
                for (int c = 0; c < adapter.getChildrenCount(g); c++) {
                    View row = adapter.getChildView(g, c, false, null, list);
                    SearchResults result = (SearchResults) adapter.getChild(g, c);
                    rows.add("  " + text(row, R.id.heading) + " | " + text(row, R.id.detail1) + " | " + result.GetCallType());
                }
            }
            // Drain pending UI tasks, give background lookups 200 ms, then drain again, so their
            // results are posted before the second pass binds.
            Ui.waitUntil(() -> true);
            try {
                Thread.sleep(200);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
            Ui.waitUntil(() -> true);
        }
        return rows;
    }

    static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    private void menu(int id) {
        // The item goes straight to the fragment in frame_container, skipping the activity's own
        // menu handling.
        main.getSupportFragmentManager().findFragmentById(R.id.frame_container).onOptionsItemSelected(Ui.item(id, null));
    }

    private static AlertDialog dialog() {
        // The newest dialog shown, cast to the support AlertDialog so its list view and buttons
        // can be reached.
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /** Taps a button of the latest dialog. */
    static void press(int button) {
        dialog().getButton(button).performClick();
        // Runs the UI tasks queued by the click before the caller looks at the list.
        Ui.waitUntil(() -> true);
    }

    @Test
    public void groupsByDayWithCountsThenByContact() {
        // Days before yesterday are headed by the date in dd-MMMM-yyyy, upper-cased.
        String older = new SimpleDateFormat("dd-MMMM-yyyy").format(todayNoon - 3 * DAY).toUpperCase();
        // Anna's two calls today fold into one "Mobile (2)" row showing the newer, outgoing type;
        // the Today count is rows (2), not calls (3).
        assertEquals(List.of(
                "Today (2)",
                "  Anna Lee | Mobile (2) | " + CallLog.Calls.OUTGOING_TYPE,
                "  Private number | Unsaved | " + CallLog.Calls.MISSED_TYPE,
                "Yesterday (1)",
                "  Bob Stone | Mobile | " + CallLog.Calls.INCOMING_TYPE,
                older + " (1)",
                "  5550909 | Unsaved | 400"), rows());

        menu(R.id.group_by);
        // Item 1 of the group-by dialog switches to grouping by contact: each name or bare number
        // becomes a group and every call is its own row, detailed by its date.
        dialog().getListView().performItemClick(null, 1, 1);
        list = open(main, 3);
        assertEquals(List.of(
                "Anna Lee (2)",
                "  5550101 | " + new SimpleDateFormat("dd-MMMM-yyyy").format(todayNoon).toUpperCase() + " | " + CallLog.Calls.OUTGOING_TYPE,
                "  5550101 | " + new SimpleDateFormat("dd-MMMM-yyyy").format(todayNoon).toUpperCase() + " | " + CallLog.Calls.MISSED_TYPE,
                "Bob Stone (1)",
                "  5550202 | " + new SimpleDateFormat("dd-MMMM-yyyy").format(todayNoon - DAY).toUpperCase() + " | " + CallLog.Calls.INCOMING_TYPE,
                "5550909 (1)",
                "  5550909 | " + older + " | 400"), rows());
        assertFalse(PreferenceManager.getDefaultSharedPreferences(main).getBoolean("pref_key_groupby_date", true));
    }

    private List<String> headings() {
        List<String> headings = new ArrayList<>();
        for (String row : rows())
            if (row.startsWith("  "))
                headings.add(row.substring(2, row.indexOf(" |")));
        return headings;
    }

    @Test
    public void sortsViewsOneTypeAndExpandsOrCollapses() {
        menu(R.id.sort_by);
        // Durations 0 (Anna missed), 0 (private), 0 (5550909), 30 (Bob), 125 (Anna outgoing) order
        // the groups today, three days ago, yesterday, and Anna's calls show as two rows.
        dialog().getListView().setItemChecked(1, true); // duration
        press(AlertDialog.BUTTON_NEGATIVE); // ascending
        // Rows join the group of their day wherever the sort puts them.
        Ui.waitUntil(() -> headings().equals(List.of("Anna Lee", "Private number", "Anna Lee", "5550909", "Bob Stone")));
        assertEquals("DURATION", PreferenceManager.getDefaultSharedPreferences(main).getString("pref_key_sort_field", ""));
        assertEquals("ASC", PreferenceManager.getDefaultSharedPreferences(main).getString("pref_key_sort_order", ""));

        // By name descending Anna's calls fold into one row again, leaving four rows.
        menu(R.id.sort_by);
        dialog().getListView().setItemChecked(2, true); // name
        press(AlertDialog.BUTTON_POSITIVE); // descending
        Ui.waitUntil(() -> headings().equals(List.of("Bob Stone", "Anna Lee", "Private number", "5550909")));

        menu(R.id.view_call_type);
        // Item 1 of the view dialog keeps only missed calls, and its index is stored as
        // pref_key_view_call_type.
        dialog().getListView().performItemClick(null, 1, 1); // missed
        Ui.waitUntil(() -> headings().equals(List.of("Anna Lee", "Private number")));
        assertEquals(1, PreferenceManager.getDefaultSharedPreferences(main).getInt("pref_key_view_call_type", 0));

        // Expansion is read on group 0 only, once after each menu item.
        menu(R.id.collapse_all_groups);
        assertFalse(list.isGroupExpanded(0));
        menu(R.id.expand_all_groups);
        assertTrue(list.isGroupExpanded(0));
    }

    @Test
    public void sortedByNameACallIsFoldedOnlyIntoAnEntryOfItsOwnDay() {
        // A ten-second call from Anna one minute after the unsaved number's call, on the day three
        // days back.
        Phone.addCall("5550101", "Anna Lee", CallLog.Calls.INCOMING_TYPE, todayNoon - 3 * DAY + 60000, 10);
        menu(R.id.sort_by);
        dialog().getListView().setItemChecked(2, true); // name
        press(AlertDialog.BUTTON_NEGATIVE); // ascending
        // Anna's call of three days ago stays in that day, beside the unsaved number's call.
        Ui.waitUntil(() -> headings().equals(List.of("Private number", "Anna Lee", "5550909", "Anna Lee", "Bob Stone")));
    }

    @Test
    public void searchFiltersNamesAndNumbersWithTheMatchHighlighted() {
        // Binds once first so contact lookups are done before the search filters.
        rows();
        SearchView search = Ui.find(main.getWindow().getDecorView(), SearchView.class);
        search.setIconified(false);
        // Matching ignores case; the detail becomes the number with its count, and the span 5..8
        // covers "Lee" in "Anna Lee".
        search.setQuery("LEE", false);
        assertEquals(List.of("Today (1)", "  Anna Lee | 5550101 (2) | " + CallLog.Calls.OUTGOING_TYPE), rows());
        View row = list.getExpandableListAdapter().getChildView(0, 0, false, null, list);
        Spanned heading = (Spanned) ((TextView) row.findViewById(R.id.heading)).getText();
        ForegroundColorSpan span = heading.getSpans(0, heading.length(), ForegroundColorSpan.class)[0];
        assertEquals(5, heading.getSpanStart(span));
        assertEquals(8, heading.getSpanEnd(span));

        search.setQuery("0909", false);
        assertEquals(List.of("5550909"), headings());
        // An empty query brings back all four rows.
        search.setQuery("", false);
        assertEquals(4, headings().size());

        // A one-letter name is not matched by itself, and its day is not shown without a row.
        Phone.addContact("Z", false, "5550303");
        Phone.addCall("5550303", "Z", CallLog.Calls.INCOMING_TYPE, todayNoon - DAY, 5);
        // Waits until the new call shows as a fifth row before searching.
        Ui.waitUntil(() -> headings().size() == 5);
        search.setIconified(false);
        search.setQuery("z", false);
        assertEquals(List.of(), rows());
    }

    @Test
    public void deletesTheLogsOfOneTypeAfterConfirmingTheCount() {
        menu(R.id.action_delete);
        // In this dialog missed is item 0, unlike the view dialog; the confirmation counts Anna's
        // 11:59 call and the private one.
        dialog().getListView().performItemClick(null, 0, 0); // missed
        assertEquals("Delete 2 logs", ((TextView) dialog().findViewById(android.R.id.message)).getText().toString());
        press(AlertDialog.BUTTON_POSITIVE);

        // Reads the provider directly, so the check is that rows were removed, not just hidden.
        Cursor calls = main.getContentResolver().query(CallLog.Calls.CONTENT_URI, null, null, null, null);
        assertEquals(3, calls.getCount());
        while (calls.moveToNext())
            assertTrue(calls.getInt(calls.getColumnIndex(CallLog.Calls.TYPE)) != CallLog.Calls.MISSED_TYPE);
        calls.close();
        // The list reloads on its own; Anna's remaining outgoing call now stands alone.
        Ui.waitUntil(() -> headings().equals(List.of("Anna Lee", "Bob Stone", "5550909")));
    }
}
