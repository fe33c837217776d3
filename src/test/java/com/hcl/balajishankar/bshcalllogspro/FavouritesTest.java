/*
 * Walks the Favourites tab (index 1) in one test. Anna, starred, shows under a "Favourites"
 * header. Add favourite starts a pick intent, and returning Bob's contact URI as its result adds
 * him. Removing Anna leaves Bob, a search swaps the header for "All favourites", and swipes on
 * Bob's row call or text him.
 */
package com.hcl.balajishankar.bshcalllogspro;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentUris;
import android.content.Intent;
import android.provider.ContactsContract;
import android.support.design.widget.TabLayout;
import android.support.v7.widget.SearchView;
import android.widget.ListView;

import com.hcl.balajishankar.bshcalllogspro.stubs.Phone;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The Favourites tab: starred contacts, Add favourite through the picker, remove, search, swipe. */
@RunWith(RobolectricTestRunner.class)
public class FavouritesTest {

    @Test
    public void favouritesAddedThroughThePickerRemovedSearchedAndSwiped() {
        Phone.install();
        Phone.addContact("Anna Lee", true, "5550101");
        long bob = Phone.addContact("Bob Stone", false, "5550202");
        MainActivity main = Robolectric.setupActivity(MainActivity.class);
        ((TabLayout) main.findViewById(R.id.tab_layout)).getTabAt(1).select();
        Ui.waitUntil(() -> main.findViewById(R.id.listViewFavourites) != null);
        ListView list = main.findViewById(R.id.listViewFavourites);
        Ui.waitUntil(() -> list.getAdapter().getCount() == 2);
        assertEquals("Favourites", ContactsTest.shown(list, 0).toString());
        assertEquals("Anna Lee", ContactsTest.shown(list, 1).toString());

        shadowOf(main).clickMenuItem(R.id.add_favourite);
        Intent pick = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        // The picker's result is the contact URI with Bob's id, as a pick would return.
        shadowOf(main).receiveResult(pick, Activity.RESULT_OK,
                new Intent().setData(ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, bob)));
        Ui.waitUntil(() -> list.getAdapter().getCount() == 3);
        assertEquals("Bob Stone", ContactsTest.shown(list, 2).toString());

        // Row 1 is Anna; once she is removed Bob moves up to row 1.
        Touch.menu(list, 1, "Remove from favourites");
        Ui.waitUntil(() -> list.getAdapter().getCount() == 2);
        assertEquals("Bob Stone", ContactsTest.shown(list, 1).toString());

        SearchView search = Ui.find(main.getWindow().getDecorView(), SearchView.class);
        search.setIconified(false);
        search.setQuery("st", false);
        assertEquals("All favourites", ContactsTest.shown(list, 0).toString());
        assertEquals("St", ContactsTest.highlighted(ContactsTest.shown(list, 1)));

        // Waits until the list has laid out both the header and Bob's row before swiping.
        Ui.waitUntil(() -> list.getChildCount() == 2);
        Touch.swipe(list, 1, list.getWidth() * 0.8f);
        assertEquals("tel:5550202", shadowOf(main).getNextStartedActivity().getDataString());
        Touch.swipe(list, 1, -list.getWidth() * 0.8f);
        assertEquals("smsto:5550202", shadowOf(main).getNextStartedActivity().getDataString());
    }
}
