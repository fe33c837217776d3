/*
 * Lists contacts that have a phone number, loaded through a CursorLoader over the contacts Data
 * table and grouped under letter headers, and lets the user act on them. onCreateView builds the
 * adapter over baseContactList and starts the loader. onLoadFinished rebuilds baseContactListOrig,
 * the full list, and copies it into baseContactList, the list the adapter shows. FilterData
 * rebuilds baseContactList from baseContactListOrig on each search-text change, so a search only
 * finds contacts after a load has finished. Swipes, taps and the long-press menu each take the
 * row's contact id and query the Phone table again for a number before starting an Intent.
 */
package com.hcl.balajishankar.bshcalllogspro;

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
import java.util.HashMap;
import java.util.HashSet;
import java.util.ListIterator;
import java.util.Set;

/**
 * Shows contacts that have a phone number, in sections by first letter. Swiping a row left sends
 * an SMS and swiping right places a call. A long press opens a menu of actions, and the search view
 * filters the list as the user types.
 */
public class ContactsFragment extends Fragment implements LoaderManager.LoaderCallbacks<Cursor>
{
	/**
	 * Item ids for the long-press menu. onCreateContextMenu adds items with these ids and
	 * onContextItemSelected switches on them, so the values must stay distinct from each other.
	 */
	final int MENU_MAKE_CALL = 300;
	final int MENU_SEND_MESSAGE = 301;
	final int MENU_SEND_DIAL = 302;
	final int MENU_COPY_CLIP = 303;
	final int MENU_SEND_NUMBER = 304;
	final int MENU_ADD_FAVOURITE = 305;
	final int MENU_REMOVE_FAVOURITE = 306;
	final int MENU_VIEW_CONTACT = 307;
	private static final int RESULT_PICK = 3000;
	private static final int RESULT_SETTINGS = 3002;
	/**
	 * Loader id passed to initLoader. onCreateLoader builds a loader only for this id and returns
	 * null for any other.
	 */
	private static final int LIST_ID = 1003;
	
	/**
	 * Rows the adapter displays. This same list object is handed to ContactBaseAdapter, so the
	 * code only clears and refills it in place and calls notifyDataSetChanged after each change.
	 */
	private ArrayList<BaseListItem> baseContactList;
	/**
	 * Full list of headers and contacts from the last load. FilterData reads it as its source and
	 * never changes it, so clearing a search can restore it.
	 */
	private ArrayList<BaseListItem> baseContactListOrig;
	private ContactBaseAdapter customAdapter;
    private ListView listView1;
    /**
     * Swipe handler. onCreateContextMenu detaches it from the list and onContextMenuClosed
     * attaches it again with a fresh scroll listener.
     */
    SwipeListViewTouchListener touchListener = null;
	private static boolean bViewCreated;
	private static boolean bViewRefreshed = true;
	/**
	 * Assigned in onCreateOptionsMenu, so it is null until the options menu exists. onBackPressed
	 * and the list loaders check for null before using it.
	 */
	private SearchView mSearchView;
	/**
	 * Read from preferences in onCreateView and replaceable through UpdateSettings. When true, a
	 * swipe call or SMS finishes the host activity after starting the other app.
	 */
	private boolean mExitAfterCallSms = false;
	/**
	 * When false, the copy-to-dial menu item opens DialerActivity. When true, it sends ACTION_DIAL
	 * to the system dialer instead.
	 */
	private boolean mUseStockDialer;
	
	@Override
    public void onCreate(Bundle savedInstanceState)
	{
        super.onCreate(savedInstanceState);
        // Without this flag onCreateOptionsMenu is never called, and that is where the search view
        // is set up.
        this.setHasOptionsMenu(true);
	}
    
	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) 
	{
        View rootView = inflater.inflate(R.layout.contacts_fragment, container, false);
        bViewCreated = true;
        bViewRefreshed = true;
        
		// Both preference flags default to false when their keys have never been written.
		final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
        mExitAfterCallSms = prefs.getBoolean("pref_key_exit", false);
        mUseStockDialer = prefs.getBoolean("pref_key_dialpad_use_stock_dialer", false);
        
		listView1 = (ListView) rootView.findViewById(R.id.listViewContacts);
		// Registering the list sends a long press on a row through onCreateContextMenu and then
		// onContextItemSelected.
		registerForContextMenu(listView1);
		
		baseContactList = new ArrayList<BaseListItem>();
	    baseContactListOrig = new ArrayList<BaseListItem>();
	    
        // The adapter holds baseContactList, which stays empty until the loader delivers its first
        // cursor.
        customAdapter = new ContactBaseAdapter(getActivity(), baseContactList, false);
        listView1.setAdapter(customAdapter);
        listView1.setOnItemClickListener(new AdapterView.OnItemClickListener() 
        {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) 
			{
				// The tapped item is used as a BaseContact, and its id is appended to the Contacts
				// content URI. For id "42" the result is the contacts URI followed by /42.
				BaseContact contact = (BaseContact) listView1.getItemAtPosition(position);
				Intent intent = new Intent(Intent.ACTION_VIEW);
				String CONTACT_ID = contact.GetId();
				Uri uri = Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_URI, CONTACT_ID);
				intent.setData(uri);
				// Catching ActivityNotFoundException turns a missing contact viewer into a short
				// toast instead of a crash.
				try
				{
					startActivity(intent);
				}
				catch(ActivityNotFoundException ex)
				{
					Toast.makeText(getActivity(), "No default activity found to view contact.", Toast.LENGTH_SHORT).show();
				}
				
			}
		});
	
	    // Starts the loader for LIST_ID, or reconnects to it if it already exists. This fragment
	    // receives the onCreateLoader and onLoadFinished callbacks.
	    getLoaderManager().initLoader(LIST_ID, null, this);
	    
	    touchListener = new SwipeListViewTouchListener(listView1, new SwipeListViewTouchListener.OnSwipeActionCallback() 
	    {
	            @Override
	            public void onSwipeAction(View view, boolean bLeftSwipe) 
	        {
	                TextView nameview = (TextView) view.findViewById(R.id.name);
	                // The contact id comes from the tag on the row's name TextView, so this code
	                // depends on the adapter storing the id there.
	                String ContactId = (String) nameview.getTag();
	                
	                // Gives the preferred number, or an empty string when the contact has none.
	                // The branches below treat an empty string as nothing to do.
	                String number = GetPhoneNumberFromId(ContactId);
	                // A left swipe sends an SMS and a right swipe calls. If the contact has no
	                // number, the swipe does nothing.
	                if(bLeftSwipe == true)
	                {
	                	// Sms code
	                	if(number.isEmpty() == true)
	                	{
	                	}
	                	else
	                	{
	                		// For the number 5551234 the URI is smsto:5551234, which ACTION_SENDTO
	                		// hands to a messaging app with the recipient filled in.
	                		String smsTo = "smsto:" + number;
							Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse(smsTo));
							try
							{
								startActivity(intent);
							}
							catch(ActivityNotFoundException ex)
							{
								Toast.makeText(getActivity(), "No default activity found to send message.", Toast.LENGTH_SHORT).show();
							}
							catch(IllegalStateException ex)
							{
								// Fragment.startActivity throws IllegalStateException when the
								// fragment has no host activity. Returning here also skips the
								// finish call below.
								return;
							}
	                    	// Reached after startActivity returned or after the not-found toast,
	                    	// so the activity can close even when no app handled the intent.
	                    	if(mExitAfterCallSms == true)
	                    		getActivity().finish();
	                	}
	                }
	                else
	                {
	                	if(number.isEmpty() == true)
	                	{
	                	}
	                	else
	                	{
	                		// Call code
	                		Intent intent = new Intent(Intent.ACTION_CALL);
							// ACTION_CALL places the call at once without showing the dialer, and
							// it needs the CALL_PHONE permission.
							intent.setData(Uri.parse("tel:" + number));
							try
							{
								startActivity(intent);
							}
							catch(ActivityNotFoundException ex)
							{
								Toast.makeText(getActivity(), "No default activity found to call.", Toast.LENGTH_SHORT).show();
							}
							catch(IllegalStateException ex)
							{
								// Same early return as on the SMS path, so finish is not called on
								// a detached fragment.
								return;
							}
	                    	if(mExitAfterCallSms == true)
	                    		getActivity().finish();
	                	}
	                }
	        }}, getActivity());
	    
		// The scroll listener from makeScrollListener is paired with the touch listener. Both are
		// removed while a context menu is open and set again when it closes.
		listView1.setOnTouchListener(touchListener);
		listView1.setOnScrollListener(touchListener.makeScrollListener());
		
        return rootView;
    }
	
	/**
	 * Returns false when it used the back press to collapse an expanded search view. Otherwise it
	 * returns true, including when the options menu has not been created yet.
	 */
	public boolean onBackPressed()
	{
	    if(mSearchView != null)
	    {
	        if (!mSearchView.isIconified()) 
	        {
        		// With text in the box, a single setIconified(true) only clears the query, and the
        		// second call then collapses the view.
        		mSearchView.setIconified(true);
        		mSearchView.setIconified(true);
	            return false;
	        }
	        else
	        	return true;
	    }
	    return true;
	}
	
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
	{
	    // The search action's view must be a support SearchView for the cast below to succeed.
	    inflater.inflate(R.menu.contacts, menu);
	    MenuItem searchItem = menu.findItem(R.id.action_search);
	    mSearchView = (SearchView) searchItem.getActionView();
	    // The search field is capped 50 pixels below the library's preferred width dimension, so
	    // 320 px becomes 270 px.
	    int maxwidth = getResources().getDimensionPixelSize(R.dimen.abc_search_view_preferred_width);
	    maxwidth = maxwidth - 50;
	    mSearchView.setMaxWidth(maxwidth);
	    mSearchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() 
	    {

	        // Each keystroke filters the list again. Empty or null text becomes FilterData(""),
	        // which restores the full list with its section headers.
	        public boolean onQueryTextChange(String newText) 
	        {
	        	if(TextUtils.isEmpty(newText))
	        	{
	        		FilterData("");
	        	}
	            else 
	            {
	            	FilterData(newText);
	            }
	            return true;
	        }

	        @Override
	        public boolean onQueryTextSubmit(String query) {
	            // Returning false leaves submit to the SearchView's default handling, because
	            // filtering already happened as the text changed.
	            return false;
	        }

	    });
	    super.onCreateOptionsMenu(menu,inflater);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) 
	{
		int itemId = item.getItemId();
		// Only the add-contact item is handled. Any other item id still returns true and is
		// reported as consumed.
		if (itemId == R.id.add_contact)
		{
			Intent i = new Intent(Intent.ACTION_INSERT);
			// Opens the contact editor for a new raw contact with the phone type preset to mobile.
			i.setType(ContactsContract.RawContacts.CONTENT_TYPE);
			i.putExtra(ContactsContract.Intents.Insert.PHONE_TYPE, ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE);
			// This extra asks the contacts editor to close once the new contact has been saved.
			i.putExtra("finishActivityOnSaveCompleted", true);
			try
			{
				startActivity(i);
			}
			catch(ActivityNotFoundException ex)
			{
				Toast.makeText(getActivity(), "No default activity found to create contact.", Toast.LENGTH_SHORT).show();
			}
		}
		return true;
	}
	
	/**
	 * Restores the swipe and scroll listeners that onCreateContextMenu removed, so swiping works
	 * again once the menu is gone.
	 */
	public void onContextMenuClosed (Menu menu)
	{
		listView1.setOnTouchListener(touchListener);
		listView1.setOnScrollListener(touchListener.makeScrollListener());
	}
	
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)
	{
		super.onCreateContextMenu(menu, v, menuInfo);
	    
		// While the menu is open, touches on the list do not reach the swipe handler.
		listView1.setOnTouchListener(null);
		listView1.setOnScrollListener(null);
		
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
		
		// The menu position indexes the adapter, which shows baseContactList. During a search the
		// item comes from the filtered list.
		BaseContact base =	(BaseContact) customAdapter.getItem(info.position);
		
		String name = base.GetName();
	    menu.setHeaderTitle(name);
	    // The header and the call item show the contact's name, for example "Call Ann" for a
	    // contact named Ann.
	    menu.add(0, MENU_MAKE_CALL, 0, getString(R.string.call) + " " + name);
	    menu.add(0, MENU_SEND_MESSAGE, 0, R.string.sms_number);
	    menu.add(0, MENU_SEND_DIAL, 0, R.string.copy_dial);
	    menu.add(0, MENU_COPY_CLIP, 0, R.string.copy_clip);
	    menu.add(0, MENU_SEND_NUMBER, 0, R.string.share_contact);
	    menu.add(0, MENU_VIEW_CONTACT, 0, R.string.view_contact);
	    
	    // Only one favourite item is added, chosen by the contact's current starred state, so
	    // MENU_ADD_FAVOURITE and MENU_REMOVE_FAVOURITE never appear together.
	    if(base.IsStarred() == true)
		    menu.add(0, MENU_REMOVE_FAVOURITE, 0, R.string.remove_from_favourites);
	    else
		    menu.add(0, MENU_ADD_FAVOURITE, 0, R.string.add_to_favourites);
	}
	
	@Override
	public boolean onContextItemSelected(MenuItem item) 
	{
	    // Each selection first finds the row and its preferred number, including branches that do
	    // not use the number.
	    AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
	    String number = "";
	    int itemId = item.getItemId();
	    BaseContact base =	(BaseContact) customAdapter.getItem(info.position);
	    String id = base.GetId();
	    number = GetPhoneNumberFromId(id);
	    
	    switch (itemId)
	    {
	    case MENU_MAKE_CALL:
	    	// Unlike the swipe handler, these menu actions never finish the activity and do not
	    	// catch IllegalStateException.
	    	Intent intent = new Intent(Intent.ACTION_CALL);
			intent.setData(Uri.parse("tel:" + number));
			try
			{
				startActivity(intent);
			}
			catch(ActivityNotFoundException ex)
			{
				Toast.makeText(getActivity(), "No default activity found to call.", Toast.LENGTH_SHORT).show();
			}
			break;
	    	
	    case MENU_SEND_MESSAGE:
	        String smsTo = "smsto:" + number;
	        Intent intentsms = new Intent(Intent.ACTION_SENDTO, Uri.parse(smsTo));
	        try
	        {
				startActivity(intentsms);
	        }
			catch(ActivityNotFoundException ex)
			{
				Toast.makeText(getActivity(), "No default activity found to send message.", Toast.LENGTH_SHORT).show();
			}
	        break;
	            
	    case MENU_SEND_DIAL:
	    	if(mUseStockDialer == false)
	    	{
    			// The app's own dialer receives the number in the Phone_Number extra.
    			Intent i = new Intent(getActivity(), DialerActivity.class);
    			i.putExtra("Phone_Number", number);
    			try
    			{
    				startActivity(i);
    			} 
    			catch(ActivityNotFoundException e) 
    			{
    				Toast.makeText(getActivity(), "Unable to start dialer.", Toast.LENGTH_SHORT).show();
    			}
	    	}
	    	else
	    	{
	        // ACTION_DIAL opens the system dialer with the number filled in but does not place the
	        // call.
	        Intent intent2 = new Intent(Intent.ACTION_DIAL);
	        intent2.setData(Uri.parse("tel:" + number));
	        try
	        {
				startActivity(intent2);
	        }
			catch(ActivityNotFoundException ex)
			{
				Toast.makeText(getActivity(), "No default activity found to start dialler.", Toast.LENGTH_SHORT).show();
			}
	    	}
	        break;
	            
	    case MENU_COPY_CLIP:
	    	// The clip holds the name followed by each of the contact's numbers, one per line,
	    	// such as "Ann\n111\n222\n" for two numbers.
	    	String clipText = base.GetName() + "\n" + GetPhoneNumbersFromId(id);
	    	CopyToClipboard(getActivity(), clipText);
	    	Toast.makeText(getActivity(), R.string.copied_to_clip, Toast.LENGTH_SHORT).show();
	        break;
	            
	    case MENU_SEND_NUMBER:
	    	String shareText = base.GetName() + "\n" + GetPhoneNumbersFromId(id);
	        Intent sendIntent = new Intent();
	        sendIntent.setAction(Intent.ACTION_SEND);
	        sendIntent.putExtra(Intent.EXTRA_TEXT, shareText);
	        sendIntent.setType("text/plain");
	        try
	        {
				// A chooser is shown, so the user picks the receiving app each time.
				startActivity(Intent.createChooser(sendIntent, "Share Contact"));
	        }
			catch(ActivityNotFoundException ex)
			{
				Toast.makeText(getActivity(), "No default activity found to share contact.", Toast.LENGTH_SHORT).show();
			}
	        break;
	            
	    case MENU_ADD_FAVOURITE:
	    	// Writes STARRED straight to the contacts provider. The CursorLoader watches its query
	    	// and delivers a new cursor when the provider reports a change, which rebuilds the
	    	// list.
	    	UpdateStarredContact(id, true);
	        break;
	            
	    case MENU_REMOVE_FAVOURITE:
	    	UpdateStarredContact(id, false);
	        break;
	        
	    case MENU_VIEW_CONTACT:
			Intent intent2 = new Intent(Intent.ACTION_VIEW);
			Uri uri2 = Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_URI, id);
			intent2.setData(uri2);
			try
			{
				startActivity(intent2);
			}
			catch(ActivityNotFoundException ex)
			{
				Toast.makeText(getActivity(), "No default activity found to view contact.", Toast.LENGTH_SHORT).show();
			}
			break;
	            
	    default:
	        // Ids this fragment did not add go to the superclass. Every handled id falls through
	        // to return true.
	        return super.onContextItemSelected(item);
	    }
	    return true;
	}
	
	// Methods to update the settings
	public void UpdateSettings(boolean bExitAfterCall, boolean bUseStockDialer)
	{
		// Takes effect for the next swipe or menu choice without reading the preferences again.
		mExitAfterCallSms = bExitAfterCall;
		mUseStockDialer = bUseStockDialer;
	}

	public void UpdateStarredContact(String id, boolean bStarred)
	{
		// STARRED is stored as 1 for a favourite and 0 otherwise.
		ContentValues values = new ContentValues();
		if(bStarred == true)
		    values.put(ContactsContract.Contacts.STARRED, 1);
		else
		    values.put(ContactsContract.Contacts.STARRED, 0);
		
		// Updates the Contacts row whose _ID equals id. The id is passed as a bound selection
		// argument rather than joined into the SQL text.
		getActivity().getContentResolver().update(ContactsContract.Contacts.CONTENT_URI, values,
		ContactsContract.Contacts._ID + " = ?",
		new String[] { id });
	}
	
	/**
	 * Returns the contact's super-primary number if one exists. Otherwise it returns the first
	 * number the cursor gives, or an empty string when there are no rows or the query returns
	 * null. Rows (A,0), (B,1), (C,0) give B and stop the scan; rows (A,0), (C,0) give A.
	 */
	private String GetPhoneNumberFromId(String Id)
	{
		String phone = "";
		
		String[] projection = { 	ContactsContract.CommonDataKinds.Phone.CONTACT_ID,
									ContactsContract.CommonDataKinds.Phone.NUMBER,
									ContactsContract.CommonDataKinds.Phone.IS_SUPER_PRIMARY
		};
		
		Cursor cursorNumber = getActivity().getContentResolver().query(	ContactsContract.CommonDataKinds.Phone.CONTENT_URI, 
				                                                         projection, 
				                                                         ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = ?", 
				                                                         new String[]{Id}, 
				                                                         null);
		
		if(cursorNumber != null)
		{
		    if (cursorNumber.moveToFirst()) 
		    {
		        do 
		        {
		        	String primary = cursorNumber.getString(cursorNumber.getColumnIndex(ContactsContract.CommonDataKinds.Phone.IS_SUPER_PRIMARY));
		        	String thisPhone = cursorNumber.getString(cursorNumber.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
		        	// Keeps the first number as a fallback in case no row is marked super-primary.
		        	if(phone.length() == 0)
		        		phone = thisPhone;
		        	// A super-primary row replaces the fallback and ends the scan early.
		        	if(primary.equals("1"))
		        	{
		        		phone = thisPhone;
		        		break;
		        	}
		        } while (cursorNumber.moveToNext());
		    }
			// The cursor is closed whether or not it had rows.
			cursorNumber.close();
		}
		
		return phone;
	}
	
	/**
	 * Joins every number of the contact in the order the provider returns them, each followed by a
	 * newline. A contact with no numbers gives an empty string.
	 */
	private String GetPhoneNumbersFromId(String Id)
	{
		String phone = "";
		
		String[] projection = { 	ContactsContract.CommonDataKinds.Phone.CONTACT_ID,
									ContactsContract.CommonDataKinds.Phone.NUMBER
		};
		
		Cursor cursorNumber = getActivity().getContentResolver().query(	ContactsContract.CommonDataKinds.Phone.CONTENT_URI, 
																		projection, 
																		ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = ?", 
																		new String[]{Id}, 
																		null);
		
		if(cursorNumber.moveToFirst()) 
		{
		    do 
		        {
		    	String data = cursorNumber.getString(cursorNumber.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
		    	phone += data + "\n";
		        } while (cursorNumber.moveToNext());
		}
		cursorNumber.close();
		
		return phone;
	}
	
	/**
	 * Returns true once the text is the primary clip. Returns false if getting the clipboard
	 * service or setting the clip throws any exception.
	 */
	public boolean CopyToClipboard(Context context, String text)
	{
		try
		{
			ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
			ClipData clip = ClipData.newPlainText("bshCallLogspro_Clip", text);
			clipboard.setPrimaryClip(clip);
			return true;
		}
		catch(Exception ex)
		{
			return false;
		}
	}
	
	/**
	 * Rebuilds baseContactList from baseContactListOrig. A null or empty constraint restores the
	 * full list with letter headers. Any other constraint drops the letter headers and puts one
	 * all-contacts header before the first match. Matches on the name carry a highlight range;
	 * matches on other fields do not.
	 */
	public void FilterData(String constraint)
	{
        baseContactList.clear();
		if ((constraint != null) && (!constraint.isEmpty()))
		{
			boolean bFirst = true;
			for(int i = 0; i < baseContactListOrig.size(); ++i)
			{
				BaseListItem baselistItem = baseContactListOrig.get(i);
				if(baselistItem.isSection() == true)
					continue;
				
				BaseContact baseContact = (BaseContact)baselistItem;
				String name =  baseContact.GetName();
				String id =  baseContact.GetId();
				boolean bStarred =  baseContact.IsStarred();
				ArrayList<String> emailALst = baseContact.GetEmails();
				ArrayList<String> phoneALst = baseContact.GetPhones();
				ArrayList<String> noteALst = baseContact.GetNotes();
				ArrayList<String> addressALst = baseContact.GetAddresses();
				ArrayList<String> websiteALst = baseContact.GetWebsites();

				// Name matching is case-insensitive because both the name and the constraint are
				// lowercased.
				if(name.toLowerCase().contains(constraint.toLowerCase()) == true)
				{
					if(bFirst == true)
					{
						bFirst = false;
						baseContactList.add(new HeaderListItem(getString(R.string.all_contacts)));
					}
					
					String nameLower = name.toLowerCase();
					String matchString = constraint.toLowerCase();
					// The highlight range runs from start up to end, excluding end. For the name
					// "Maria Lopez" and the constraint "lo", start is 6 and end is 8.
					int iStartPos = nameLower.indexOf(matchString);
					int iEndPos = iStartPos + matchString.length();

					// A new BaseContact is built rather than reusing the original, so filter mode
					// and match positions never reach baseContactListOrig. Only the name, id and
					// starred state are copied.
					BaseContact newContact = new BaseContact(name);
					newContact.SetId(id);
					newContact.SetStarred(bStarred);
					newContact.SetFilterMode(true);
					newContact.SetMatchStartPosition(iStartPos);
					newContact.SetMatchEndPosition(iEndPos);
					baseContactList.add(newContact);
				}
				else
				{
					// The other fields are tried in the order email, phone, address, note,
					// website, and the search stops at the first hit.
					boolean bContains = false;
					if(bContains == false)
					{
						ListIterator<String> iterEmail = emailALst.listIterator();
						while(iterEmail.hasNext()) 
						{
							String emailId = iterEmail.next();
							// The constraint is lowercased and compared with plain contains.
							// Emails, notes, addresses and websites were lowercased when loaded,
							// so they match regardless of case, while phone numbers are compared
							// as stored.
							if(emailId.contains(constraint.toLowerCase()) == true)
							{
								bContains = true;
								break;
							}
						}
					}
					
					if(bContains == false)
					{
						ListIterator<String> iterPhone = phoneALst.listIterator();
						while(iterPhone.hasNext()) 
						{
							String phoneNumber = iterPhone.next();
							if(phoneNumber.contains(constraint.toLowerCase()) == true)
							{
								bContains = true;
								break;
							}
						}
					}

					if(bContains == false)
					{
						ListIterator<String> iterAddress = addressALst.listIterator();
						while(iterAddress.hasNext()) 
						{
							String address = iterAddress.next();
							if(address.contains(constraint.toLowerCase()) == true)
							{
								bContains = true;
								break;
							}
						}
					}
				
					if(bContains == false)
					{
						ListIterator<String> iterNotes = noteALst.listIterator();
						while(iterNotes.hasNext()) 
						{
							String noteStr = iterNotes.next();
							if(noteStr.contains(constraint.toLowerCase()) == true)
							{
								bContains = true;
								break;
							}
						}
					}
				
					if(bContains == false)
					{
						ListIterator<String> iterWeblist = websiteALst.listIterator();
						while(iterWeblist.hasNext()) 
						{
							String webAddressStr = iterWeblist.next();
							if(webAddressStr.contains(constraint.toLowerCase()) == true)
							{
								bContains = true;
								break;
							}
						}
					}
					
					// Display the match
					if(bContains == true)
					{
						if(bFirst == true)
						{
							bFirst = false;
							baseContactList.add(new HeaderListItem(getString(R.string.all_contacts)));
						}
						BaseContact newContact = new BaseContact(name);
						newContact.SetId(id);
						newContact.SetStarred(bStarred);
						// Filter mode is off because the match lies in a field other than the
						// name, so the row has nothing to highlight.
						newContact.SetFilterMode(false);
						baseContactList.add(newContact);
					}
				}
			}
		}
		else
		{
			// Copies the headers and contacts back as they were loaded.
			baseContactList.addAll(baseContactListOrig);
		}
		// The ListView redraws only after this notification.
		customAdapter.notifyDataSetChanged();
	}
	
	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args)
	{
		
		if(id == LIST_ID)
		{
			        // Queries the generic Data table, so one pass returns the email, phone, note,
			        // postal and website rows of every contact, each joined with contact columns
			        // such as display name and starred.
			        Uri contacts = ContactsContract.Data.CONTENT_URI; 
			        String[] projection = new String[] {
			            ContactsContract.CommonDataKinds.Phone.CONTACT_ID,
			            ContactsContract.CommonDataKinds.Phone.MIMETYPE,
			            ContactsContract.CommonDataKinds.Phone.NUMBER,
			            ContactsContract.CommonDataKinds.Phone.HAS_PHONE_NUMBER,
			            ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME,
			            ContactsContract.CommonDataKinds.Phone.STARRED
			        };
			        
			        // The five placeholders are filled by the five MIME types in selectionArgs, so
			        // the two counts must match.
			        String where = ContactsContract.CommonDataKinds.Phone.MIMETYPE + " in (?, ?, ?, ?, ?)";
			        // Case-insensitive sort by name
			        String sortOrder = "UPPER(DISPLAY_NAME) ASC";
			        String[] selectionArgs = new String[]{
			        		ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE,
			        		ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE,
			        		ContactsContract.CommonDataKinds.Note.CONTENT_ITEM_TYPE,
			        		ContactsContract.CommonDataKinds.StructuredPostal.CONTENT_ITEM_TYPE,
			        		ContactsContract.CommonDataKinds.Website.CONTENT_ITEM_TYPE
			        };

			        // CursorLoader runs the query off the main thread and delivers a new cursor
			        // when the provider's data changes.
			        return new CursorLoader(getActivity(), contacts, projection, where, selectionArgs, sortOrder);
		}

		return null;
	}
	
	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor cursor)
	{
		// An empty or null cursor leaves both lists as they were.
		if (cursor != null && cursor.getCount() > 0)
		{
			if(bViewRefreshed == true)
			{
				bViewRefreshed = false;
			}

	        // Rebuilds both lists from the cursor. The notification afterwards makes the adapter
	        // show the new rows.
	        LoadListFromCursorEx(cursor);
	        customAdapter.notifyDataSetChanged();
		}
	}
	
	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
	}
	
	/**
	 * Merges the Data rows into one entry per display name and fills in its emails, phones, notes,
	 * addresses and websites. A later contact whose display name is already in mainSet gets no
	 * entry of its own. Its rows are ignored, because looking up its id in contactsById finds
	 * nothing.
	 */
	private void LoadListFromCursorEx(Cursor cursor)
	{
        // Because filterString is empty, each load collapses the search view and empties the
        // displayed list before rebuilding, so a reload drops any active filter.
        String filterString = "";
        if (filterString.isEmpty() == true)
        {
        	if(mSearchView != null)
        	{
        		// As in onBackPressed, the first call clears any query text and the second
        		// collapses the view.
        		mSearchView.setIconified(true);
        		mSearchView.setIconified(true);
        	}
        	baseContactList.clear();
        }
        baseContactListOrig.clear();
        
		String lastSectionHeader = "";
    	{
    		// mainSet holds display names that already have an entry. contactsById maps a contact
    		// id to the entry that collects that contact's later rows.
    		Set<String> mainSet = new HashSet<String>();
    		HashMap<String, BaseContact> contactsById = new HashMap<String, BaseContact>();
    		if (cursor.moveToFirst()) 
			{
			    do 
			        {
			            String contactId = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.CONTACT_ID));
			            String hasPhone = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.HAS_PHONE_NUMBER));
			            String mimetype = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.MIMETYPE));
			            String mainData = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
			            String name = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME));
			            String favValue = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.STARRED));

			            // Rows without a name or a contact id are skipped. In a do-while, continue
			            // still reaches moveToNext, so the loop advances.
			            if((name == null) || (contactId == null))
			            	continue;
			            // The first character of the name decides the section.
			            String headerName = name.substring(0, 1);

			            // Only rows whose contact has a phone number are used, and this applies to
			            // the email, note, address and website rows as well.
			            if (hasPhone.equals("1"))
				    		{
				    			// Find section break 
								char c = headerName.charAt(0);
								// Non-letters such as digits or symbols go under "#". Letters are
								// uppercased, so "bob" falls under "B".
								String sectionSt;
								// is it a alphabet?
								if(Character.isLetter(c) == false)
									sectionSt = "#";
								else
									sectionSt = String.valueOf(c).toUpperCase();
								
				    			// A header is added whenever the section differs from the previous
				    			// one. With rows sorted by UPPER(DISPLAY_NAME), the names Adam,
				    			// Alan, Bob give A, Adam, Alan, B, Bob.
				    			if(lastSectionHeader.length() == 0)
				    			{
    								baseContactListOrig.add(new HeaderListItem(sectionSt));
    								lastSectionHeader = sectionSt;
				    			}
				    			else if (!lastSectionHeader.equals(sectionSt))
				    			{
    								baseContactListOrig.add(new HeaderListItem(sectionSt));
    								lastSectionHeader = sectionSt;
				    			}
				    			
				    			// Do this only if it a new number
				    			if(mainSet.contains(name) == true)
				    			{
				    				// A later row of a name already seen is merged only if its
				    				// contact id matches the contact that created the entry.
				    				BaseContact baseContact = contactsById.get(contactId);
				    				if(baseContact != null)
				    				{
						    			if(mimetype != null && mainData != null)
						    			{
						    				// Email, note, address and website values are
						    				// lowercased for FilterData's matching, while phone
						    				// numbers are kept as stored.
						    				if(mimetype.equals(ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE))
						    		    		baseContact.AddEmail(mainData.toLowerCase());
						    				else if(mimetype.equals(ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE))
						    					baseContact.AddPhone(mainData);
						    				else if(mimetype.equals(ContactsContract.CommonDataKinds.Note.CONTENT_ITEM_TYPE))
						    		    		baseContact.AddNote(mainData.toLowerCase());
						    				else if(mimetype.equals(ContactsContract.CommonDataKinds.StructuredPostal.CONTENT_ITEM_TYPE))
						    					baseContact.AddAddress(mainData.toLowerCase());
						    				else if(mimetype.equals(ContactsContract.CommonDataKinds.Website.CONTENT_ITEM_TYPE))
						    					baseContact.AddWebsite(mainData.toLowerCase());
						    			}
				    				}
				    			}
				    			else
				    			{
				    				// This is a new number
				    				mainSet.add(name);
					    			BaseContact newContact = new BaseContact(name);
					    			newContact.SetId(contactId);
					    			// STARRED is read as a string, and only "1" marks a favourite.
					    			if(favValue.equals("1"))
					    				newContact.SetStarred(true);
					    			else
					    				newContact.SetStarred(false);
					    			if(mimetype != null && mainData != null)
					    			{
					    				if(mimetype.equals(ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE))
					    					newContact.AddEmail(mainData.toLowerCase());
					    				else if(mimetype.equals(ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE))
					    					newContact.AddPhone(mainData);
					    				else if(mimetype.equals(ContactsContract.CommonDataKinds.Note.CONTENT_ITEM_TYPE))
					    					newContact.AddNote(mainData.toLowerCase());
					    				else if(mimetype.equals(ContactsContract.CommonDataKinds.StructuredPostal.CONTENT_ITEM_TYPE))
					    					newContact.AddAddress(mainData.toLowerCase());
					    				else if(mimetype.equals(ContactsContract.CommonDataKinds.Website.CONTENT_ITEM_TYPE))
					    					newContact.AddWebsite(mainData.toLowerCase());
					    			}
					    			// Registered by contact id so that the contact's following
					    			// rows find this entry.
					    			contactsById.put(contactId, newContact);
					            	// The entry follows any header added above it, which keeps
					            	// each contact under its section.
					            	baseContactListOrig.add(newContact);
				    			}
				    		}
			        } while (cursor.moveToNext());
			    // The full list is copied to the displayed list only when the cursor had at least
			    // one row.
			    if (filterString.isEmpty() == true)
			    	baseContactList.addAll(baseContactListOrig);
			}
		}
	}
	
	/**
	 * Builds the same sectioned lists as LoadListFromCursorEx, but with one entry per qualifying
	 * cursor row. It reads only the id, name, has-phone and starred columns, so there is no
	 * merging by name and no email, phone, note, address or website data.
	 */
	private void LoadListFromCursor(Cursor cursor)
	{
        String filterString = "";
        if (filterString.isEmpty() == true)
        {
        	if(mSearchView != null)
        	{
        		mSearchView.setIconified(true);
        		mSearchView.setIconified(true);
        	}
        	baseContactList.clear();
        }
        baseContactListOrig.clear();
        
		String lastSectionHeader = "";
    	{
    		if (cursor.moveToFirst()) 
			{
			    do 
			        {
			            // Reads the _ID column rather than CONTACT_ID, so each entry gets the id
			            // of its own cursor row.
			            String contactId = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone._ID));
			            String name = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME));
			            String hasPhone = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.HAS_PHONE_NUMBER));
			            String favValue = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.STARRED));

			            if((name == null) || (contactId == null))
			            	continue;
			            String headerName = name.substring(0, 1);

			            if (hasPhone.equals("1"))
				    		{
				    			// Find section break 
								char c = headerName.charAt(0);
								String sectionSt;
								// is it a alphabet?
								if(Character.isLetter(c) == false)
									sectionSt = "#";
								else
									sectionSt = String.valueOf(c).toUpperCase();
								
				    			if(lastSectionHeader.length() == 0)
				    			{
    								baseContactListOrig.add(new HeaderListItem(sectionSt));
    								lastSectionHeader = sectionSt;
				    			}
				    			else if (!lastSectionHeader.equals(sectionSt))
				    			{
    								baseContactListOrig.add(new HeaderListItem(sectionSt));
    								lastSectionHeader = sectionSt;
				    			}
				    			
				    			// Each qualifying row becomes a separate entry, so a contact with
				    			// several rows gets several entries.
				    			BaseContact newContact = new BaseContact(name);
				    			newContact.SetId(contactId);
				    			if(favValue.equals("1"))
				    				newContact.SetStarred(true);
				    			else
				    				newContact.SetStarred(false);
				            	baseContactListOrig.add(newContact);
				    			
				    		}
			        } while (cursor.moveToNext());
			    if (filterString.isEmpty() == true)
			    	baseContactList.addAll(baseContactListOrig);
			}
		}
	}
}
