package com.hcl.balajishankar.bshcalllogspro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.CallLog;
import android.support.v7.app.AlertDialog;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ExpandableListView;

import android.support.v7.view.menu.ActionMenuItemView;
import android.view.ViewGroup;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.hcl.balajishankar.bshcalllogspro.stubs.Phone;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** An entry of the call log: its context menu, selecting several, swiping and tapping it. */
@RunWith(RobolectricTestRunner.class)
public class CallLogEntryTest {
    private MainActivity main;
    private ExpandableListView list;
    private CallLogsFragment fragment;

    @Before
    public void setUp() {
        CallLogsTest.seed();
        main = Robolectric.setupActivity(MainActivity.class);
        list = CallLogsTest.open(main, 3);
        fragment = (CallLogsFragment) main.getSupportFragmentManager().findFragmentById(R.id.frame_container);
        for (int g = 0; g < 3; g++) // binding starts the contact lookups, which give the contact ids
            for (int c = 0; c < list.getExpandableListAdapter().getChildrenCount(g); c++)
                list.getExpandableListAdapter().getChildView(g, c, false, null, list);
        Ui.waitUntil(() -> !((SearchResults) list.getExpandableListAdapter().getChild(0, 0)).GetContactId().isEmpty());
    }

    private ExpandableListView.ExpandableListContextMenuInfo entry(int group, int child) {
        return new ExpandableListView.ExpandableListContextMenuInfo(list, ExpandableListView.getPackedPositionForChild(group, child), 0);
    }

    private List<String> menuOf(int group, int child) {
        ContextMenuBuilder menu = new ContextMenuBuilder(main);
        fragment.onCreateContextMenu(menu, list, entry(group, child));
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < menu.size(); i++)
            titles.add(menu.getItem(i).getTitle().toString());
        return titles;
    }

    private Intent pick(int itemId, int group, int child) {
        fragment.onContextItemSelected(Ui.item(itemId, entry(group, child)));
        Ui.waitUntil(() -> true);
        return shadowOf(main).getNextStartedActivity();
    }

    private int calls() {
        Cursor cursor = main.getContentResolver().query(CallLog.Calls.CONTENT_URI, null, null, null, null);
        int count = cursor.getCount();
        cursor.close();
        return count;
    }

    @Test
    public void aPrivateNumberOffersOnlyTheDeleteItems() {
        assertEquals(List.of("Call 5550101", "Send SMS", "Copy to dialer", "Copy to clipboard", "Share number",
                "View contact", "Delete this log", "Delete all logs of this number", "Select several logs"), menuOf(0, 0));
        assertEquals(List.of("Delete this log", "Select several logs"), menuOf(0, 1));
        assertEquals("Add to contacts", menuOf(2, 0).get(5));
    }

    @Test
    public void theEntryMenuActsOnItsNumber() {
        Intent call = pick(100, 0, 0);
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:5550101", call.getDataString());
        assertEquals("smsto:5550101", pick(101, 0, 0).getDataString());
        Intent dialer = pick(102, 0, 0);
        assertEquals(DialerActivity.class.getName(), dialer.getComponent().getClassName());
        assertEquals("5550101", dialer.getStringExtra("Phone_Number"));
        pick(103, 0, 0);
        ClipboardManager clipboard = (ClipboardManager) main.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("Anna Lee\n5550101", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        Intent share = pick(104, 0, 0).getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("Anna Lee\n5550101", share.getStringExtra(Intent.EXTRA_TEXT));
        Intent view = pick(105, 0, 0);
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("content://com.android.contacts/contacts/1", view.getDataString());
        assertEquals(Intent.ACTION_INSERT_OR_EDIT, pick(106, 2, 0).getAction());
    }

    @Test
    public void deletesTheEntryOrAllLogsOfItsNumber() {
        pick(107, 2, 0); // the unsaved number's only call
        CallLogsTest.press(AlertDialog.BUTTON_POSITIVE);
        assertEquals(4, calls());

        Phone.addCall("555-0101", null, CallLog.Calls.INCOMING_TYPE, CallLogsTest.todayNoon - 5 * CallLogsTest.DAY, 5);
        pick(108, 0, 0); // every call of Anna's number, however it is written
        CallLogsTest.press(AlertDialog.BUTTON_POSITIVE);
        Ui.waitUntil(() -> calls() == 2);
    }

    /** Taps an item of the action mode's bar. */
    private void tapAction(int itemId) {
        tapAction(main.getWindow().getDecorView(), itemId);
        Ui.waitUntil(() -> true);
    }

    private static void tapAction(View view, int itemId) {
        if (view instanceof ActionMenuItemView && ((ActionMenuItemView) view).getItemData().getItemId() == itemId)
            view.performClick();
        else if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                tapAction(((ViewGroup) view).getChildAt(i), itemId);
    }

    @Test
    public void selectsSeveralEntriesThenAllAndDeletesThem() {
        pick(109, 0, 0);
        CustomExpandableBaseAdapter adapter = (CustomExpandableBaseAdapter) list.getExpandableListAdapter();
        assertEquals(1, adapter.getSelectedCount());
        tapAction(R.id.action_select_all);
        assertEquals(4, adapter.getSelectedCount());
        tapAction(R.id.action_delete);
        assertEquals("Delete 4 log(s)", ((android.widget.TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString());
        CallLogsTest.press(AlertDialog.BUTTON_POSITIVE);
        Ui.waitUntil(() -> calls() == 0);
    }

    private void swipe(boolean toRight) {
        swipe(toRight, MotionEvent.ACTION_UP);
    }

    /** Drags the first entry's row sideways by more than half the list's width, then lifts or loses the finger; returns the row. */
    private View swipe(boolean toRight, int end) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100)); // lays the list out
        View row = null;
        for (int i = 0; row == null; i++)
            if (list.getChildAt(i).getId() == R.id.listRow)
                row = list.getChildAt(i);
        int[] at = new int[2];
        list.getLocationOnScreen(at);
        float x = at[0] + list.getWidth() / 2f, y = at[1] + row.getTop() + row.getHeight() / 2f;
        float to = x + (toRight ? 0.6f : -0.6f) * list.getWidth();
        long down = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(down, down + 50, MotionEvent.ACTION_MOVE, to, y, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(down, down + 100, end, to, y, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        return row;
    }

    @Test
    public void swipingAnEntryCallsMessagesOrDeletesAsSet() {
        swipe(true);
        Intent call = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:5550101", call.getDataString());
        swipe(false);
        assertEquals("smsto:5550101", shadowOf(main).getNextStartedActivity().getDataString());

        Object loaded = list.getExpandableListAdapter().getChild(0, 0);
        fragment.UpdateSettings("500", "Delete", "Call", false, false); // it reloads the list
        Ui.waitUntil(() -> list.getExpandableListAdapter().getChild(0, 0) != loaded);
        swipe(false);
        CallLogsTest.press(AlertDialog.BUTTON_POSITIVE);
        assertEquals(3, calls()); // Anna's two calls
    }

    @Test
    public void aSwipeThatIsCancelledPutsTheRowBackAndLeavesSwipingOn() {
        View row = swipe(true, MotionEvent.ACTION_CANCEL);
        assertNull(shadowOf(main).getNextStartedActivity());
        assertEquals(0f, row.findViewById(R.id.front).getTranslationX(), 0f);
        assertEquals(View.GONE, row.findViewById(R.id.back).getVisibility());
        swipe(true);
        assertEquals("tel:5550101", shadowOf(main).getNextStartedActivity().getDataString());
    }

    @Test
    public void aLongPressOnADayHeaderLeavesSwipingOn() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100)); // lays the list out
        list.showContextMenuForChild(list.getChildAt(0)); // the Today header: no menu shows
        swipe(true);
        assertEquals("tel:5550101", shadowOf(main).getNextStartedActivity().getDataString());
    }

    @Test
    public void tappingAnEntryOpensItsDetail() {
        int position = list.getFlatListPosition(ExpandableListView.getPackedPositionForChild(1, 0));
        list.performItemClick(null, position, 0);
        Intent detail = shadowOf(main).getNextStartedActivity();
        assertEquals(CallLogsDetailActivity.class.getName(), detail.getComponent().getClassName());
        assertEquals("Bob Stone", detail.getStringExtra("Contact_Name"));
        assertEquals("5550202", detail.getStringExtra("Phone_Number"));
        assertEquals("2", detail.getStringExtra("Contact_Id"));
    }
}
