/*
 * Robolectric tests of MainActivity with one starred contact and one outgoing call from a minute
 * ago. They check that the launcher opens the call log, that back first closes an open search,
 * that a theme chosen in the dialog shows in the next activity, and that a setting changed in
 * SettingsActivity changes what the call-log fragment does. callLogList waits for the single day
 * group because the log loads asynchronously.
 */
package com.hcl.balajishankar.bshcalllogspro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.preference.CheckBoxPreference;
import android.provider.CallLog;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.SearchView;
import android.util.TypedValue;
import android.widget.ExpandableListView;

import com.hcl.balajishankar.bshcalllogspro.stubs.Phone;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private MainActivity main;

    @Before
    public void setUp() {
        Phone.install();
        Phone.addContact("Anna Lee", true, "5550101");
        // One call a minute ago gives one group with one child.
        Phone.addCall("5550101", "Anna Lee", CallLog.Calls.OUTGOING_TYPE, System.currentTimeMillis() - 60000, 125);
        main = Robolectric.setupActivity(MainActivity.class);
    }

    private ExpandableListView callLogList() {
        ExpandableListView list = main.findViewById(R.id.listView1);
        Ui.waitUntil(() -> list.getExpandableListAdapter().getGroupCount() == 1);
        return list;
    }

    @Test
    public void launcherOpensOnTheCallLog() {
        // The package manager resolves the launcher entry of the app's manifest.
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        assertEquals(MainActivity.class.getName(), launch.getComponent().getClassName());
        assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.frame_container) instanceof CallLogsFragment);
        assertEquals(1, callLogList().getExpandableListAdapter().getChildrenCount(0));
    }

    @Test
    public void backFirstClosesAnOpenSearch() {
        callLogList();
        SearchView search = Ui.find(main.getWindow().getDecorView(), SearchView.class);
        search.setIconified(false);
        search.setQuery("anna", false);

        // The first back only collapses the search; the second finishes the activity.
        main.onBackPressed();
        assertTrue(search.isIconified());
        assertFalse(main.isFinishing());

        main.onBackPressed();
        assertTrue(main.isFinishing());
    }

    @Test
    public void themeChosenInTheDialogIsAppliedByTheNextScreen() {
        main.onOptionsItemSelected(Ui.item(R.id.theme, null));
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // The check uses another activity, so the theme must be read from storage when a screen is
        // created.
        dialog.getListView().performItemClick(null, 1, 1); // Dark

        Activity next = Robolectric.setupActivity(CallLogsBackupRestoreActivity.class);
        TypedValue primary = new TypedValue();
        next.getTheme().resolveAttribute(android.support.v7.appcompat.R.attr.colorPrimary, primary, true);
        // colorPrimary of the new screen must resolve to the dark theme's colour.
        assertEquals(next.getResources().getColor(R.color.colorPrimaryDarkTheme), primary.data);
    }

    @Test
    public void aSettingChangedInSettingsReachesTheShownFragment() {
        ExpandableListView list = callLogList();
        main.onOptionsItemSelected(Ui.item(R.id.settings, null));
        Intent settingsIntent = shadowOf(main).getNextStartedActivity();
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, settingsIntent).setup().get();
        ((CheckBoxPreference) settings.findPreference("pref_key_dialpad_use_stock_dialer")).setChecked(true);
        settings.finish();
        // The fragment must pick up the change even though the result is RESULT_CANCELED.
        shadowOf(main).receiveResult(settingsIntent, Activity.RESULT_CANCELED, null);

        CallLogsFragment fragment = (CallLogsFragment) main.getSupportFragmentManager().findFragmentById(R.id.frame_container);
        // Group 0, child 0: Anna's call, the only row.
        long packed = ExpandableListView.getPackedPositionForChild(0, 0);
        fragment.onContextItemSelected(Ui.item(102 /* MENU_SEND_DIAL */,
                new ExpandableListView.ExpandableListContextMenuInfo(list, packed, 0)));
        Intent dial = shadowOf(main).getNextStartedActivity();
        // With the stock-dialer setting on, this item opens the dialer with the number instead of
        // calling.
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:5550101", dial.getDataString());
    }
}
