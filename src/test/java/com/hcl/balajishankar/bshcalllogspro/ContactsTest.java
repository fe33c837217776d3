/*
 * Robolectric tests for the Contacts tab (tab index 2), seeded with three contacts of which only
 * two have a number. The tests check that rows for those two appear under first-letter headers,
 * and how search, taps, swipes and the context menu act on them. shown and highlighted are static
 * helpers, also used by the Favourites and dialer tests, that read a row's visible text and the
 * coloured part of it. Actions are checked through the next intent the activity starts, and stars
 * through the contacts provider.
 */
package com.hcl.balajishankar.bshcalllogspro;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.support.design.widget.TabLayout;
import android.support.v7.widget.SearchView;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.hcl.balajishankar.bshcalllogspro.stubs.Phone;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The Contacts tab: contacts with a number by first letter, search, tap, swipe, context menu, Add contact. */
@RunWith(RobolectricTestRunner.class)
public class ContactsTest {
    private MainActivity main;
    private ListView list;
    private long bob;

    @Before
    public void setUp() {
        Phone.install();
        Phone.addContact("Anna Lee", true, "5550101");
        // addContact returns the contact id, kept to match the view-contact URI and to query Bob's
        // star; Bob has two numbers.
        bob = Phone.addContact("Bob Stone", false, "5550202", "5550203");
        // Dora has only an email, so the list holds four rows: A, Anna Lee, B, Bob Stone.
        Phone.addData(Phone.addContact("Dora", false), Email.CONTENT_ITEM_TYPE, "dora@mail.org", null); // no number
        main = Robolectric.setupActivity(MainActivity.class);
        ((TabLayout) main.findViewById(R.id.tab_layout)).getTabAt(2).select();
        // The tab's fragment creates its list after selection, so the view is awaited before it is
        // read.
        Ui.waitUntil(() -> main.findViewById(R.id.listViewContacts) != null);
        list = main.findViewById(R.id.listViewContacts);
        Ui.waitUntil(() -> list.getAdapter().getCount() == 4);
    }

    /** The row's header or name, as shown. */
    static CharSequence shown(ListView list, int position) {
        View row = list.getAdapter().getView(position, null, list);
        TextView header = row.findViewById(R.id.lblListHeader);
        // Header rows carry lblListHeader and contact rows carry name; passing a null convert view
        // inflates a fresh row each time.
        return (header != null ? header : (TextView) row.findViewById(R.id.name)).getText();
    }

    /** The highlighted part of a shown text. */
    static String highlighted(CharSequence text) {
        Spanned spanned = (Spanned) text;
        // Takes the first coloured span; a row with none throws, which fails the calling test.
        ForegroundColorSpan span = spanned.getSpans(0, text.length(), ForegroundColorSpan.class)[0];
        return text.subSequence(spanned.getSpanStart(span), spanned.getSpanEnd(span)).toString();
    }

    @Test
    public void contactsInSectionsSearchTapAndAddContact() {
        assertEquals("[A, Anna Lee, B, Bob Stone]", java.util.Arrays.toString(new CharSequence[] {
                shown(list, 0), shown(list, 1), shown(list, 2), shown(list, 3)}));

        SearchView search = Ui.find(main.getWindow().getDecorView(), SearchView.class);
        search.setIconified(false);
        // A search swaps the letter headers for a single "All contacts" header, and the highlight
        // keeps the name's own case, "Sto".
        search.setQuery("sto", false);
        assertEquals(2, list.getAdapter().getCount());
        assertEquals("All contacts", shown(list, 0).toString());
        assertEquals("Sto", highlighted(shown(list, 1)));

        // Position 1 is now Bob, and the view intent carries his contact id.
        list.performItemClick(null, 1, 1);
        Intent view = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("content://com.android.contacts/contacts/" + bob, view.getDataString());

        shadowOf(main).clickMenuItem(R.id.add_contact);
        Intent add = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_INSERT, add.getAction());
        assertEquals(ContactsContract.RawContacts.CONTENT_TYPE, add.getType());
    }

    @Test
    public void swipeRightCallsAndLeftSendsAnSms() {
        // Swipes of 80% of the list width: right on Anna (row 1) dials her, left on Bob (row 3)
        // texts his first number, 5550202.
        Touch.swipe(list, 1, list.getWidth() * 0.8f);
        assertEquals("tel:5550101", shadowOf(main).getNextStartedActivity().getDataString());
        Touch.swipe(list, 3, -list.getWidth() * 0.8f);
        Intent sms = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, sms.getAction());
        assertEquals("smsto:5550202", sms.getDataString());
    }

    private Intent menu(String item) {
        // Opens the context menu of row 3, Bob, and picks the item whose title matches.
        Touch.menu(list, 3, item);
        return shadowOf(main).getNextStartedActivity();
    }

    private int starred(long id) {
        Cursor cursor = main.getContentResolver().query(ContactsContract.Contacts.CONTENT_URI,
                new String[] {ContactsContract.Contacts.STARRED}, "_id = ?", new String[] {String.valueOf(id)}, null);
        cursor.moveToFirst();
        int starred = cursor.getInt(0);
        cursor.close();
        return starred;
    }

    @Test
    public void contextMenuActsOnTheContactAndItsStar() {
        // The call item is titled with the name and uses the first number.
        Intent call = menu("Call Bob Stone");
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:5550202", call.getDataString());
        assertEquals("smsto:5550202", menu("Send SMS").getDataString());
        Intent dial = menu("Copy to dialer");
        assertEquals(DialerActivity.class.getName(), dial.getComponent().getClassName());
        assertEquals("5550202", dial.getStringExtra("Phone_Number"));
        // Sharing goes through a chooser, so the share intent is read from its EXTRA_INTENT; the
        // text is the name and then each number, each line ending in a newline.
        Intent share = menu("Share contact").getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("Bob Stone\n5550202\n5550203\n", share.getStringExtra(Intent.EXTRA_TEXT));
        assertEquals("content://com.android.contacts/contacts/" + bob, menu("View contact").getDataString());
        Touch.menu(list, 3, "Copy to clipboard");
        ClipboardManager clipboard = (ClipboardManager) main.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("Bob Stone\n5550202\n5550203\n", clipboard.getPrimaryClip().getItemAt(0).getText().toString());

        Touch.menu(list, 3, "Add to favourites");
        assertEquals(1, starred(bob));
        // The provider changes at once, but the adapter's item is refreshed later, so the star
        // icon is checked only after that.
        Ui.waitUntil(() -> ((BaseContact) list.getAdapter().getItem(3)).IsStarred());
        assertEquals(View.VISIBLE, list.getAdapter().getView(3, null, list).findViewById(R.id.starred).getVisibility());
        Touch.menu(list, 3, "Remove from favourites");
        assertEquals(0, starred(bob));
    }
}
