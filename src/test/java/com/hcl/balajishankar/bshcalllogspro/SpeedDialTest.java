/*
 * Drives speed dial through MainActivity's menu. open starts a screen from the intent MainActivity
 * fires, pick answers that screen's contact picker with a contact URI, and longPress reports the
 * call a dialer key starts. The tests read the speed-dial shared preferences, where grid slot n is
 * key speed_dial_n and dialer key N uses slot N-1; so btnThree reads speed_dial_2, and grid
 * position 4 belongs to btnFive. Bob has two numbers, so choosing him opens a list in which item 1
 * is 5550203.
 */
package com.hcl.balajishankar.bshcalllogspro;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.provider.ContactsContract;
import android.support.v7.app.AlertDialog;
import android.telephony.TelephonyManager;
import android.widget.GridView;
import android.widget.TextView;

import com.hcl.balajishankar.bshcalllogspro.stubs.Phone;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Speed dial: the dialer's long-pressed keys 1..9 and the speed dial screen's nine slots. */
@RunWith(RobolectricTestRunner.class)
public class SpeedDialTest {
    private MainActivity main;
    /**
     * Contact ids returned by addContact, turned into the picked contact URIs.
     */
    private long anna, bob;
    /**
     * The same preferences the screens write, read directly to check what each stored.
     */
    private SharedPreferences slots;

    @Before
    public void setUp() {
        Phone.install();
        anna = Phone.addContact("Anna Lee", false, "5550101");
        bob = Phone.addContact("Bob Stone", false, "5550202", "5550203");
        main = Robolectric.setupActivity(MainActivity.class);
        slots = main.getSharedPreferences("com.hcl.bshcalllogspro.speeddial", Context.MODE_PRIVATE);
    }

    private <T extends Activity> T open(int menuItem, Class<T> screen) {
        // The menu click is faked with a proxy item that answers only its id, and the screen is
        // then built from the intent MainActivity started.
        main.onOptionsItemSelected(Ui.item(menuItem, null));
        return Robolectric.buildActivity(screen, shadowOf(main).getNextStartedActivity()).setup().get();
    }

    /** Answers the screen's contact picker with the contact, as the picker app would. */
    private static void pick(Activity screen, long contact) {
        Intent pick = shadowOf(screen).getNextStartedActivity();
        // Fails unless the screen's latest started activity is the contact picker.
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        shadowOf(screen).receiveResult(pick, Activity.RESULT_OK,
                new Intent().setData(ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, contact)));
    }

    private static String longPress(DialerActivity dialer, int key) {
        dialer.findViewById(key).performLongClick();
        Intent call = shadowOf(dialer).getNextStartedActivity();
        // Gives "action data", e.g. "android.intent.action.CALL tel:5550101", or null when the
        // press starts no activity, as when it opens a dialog or a toast.
        return call == null ? null : call.getAction() + " " + call.getDataString();
    }

    @Test
    public void dialerKeysCallTheirNumberOrAssignOneAndKeyOneCallsVoicemail() {
        // Slot 2 belongs to btnThree, so that key calls Anna at once.
        slots.edit().putString("speed_dial_2", "5550101").commit();
        DialerActivity dialer = open(R.id.dialer, DialerActivity.class);
        assertEquals(Intent.ACTION_CALL + " tel:5550101", longPress(dialer, R.id.btnThree));

        // btnFour's slot 3 is empty, so the press starts no call and asks to assign a contact
        // instead.
        assertEquals(null, longPress(dialer, R.id.btnFour));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Runs the work queued by the dialog button so the picker intent has started before pick
        // reads it.
        shadowOf(Looper.getMainLooper()).idle();
        pick(dialer, bob);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 1, 1);
        // Bob's second number lands in slot 3, the slot btnFour asked for, and the next press
        // calls it.
        assertEquals("5550203", slots.getString("speed_dial_3", ""));
        assertEquals(Intent.ACTION_CALL + " tel:5550203", longPress(dialer, R.id.btnFour));

        // Key 1 is voicemail, not a slot. With no voicemail number set it only shows a toast.
        assertEquals(null, longPress(dialer, R.id.btnOne));
        assertEquals("No voicemail number is set", ShadowToast.getTextOfLatestToast());
        // Once the TelephonyManager shadow has a voicemail number, the same press calls it.
        shadowOf((TelephonyManager) dialer.getSystemService(Context.TELEPHONY_SERVICE)).setVoiceMailNumber("5550999");
        assertEquals(Intent.ACTION_CALL + " tel:5550999", longPress(dialer, R.id.btnOne));
    }

    private static String slot(GridView grid, int position) {
        // Builds the view for the position afresh and gives "name phone", e.g. "Anna Lee 5550101".
        android.view.View slot = grid.getAdapter().getView(position, null, grid);
        return ((TextView) slot.findViewById(R.id.contactName)).getText() + " "
                + ((TextView) slot.findViewById(R.id.contactPhone)).getText();
    }

    @Test
    public void screenSlotsAreAssignedAndRemovedAndTheDialerUsesThem() {
        SpeedDialActivity speedDial = open(R.id.speed_dial, SpeedDialActivity.class);
        GridView grid = speedDial.findViewById(R.id.gridView1);
        // The grid lays out its nine children on the looper, so the tap waits for them.
        Ui.waitUntil(() -> grid.getChildCount() == 9);
        grid.performItemClick(grid.getChildAt(4), 4, 4);
        pick(speedDial, anna);
        assertEquals("Anna Lee 5550101", slot(grid, 4));
        assertEquals("5550101", slots.getString("speed_dial_4", ""));

        // Slot 1 is filled through the context menu instead of a tap. Bob needs the number list,
        // where item 1 is 5550203.
        Touch.menu(grid, 1, "Pick a contact");
        pick(speedDial, bob);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 1, 1);
        assertEquals("Bob Stone 5550203", slot(grid, 1));

        Touch.menu(grid, 4, "Remove contact");
        // A removed slot shows "Add contact" with an empty phone, and its preference becomes
        // empty.
        assertEquals("Add contact ", slot(grid, 4));
        assertEquals("", slots.getString("speed_dial_4", ""));

        DialerActivity dialer = open(R.id.dialer, DialerActivity.class);
        // The dialer reads the same preferences: btnTwo uses slot 1, while btnFive's slot 4 is now
        // empty, so it starts no call.
        assertEquals(Intent.ACTION_CALL + " tel:5550203", longPress(dialer, R.id.btnTwo));
        assertEquals(null, longPress(dialer, R.id.btnFive));
    }

    @Test
    public void aContactPickedWhileTheScreenIsRecreatedGoesToTheChosenSlot() {
        main.onOptionsItemSelected(Ui.item(R.id.speed_dial, null));
        ActivityController<SpeedDialActivity> speedDial = Robolectric.buildActivity(SpeedDialActivity.class, shadowOf(main).getNextStartedActivity()).setup();
        GridView grid = speedDial.get().findViewById(R.id.gridView1);
        Ui.waitUntil(() -> grid.getChildCount() == 9);
        grid.performItemClick(grid.getChildAt(4), 4, 4);
        // The pick result reaches a new instance of the screen, so the chosen slot 4 must outlive
        // the recreation for Anna to land there.
        pick(speedDial.recreate().get(), anna);   // e.g. a rotation while the picker is open
        assertEquals("5550101", slots.getString("speed_dial_4", ""));

        main.onOptionsItemSelected(Ui.item(R.id.dialer, null));
        ActivityController<DialerActivity> dialer = Robolectric.buildActivity(DialerActivity.class, shadowOf(main).getNextStartedActivity()).setup();
        // btnFour's slot 3 is empty, so the press opens the assign dialog, and the dialer is
        // recreated before the result arrives.
        assertEquals(null, longPress(dialer.get(), R.id.btnFour));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        pick(dialer.recreate().get(), anna);
        assertEquals("5550101", slots.getString("speed_dial_3", ""));
        // Slot 0 must stay empty, so the number went only to slot 3.
        assertEquals("", slots.getString("speed_dial_0", ""));
    }
}
