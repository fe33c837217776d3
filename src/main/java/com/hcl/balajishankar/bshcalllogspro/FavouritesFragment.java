/*
 * Shows the device's starred contacts that have a phone number in a searchable list, and lets the
 * user call, message, dial, copy, share, view, star or unstar each one. A CursorLoader started in
 * onCreateView queries starred contacts sorted by name. onLoadFinished passes each cursor to
 * LoadListFromCursor, which rebuilds favContactListOrig (the full loaded set) and favContactList
 * (what the adapter renders). Each change to the search text calls FilterData, which rebuilds
 * favContactList from favContactListOrig. Swipes and context-menu items look up a phone number for
 * the contact id through the contacts provider and start the matching intent, while starring
 * writes straight to the Contacts table; onCreateContextMenu detaches the swipe listeners and
 * onContextMenuClosed reattaches them.
 */
package com.hcl.balajishankar.bshcalllogspro;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.ContactsContract;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v7.widget.SearchView;
import android.text.TextUtils;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;

public class FavouritesFragment extends Fragment implements LoaderManager.LoaderCallbacks<Cursor>
{
    /**
     * Context-menu item ids: onCreateContextMenu adds them and onContextItemSelected switches on
     * them, so each value must stay distinct.
     */
    final int MENU_MAKE_CALL = 200;
    final int MENU_SEND_MESSAGE = 201;
    final int MENU_SEND_DIAL = 202;
    final int MENU_COPY_CLIP = 203;
    final int MENU_SEND_NUMBER = 204;
    final int MENU_VIEW_CONTACT = 205;
    final int MENU_ADD_FAVOURITE = 206;
    final int MENU_REMOVE_FAVOURITE = 207;
    /**
     * Loader id passed to initLoader and checked in onCreateLoader; onCreateLoader returns null
     * for any other id.
     */
    private static final int LIST_ID = 1002;
    /**
     * Request code for the contact picker, matched again in onActivityResult.
     */
    private static final int RESULT_PICK = 2000;
    private static final int RESULT_SETTINGS = 2002;
    /**
     * Assigned only in onCreateOptionsMenu, so it is null until the options menu is built;
     * onBackPressed and LoadListFromCursor both check for that.
     */
    private SearchView mSearchView = null;
    /**
     * favContactList is what the adapter shows, with header rows plus contacts; favContactListOrig
     * holds only the loaded BaseContact entries and is the source that FilterData searches.
     */
    private ListView listView1;
    private ArrayList<BaseListItem> favContactList;
    private ArrayList<BaseListItem> favContactListOrig;
    private ContactBaseAdapter listAdapter;
    /**
     * Read from preferences in onCreateView and replaceable through UpdateSettings; chooses
     * ACTION_DIAL or DialerActivity for the copy-to-dial menu item.
     */
    private boolean mUseStockDialer = false;
    SwipeListViewTouchListener touchListener = null;
    /**
     * When true, the host activity is finished after a swipe starts a call or SMS.
     */
    private boolean mExitAfterCallSms = false;
    /**
     * Static, so shared by every instance: onCreateView sets both to true, and onLoadFinished
     * clears bViewRefreshed on the first load.
     */
    private static boolean bViewRefreshed = true;
    private static boolean bViewCreated = false;

    /**
     * setHasOptionsMenu makes the fragment receive onCreateOptionsMenu, which is where mSearchView
     * gets created.
     */
    @Override public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
    }

    /**
     * Creates the lists empty, binds the adapter and the click, long-press and swipe handlers,
     * then starts the loader; rows only appear once onLoadFinished fills the lists asynchronously.
     */
    @Override public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.favourites_fragment, container, false);
        bViewCreated = true;
        bViewRefreshed = true;

        // Get settings set to exit after placing call or message
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
        mExitAfterCallSms = prefs.getBoolean("pref_key_exit", false);
        mUseStockDialer = prefs.getBoolean("pref_key_dialpad_use_stock_dialer",false);
        listView1 = (ListView) rootView.findViewById(R.id.listViewFavourites);
        // Long-pressing a row now builds the menu in onCreateContextMenu.
        registerForContextMenu(listView1);
        favContactList = new ArrayList<BaseListItem>();
        favContactListOrig = new ArrayList<BaseListItem>();

        // Create ListAdapter
        listAdapter = new ContactBaseAdapter(getActivity(), favContactList, true);
        listView1.setAdapter(listAdapter);
        listView1.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                                             @Override
                                             public void onItemClick(AdapterView<?> a, View view, int position, long id) {
                                                 BaseContact baseContact = ((BaseContact) listView1.getItemAtPosition(position));
                                                 String baseContactId = baseContact.GetId();

                                                 Intent intent_view_contact=new Intent(Intent.ACTION_VIEW);
                                                 intent_view_contact.setData(Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_URI,
                                                         baseContactId));
                                                 try
                                                 {
                                                     startActivity(intent_view_contact);
                                                 }
                                                 catch(ActivityNotFoundException e)
                                                 {
                                                     Toast.makeText(getActivity(), "No default activity found to view contact.", Toast.LENGTH_SHORT).show();
                                                 }
                                             }
                                         }
        );
        // Create a Loader to asynchronously load the favourite contacts
        getLoaderManager().initLoader(LIST_ID, null, this);

        // Create swipe list and set listener for the actions
        touchListener = new SwipeListViewTouchListener(listView1, new SwipeListViewTouchListener.OnSwipeActionCallback()
                {
                    // The contact id is read from the tag of the row's name TextView, so rendered
                    // rows must carry it there. bRightPanelSwiped true sends an SMS, false places
                    // a call, and an empty number does nothing.
                    public void onSwipeAction(View view, boolean bRightPanelSwiped)
                    {
                        TextView textView = (TextView) view.findViewById(R.id.name);
                        String contactId = (String) textView.getTag();
                        String phoneNumber = GetPhoneNumberFromId(contactId);

                        if (bRightPanelSwiped) // Left Swipe
                        {
                            // send message
                            if (!phoneNumber.isEmpty())
                            {
                                String uri = "smsto:" + phoneNumber;
                                Intent smsIntent = new Intent(Intent.ACTION_SENDTO, Uri.parse(uri));

                                try
                                {
                                    startActivity(smsIntent);
                                }
                                catch(ActivityNotFoundException e)
                                {
                                    Toast.makeText(getActivity(), "No default activity found to send message.", Toast.LENGTH_SHORT).show();
                                }
                                catch(java.lang.IllegalStateException e)
                                {
                                    // startActivity throws IllegalStateException when the fragment
                                    // is not attached to an activity; returning here also skips
                                    // getActivity().finish(), which would fail for the same
                                    // reason.
                                    return;
                                }

                                // Only the IllegalStateException path returns early, so the
                                // activity is finished even after the ActivityNotFoundException
                                // toast.
                                if (mExitAfterCallSms)
                                    getActivity().finish();
                            }

                        } else if (!bRightPanelSwiped) 	// Right Swipe
                        {
                            // make call
                            if (!phoneNumber.isEmpty())
                            {
                                // ACTION_CALL places the call directly without showing the dialer,
                                // which needs the CALL_PHONE permission.
                                Intent callIntent = new Intent(Intent.ACTION_CALL);
                                callIntent.setData(Uri.parse("tel:" + phoneNumber));
                                try
                                {
                                    startActivity(callIntent);
                                }
                                catch (ActivityNotFoundException e)
                                {
                                    Toast.makeText(getActivity(), "No default activity found to call.", Toast.LENGTH_SHORT).show();
                                }
                                catch(java.lang.IllegalStateException e)
                                {
                                    return;
                                }

                                if (mExitAfterCallSms)
                                    getActivity().finish();
                            }
                        }
                    }
                }, getActivity());

        // One listener object handles both touch swipes and scrolling; both are removed while a
        // context menu is open.
        listView1.setOnTouchListener(touchListener);
        listView1.setOnScrollListener(touchListener.makeScrollListener());

        return rootView;
    }

    /**
     * Puts back the swipe touch and scroll listeners that onCreateContextMenu removed; without
     * this, swipes stop working after the first long press.
     */
    public void onContextMenuClosed(Menu menu)
    {
        // IMPORTANT AFTER CONTEXT MENU CLOSES ATTACH THE TOUCH LISTENER
        listView1.setOnTouchListener(touchListener);
        listView1.setOnScrollListener(touchListener.makeScrollListener());
    }

    // Create a context menu for the selected favourite contact
    @Override public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)
    {
        super.onCreateContextMenu(menu, v, menuInfo);

        // Swipe handling stays off while the menu is showing and is switched back on in
        // onContextMenuClosed.
        listView1.setOnTouchListener(null);
        listView1.setOnScrollListener(null);

        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
        // info.position indexes favContactList through the adapter, so header rows count toward
        // the position.
        BaseContact baseContact = ((BaseContact) listAdapter.getItem(info.position));
        String contactName = baseContact.GetName();
        menu.setHeaderTitle(contactName);
        menu.add(0, this.MENU_MAKE_CALL, 0, getString(R.string.call) + ' ' + contactName);
        menu.add(0, this.MENU_SEND_MESSAGE, 0, R.string.sms_number);
        menu.add(0, this.MENU_SEND_DIAL, 0, R.string.copy_dial);
        menu.add(0, this.MENU_COPY_CLIP, 0, R.string.copy_clip);
        menu.add(0, this.MENU_SEND_NUMBER, 0, R.string.share_contact);
        menu.add(0, this.MENU_VIEW_CONTACT, 0, R.string.view_contact);
        // Only one of add or remove is offered, chosen from the contact's starred flag.
        if (baseContact.IsStarred())
            menu.add(0, this.MENU_REMOVE_FAVOURITE, 0, R.string.remove_from_favourites);
        else
            menu.add(0, this.MENU_ADD_FAVOURITE, 0, R.string.add_to_favourites);
    }

    // On clicking the items in context menu of a favourite contact
    @Override public boolean onContextItemSelected(MenuItem item)
    {
        // The phone number is resolved before the switch, once for every item, including ones that
        // do not use it.
        AdapterView.AdapterContextMenuInfo menuInfo = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
        int menuItemId = item.getItemId();
        Intent phoneIntent;
        String uri;
        BaseContact baseContact = ((BaseContact) listAdapter.getItem(menuInfo.position));
        String baseContactId = baseContact.GetId();
        // This is either the super-primary number or the first number found; it is "" when the
        // contact has none.
        String phoneNumber = GetPhoneNumberFromId(baseContactId);
        String baseContactName = baseContact.GetName();

        switch (menuItemId)
        {
            case MENU_MAKE_CALL:
                phoneIntent = new Intent(Intent.ACTION_CALL);
                phoneIntent.setData(Uri.parse("tel:" + phoneNumber));
            {
                try
                {
                    startActivity(phoneIntent);
                } catch (ActivityNotFoundException e)
                {
                    Toast.makeText(getActivity(), "No default activity found to call.", Toast.LENGTH_SHORT).show();
                }
            }
            break;
            case MENU_SEND_MESSAGE:
                uri = "smsto:" + phoneNumber;
                Intent smsIntent = new Intent(android.content.Intent.ACTION_SENDTO, Uri.parse(uri));

                try
                {
                    startActivity(smsIntent);
                } catch (ActivityNotFoundException e)
                {
                    Toast.makeText(getActivity(), "No default activity found to send message.", Toast.LENGTH_SHORT).show();
                }
                break;
            // Pre-fills a number without calling it: the system dialer through ACTION_DIAL when
            // mUseStockDialer is set, otherwise DialerActivity with the number in the
            // "Phone_Number" extra.
            case MENU_SEND_DIAL:
                // Use dialer or stock dialler to copy the number
                if (mUseStockDialer) {
                    Intent intent_number = new Intent(Intent.ACTION_DIAL);
                    intent_number.setData(Uri.parse("tel:" + phoneNumber));
                    try {
                        startActivity(intent_number);
                    } catch (ActivityNotFoundException e) {
                        Toast.makeText(getActivity(), "No default activity found to start dialler.", Toast.LENGTH_SHORT).show();
                    }
                }
                else
                {
                    Intent intent_number = new Intent(getActivity(), DialerActivity.class);
                    intent_number.putExtra("Phone_Number", phoneNumber);
                    try
                    {
                        startActivity(intent_number);
                    } catch (ActivityNotFoundException e)
                    {
                        Toast.makeText(getActivity(), "Unable to start dialer.", Toast.LENGTH_SHORT).show();
                    }
                }
                break;
            case MENU_COPY_CLIP:
            {
                // The text is the name and then every number, each followed by a newline, e.g.
                // "Ann\n555\n777\n".
                String ClipTxt = baseContactName + '\n' + GetPhoneNumbersFromId(baseContactId);
                CopyToClipboard(getActivity(), ClipTxt);
                Toast.makeText(getActivity(), R.string.copied_to_clip, Toast.LENGTH_SHORT).show();
                break;
            }
            case MENU_SEND_NUMBER:
            {
                // Same name-plus-all-numbers text as the copy item, offered through a chooser
                // titled with share_contact.
                String shareText = baseContactName + '\n' + GetPhoneNumbersFromId(baseContactId);

                Intent sendIntent = new Intent();
                sendIntent.setAction(Intent.ACTION_SEND);
                sendIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                sendIntent.setType("text/plain");

                try
                {
                    startActivity(Intent.createChooser(sendIntent, getString(R.string.share_contact)));
                } catch (ActivityNotFoundException e)
                {
                    Toast.makeText(getActivity(), "No default activity found to share contact.", Toast.LENGTH_SHORT).show();
                }
                break;
            }
            case MENU_VIEW_CONTACT:
            {
                Intent intent_view_contact = new Intent(Intent.ACTION_VIEW);
                intent_view_contact.setData(Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_URI,
                        baseContactId));
                try
                {
                    startActivity(intent_view_contact);
                } catch (ActivityNotFoundException e)
                {
                    Toast.makeText(getActivity(), "No default activity found to view contact.", Toast.LENGTH_SHORT).show();
                }

                break;
            }
            case MENU_ADD_FAVOURITE:
            {
                // Only the provider row is changed here; the list updates when the loader delivers
                // a new cursor.
                UpdateStarredContact(baseContactId, true);
                break;
            }
            case MENU_REMOVE_FAVOURITE:
            {
                UpdateStarredContact(baseContactId, false);
                break;
            }
            default:
                // Items not added by this fragment go to the superclass, which returns false by
                // default so other handlers can take them.
                return super.onContextItemSelected(item);
        }
        return true;
    }

    /**
     * Picks one number for a contact: the first row's number is kept unless a row with
     * IS_SUPER_PRIMARY "1" appears, and that row wins and ends the scan. For rows (555,0),(777,1)
     * the result is 777; for (555,0),(888,0) it is 555. A null id or no rows gives "".
     */
    private String GetPhoneNumberFromId(String id)
    {
        String phoneNumber = "";
        String[] projection = new String[]{ContactsContract.CommonDataKinds.Phone.CONTACT_ID,
                ContactsContract.CommonDataKinds.Phone.NUMBER,
                ContactsContract.Data.IS_SUPER_PRIMARY};


        if (id != null)
        {
            Cursor cursor = getActivity().getContentResolver().query(
                    ContactsContract.CommonDataKinds.Phone.CONTENT_URI, projection, "contact_id = ?", new String[]{id}, null);
            if (cursor != null)
            {
                if (cursor.moveToFirst())
                {
                    do
                    {

                        // IS_SUPER_PRIMARY is an integer column read as text, so it is compared
                        // with "1".
                        boolean bSuperPrimary = cursor.getString(cursor.getColumnIndex(projection[2])).equals("1");
                        String phoneNum = cursor.getString(cursor.getColumnIndex(projection[1]));
                        // The first number is kept only while nothing has been chosen yet, so
                        // later non-primary rows do not overwrite it.
                        if (phoneNumber.length() == 0)
                            phoneNumber = phoneNum;

                        if (bSuperPrimary)
                        {
                            phoneNumber = phoneNum;
                            break;
                        }

                    } while (cursor.moveToNext());
                }
                cursor.close();
            }
        }
        return phoneNumber;
    }

    /**
     * Concatenates every phone number of the contact in provider order, each followed by '\n'; a
     * contact with no phone rows gives "".
     */
    private String GetPhoneNumbersFromId(String id)
    {
        String phoneNumbers = "";
        String[] projection = new String[]{ContactsContract.CommonDataKinds.Phone.CONTACT_ID,
                ContactsContract.CommonDataKinds.Phone.NUMBER};
        Cursor cursor = getActivity().getContentResolver().query(
                ContactsContract.CommonDataKinds.Phone.CONTENT_URI, projection, "contact_id = ?", new String[]{id}, null);
        if (cursor.moveToFirst())
        {
            do
            {
                phoneNumbers += cursor.getString(cursor.getColumnIndex(projection[1])) + '\n';
            } while (cursor.moveToNext());
        }

        cursor.close();
        return phoneNumbers;
    }

    /**
     * Places text on the system clipboard under the label "bshcalllogspro_Clip"; any exception is
     * caught and reported as false instead of being thrown.
     */
    public boolean CopyToClipboard(Context context, String text)
    {
        try
        {
            ClipboardManager clipboard = (ClipboardManager) context
                    .getSystemService(Context.CLIPBOARD_SERVICE);
            ClipData clip = android.content.ClipData
                    .newPlainText("bshcalllogspro_Clip", text);
            clipboard.setPrimaryClip(clip);
            return true;
        }
        catch (Exception e)
        {
            return false;
        }
    }

    /**
     * Rebuilds favContactList from favContactListOrig. A non-empty query keeps names containing it
     * case-insensitively, with one all_favourites header added before the first match, so no
     * matches leaves the list empty. Each match becomes a new BaseContact in filter mode carrying
     * its match span, so the loaded originals are never modified. A null or empty query restores
     * every loaded contact, without a header.
     */
    public void FilterData(String query)
    {
        favContactList.clear();
        boolean bheaderItem = true;

        if ((query != null) && (!query.isEmpty()))
        {
            String query_lowercase = query.toLowerCase();

            for (int i = 0; i < favContactListOrig.size(); i++)
            {
                // If filter text matches contact name
                BaseContact baseContact = (BaseContact) favContactListOrig.get(i);
                String baseContactName = baseContact.GetName();
                String baseContactId = baseContact.GetId();
                boolean baseContactStarred = baseContact.IsStarred();

                if (baseContactName.toLowerCase().contains(query_lowercase))
                {
                    if (bheaderItem)
                    {
                        favContactList.add(new HeaderListItem(getString(R.string.all_favourites)));
                        bheaderItem = false;
                    }
                    // Find the starting and ending position of filter text match
                    int matchStartPos = baseContactName.toLowerCase().indexOf(query_lowercase);
                    int matchEndPos = matchStartPos + query_lowercase.length();

                    // Update filter rendering details in base contact
                    BaseContact baseContactFiltered = new BaseContact(baseContactName);
                    baseContactFiltered.SetId(baseContactId);
                    baseContactFiltered.SetStarred(baseContactStarred);
                    baseContactFiltered.SetFilterMode(true);
                    baseContactFiltered.SetMatchStartPosition(matchStartPos);
                    baseContactFiltered.SetMatchEndPosition(matchEndPos);
                    favContactList.add(baseContactFiltered);
                }
            }
        }
        else
        {
            favContactList.addAll(favContactListOrig);
        }

        listAdapter.notifyDataSetChanged();
    }

    /**
     * Returns true when there is no search view or it is already collapsed. Otherwise it collapses
     * the search view and returns false, so a caller can let this back press close the search
     * only.
     */
    public boolean onBackPressed()
    {
        if (mSearchView != null)
        {
            if (mSearchView.isIconified())
            {
                return true;
            }
            else
            {
                // On SearchView, setIconified(true) with text in the box clears the text, and a
                // second call collapses the view, hence two calls.
                mSearchView.setIconified(true);
                mSearchView.setIconified(true);
                return false;
            }
        }
        return true;
    }

    @Override
    public void onCreateOptionsMenu(final Menu menu, final MenuInflater inflater) {

        inflater.inflate(R.menu.favourites, menu);

        MenuItem searchItem = menu.findItem(R.id.action_search);
        mSearchView = (SearchView) searchItem.getActionView();

        // Caps the search field at the support library's preferred search width minus 50 pixels.
        int maxWidth = getResources().getDimensionPixelSize(R.dimen.abc_search_view_preferred_width);
        mSearchView.setMaxWidth(maxWidth - 50);

        mSearchView.setOnQueryTextListener(
                new SearchView.OnQueryTextListener() {

                    @Override
                    public boolean onQueryTextSubmit(String query) {
                        // Returning false leaves submit to SearchView's default handling;
                        // filtering already happens on every text change.
                        return false;
                    }

                    @Override
                    public boolean onQueryTextChange(String newText) {
                        // Clearing the box passes "" so FilterData restores the full list.
                        if (TextUtils.isEmpty(newText)) {
                            FilterData("");
                        } else {
                            FilterData(newText);
                        }
                        return true;
                    }
                }
        );

        super.onCreateOptionsMenu(menu, inflater);

    }

    /**
     * Only add_favourite has an action; every item id returns true, so no options item reaches the
     * superclass.
     */
    @Override public boolean onOptionsItemSelected(MenuItem item)
    {
        // Handle item selection
        switch (item.getItemId())
        {
            case R.id.add_favourite:
            {
                // ACTION_PICK on Contacts returns the chosen contact's URI to onActivityResult
                // under RESULT_PICK.
                Intent intentPickContact = new Intent(Intent.ACTION_PICK, ContactsContract.Contacts.CONTENT_URI);
                try
                {
                    startActivityForResult(intentPickContact, RESULT_PICK);
                } catch (ActivityNotFoundException e)
                {
                    Toast.makeText(getActivity(), "No default activity found to pick a contact.", Toast.LENGTH_SHORT).show();
                }
                catch(java.lang.IllegalStateException e)
                {
                    return true;
                }
                return true;
            }

        }
        return true;
    }

    /**
     * On a successful pick, reads the picked contact's _ID and stars it; cancelled results and
     * other request codes do nothing.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        switch (requestCode)
        {
            case RESULT_PICK:
            {
                if (resultCode == Activity.RESULT_OK)
                {
                    Uri uriContact = data.getData();

                    if (uriContact != null)
                    {
                        String[] projection = new String[]{ContactsContract.Data._ID, ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME};

                        Cursor cursor = getActivity().getContentResolver().query(uriContact, projection, null, null, null);

                        if (cursor.moveToFirst())
                        {
                            String selected_contact_id = cursor.getString(cursor.getColumnIndex(projection[0]));
                            UpdateStarredContact(selected_contact_id, true);
                        }
                        cursor.close();
                    }
                }
                break;
            }
        }
    }

    /**
     * Lets the host change both preference flags without recreating the fragment; later swipes and
     * dial actions use the new values.
     */
    public void UpdateSettings(boolean bExit, boolean bDialer)
    {
        mExitAfterCallSms = bExit;
        mUseStockDialer = bDialer;
    }

    /**
     * Writes STARRED 1 or 0 to the Contacts row whose _id matches; the starred-contacts loader
     * then sees the change.
     */
    public void UpdateStarredContact(String contactId, boolean bStarred)
    {
        ContentValues updateOper = new ContentValues();
        if (bStarred)
            updateOper.put(ContactsContract.Contacts.STARRED, 1);
        else
            updateOper.put(ContactsContract.Contacts.STARRED, 0);

        getActivity().getContentResolver().update(
                ContactsContract.Contacts.CONTENT_URI, updateOper, "_id = ?",
                new String[]{contactId});
    }

    /**
     * For LIST_ID, builds a loader over Contacts rows with STARRED='1', sorted by DISPLAY_NAME
     * ascending; HAS_PHONE_NUMBER is included so LoadListFromCursor can drop contacts without a
     * number.
     */
    public Loader<Cursor> onCreateLoader(int id, Bundle args)
    {
        // This is called when a new Loader needs to be created.
        Loader<Cursor> cursorLoader = null;

        if (id == LIST_ID)
        {
            String[] projection = new String[]{ContactsContract.Data._ID,
                    ContactsContract.Contacts.DISPLAY_NAME,
                    ContactsContract.Contacts.TIMES_CONTACTED, ContactsContract.Contacts.LAST_TIME_CONTACTED,
                    ContactsContract.Contacts.STARRED, ContactsContract.Contacts.HAS_PHONE_NUMBER};

            String selection = ContactsContract.Contacts.STARRED + "='1'";

            cursorLoader = new CursorLoader(
                    getActivity(),   // Parent activity context
                    ContactsContract.Contacts.CONTENT_URI,      // Table to query
                    projection,    // Projection to return
                    selection,            // Only starred contacts
                    null,         // No selection arguments
                    ContactsContract.Contacts.DISPLAY_NAME + " ASC"        // Sort by display name
            );
        }
        return cursorLoader;
    }

    /**
     * Called by the LoaderManager with each new cursor, including after a contact is starred or
     * unstarred. The cursor belongs to the loader, so it is only read here and not closed.
     */
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor)
    {
        if (bViewRefreshed)
            bViewRefreshed = false;

        LoadListFromCursor(cursor);

        listAdapter.notifyDataSetChanged();
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader)
    {
        // Do nothing, wait till new values are obtained.
    }

    /**
     * Rebuilds both lists from a fresh cursor. It collapses the search view, clears both lists,
     * adds a favourites header to favContactList when the cursor has rows, then keeps only
     * contacts whose HAS_PHONE_NUMBER is "1". A cursor in which no row has a number therefore
     * shows just the header.
     */
    private void LoadListFromCursor(Cursor cursor)
    {
        String currentContactName = "";
        // filter_text is a local fixed at "", so both isEmpty branches below run on every call.
        String filter_text = "";

        // Without filter text, reset the search view and the list
        if (filter_text.isEmpty())
        {
            if (mSearchView != null)
            {
                mSearchView.setIconified(true);
                mSearchView.setIconified(true);
            }
            favContactList.clear();
        }
        // Cleared on every load so FilterData only searches the latest result.
        favContactListOrig.clear();
        if (cursor != null)
        {
            if (cursor.getCount() > 0)
            {
                if (cursor.moveToFirst())
                {
                    favContactList.add(new HeaderListItem(getString(R.string.favourites)));
                    do
                    {
                        String currentContactId = cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts._ID));
                        currentContactName = cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME));
                        String currentContactHasNum = cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts.HAS_PHONE_NUMBER));
                        String currentContactStarred = cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts.STARRED));

                        // Contacts without a phone number are skipped, since every swipe and most
                        // menu actions need one.
                        if (currentContactHasNum.equals("1"))
                        {
                            BaseContact baseContact = new BaseContact(currentContactName);
                            baseContact.SetId(currentContactId);
                            if (currentContactStarred.equals("1"))
                                baseContact.SetStarred(true);
                            else
                                baseContact.SetStarred(false);
                            favContactListOrig.add(baseContact);
                        }
                    } while (cursor.moveToNext());
                }
            }

            // If filter text is empty then show all contacts
            if (filter_text.isEmpty())
            {
                favContactList.addAll(favContactListOrig);
           }
        }
    }

}
