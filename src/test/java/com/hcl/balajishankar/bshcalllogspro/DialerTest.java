/*
 * Robolectric tests for DialerActivity, opened from MainActivity's dialer menu item over two
 * contacts and one incoming call from Bob. setUp builds the dialer from the intent MainActivity
 * started and waits for its loaders, so the result list reflects the seed. Keypad buttons are
 * clicked to type, and typed digits filter results both by the letters of name words and by number
 * substrings. Outcomes are read from the number field, the result list, started intents, toasts
 * and a drawn bitmap.
 */
package com.hcl.balajishankar.bshcalllogspro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.provider.CallLog;
import android.provider.ContactsContract;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.hcl.balajishankar.bshcalllogspro.stubs.Phone;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

/** The dialer opened from the main menu: keypad, T9 search, call button, menu. */
@RunWith(RobolectricTestRunner.class)
public class DialerTest {
    private DialerActivity dialer;
    private EditText field;
    private ListView results;

    @Before
    public void setUp() {
        Phone.install();
        Phone.addContact("Anna Lee", false, "5550101");
        Phone.addContact("Bob Stone", false, "5550202");
        // One minute ago, so Bob's number is the last call the call button can recall.
        Phone.addCall("5550202", "Bob Stone", CallLog.Calls.INCOMING_TYPE, System.currentTimeMillis() - 60000, 30);
        MainActivity main = Robolectric.setupActivity(MainActivity.class);
        main.onOptionsItemSelected(Ui.item(R.id.dialer, null));
        dialer = Robolectric.buildActivity(DialerActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        field = dialer.findViewById(R.id.edtPhoneNumber);
        results = dialer.findViewById(R.id.lvSearchContacts);
        Ui.waitUntil(() -> !dialer.getSupportLoaderManager().hasRunningLoaders());
    }

    private void press(int... keys) {
        // Clicks each key in the given order.
        for (int key : keys)
            dialer.findViewById(key).performClick();
    }

    private CharSequence shown(int position, int id) {
        return ((TextView) results.getAdapter().getView(position, null, results).findViewById(id)).getText();
    }

    @Test
    public void keypadT9SearchAndCall() {
        press(R.id.btnSeven, R.id.btnEight);           // "st": a word start of Bob Stone
        Ui.waitUntil(() -> results.getAdapter().getCount() == 1);
        // Digits 7 and 8 match only Bob Stone, and the highlight keeps the name's case.
        assertEquals("St", ContactsTest.highlighted(shown(0, R.id.contactName)));
        // Two deletes clear "78" before 0, 1, 0 is typed.
        press(R.id.btnDel, R.id.btnDel, R.id.btnZero, R.id.btnOne, R.id.btnZero);  // "010": Anna's number
        Ui.waitUntil(() -> results.getAdapter().getCount() == 1);
        assertEquals("Anna Lee", shown(0, R.id.contactName).toString());
        assertEquals("010", ContactsTest.highlighted(shown(0, R.id.contactPhone)));
        // Tapping a result replaces the typed digits with its full number.
        results.performItemClick(null, 0, 0);
        assertEquals("5550101", field.getText().toString());

        // A long press on delete empties the field and a long press on zero enters "+", giving
        // "+1*#" after 1, * and #.
        dialer.findViewById(R.id.btnDel).performLongClick();
        dialer.findViewById(R.id.btnZero).performLongClick();
        press(R.id.btnOne, R.id.btnAsterisk, R.id.btnHash);
        assertEquals("+1*#", field.getText().toString());
        dialer.findViewById(R.id.fabCall).performClick();
        Intent call = shadowOf(dialer).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        // '#' appears as %23 in the tel URI, and placing the call clears the field.
        assertEquals("tel:+1*%23", call.getDataString());
        assertEquals("", field.getText().toString());

        // With the field empty, the call button fills in the last number instead of calling; the
        // click is repeated on each poll until that number has arrived.
        Ui.waitUntil(() -> dialer.findViewById(R.id.fabCall).performClick() && field.length() > 0);
        assertEquals("5550202", field.getText().toString());     // the last call's number
    }

    private Intent menu(int id) {
        // Feeds a stub menu item to the dialer and returns whatever intent it starts.
        dialer.onOptionsItemSelected(Ui.item(id, null));
        return shadowOf(dialer).getNextStartedActivity();
    }

    @Test
    public void menuSendsAnSmsOrMakesOrAddsToAContact() {
        press(R.id.btnFive, R.id.btnFive);
        // The typed "55" becomes the SMS address and the PHONE extra of both contact intents.
        assertEquals("smsto:55", menu(R.id.send_message).getDataString());
        Intent add = menu(R.id.add_contact);
        assertEquals(Intent.ACTION_INSERT, add.getAction());
        assertEquals("55", add.getStringExtra(ContactsContract.Intents.Insert.PHONE));
        Intent edit = menu(R.id.add_to_contacts);
        assertEquals(Intent.ACTION_INSERT_OR_EDIT, edit.getAction());
        assertEquals("55", edit.getStringExtra(ContactsContract.Intents.Insert.PHONE));
    }

    @Test
    public void aSavedNewContactIsSearchedForTheNumberAndACancelledOneSaysSo() {
        press(R.id.btnFive, R.id.btnFive, R.id.btnFive);
        // "555" is in both seeded numbers, so two results.
        Ui.waitUntil(() -> results.getAdapter().getCount() == 2);
        shadowOf(dialer).receiveResult(menu(R.id.add_contact), Activity.RESULT_CANCELED, null);
        assertEquals("Contact not saved", ShadowToast.getTextOfLatestToast());

        // After an OK result the list follows the provider: a third matching contact appears while
        // the field keeps "555".
        shadowOf(dialer).receiveResult(menu(R.id.add_contact), Activity.RESULT_OK, null);
        Phone.addContact("Cara Moss", false, "5550555");
        Ui.waitUntil(() -> results.getAdapter().getCount() == 3);
        assertEquals("555", field.getText().toString());
    }

    private static int grey(int colour) {
        // Average of the red, green and blue channels, 0 for black to 255 for white.
        return (Color.red(colour) + Color.green(colour) + Color.blue(colour)) / 3;
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void theDeleteKeyShowsOnTheBackgroundOfEveryTheme() {
        for (String theme : new String[] {"Light", "Dark", "Light_Teal", "Light_Purple", "Light_Pink", "Light_Indigo"}) {
            // The theme is stored under AppTheme in this preferences file, and a new dialer is
            // built each round so it starts with that theme.
            dialer.getSharedPreferences("com.hcl.bshcalllogspro.theme", Context.MODE_PRIVATE).edit().putString("AppTheme", theme).commit();
            DialerActivity themed = Robolectric.buildActivity(DialerActivity.class).setup().get();
            Ui.waitUntil(() -> true);
            View key = themed.findViewById(R.id.btnDel);
            // The screen colour is taken from the content root's first child, whose background
            // must be a ColorDrawable.
            int background = ((ColorDrawable) ((ViewGroup) themed.findViewById(android.R.id.content)).getChildAt(0).getBackground()).getColor();
            Bitmap shot = Bitmap.createBitmap(key.getWidth(), key.getHeight(), Bitmap.Config.ARGB_8888);
            // The key is drawn over a bitmap pre-filled with that colour, so pixels it leaves
            // untouched match the background exactly.
            shot.eraseColor(background);
            key.draw(new Canvas(shot));
            boolean shows = false;
            for (int x = 0; x < shot.getWidth(); x++)
                for (int y = 0; y < shot.getHeight(); y++)
                    shows |= Math.abs(grey(shot.getPixel(x, y)) - grey(background)) > 100;
            assertTrue(theme, shows);
        }
    }
}
