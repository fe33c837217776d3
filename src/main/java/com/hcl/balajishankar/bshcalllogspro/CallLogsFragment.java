/*
 * Shows the device call log as an expandable list, grouped by day or by contact, and lets the user
 * call, message, share, inspect or delete its entries. A CursorLoader queries the call log
 * provider in the chosen sort order. onLoadFinished then builds a full copy of the headers and
 * rows, and the lists the adapter shows are filled from that copy. Type filtering and the record
 * limit happen while the rows are built, not in the query, and a search filters the copy without
 * querying again. Swipe gestures, the context menu, the options menu and a multi-select action
 * mode all act on rows through the adapter. The mActionMode field decides which of these input
 * paths is active.
 */
package com.hcl.balajishankar.bshcalllogspro;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.CallLog;
import android.provider.ContactsContract;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.view.ActionMode;
import android.support.v7.widget.SearchView;
import android.telephony.PhoneNumberUtils;
import android.text.TextUtils;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ExpandableListView;
import android.widget.TextView;
import android.widget.Toast;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

/**
 * The fragment passes itself as the callbacks object to initLoader and restartLoader, so
 * onCreateLoader, onLoadFinished and onLoaderReset all run against this instance's fields.
 */
public class CallLogsFragment extends Fragment implements LoaderManager.LoaderCallbacks<Cursor> {
	/**
	 * The only loader id that onCreateLoader accepts; any other id gets a null loader.
	 */
	private static final int LIST_ID = 1001;
	private static final int RESULT_SETTINGS = 2001;
	CustomExpandableBaseAdapter mCustomAdapter;
	ExpandableListView listView1;
	ArrayList<CallLogItem> callLogItemsList;
	/**
	 * listDataHeader and listDataChildMap hold what the list currently shows, which may be a
	 * search-filtered subset. The Orig pair holds everything from the last load, so an empty query
	 * can restore the full list. Each header has exactly one map entry under the same string, and
	 * FilterData relies on that when it walks both side by side.
	 */
	List<String> listDataHeader;
    HashMap<String, ArrayList<SearchResults>> listDataChildMap;
    List<String> listDataHeaderOrig;
    HashMap<String, ArrayList<SearchResults>> listDataChildMapOrig;
    
    /**
     * Static, so its value is shared by every instance of this fragment. The reload paths set it
     * to true, and a non-empty load resets it to false.
     */
    private static boolean bViewRefreshed = true;
    
    private SearchView mSearchView;
    
    /**
     * Each holds SWIPE_ACTION_CALL, SWIPE_ACTION_SMS or SWIPE_ACTION_DELETE. If the preference
     * string matches none of them, the field keeps its previous value (0 on first creation), and
     * InvokeSwipeAction then runs no action for that direction.
     */
    private int mSwipeLeftAction;
    private int mSwipeRightAction;
    private static final int SWIPE_ACTION_CALL = 1;
    private static final int SWIPE_ACTION_SMS = 2;
    private static final int SWIPE_ACTION_DELETE = 3;
    
    /**
     * Non-null only while multi-select mode is running. While it is set, child clicks toggle
     * selection, the context menu stays empty, and the swipe listeners stay detached.
     */
    private ActionMode mActionMode;
    
    /**
     * Context menu item ids. MENU_VIEW_CONTACT, MENU_ADD_CONTACT and MENU_CALL_LOG_DETAIL are also
     * reused as request codes, so onActivityResult can tell which launched activity has returned.
     */
    final int MENU_MAKE_CALL = 100;
	final int MENU_SEND_MESSAGE = 101;
	final int MENU_SEND_DIAL = 102;
	final int MENU_COPY_CLIP = 103;
	final int MENU_SEND_NUMBER = 104;
	final int MENU_VIEW_CONTACT = 105;
	final int MENU_ADD_CONTACT = 106;
	final int MENU_DELETE_LOG = 107;
	final int MENU_DELETE_ALL_LOG = 108;
	final int MENU_DELETE_MULTIPLE_LOG = 109;
	final int MENU_CALL_LOG_DETAIL = 110;
	
	/**
	 * Filled in onContextItemSelected from the row whose menu was opened. DeleteCallLogsAsync
	 * reads mTempPhoneNumber later, after the confirmation dialog, so the field must be set before
	 * that dialog is shown.
	 */
	String mTempPhoneNumber = "";
	String mTempCallLogId = "";
	String mTempContactId = "";
	String mTempContactName = "";
	
	/**
	 * Kept as the preference string. LoadListFromCursor and LoadListFromCursorEx turn it into a
	 * row limit of 100, 200 or 500 on every load.
	 */
	String mAllCallsMaxRecords = "500";
	private boolean bGroupByDate = true;
	/**
	 * mSortByField is one of DATE, DURATION or CACHED_NAME, and mSortOrder is ASC or DESC.
	 * onCreateLoader joins the two into the provider's sort clause.
	 */
	private String mSortByField = "DATE";
	private String mSortOrder = "DESC";
	SwipeListViewTouchListener touchListener=null;
	private boolean mExitAfterCallSms = false;
	private boolean mCollapseAllGroups = false;
	private boolean mUseStockDialer;
	/**
	 * 0 shows all calls, 1 missed, 2 dialed, 3 received and 4 rejected. The indices match the
	 * order of the View dialog's choices and the type checks in both list builders.
	 */
	private int mViewCallType = 0;
	/**
	 * Read from its own preferences file in onCreateView. Every dialog builder uses the dark
	 * dialog style when this string contains "Dark".
	 */
	private String mAppTheme = "Light";
	
	public CallLogsFragment() {
		
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Without this call the fragment's onCreateOptionsMenu and onOptionsItemSelected would
		// never be called.
		setHasOptionsMenu(true);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.call_logs_fragment, container, false);
		// Marks the coming load as a fresh refresh; onLoadFinished clears the flag once it gets
		// rows.
		bViewRefreshed = true;
		
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
		
	    // Each preference is read on every view creation, so a recreated view picks up changes
	    // made while it was gone.
	    mAllCallsMaxRecords = prefs.getString("pref_key_log_limit", "500");
	    mExitAfterCallSms = prefs.getBoolean("pref_key_exit", false);
	    mCollapseAllGroups = prefs.getBoolean("pref_key_collapse_groups", false);
	    mUseStockDialer = prefs.getBoolean("pref_key_dialpad_use_stock_dialer", false);
	    // When the key is missing, the default is written back at once, so later reads and the
	    // View dialog see a stored value.
	    if (prefs.contains("pref_key_view_call_type"))
	    	mViewCallType = prefs.getInt("pref_key_view_call_type", 0);
	    else {
	    	mViewCallType = 0;
	    	SharedPreferences.Editor editor = prefs.edit();
	        editor.putInt("pref_key_view_call_type", mViewCallType);
	        editor.apply();
	    }
	    if (prefs.contains("pref_key_groupby_date"))
	    	bGroupByDate = prefs.getBoolean("pref_key_groupby_date", true);
		else {
			bGroupByDate = true;
			SharedPreferences.Editor editor = prefs.edit();
	        editor.putBoolean("pref_key_groupby_date", bGroupByDate);
	        editor.apply();
		}
	    // The sort field and order are written as a pair, so the field's presence is taken to mean
	    // the order is stored too.
	    if (prefs.contains("pref_key_sort_field")) {
	    	mSortByField = prefs.getString("pref_key_sort_field", "DATE");
	    	mSortOrder = prefs.getString("pref_key_sort_order", "DESC");
	    }
	    else {
	    	mSortByField = "DATE";
	    	mSortOrder = "DESC";
	    	SharedPreferences.Editor editor = prefs.edit();
	        editor.putString("pref_key_sort_field", mSortByField);
	        editor.putString("pref_key_sort_order", mSortOrder);
	        editor.apply();
	    }
	    
  	    // Initialize the search results list and CustomAdapter
  	    
  	    listView1 = (ExpandableListView)view.findViewById(R.id.listView1);
  	  	// Registering makes a long press on a row call onCreateContextMenu with an
  	  	// ExpandableListContextMenuInfo for that row.
  	  	registerForContextMenu(listView1);
  	    listDataHeader = new ArrayList<String>();
        listDataChildMap = new HashMap<String, ArrayList<SearchResults>>();
  	    listDataHeaderOrig = new ArrayList<String>();
        listDataChildMapOrig = new HashMap<String, ArrayList<SearchResults>>();
  	  
  	    // From here on, the four lists and maps are cleared and refilled in place and never
  	    // reassigned; every change is followed by notifyDataSetChanged on this adapter.
  	    mCustomAdapter = new CustomExpandableBaseAdapter(getActivity(), listDataHeader, listDataChildMap);
  		listView1.setAdapter(mCustomAdapter);
  		
  		// This flag decides which builder onLoadFinished uses: LoadListFromCursor for day groups,
  		// or LoadListFromCursorEx for contact groups.
  		if (bGroupByDate)
  			mCustomAdapter.SetGroupByDate(true);
  		else
  			mCustomAdapter.SetGroupByDate(false);
  		
  		// Initialize the CursorLoader class to query the call log provider. The initialization is done via
  	    // the LoaderCallback interface, which is implemented by this fragment.
  	    
  	    LoaderManager loaderManager = getLoaderManager();
  	    
  	    // See if the loader id already exists
		Loader<Cursor> existingLoader = loaderManager.getLoader(LIST_ID);
		
  	   	// A loader with this id survives view recreation. Restarting it makes onCreateLoader run
  	   	// again with the current sort fields, whereas initLoader would reuse the old query.
  	   	if (existingLoader != null)
  	   		// If the specified loader id exists, restart the CursorLoader
			loaderManager.restartLoader(LIST_ID, null, this);
		else
  	   		// If the specified loader id was not found, initialize the new loader id
	   		loaderManager.initLoader(LIST_ID, null, this);
  	   	
  	   	callLogItemsList = new ArrayList<CallLogItem>();

  	   	
  	   	// Initialize swipe action for call logs list view
  	   	String strSwipeLeft = prefs.getString("pref_swipe_left", "Message");
  	   	String strSwipeRight = prefs.getString("pref_swipe_right", "Call");
  	   	
  	   	// Left and right are mapped separately. The same mapping is repeated in UpdateSettings,
  	   	// and the two must stay in step.
  	   	if (strSwipeLeft.equals("Message"))
  	   		mSwipeLeftAction = SWIPE_ACTION_SMS;
  	   	else if (strSwipeLeft.equals("Call"))
  	   		mSwipeLeftAction = SWIPE_ACTION_CALL;
  	   	else if (strSwipeLeft.equals("Delete"))
  	   		mSwipeLeftAction = SWIPE_ACTION_DELETE;
  	   	
  	   	if (strSwipeRight.equals("Message"))
  	   		mSwipeRightAction = SWIPE_ACTION_SMS;
  	   	else if (strSwipeRight.equals("Call"))
  	   		mSwipeRightAction = SWIPE_ACTION_CALL;
  	   	else if (strSwipeRight.equals("Delete"))
  	   		mSwipeRightAction = SWIPE_ACTION_DELETE;
  	   	
  	   	// Create a ListView-specific touch listener. ListViews are given special treatment because
	  	// by default they handle touches for their list items... i.e. they're in charge of drawing
	  	// the pressed state (the list selector), handling list item clicks, etc.
	  	touchListener = new SwipeListViewTouchListener(
	        	listView1,
	            new SwipeListViewTouchListener.OnSwipeActionCallback() {
	                @Override
	                public void onSwipeAction(View row, boolean toLeft) {
	                	// The row's views carry its data as tags: the heading holds the phone
	                	// number, and the first detail view holds the call log id, plus the list
	                	// of folded sub-item ids under the R.string.CALL_LOG_LIST key.
	                	String strPhoneNumber = (String)((TextView)row.findViewById(R.id.heading)).getTag();
	                	String strTmpCallLogId = (String)((TextView)row.findViewById(R.id.detail1)).getTag();
	                	ArrayList<String> tmpCallLogSubItemList = (ArrayList<String>) ((TextView)row.findViewById(R.id.detail1)).getTag(R.string.CALL_LOG_LIST);
	                	// toLeft chooses which configured action runs, and both directions share
	                	// the same number check and dialogs.
	                	if (toLeft)
	                		// Invoke swipe left action
	                		InvokeSwipeAction(strPhoneNumber, strTmpCallLogId, tmpCallLogSubItemList, mSwipeLeftAction);
	                	else
	                		// Invoke swipe right action
	                		InvokeSwipeAction(strPhoneNumber, strTmpCallLogId, tmpCallLogSubItemList, mSwipeRightAction);
	                }
	            },
	            this.getActivity()
	    );
	  	
	  	// The listener is given both action codes, separate from the callback that performs them.
	  	touchListener.SetSwipeAction(mSwipeLeftAction, mSwipeRightAction);
	  	  
	  	// Set Touch Listener
	  	listView1.setOnTouchListener(touchListener);
	  	// The scroll listener comes from the same touch listener, so swipe tracking and scrolling
	  	// share its state. Every place that restores swiping sets both listeners again.
	  	listView1.setOnScrollListener(touchListener.makeScrollListener());
		
  	    listView1.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
	        
  	    	@Override
  	    	public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
  	    		// In multi-select mode a tap toggles the row's selection instead of opening
  	    		// details, and returning true consumes the click.
  	    		if (mActionMode != null) {
  	    			onListItemSelect(groupPosition, childPosition);
  	                return true;
  	            } else {  	    		
  	            	SearchResults tmpSearchResult = (SearchResults) mCustomAdapter.getChild(groupPosition, childPosition);
  	            	
  	            	String strTempPhoneNumber = tmpSearchResult.GetPhoneNumber();
  	            	
  	            	// Check if phone no is valid
  	            	if (!strTempPhoneNumber.equals(getString(R.string.no_number)) && !strTempPhoneNumber.equals(getString(R.string.private_number))) {
  	            		Intent i = new Intent(getActivity(), CallLogsDetailActivity.class);
  	            		// Add the call log details to the intent
  	            		i.putExtra("Contact_Name", tmpSearchResult.GetContactName());
	            		i.putExtra("Phone_Number", tmpSearchResult.GetPhoneNumber());
	            		i.putExtra("Call_Type", tmpSearchResult.GetCallType());
	            		// Add additional info
	            		i.putExtra("Contact_Id", tmpSearchResult.GetContactId());
	            		// Start the new activity
	            		startActivityForResult(i, MENU_CALL_LOG_DETAIL);
  	            	}
  	            	return true;
  	    		}
	        }
	        });
  	    
  	    // The theme is stored in a separate, named preferences file rather than in the default
  	    // preferences used above.
  	    SharedPreferences appThemePrefs = getActivity().getSharedPreferences("com.hcl.bshcalllogspro.theme", Context.MODE_PRIVATE);
  		    mAppTheme = appThemePrefs.getString("AppTheme", "Light");
		
		return view;
	}	
	
	// Invoke Swipe Action 
	private void InvokeSwipeAction(String strPhoneNumber, String strTmpCallLogId, ArrayList<String> tmpCallLogSubItemList, int iSwipeAction) {
		// Check if phone no is valid
		if (strPhoneNumber.equals(getString(R.string.no_number)) || strPhoneNumber.equals(getString(R.string.private_number))) {
			// The label strings for no number and private number are the values LoadListFromCursor
			// puts in place of the raw number. No call, message or delete is offered for them,
			// whatever the swipe direction.
			Toast.makeText(getActivity(), R.string.invalid_number, Toast.LENGTH_SHORT).show();
		} else {
			// The swipe code chooses one of three branches. Any other value falls through, and
			// nothing happens beyond the number check.
			if (iSwipeAction == SWIPE_ACTION_CALL) {
				Intent i = new Intent(Intent.ACTION_CALL);
    			i.setData(Uri.parse("tel:" + strPhoneNumber));
				// Fragment.startActivity throws IllegalStateException when the fragment is not
				// attached. Returning in that case also skips finishing the activity.
				try {
		            startActivity(i);
				    } catch (ActivityNotFoundException e) {
				    	Toast.makeText(getActivity(), "No default activity found to call.", Toast.LENGTH_SHORT).show();
		        	} catch (IllegalStateException e) {
		        		return;
		        	}
				
				// The exit preference closes the host activity after the call intent has been
				// handed off, and also when no activity was found to handle it.
				if (mExitAfterCallSms)
					getActivity().finish();
				
			} else if (iSwipeAction == SWIPE_ACTION_SMS) {
				// The smsto: scheme with ACTION_SENDTO opens a messaging app with the recipient
				// already filled in.
				String strUri = "smsto:"+strPhoneNumber;
    		    Intent i = new Intent(Intent.ACTION_SENDTO, Uri.parse(strUri));
			    try {
		            startActivity(i);
		        } catch (ActivityNotFoundException e) {
		        	Toast.makeText(getActivity(), "No default activity found to send message.", Toast.LENGTH_SHORT).show();
		        } catch (IllegalStateException e) {
		        		return;
		        }
			    
			    if (mExitAfterCallSms)
			    	getActivity().finish();
				
			} else if (iSwipeAction == SWIPE_ACTION_DELETE) {
				
				// The dialog listener runs later, so the id and the sub-item list are copied into
				// final locals that the anonymous class can capture.
				final String tmpCallLogId = strTmpCallLogId;
    			final int subCallListCount = tmpCallLogSubItemList.size();
    			final ArrayList<String> subCallLogList = tmpCallLogSubItemList;
    			
				AlertDialog.Builder alertDialogBuilder = null;
				// The same theme switch opens every dialog in this class.
				if (mAppTheme.contains("Dark"))
	  				alertDialogBuilder = new AlertDialog.Builder(getActivity(), R.style.DarkAlertDialogGrayTheme);
	  		    else
	  				alertDialogBuilder = new AlertDialog.Builder(getActivity());
				
				alertDialogBuilder.setTitle(R.string.delete);
				alertDialogBuilder
						.setMessage(R.string.delete_log_message)
						.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								dialog.cancel();
							}
						})
						.setPositiveButton(R.string.delete, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								// Delete call log
								if (tmpCallLogId.length() > 0) {
									// Each delete is by primary key. A SecurityException shows a
									// toast but does not stop the sub-item loop that follows.
									try {
										getActivity().getContentResolver().delete(CallLog.Calls.CONTENT_URI, "_id = ?", new String[] {tmpCallLogId});
									} catch (SecurityException e) {
										Toast.makeText(getActivity(), "Unable to delete call log", Toast.LENGTH_SHORT).show();
									}
						            
						            // Delete sub call log item
						            if (subCallListCount > 0) {
						            	// The folded rows' ids are deleted one by one, and empty
						            	// ids are skipped. A failure on one id is reported by
						            	// toast, and the loop goes on to the rest.
						            	for (int j=0; j<subCallListCount; j++) {
						            		String tmpSubCallLogId = subCallLogList.get(j);
						            		if (tmpSubCallLogId.length() > 0) {
						            			try {
						            				getActivity().getContentResolver().delete(CallLog.Calls.CONTENT_URI, "_id = ?", new String[] {tmpSubCallLogId});
						            			} catch (SecurityException e) {
						            				Toast.makeText(getActivity(), "Unable to delete call log", Toast.LENGTH_SHORT).show();
						            			}	
						            		}
						            	}
						            }
						            // This only redraws the view; it does not remove the row from
						            // the adapter's lists, unlike the context-menu delete.
						            mCustomAdapter.notifyDataSetChanged();
									
								}
							}
						});

				// Create alert dialog and show it
				alertDialogBuilder.create().show();
			}
		}
		
	}

	
	/**
	 * Applies settings changed elsewhere without rebuilding the view. touchListener must already
	 * exist, so this may be called only after onCreateView.
	 */
	public void UpdateSettings(String strAllCallsMaxRecords, String strSwipeLeft, String strSwipeRight, boolean bExitAfterCallSms, boolean bUseStockDialer) {
		if (strSwipeLeft.equals("Message"))
  	   		mSwipeLeftAction = SWIPE_ACTION_SMS;
  	   	else if (strSwipeLeft.equals("Call"))
  	   		mSwipeLeftAction = SWIPE_ACTION_CALL;
  	   	else if (strSwipeLeft.equals("Delete"))
  	   		mSwipeLeftAction = SWIPE_ACTION_DELETE;
  	   	
  	   	if (strSwipeRight.equals("Message"))
  	   		mSwipeRightAction = SWIPE_ACTION_SMS;
  	   	else if (strSwipeRight.equals("Call"))
  	   		mSwipeRightAction = SWIPE_ACTION_CALL;
  	   	else if (strSwipeRight.equals("Delete"))
  	   		mSwipeRightAction = SWIPE_ACTION_DELETE;
  	   	
		// The touch listener keeps its own copy of the action codes, so it has to be told about
		// the new pair.
		touchListener.SetSwipeAction(mSwipeLeftAction, mSwipeRightAction);
	    
	    mExitAfterCallSms = bExitAfterCallSms;
	    mUseStockDialer = bUseStockDialer;
	  	
	    // The new limit is only stored here. It takes effect when the restarted load calls one of
	    // the list builders.
	    if (!mAllCallsMaxRecords.equals(strAllCallsMaxRecords)) {
	    	// Refresh call logs list
	    	mAllCallsMaxRecords = strAllCallsMaxRecords;
	    }
	    
	    // The restart happens even when no setting changed, so calling this always reloads the
	    // list.
	    LoaderManager loaderMgr = getLoaderManager();
	   	loaderMgr.restartLoader(LIST_ID, null, this);
		
	}
	
	/**
	 * Returns true when the host may go on with its normal back handling. Returns false when this
	 * press was used to collapse the open search view.
	 */
	public boolean onBackPressed() {
		if (mSearchView != null) {
			// Check if iconified
			if (mSearchView.isIconified())
				return true;
			
			// SearchView.setIconified(true) clears a non-empty query first and collapses only when
			// the text is already empty. Calling it twice both clears and collapses. The same pair
			// appears wherever the search is reset.
			mSearchView.setIconified(true);
			mSearchView.setIconified(true);
			return false;
		}
		
		return true;
	}

	/**
	 * Entry point for multi-select, reached from a child click during selection mode or from the
	 * "delete multiple" context item.
	 */
	private void onListItemSelect(int groupPosition, int childPosition) {
		// Swiping is turned off first, so a drag in selection mode cannot start a call, message or
		// delete.
		listView1.setOnTouchListener(null);
        listView1.setOnScrollListener(null);
  		mCustomAdapter.toggleSelection(groupPosition, childPosition);          
  		boolean hasCheckedItems = mCustomAdapter.getSelectedCount() > 0;
  		 
  		// The action mode starts on the first selected row and ends when the count falls back to
  		// 0. Only in that ending case are the swipe listeners restored here.
  		if (hasCheckedItems && mActionMode == null)
  			// There are some selected items, start the actionMode
  			mActionMode = ((AppCompatActivity)getActivity()).startSupportActionMode(new Toolbar_ActionMode_Callback(getActivity(), mCustomAdapter, this));
  		else if (!hasCheckedItems && mActionMode != null) {
  		    // There no selected items, finish the actionMode
  			mActionMode.finish();
  			// Restore Touch Listener
  			listView1.setOnTouchListener(touchListener);
  			listView1.setOnScrollListener(touchListener.makeScrollListener());
  		}
  		 
  		// Example: after three rows are toggled on, the title reads "3" followed by the selected
  		// label.
  		if (mActionMode != null)
  			 //set action mode title on item selection
  			mActionMode.setTitle(String.valueOf(mCustomAdapter.getSelectedCount()) + " " + getString(R.string.selected));
  	}
	
	/**
	 * For callers outside this class that change the adapter's selection, so the title can show
	 * the new count.
	 */
	public void UpdateActionModeStatus() {
		if (mActionMode != null)
			// Update status
			mActionMode.setTitle(String.valueOf(mCustomAdapter.getSelectedCount()) + " " + getString(R.string.selected));
	}
	
	/**
	 * Deletes every selected row and its folded sub-items from the provider. The ids are gathered
	 * on the UI thread, and the deletes run on a background thread.
	 */
	public void DeleteMultipleRows() {
		final ArrayList<String> callLogList = new ArrayList<String>();
  		ArrayList<SearchResults> lst = mCustomAdapter.getSelectedRows();
  		int iCount = lst.size();
  		if (iCount > 0) {
  			for (int i=0; i<iCount; i++) {
  				String tmpCallLogId = "";
  				int iSubItemCount = 0;
  				// Each selected entry adds its own id, and then each non-empty sub-item id.
  				// Example: two entries with one and zero sub-items give three deletes.
  				ArrayList<String> tmpCallLogSubItemList = lst.get(i).GetCallLogSubItemList();
  				tmpCallLogId = lst.get(i).GetCallLogId();
  				callLogList.add(tmpCallLogId);
  				// Delete call log items in sub item list
  				iSubItemCount = tmpCallLogSubItemList.size();
  				if (iSubItemCount > 0) {
  					for (int j=0; j<iSubItemCount; j++) {
  						String tmpSubCallLogId = tmpCallLogSubItemList.get(j);
  						if (tmpSubCallLogId.length() > 0)
  							// Add to delete call log list
  							callLogList.add(tmpSubCallLogId);
  					}
  				}
  			}
  		}
  		 
  		// The progress dialog cannot be cancelled, so it stays up until the worker thread
  		// dismisses it.
  		final ProgressDialog ringProgressDialog = ProgressDialog.show(getActivity(), getString(R.string.please_wait), getString(R.string.deleting_call_logs), true);
        ringProgressDialog.setCancelable(false);
        
        // The ids live in a final local list built before the thread starts, so the worker never
        // reads the adapter's selection.
        new Thread(new Runnable() {
            public void run() {
            	boolean bResult = true;
                try {
                	int iCount = callLogList.size();
                	if (iCount > 0) {
                		for (int i=0; i<iCount; i++) {
                			String tmpCallLogId = callLogList.get(i);
                			try {
                				// The first SecurityException stops the loop. Ids already deleted
                				// stay deleted, and the rest are left in place.
                				getActivity().getContentResolver().delete(CallLog.Calls.CONTENT_URI, "_id = ?", new String[] {tmpCallLogId});
                			} catch (SecurityException e) {
                				bResult = false;
                				break;
                			}
                		}
                	}
                	
                } catch (Exception e) {
                    bResult = false;
                }
                 
                // The dialog is dismissed whether the deletes succeeded or failed.
                ringProgressDialog.dismiss();
                if (!bResult) {
                    // Toasts must be shown on the UI thread, so the failure message is posted
                    // through the list view.
                    listView1.post(new Runnable() {
                        public void run() {
                            Toast.makeText(getActivity(), "Could not delete log item. Permission denied.", Toast.LENGTH_SHORT).show();
                        }
                    });
                }
            }
        }).start();
	}
	
	/**
	 * Clears the action mode reference and puts the swipe listeners back. If no action mode is
	 * set, nothing changes.
	 */
	public void SetNullActionMode() {
		if (mActionMode != null) {
			mActionMode = null;
			// Set Touch Listener
		  	listView1.setOnTouchListener(touchListener);
		  	listView1.setOnScrollListener(touchListener.makeScrollListener());
		}
	}
	
	/**
	 * The list may have changed while the fragment was paused, so any selection mode still open is
	 * ended.
	 */
	@Override
	public void onResume() {
		super.onResume();
		// Finish action mode
		if (mActionMode != null)
			mActionMode.finish();
	}
	
	/**
	 * Ending the action mode here keeps it from outliving the list it was selecting from.
	 */
	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// Finish action mode
		if (mActionMode != null)
			mActionMode.finish();
	}

	/**
	 * Also keeps a reference to the search view, so loads and the back key can collapse it later.
	 */
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		// Inflate the menu items for use in the action bar
        inflater.inflate(R.menu.call_logs, menu);
        
        MenuItem searchViewItem = menu.findItem(R.id.action_search);
		// Set SearchView
		mSearchView = (SearchView)searchViewItem.getActionView();
		
		// The search view's width is capped 50 pixels below the support library's preferred width.
		int searchWidth = getResources().getDimensionPixelSize(R.dimen.abc_search_view_preferred_width);
		mSearchView.setMaxWidth(searchWidth - 50);
        
		// Each keystroke refilters the loaded rows in memory, without querying the provider again.
		mSearchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
            	// Returning false leaves submit handling to the search view's default behaviour;
            	// filtering has already happened on each change.
            	return false;
            }

            @Override
            public boolean onQueryTextChange(String strQuery) {
            	// Filter call logs based on search string
            	if (TextUtils.isEmpty(strQuery))
            		FilterData("");
            	else
            	    FilterData(strQuery);
            	
                return true;
            }

		});
           
        super.onCreateOptionsMenu(menu, inflater);
	}
	
	// Menu
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Returns true for every item id, including ids not handled here.
		switch (item.getItemId()) {
			case R.id.action_delete:
					// Delete Call Log
					final String[] arrDeleteItems = new String[] {getString(R.string.missed_calls), getString(R.string.dialed_calls), 
																  getString(R.string.received_calls), getString(R.string.rejected_calls), getString(R.string.all_calls)};
					// Deleting by category takes two dialogs: first a list of categories, then a
					// confirmation that shows how many logs match.
					AlertDialog.Builder builder = null;
					if (mAppTheme.contains("Dark"))
		  				builder = new AlertDialog.Builder(getActivity(), R.style.DarkAlertDialogGrayTheme);
		  		    else
		  				builder = new AlertDialog.Builder(getActivity());
					
					builder.setTitle(R.string.delete_call_logs);
					// whichDelete is the index into arrDeleteItems, and it is passed unchanged to
					// GetCallCount's type and later to DeleteLogs.
					builder.setItems(arrDeleteItems, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichDelete) {
							// Dialog index to call type: 0 missed, 1 dialed, 2 received, 3 rejected,
							// and 4 all (0, meaning no filter). The order must match
							// arrDeleteItems and the branches in DeleteLogs.
							String strDialogMessage = "";
							// Select delete item
							if (whichDelete == 0) {
								// Missed Calls
								int iCount = GetCallCount(CallLog.Calls.MISSED_TYPE);
								// The message joins the delete label, the count and the logs label
								// with spaces. The count comes from a separate provider query made
								// before confirmation.
								strDialogMessage = getString(R.string.delete) + " " + String.valueOf(iCount) + " " + getString(R.string.logs);
								
							} else if (whichDelete == 1) {
								// Dialed Calls
								int iCount = GetCallCount(CallLog.Calls.OUTGOING_TYPE);
								strDialogMessage = getString(R.string.delete) + " " + String.valueOf(iCount) + " " + getString(R.string.logs);
								
							} else if (whichDelete == 2) {
								// Received Calls
								int iCount = GetCallCount(CallLog.Calls.INCOMING_TYPE);
								strDialogMessage = getString(R.string.delete) + " " + String.valueOf(iCount) + " " + getString(R.string.logs);
								
							} else if (whichDelete == 3) {
								// Rejected Calls
								int iCount = GetCallCount(CallLog.Calls.REJECTED_TYPE);
								strDialogMessage = getString(R.string.delete) + " " + String.valueOf(iCount) + " " + getString(R.string.logs);
								
							} else if (whichDelete == 4) {
								// All Calls 
								int iCount = GetCallCount(0);
								strDialogMessage = getString(R.string.delete) + " " + String.valueOf(iCount) + " " + getString(R.string.logs);
								
							}
							
							// The confirmation dialog is built inside the first dialog's click
							// handler, so it opens after the category list closes.
							AlertDialog.Builder builder = null;
							if (mAppTheme.contains("Dark"))
				  				builder = new AlertDialog.Builder(getActivity(), R.style.DarkAlertDialogGrayTheme);
				  		    else
				  				builder = new AlertDialog.Builder(getActivity());
							
							// Captured as final because the positive button's listener runs after
							// this handler has returned.
							final int whichDeleteItem = whichDelete;
							builder.setTitle(R.string.delete);
							builder.setMessage(strDialogMessage);
							builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
							    public void onClick(DialogInterface dialog, int which) {
							    	dialog.cancel();
							    }
							});
							builder.setPositiveButton(R.string.delete, new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int which) {
										// DeleteLogs runs on the UI thread here, unlike the
										// per-number and multi-row deletes, which use a worker
										// thread.
										DeleteLogs(whichDeleteItem);
									}
								});

							// Create alert dialog and show it
							builder.create().show();
						}
					});
					builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
					    public void onClick(DialogInterface dialog, int id) {
					    	dialog.cancel();
					    }
					});
					
					// Create alert dialog and show it
					builder.create().show();
				
					break;
				// These loops use the adapter's group count at the time of the tap. They change
				// only the expansion state, not the data.
				case R.id.collapse_all_groups:
					// Collapse all groups
		  			for (int i=0; i<mCustomAdapter.getGroupCount(); i++) {
		  				listView1.collapseGroup(i);
		  			}
					break;
				case R.id.expand_all_groups:
					// Expand all groups
		  			for (int i=0; i<mCustomAdapter.getGroupCount(); i++) {
		  				listView1.expandGroup(i);
		  			}
					break;
				case R.id.group_by:
					// Group By
					final String[] arrOptions = new String[] {getString(R.string.date), getString(R.string.contact)};

					// Index 0 is date and 1 is contact, so the radio button preselected reflects
					// the adapter's current grouping.
					int currentOption = 0;
					if (!mCustomAdapter.GetGroupByDate())
						currentOption = 1;
					else
						currentOption = 0;
					
					AlertDialog.Builder groupbyBuilder = null;
					if (mAppTheme.contains("Dark"))
						groupbyBuilder = new AlertDialog.Builder(getActivity(), R.style.DarkAlertDialogGrayTheme);
		  		    else
		  		    	groupbyBuilder = new AlertDialog.Builder(getActivity());

					groupbyBuilder.setTitle(R.string.group_by);
					// Choosing an option applies it and closes the dialog at once; there is no
					// separate confirm button.
					groupbyBuilder.setSingleChoiceItems(arrOptions, currentOption, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							// Refresh call logs list
							GroupCallLogs(which);
							dialog.cancel();
						}
					});
					groupbyBuilder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
					    public void onClick(DialogInterface dialog, int id) {
					    	dialog.cancel();
					    }
					});
	
					groupbyBuilder.create().show();
	
					break;
				case R.id.sort_by:
					// Sort By
					final String[] arrSortOptions = new String[] {getString(R.string.date), getString(R.string.duration), getString(R.string.contact)};

					// The indices match arrSortOptions: 0 date, 1 duration, 2 contact name. An
					// unknown stored field leaves 0.
					int currentSortOption = 0;
					if (mSortByField.equals("DATE"))
						currentSortOption = 0;
					else if (mSortByField.equals("DURATION"))
						currentSortOption = 1;
					else if (mSortByField.equals("CACHED_NAME"))
						currentSortOption = 2;
					
					AlertDialog.Builder sortbyBuilder = null;
					if (mAppTheme.contains("Dark"))
						sortbyBuilder = new AlertDialog.Builder(getActivity(), R.style.DarkAlertDialogGrayTheme);
		  		    else
		  		    	sortbyBuilder = new AlertDialog.Builder(getActivity());

					sortbyBuilder.setTitle(R.string.sort_by);
					// With a null listener, choosing an item only moves the check mark. The button
					// handlers read the checked position when they are pressed.
					sortbyBuilder.setSingleChoiceItems(arrSortOptions, currentSortOption, null);
					sortbyBuilder.setPositiveButton(R.string.descending, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							// Sort call logs based on selected value
							int selectedPos = ((AlertDialog)dialog).getListView().getCheckedItemPosition();
							SortCallLogs(selectedPos, "DESC");
							dialog.cancel();
						}
					});
					sortbyBuilder.setNegativeButton(R.string.ascending, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							// Sort call logs based on selected value
							int selectedPos = ((AlertDialog)dialog).getListView().getCheckedItemPosition();
							SortCallLogs(selectedPos, "ASC");
							dialog.cancel();
						}
					});
					// The dialog is built before it is shown, because the show listener needs the
					// dialog object to find its buttons.
					final AlertDialog alertDialogSort = sortbyBuilder.create();
					final String sortOrder = mSortOrder;
					alertDialogSort.setOnShowListener(new DialogInterface.OnShowListener() {
						
						@Override
						public void onShow(DialogInterface dialog) {
							// Focuses the button that matches the current sort order. sortOrder
							// was captured when the dialog was built, so it reflects the order as
							// it was then.
							if (sortOrder.equals("ASC")) {
								Button button = alertDialogSort.getButton(AlertDialog.BUTTON_NEGATIVE);
								button.setFocusable(true);
								button.setFocusableInTouchMode(true);
								button.requestFocus();
							} else {
								Button button = alertDialogSort.getButton(AlertDialog.BUTTON_POSITIVE);
								button.setFocusable(true);
								button.setFocusableInTouchMode(true);
								button.requestFocus();
							}
						}
					});
					alertDialogSort.show();
	
					break;
				case R.id.view_call_type:
					// View Call Type
					final String[] arrCallTypes = new String[] {getString(R.string.all), getString(R.string.missed),  
																getString(R.string.dialed), getString(R.string.received),
																getString(R.string.rejected)};
					
					AlertDialog.Builder viewBuilder = null;
					if (mAppTheme.contains("Dark"))
						viewBuilder = new AlertDialog.Builder(getActivity(), R.style.DarkAlertDialogGrayTheme);
		  		    else
		  		    	viewBuilder = new AlertDialog.Builder(getActivity());

					viewBuilder.setTitle(R.string.view);
					// mViewCallType is passed as the checked item directly, which relies on the 0
					// to 4 indices matching the order of arrCallTypes.
					viewBuilder.setSingleChoiceItems(arrCallTypes, mViewCallType, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							// View call logs based on selected call type
							SetViewCallType(which);
							dialog.cancel();
						}
					});
					viewBuilder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
					    public void onClick(DialogInterface dialog, int id) {
					    	dialog.cancel();
					    }
					});
	
					viewBuilder.create().show();
	
					break;
		
		}
		return true;
	}
	
	/**
	 * Puts the swipe listeners back once a context menu closes. They stay off if selection mode
	 * has started in the meantime.
	 */
	public void onContextMenuClosed(Menu menu) {
		// Swipe only when no action mode is active
		if (mActionMode != null) {
			listView1.setOnTouchListener(null);
	        listView1.setOnScrollListener(null);
		} else {
			listView1.setOnTouchListener(touchListener);
	        listView1.setOnScrollListener(touchListener.makeScrollListener());
		}	        
		
	}
	
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		// When selection mode is active no items are added, so no menu appears.
		super.onCreateContextMenu(menu, v, menuInfo);
	    
	    // Check if Action Mode is enabled
	    if (mActionMode != null)
			return;
	    
		// The packed position holds both the group and child indices. A group header has type
		// GROUP, and the code below skips it.
		ExpandableListView.ExpandableListContextMenuInfo info = (ExpandableListView.ExpandableListContextMenuInfo) menuInfo;
		int type = ExpandableListView.getPackedPositionType(info.packedPosition);
	    int group = 0, child = 0;

	    // Only child rows get menu items. Group headers produce an empty menu, which never shows
	    // or closes, so swiping is turned off only for a child row's menu.
	    if (type == ExpandableListView.PACKED_POSITION_TYPE_CHILD) {
	    	// Disable swiping while the context menu is open
	    	listView1.setOnTouchListener(null);
	    	listView1.setOnScrollListener(null);
	        group = ExpandableListView.getPackedPositionGroup(info.packedPosition);
	        child = ExpandableListView.getPackedPositionChild(info.packedPosition);
	        
	        SearchResults tmpSearchResult = (SearchResults) mCustomAdapter.getChild(group, child);
	    	
	    	String strTempContactName = tmpSearchResult.GetContactName();
	    	String strTempPhoneNumber = tmpSearchResult.GetPhoneNumber();
	    	
	    	// The menu title shows the cached contact name, or the number when no name was cached.
	    	if (!strTempContactName.isEmpty())
	    		menu.setHeaderTitle(strTempContactName);
	    	else
	    		menu.setHeaderTitle(strTempPhoneNumber);
	    	
	    	// Calling, messaging, dialing, copying, sharing and contact actions need a real
	    	// number, so they are left out for the no-number and private-number labels.
	    	if (!strTempPhoneNumber.equals(getString(R.string.no_number)) && !strTempPhoneNumber.equals(getString(R.string.private_number))) {
	    		// Initialize Menu options based upon the display contact information
	    		menu.add(Menu.NONE, MENU_MAKE_CALL, Menu.NONE, getString(R.string.call) + " " +  strTempPhoneNumber);
	    		menu.add(Menu.NONE, MENU_SEND_MESSAGE, Menu.NONE, R.string.sms_number);
	    		menu.add(Menu.NONE, MENU_SEND_DIAL, Menu.NONE, R.string.copy_dial);
	    		menu.add(Menu.NONE, MENU_COPY_CLIP, Menu.NONE, R.string.copy_clip);
	    		menu.add(Menu.NONE, MENU_SEND_NUMBER, Menu.NONE, R.string.share_number);
	    		// Check contact exists
	    		if (strTempContactName.isEmpty())
	    			menu.add(Menu.NONE, MENU_ADD_CONTACT, Menu.NONE, R.string.add_to_contacts);
	    		else
	    			menu.add(Menu.NONE, MENU_VIEW_CONTACT, Menu.NONE, R.string.view_contact);
	    	}
	    	
	    	// Post delete menu
	    	menu.add(Menu.NONE, MENU_DELETE_LOG, Menu.NONE, R.string.delete_log);
	    	// Post delete all phone number menu
	    	// Private number do not have same phone number
	    	if (!strTempPhoneNumber.equals(getString(R.string.no_number)) && !strTempPhoneNumber.equals(getString(R.string.private_number)))
	    		menu.add(Menu.NONE, MENU_DELETE_ALL_LOG, Menu.NONE, R.string.delete_logs_selected_number);
	    	
	    	// Delete and multi-delete are offered for every child row, including rows with no
	    	// number or a private number.
	    	menu.add(Menu.NONE, MENU_DELETE_MULTIPLE_LOG, Menu.NONE, R.string.delete_multiple_logs);

	    }
	}
	
	// Context Menu
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// Check if Action Mode is enabled
	    if (mActionMode != null)
			return false;
		
		// If the packed position is not a child, group and child stay 0, and the first row of the
		// first group is used.
		ExpandableListView.ExpandableListContextMenuInfo info = (ExpandableListView.ExpandableListContextMenuInfo)item.getMenuInfo();
		int type = ExpandableListView.getPackedPositionType(info.packedPosition);
	    int group = 0, child = 0;

	    if (type == ExpandableListView.PACKED_POSITION_TYPE_CHILD) {
	        group = ExpandableListView.getPackedPositionGroup(info.packedPosition);
	        child = ExpandableListView.getPackedPositionChild(info.packedPosition);
	    }
	    
	    // The row is read from the adapter again rather than from state saved when the menu
	    // opened, so it reflects the list as it is now.
	    SearchResults tmpSearchResult = (SearchResults) mCustomAdapter.getChild(group, child);
	    String strTempContactName = tmpSearchResult.GetContactName();
    	String strTempPhoneNumber = tmpSearchResult.GetPhoneNumber();
    	String strTempContactId = tmpSearchResult.GetContactId();
    	String strTmpCallLogId = tmpSearchResult.GetCallLogId();
    	ArrayList<String> tmpCallLogSubItemList = tmpSearchResult.GetCallLogSubItemList();
	    
	    // The positions are kept final for the delete dialog's listener, which calls
	    // RemoveChildItem with them after confirmation.
	    final int groupPosition = group;
	    final int childPosition = child;
	    
	    // Assign global variables
	    mTempPhoneNumber = strTempPhoneNumber;
	    // These fields are assigned before the switch so that the per-number delete, which runs
	    // later on a worker thread, can read the chosen number.
	    mTempCallLogId = strTmpCallLogId;
	    mTempContactId = strTempContactId;
	    mTempContactName = strTempContactName;
	    
	    // Handles item selections
	    switch (item.getItemId())
	    {
	        // Unlike the swipe call, this path neither catches IllegalStateException nor applies
	        // the exit-after-call preference.
	        case MENU_MAKE_CALL:
	            // Make Call
	        	Intent i = new Intent(Intent.ACTION_CALL);
    			i.setData(Uri.parse("tel:" + strTempPhoneNumber));
    			try {
    	            startActivity(i);
    	        } catch (ActivityNotFoundException e) {
    	        	Toast.makeText(getActivity(), "No default activity found to call.", Toast.LENGTH_SHORT).show();
    	        }
	            return true;
	        case MENU_SEND_MESSAGE:
	            // Send message
	        	String strUri = "smsto:"+strTempPhoneNumber;
    		    Intent smsIntent = new Intent(Intent.ACTION_SENDTO, Uri.parse(strUri));
    		    try {
    		    	startActivity(smsIntent);
    		    } catch (ActivityNotFoundException e) {
    		    	Toast.makeText(getActivity(), "No default activity found to send message.", Toast.LENGTH_SHORT).show();
    		    }
	            return true;
	        // The preference chooses between the system dialer, via ACTION_DIAL with a tel: URI,
	        // and the app's own DialerActivity, which receives the number as an extra.
	        case MENU_SEND_DIAL:
	            // Open dialer and dial phone no
	        	if (mUseStockDialer) {
	        		// Use default stock Android dialer
	        		Intent dialerIntent = new Intent(Intent.ACTION_DIAL);
	        		dialerIntent.setData(Uri.parse("tel:" + strTempPhoneNumber));
	    			try {
	    	            startActivity(dialerIntent);
	    	        } catch (ActivityNotFoundException e) {
	    	        	Toast.makeText(getActivity(), "No default activity found to start dialler.", Toast.LENGTH_SHORT).show();
	    	        }
	        	} else { 
		    		Intent dialerIntent = new Intent(getActivity(), DialerActivity.class);
		    		// Add to bundle
		    		dialerIntent.putExtra("Phone_Number", strTempPhoneNumber);
		    		// Start new activity
		    		try {
		    			startActivity(dialerIntent);
		    		} catch (ActivityNotFoundException e) {
		    			Toast.makeText(getActivity(), "Unable to start dialer.", Toast.LENGTH_SHORT).show();
		    		}
	        	}
	            return true;
	        case MENU_COPY_CLIP:
	            // Copy no to clipboard
	        	String strTempContactInfo = "";
    			// For a named contact the clipboard gets the name and number on two lines;
    			// otherwise it gets the number alone.
    			if (!strTempContactName.isEmpty())
	    			strTempContactInfo = strTempContactName + "\n" + strTempPhoneNumber;
    			else
    				strTempContactInfo = strTempPhoneNumber;
    			
    			CopyToClipboard(getActivity(), strTempContactInfo);
    			Toast.makeText(getActivity(), R.string.copied_to_clip, Toast.LENGTH_SHORT).show();    			
    			
	            return true;
	        case MENU_SEND_NUMBER:
	        	String strTempContactInfo2 = "";
    			if (!strTempContactName.isEmpty())
    				strTempContactInfo2 = strTempContactName + "\n" + strTempPhoneNumber;
    			else
    				strTempContactInfo2 = strTempPhoneNumber;
    			
    			// createChooser always shows a picker of the apps that accept plain text, instead
    			// of using a default app.
    			Intent sharingIntent = new Intent();
	            
    			sharingIntent.setAction(Intent.ACTION_SEND);
    			sharingIntent.putExtra(Intent.EXTRA_TEXT, strTempContactInfo2);
	    	    sharingIntent.setType("text/plain");
	    	    try {
	    	    	startActivity(Intent.createChooser(sharingIntent, getString(R.string.share_call_log)));
	    	    } catch (ActivityNotFoundException e) {
	    	    	Toast.makeText(getActivity(), "No default activity found to share call log.", Toast.LENGTH_SHORT).show();
	    	    }
    	    	    	
	            return true;
	        case MENU_VIEW_CONTACT:
	        	Intent intentViewContact = new Intent(Intent.ACTION_VIEW);
                // The row's contact id is appended to the Contacts content URI to form the URI of
                // that contact.
                Uri uriViewContact = Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_URI, strTempContactId);
                intentViewContact.setData(uriViewContact);
                try {
                	startActivityForResult(intentViewContact, MENU_VIEW_CONTACT);
    	        } catch (ActivityNotFoundException e) {
    	        	Toast.makeText(getActivity(), "No default activity found to view contact.", Toast.LENGTH_SHORT).show();
    	        }
	        	
	        	return true;
	        case MENU_ADD_CONTACT:
	        	// Add contact from call log
	        	Intent intentAddContact = new Intent(Intent.ACTION_INSERT_OR_EDIT);
                // ACTION_INSERT_OR_EDIT lets the user add the number as a new contact or add it to
                // an existing one. The number is filled in as a mobile phone.
                intentAddContact.setType(ContactsContract.Contacts.CONTENT_ITEM_TYPE);
                intentAddContact.putExtra(ContactsContract.Intents.Insert.PHONE, strTempPhoneNumber);
                intentAddContact.putExtra(ContactsContract.Intents.Insert.PHONE_TYPE, ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE);
	            
	            // This extra asks the contacts editor to close and return after saving, so
	            // onActivityResult can refresh the names.
	            intentAddContact.putExtra("finishActivityOnSaveCompleted", true);
	            try {
	            	startActivityForResult(intentAddContact, MENU_ADD_CONTACT);
    	        } catch (ActivityNotFoundException e) {
    	        	Toast.makeText(getActivity(), "No default activity found to add contact.", Toast.LENGTH_SHORT).show();
    	        }
	        	
	            return true;
	        case MENU_DELETE_LOG:
	        	// Delete call log
	        	final String tmpCallLogId = strTmpCallLogId;
    			// The sub-item list and its size are captured now, so the confirmation deletes the
    			// rows that existed when the menu was opened.
    			final int subCallListCount = tmpCallLogSubItemList.size();
    			final ArrayList<String> subCallLogList = tmpCallLogSubItemList;
	        	
	        	AlertDialog.Builder alertDialogBuilder = null;
	  		    if (mAppTheme.contains("Dark"))
	  		    	alertDialogBuilder = new AlertDialog.Builder(getActivity(), R.style.DarkAlertDialogGrayTheme);
	  		    else
	  		    	alertDialogBuilder = new AlertDialog.Builder(getActivity());
				
                alertDialogBuilder.setTitle(R.string.delete);
                alertDialogBuilder
                        .setMessage(R.string.delete_log_message)
                        .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.cancel();
                            }
                        })
                        .setPositiveButton(R.string.delete, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                // Delete call log
                                if (tmpCallLogId.length() > 0) {
                                	try {
                                		// Remove on success
                                		getActivity().getContentResolver().delete(CallLog.Calls.CONTENT_URI, "_id = ?", new String[] {tmpCallLogId});
                                		// The row is removed from the adapter only when the
                                		// provider delete returned without throwing. A permission
                                		// failure leaves it shown.
                                		mCustomAdapter.RemoveChildItem(groupPosition, childPosition);
                                	} catch (SecurityException e) {
                                		Toast.makeText(getActivity(), "Could not delete log item. Permission denied.", Toast.LENGTH_SHORT).show();
                                	}
                                	
                                	
                                	// Delete sub call log item
	                                if (subCallListCount > 0) {
	                                	// Folded sub-items are deleted one by one after the main
	                                	// row. Each permission failure shows a toast, and the loop
	                                	// continues.
	                                	for (int j=0; j<subCallListCount; j++) {
	                                		String tmpSubCallLogId = subCallLogList.get(j);
	                                		if (tmpSubCallLogId.length() > 0) {
	                                			try {
			                                		getActivity().getContentResolver().delete(CallLog.Calls.CONTENT_URI, "_id = ?", new String[] {tmpSubCallLogId});
			                                	} catch (SecurityException e) {
			                                		Toast.makeText(getActivity(), "Could not delete log item. Permission denied.", Toast.LENGTH_SHORT).show();
		                                		}
	                                			
	                                		}
	                                	}
	                                }
	                                // Redraws the list after the removal and the sub-item deletes.
	                                mCustomAdapter.notifyDataSetChanged();
                            	}
                            }
                        });

				// Create alert dialog and show it
				alertDialogBuilder.create().show();
	            
	            return true;
	        // Deletes every log whose number loosely matches the selected one, not only the rows
	        // folded under this entry.
	        case MENU_DELETE_ALL_LOG:
	        	
	        	// Delete all call list per phone number
	        	AlertDialog.Builder singleDeleteBuilder = null;
					if (mAppTheme.contains("Dark"))
						singleDeleteBuilder = new AlertDialog.Builder(getActivity(), R.style.DarkAlertDialogGrayTheme);
		  		    else
		  				singleDeleteBuilder = new AlertDialog.Builder(getActivity());
				
	            	singleDeleteBuilder.setTitle(R.string.delete);
	            	singleDeleteBuilder
	                        .setMessage(R.string.delete_all_logs_message)
	                        .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
	                            public void onClick(DialogInterface dialog, int id) {
	                                dialog.cancel();
	                            }
	                        })
	                        .setPositiveButton(R.string.delete, new DialogInterface.OnClickListener() {
	                            public void onClick(DialogInterface dialog, int id) {
	                            	// The matching rows are found and deleted on a worker thread,
	                            	// using mTempPhoneNumber as set above.
	                            	DeleteCallLogsAsync();
	                            }
	                        });

					// Create alert dialog and show it
	            	singleDeleteBuilder.create().show();
	            
	            return true;
	        // Starts selection mode with the long-pressed row already selected.
	        case MENU_DELETE_MULTIPLE_LOG:
	        	onListItemSelect(group, child);
	        	return true;
	        default:
	            return super.onContextItemSelected(item);
	    }
	}
	
    /**
     * Every result that refreshes the list clears the adapter's cache before notifying, so the
     * rows are drawn again from current data.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    	super.onActivityResult(requestCode, resultCode, data);
    	// Check the request code
    	if (requestCode == MENU_ADD_CONTACT) {
	        // Contact created successfully
	        if (resultCode == Activity.RESULT_OK) {
	            // Refresh cursor adapter so that newly added contact is displayed as contact name
	        	mCustomAdapter.ClearCache();
	        	// After a contact is saved, clearing the cache lets a row that showed only a
	        	// number show the new name.
	        	mCustomAdapter.notifyDataSetChanged();
	        } else if (resultCode == Activity.RESULT_CANCELED) {
	        	// Contact create failed
	        	Toast.makeText(getActivity(), R.string.contact_creation_cancelled, Toast.LENGTH_SHORT).show();
	        } 
	    } else if (requestCode == MENU_VIEW_CONTACT) {
	        // Only RESULT_CANCELED triggers a refresh here, which is the result returned by
	        // backing out of the contact screen.
	        if (resultCode == Activity.RESULT_CANCELED) {
	            // Update contact name from Contacts Provider
	        	mCustomAdapter.ClearCache();
	        	mCustomAdapter.notifyDataSetChanged();
	        }
	    } else if (requestCode == MENU_CALL_LOG_DETAIL) {
    		// The detail screen causes a refresh only when it returns an Intent. A null data
    		// Intent leaves the list as it is.
    		if (data != null) {
            	// Refresh cursor adapter so that any new calls are shown
            	mCustomAdapter.ClearCache();
            	mCustomAdapter.notifyDataSetChanged();
            }
	    }
    } 
    
    // Check if contact exists in contacts database
    @SuppressWarnings("unused")
	private String CheckContactExists(String strContactId) {
    	// Looks up a contact's display name by id. It returns an empty string when no contact has
    	// that id.
    	String name = "";
    	
    	String[] projection = new String[] {
    		    ContactsContract.Contacts._ID,
    		    ContactsContract.Contacts.DISPLAY_NAME,
    		    };
        
        Cursor cursor = getActivity().getContentResolver().query(
        		ContactsContract.Contacts.CONTENT_URI,
        		projection,
        		ContactsContract.Contacts._ID + " = ?",
        		new String[] {strContactId},
                null);
        
        // The query filters on _ID, so at most the first row is read.
        if (cursor.moveToFirst())
        	name = cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME));
        
        // Close the cursor
    	cursor.close();
        
        return name;
    }	
	
	/**
	 * Shows an uncancellable progress dialog and runs the matching and deleting on a new thread,
	 * so scanning the whole call log does not block the UI.
	 */
	private void DeleteCallLogsAsync() {
		// Run deletion on background thread
		final ProgressDialog ringProgressDialog = ProgressDialog.show(getActivity(), getString(R.string.please_wait), getString(R.string.updating_call_logs), true);
        ringProgressDialog.setCancelable(false);
        
        new Thread(new Runnable() {
            public void run() {
            	boolean bResult = true;
                try {
                	// Matching ids are collected before any delete, so the cursor is never read
                	// while rows are being removed.
                	ArrayList<String> callLogList = new ArrayList<String>();
                	
                	String[] projection = new String[] { 
    	            		CallLog.Calls._ID,
    	                    CallLog.Calls.NUMBER};
    	            
    				Cursor cursor = null;
    	                                                    
    				try {
    					// A SecurityException marks failure and skips the scan. If the query
    					// returns a null cursor, the scan throws, and the outer catch also marks
    					// failure.
    					cursor = getActivity().getContentResolver().query(CallLog.Calls.CONTENT_URI, projection, null, null, null);
    					bResult = true;
    				} catch (SecurityException e) {
    					bResult = false;
    				}
    	        
    	            if (bResult) {
    	            	// An empty call log leaves the id list empty, so nothing is deleted and no
    	            	// error is shown.
    	            	if (cursor.moveToFirst()) {
		                	do {
		                		String strTmpCallLogId = cursor.getString(cursor.getColumnIndex(CallLog.Calls._ID));
	    			    		String strPhoneNumber = cursor.getString(cursor.getColumnIndex(CallLog.Calls.NUMBER));
	    			    		// PhoneNumberUtils.compare matches loosely, so the same number
	    			    		// stored with and without separators or a country prefix is still
	    			    		// deleted.
	    			    		if (PhoneNumberUtils.compare(strPhoneNumber, mTempPhoneNumber))
	    			    			// Add to delete call log list
	    			    			callLogList.add(strTmpCallLogId);       			    			    
	    			    	} while (cursor.moveToNext());
    	            	}
		                	
		                // Close the cursor
	    				cursor.close();
    	            }
    	            
                	// Deletes go one id at a time, and the first SecurityException stops the loop.
                	int iCount = callLogList.size();
                	if (iCount > 0) {
                		for (int i=0; i<iCount; i++) {
                			String tmpCallLogId = callLogList.get(i);
                			try {
                				getActivity().getContentResolver().delete(CallLog.Calls.CONTENT_URI, "_id = ?", new String[] {tmpCallLogId});
                			} catch (SecurityException e) {
                				bResult = false;
                				break;
                			}
                		}
                	}
                	
                } catch (Exception e) {
                    bResult = false;
                }
                 
                // Dismissed on both outcomes. A failure then posts a toast to the UI thread
                // through the list view.
                ringProgressDialog.dismiss();
                if (!bResult) {
                    listView1.post(new Runnable() {
                        public void run() {
                            Toast.makeText(getActivity(), "Could not delete log item. Permission denied.", Toast.LENGTH_SHORT).show();
                        }
                    });
                }
            }
        }).start();
		
	}
	
	/**
	 * 0 groups by date and 1 by contact. The choice is stored in preferences, so the next
	 * onCreateView restores it.
	 */
	private void GroupCallLogs(int groupbyOption) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
		// A value other than 0 or 1 changes neither the adapter nor the preference, but the loader
		// is still restarted below.
		if (groupbyOption == 0) {
			mCustomAdapter.SetGroupByDate(true);
			SharedPreferences.Editor editor = prefs.edit();
	        editor.putBoolean("pref_key_groupby_date", true);
	        editor.apply();
		} else if (groupbyOption ==  1) {
			mCustomAdapter.SetGroupByDate(false);
			SharedPreferences.Editor editor = prefs.edit();
	        editor.putBoolean("pref_key_groupby_date", false);
	        editor.apply();
		}
		
		// Restarting the loader runs the query again. onLoadFinished then checks the adapter's
		// flag to choose which builder regroups the rows.
		bViewRefreshed = true;
		
		// Regrouping always goes back to the provider rather than rearranging the lists already
		// loaded.
		LoaderManager loaderMgr = getLoaderManager();
   	  	loaderMgr.restartLoader(LIST_ID, null, this);
	  	    
		
	}
	
	/**
	 * sortByOption is the checked index from the sort dialog: 0 date, 1 duration, 2 contact name.
	 * An index outside that range keeps the current field but still applies the new order.
	 */
	private void SortCallLogs(int sortByOption, String strSortOrder) {
			
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
		
		SharedPreferences.Editor editor = prefs.edit();
		
		if (sortByOption == 0) {
			mSortByField = "DATE";
			editor.putString("pref_key_sort_field", mSortByField);
		} else if (sortByOption == 1) {
			mSortByField = "DURATION";
			editor.putString("pref_key_sort_field", mSortByField);
		} else if (sortByOption == 2) {
			mSortByField = "CACHED_NAME";
			editor.putString("pref_key_sort_field", mSortByField);
		}
		
		// The order is stored even when the field did not change, so the same dialog can just
		// reverse the sort.
		mSortOrder = strSortOrder;
		editor.putString("pref_key_sort_order", mSortOrder);
		editor.apply();
  	  
		bViewRefreshed = true;
		
		LoaderManager loaderMgr = getLoaderManager();
   	  	loaderMgr.restartLoader(LIST_ID, null, this);
	  	    
		
	}
	
	/**
	 * selectedPos is stored without a range check. A value other than 0 to 4 would make every call
	 * type fail the builders' checks and leave the list empty.
	 */
	private void SetViewCallType(int selectedPos) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
		// Store view call type
		mViewCallType = selectedPos;
		SharedPreferences.Editor editor = prefs.edit();
		editor.putInt("pref_key_view_call_type", mViewCallType);
		editor.apply();
		
		bViewRefreshed = true;
		
		// Refresh call logs loader and adapter
		LoaderManager loaderMgr = getLoaderManager();
   	  	loaderMgr.restartLoader(LIST_ID, null, this);
	}
	
	/**
	 * Builds the query from the current sort fields, so any change to them needs restartLoader
	 * rather than initLoader to take effect.
	 */
	@Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // We want these columns, sorted by the selected field and order
		if (id == LIST_ID) {
			// Example: mSortByField DURATION with mSortOrder ASC gives "duration ASC". CACHED_NAME
			// maps to the "name" column, which is the value of CallLog.Calls.CACHED_NAME.
			String strOrderByField = "date DESC";
			
			if (mSortByField.equals("DATE"))
				strOrderByField = "date " + mSortOrder;
			else if (mSortByField.equals("DURATION"))
				strOrderByField = "duration " + mSortOrder;
			else if (mSortByField.equals("CACHED_NAME"))
				strOrderByField = "name " + mSortOrder;
				
			// The query has no selection, so every call log row is returned. The call type filter
			// and the row limit are applied by the list builders, not here.
			String[] projection = new String[] { 
            		CallLog.Calls.CACHED_NAME,
                    CallLog.Calls.NUMBER,
                    CallLog.Calls.DATE,
                    CallLog.Calls.TYPE,
                    CallLog.Calls._ID,
                    CallLog.Calls.DURATION};
            
            // Returns an initialized CursorLoader. This loader queries the call log provider
            return new CursorLoader(
	                getActivity(),                          	// Context object used to connect to the database
	                CallLog.Calls.CONTENT_URI,					// A URI that points to the content provider data
	                projection,                                 // The list of the columns to return for each row
	                null,                                       // No filter
	                null,                                       // Selection parameters
	                strOrderByField);                            // Sort key             
		} else {
			// An invalid id was passed in
            return null;
		}
    }
	
	/**
	 * Each finished load rebuilds both the full lists and the shown lists from scratch, so any
	 * search filter and any selection made before it are dropped.
	 */
	@Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor c) {
		// Nothing to show without a cursor
    	if (c == null)
    		return;
    	
    	// Finish action mode
    	if (mActionMode != null)
			mActionMode.finish();
    	
    	// The search is reset because the rebuilt lists no longer match the old filtered view.
    	if (mSearchView != null) {
			// Reset search view
			mSearchView.setIconified(true);
		    mSearchView.setIconified(true);
		}
    	
    	// An empty cursor clears all four lists below, so the list shows no stale rows.
    	if (c.getCount() > 0) {
			if (bViewRefreshed)
				bViewRefreshed = false;
				
			// The adapter's grouping flag, set from preferences or the Group By dialog, chooses
			// the builder.
			if (mCustomAdapter.GetGroupByDate())
				LoadListFromCursor(c);
			else
			    LoadListFromCursorEx(c);
			
			// The collapse-all preference is applied only to the first load with rows, and is then
			// turned off. Later loads, such as after a sort, expand every group.
			if (mCollapseAllGroups) {
				for (int i=0; i<mCustomAdapter.getGroupCount(); i++) {
	  				listView1.collapseGroup(i);
	  			}
				mCollapseAllGroups = false;
			} else {
			
				// Expand all groups
				for (int i=0; i<mCustomAdapter.getGroupCount(); i++) {
					listView1.expandGroup(i);
				}
			}
			mCustomAdapter.notifyDataSetChanged();
			
    	} else {
    		// The full copies are cleared as well, so a later empty search cannot restore rows
    		// from an older load.
    		listDataHeader.clear();
            listDataChildMap.clear();
    		
    		listDataHeaderOrig.clear();
            listDataChildMapOrig.clear();
            mCustomAdapter.notifyDataSetChanged();
    	}
    }
	
	/**
	 * An empty or null query restores the full lists. Any other query keeps only the rows whose
	 * number or name contains it, ignoring case, and records where the match lies so it can be
	 * highlighted.
	 */
	public void FilterData(String strQuery) {
		listDataHeader.clear();
        listDataChildMap.clear();
		
		// Both branches begin with the shown lists cleared, so the result never mixes with an
		// earlier filter.
		if (strQuery != null && !strQuery.isEmpty()) {
			// The map's size is used as the header count. This holds because each header added by
			// the builders gets exactly one map entry.
			int iGroupCount = listDataChildMapOrig.size();
			
			for (int i=0; i<iGroupCount; i++) {
				String strKey = listDataHeaderOrig.get(i);
				ArrayList<SearchResults> tmpList = listDataChildMapOrig.get(strKey);
				int iChildCount = tmpList.size();
				ArrayList<SearchResults> childList = new ArrayList<SearchResults>();
				boolean isGroupAdded = false;
				for (int j=0; j<iChildCount; j++) {
					SearchResults tmpSearchResults = tmpList.get(j);
					// The number and name are lowercased here, and the query is lowercased at each
					// comparison, so a search for "ann" matches "Ann".
					String strTempPhoneNumber = tmpSearchResults.GetPhoneNumber().toLowerCase();
					String strTempContactName = tmpSearchResults.GetContactName().toLowerCase();
					boolean bIsPhoneNumberMatch = strTempPhoneNumber.contains(strQuery.toLowerCase());
					boolean bIsContactNameMatch = strTempContactName.contains(strQuery.toLowerCase());
					
					// A name match counts only for names longer than one character, as below, so
					// a group is added only for a row that is added to it.
					if ((bIsContactNameMatch && strTempContactName.length() > 1) || bIsPhoneNumberMatch) {
						// The group header is added on the first matching row only, so groups
						// without a match do not appear.
						if (!isGroupAdded) {
							listDataHeader.add(strKey);
							isGroupAdded = true;
						}
						
						// Add to Filtered list
						SearchResults listItem = new SearchResults();
						// A new SearchResults is built for each match, so the filter mode and
						// match positions are set on the new object, not on the entry in the full
						// map.
						listItem.SetCallLogId(tmpSearchResults.GetCallLogId());
						listItem.SetContactId(tmpSearchResults.GetContactId());
						listItem.SetContactName(tmpSearchResults.GetContactName());
						listItem.SetDetail1(tmpSearchResults.GetDetail1());
						listItem.SetDetail2(tmpSearchResults.GetDetail2());
						listItem.SetDetail3(tmpSearchResults.GetDetail3());
						listItem.SetHeading(tmpSearchResults.GetHeading());
						listItem.SetImageSmall(tmpSearchResults.GetImageSmall());
						listItem.SetPhoneNumber(tmpSearchResults.GetPhoneNumber());
						listItem.CopyCallLogSubItemList(tmpSearchResults.GetCallLogSubItemList());
						// Set filter mode
						listItem.SetFilterMode(true);
						if (bIsContactNameMatch && strTempContactName.length() > 1) {
							// The highlight covers the first occurrence of the query in the name.
							// Example: name "anna" with query "nn" gives start 1 and end 3.
							int iStartPos = strTempContactName.indexOf(strQuery.toLowerCase());
							int iEndPos = iStartPos + strQuery.length();
							// Set to highlight matching characters of query
							listItem.SetMatchContactName(true);
							listItem.SetMatchStartPosition(iStartPos);
							listItem.SetMatchEndPosition(iEndPos);
							// Add to filter result list
							childList.add(listItem);
						} else if (bIsPhoneNumberMatch) {
							// A number match is highlighted only when the name did not qualify, so
							// a row matching both is highlighted in its name.
							int iStartPos = strTempPhoneNumber.indexOf(strQuery.toLowerCase());
							int iEndPos = iStartPos + strQuery.length();
							// Set to highlight matching characters of query
							listItem.SetMatchContactName(false);
							listItem.SetMatchStartPosition(iStartPos);
							listItem.SetMatchEndPosition(iEndPos);
							// Add to filtered result list
							childList.add(listItem);
						}
					}
				}
				
				// A group goes into the map only when it has children, which keeps it in step with
				// the header list built above.
				if (childList.size() > 0)
					listDataChildMap.put(strKey, childList);
			}
		} else {
			// The full lists are copied into the shown lists again. They are the same
			// SearchResults objects, without filter flags.
			listDataHeader.addAll(listDataHeaderOrig);
			listDataChildMap.putAll(listDataChildMapOrig);	
		}
		
		// Refresh list
		mCustomAdapter.notifyDataSetChanged();
		
		// Expand all groups
		for (int i=0; i<mCustomAdapter.getGroupCount(); i++) {
			// Every group is expanded after filtering, so the matches are visible without opening
			// groups.
			listView1.expandGroup(i);
		}
		
	}

	/**
	 * Builds day groups. A row whose number matches the previous row's, and whose entry is the
	 * last one in the current day group, is folded into that entry as a sub-item instead of
	 * becoming a new row.
	 */
	private void LoadListFromCursor(Cursor cursor) {
		int iMaxRecordCount = 100;
		
		// The limit comes from the preference string: "200" gives 200, "500" gives 500, and "100"
		// or any other string leaves 100.
		if (!mAllCallsMaxRecords.equals("100") && mAllCallsMaxRecords.equals("200"))
			iMaxRecordCount = 200;
		if (mAllCallsMaxRecords.equals("500"))
			iMaxRecordCount = 500;
		// Counts only the rows that pass the call type filter, including folded ones. Filtered-out
		// rows do not count, so the loop may read the whole cursor.
		int iRecordCount = 0;
		
		boolean isListViewCreated = false;
		// Set initial prev date/contact variable
		String tmpPrevDateContact = "";
		// Initialize new list
		ArrayList<SearchResults> list = null;
		SearchResults results=null;
		String strPrevPhoneNo = "";
		String strDate = "";
		boolean bIsDateMatched = false;
		
		// Clear existing lists
		listDataHeader.clear();
        listDataChildMap.clear();
		
        if (mSearchView != null) {
			// Reset search view
			mSearchView.setIconified(true);
		    mSearchView.setIconified(true);
		}
        
		// Clear existing lists
		listDataHeaderOrig.clear();
        listDataChildMapOrig.clear();
        
        // Get today's date and yesterday's date
        Calendar cal = Calendar.getInstance();
        // The date is formatted as day, full month name and year, then uppercased. The day labels
        // are compared in this form, so every date string must be formatted the same way.
        SimpleDateFormat sdfDate = new SimpleDateFormat("dd-MMMM-yyyy");
        String strTodayDate = sdfDate.format(cal.getTime()).toUpperCase();
        cal.add(Calendar.DATE, -1);
        // The calendar is moved back one day from the current time to get yesterday's date in the
        // same format.
        String strYesterdayDate = sdfDate.format(cal.getTime()).toUpperCase();
		
		SimpleDateFormat sdfDate2 = new SimpleDateFormat("dd-MMMM-yyyy");
   		SimpleDateFormat sdfTime = new SimpleDateFormat("hh:mm a");
   		
		if (cursor.moveToFirst()) {
	        do {
	           // Get the field values
	           String name = cursor.getString(cursor.getColumnIndex(CallLog.Calls.CACHED_NAME));
	           // A missing cached name becomes an empty string, which the menus and filter treat
	           // as "no contact".
	           if (name == null || name.isEmpty())
	           	name = "";
	           
	           String dialNumber = cursor.getString(cursor.getColumnIndex(CallLog.Calls.NUMBER));
	           // A missing number is replaced by the no-number label. The swipe, click and menu
	           // paths look for this label to block actions on the row.
	           if (dialNumber == null || dialNumber.isEmpty())
	           	dialNumber = getString(R.string.no_number);
	           
	           // Check if private number
	           if (dialNumber != null && !dialNumber.isEmpty() && dialNumber.substring(0, 1).equals("-"))
	        	   dialNumber = getString(R.string.private_number);
	           
	           boolean bIsSamePhoneNo = false;
	           // The comparison runs only when there is a previous number and the current number
	           // is real, so label rows never fold together.
	           if (!strPrevPhoneNo.isEmpty() && !dialNumber.equals(getString(R.string.no_number)) && !dialNumber.equals(getString(R.string.private_number))) {
	        	   // Check phone numbers are same
	        	   bIsSamePhoneNo = PhoneNumberUtils.compare(strPrevPhoneNo, dialNumber);
	           }
	           
	           // Set prev phone no when the number changes
	           if (!bIsSamePhoneNo)
	        	   strPrevPhoneNo = dialNumber;
	           
	           // The DATE column holds epoch milliseconds as a string, which is parsed into a Date
	           // for the time and day labels.
	           String strRawDate = cursor.getString(cursor.getColumnIndex(CallLog.Calls.DATE));
	           Date callDate = new Date(Long.parseLong(strRawDate));
	           
	           String strTime = sdfTime.format(callDate);
	           
	           String strCallLogId = cursor.getString(cursor.getColumnIndex(CallLog.Calls._ID));
	           
	           int iDuration = cursor.getInt(cursor.getColumnIndex(CallLog.Calls.DURATION));
	           
	           // Set detail 3 based upon call type
	           int iCallType = cursor.getInt(cursor.getColumnIndex(CallLog.Calls.TYPE));
	           
	           // The same type and view-mode check is repeated in the switch below. Rows that fail
	           // it change no group, but they still update the previous number above.
	           boolean bValidCall = false;
	           // Check whether to include call log in list based upon selection
	           switch (iCallType) {
	           case CallLog.Calls.MISSED_TYPE:
	        	   if (mViewCallType == 0 || mViewCallType ==1)
	        		   bValidCall = true;
	        	   break;
	       	   case CallLog.Calls.INCOMING_TYPE:
	       		   if (mViewCallType == 0 || mViewCallType ==3)
	       			   bValidCall = true;
	       		   break;
	           case CallLog.Calls.OUTGOING_TYPE:
	        	   if (mViewCallType == 0 || mViewCallType ==2)
	        		   bValidCall = true;
	        	   break;
	           case CallLog.Calls.REJECTED_TYPE:
	        	   if (mViewCallType == 0 || mViewCallType ==4)
	        		   bValidCall = true;
	        	   break;
	           }
	           	           
	           if (bValidCall) {
	        	   strDate = sdfDate2.format(new Date(Long.parseLong(strRawDate))).toUpperCase();
	        	   
	        	   // Example: a call today gets the today label as its group key. A call made two
	        	   // days earlier keeps its formatted date as the key.
	        	   String strFormattedDate = strDate;
	        	   
	        	   // Try showing today and yesterday instead showing date
	        	   if (strFormattedDate.equals(strTodayDate))
	        		   strFormattedDate = getString(R.string.today);
	        	   else if (strFormattedDate.equals(strYesterdayDate))
	        		   strFormattedDate = getString(R.string.yesterday);
	        	   
	        	   // The first row that passes creates the first group. Later rows reuse an
	        	   // existing group with the same key, even when the sort order has put them
	        	   // apart.
	        	   if (tmpPrevDateContact.length() == 0) {
	        		   if (strDate.equals(strTodayDate))
	        			   strDate = getString(R.string.today);
	        		   else if (strDate.equals(strYesterdayDate))
	        			   strDate = getString(R.string.yesterday);
	        		   
	        		   // Add first date/contact
	        		   tmpPrevDateContact = strDate;
	        		   listDataHeaderOrig.add(strDate);
	        		   // Create new group for first row
	        		   list = new ArrayList<SearchResults>();
	        		   // Add to map
	        		   listDataChildMapOrig.put(strDate, list);
	        	   } else if (tmpPrevDateContact.length() > 0) {
	        		   // Check date/contact name changes
	        		   strDate = strFormattedDate;
	        		   // Group lookup is by header text, so all of one day's calls share one group
	        		   // whatever the sort order.
	        		   bIsDateMatched = listDataHeaderOrig.contains(strDate);
	        		   if (bIsDateMatched)
	        			   // Use existing group
	        			   list = listDataChildMapOrig.get(strDate);
	        		   else {
	        			   // Add next date
	        			   tmpPrevDateContact = strDate;
	        			   listDataHeaderOrig.add(strDate);
	        			   // Create new group
	        			   list = new ArrayList<SearchResults>();
	        			   // Add to map
	        			   listDataChildMapOrig.put(strDate, list);
	        		   }
	        	   }
	        	   // A row is folded only into the previous entry of its own day's group
	        	   bIsDateMatched = list.contains(results);
	        	   
	        	   // Check call type
	        	   switch (iCallType) {
		           case CallLog.Calls.MISSED_TYPE:
		        	   if (mViewCallType == 0 || mViewCallType ==1) {
		        		   // Example, newest first: a missed call from A today, an incoming call
		        		   // from A today, a call from B today, then a call from A yesterday. The
		        		   // second row is folded into the first row's entry, with its type
		        		   // ignored. B and yesterday's A each get a new entry.
		        		   if (bIsDateMatched && bIsSamePhoneNo) {
		        			   if (results != null)
		        				   results.AddCallLogSubItem(strCallLogId);
		        		   } else {
			        		   // The folded rows' ids are recorded with AddCallLogSubItem. The
			        		   // delete paths delete each id from GetCallLogSubItemList as well as
			        		   // the entry's own id.
			        		   results = new SearchResults();
				        	   results.SetContactName(name);
				               results.SetPhoneNumber(dialNumber);
				               results.SetCallLogId(strCallLogId);
				               results.SetDetail2(strTime);
				               results.SetDetail3("Missed");
				               results.SetImageSmall(R.drawable.ic_call_missed_red_500_24dp);
				               // Add to the list
				               list.add(results);
		        		   }
			               // Increment record count
			            	iRecordCount++;
		        	   }
		        	   break;
		       	   case CallLog.Calls.INCOMING_TYPE:
		       		   if (mViewCallType == 0 || mViewCallType ==3) {
		       			   if (bIsDateMatched && bIsSamePhoneNo) {
		       				   if (results != null)
		       					   results.AddCallLogSubItem(strCallLogId);
		       			   } else {
			       			   results = new SearchResults();
			            	   results.SetContactName(name);
				               results.SetPhoneNumber(dialNumber);
				               results.SetCallLogId(strCallLogId);
				               results.SetDetail2(strTime);
				               // A received call of zero duration is shown as "Cancelled"; any
				               // other duration is shown in HH:MM:SS form.
				               if (iDuration == 0)
				            	   results.SetDetail3("Cancelled");
				               else
				            	   results.SetDetail3(getDurationString(iDuration));
				               results.SetImageSmall(R.drawable.ic_call_received_green_500_24dp);
				               // Add to the list
				               list.add(results);
		       			   }
			               // Increment record count
			            	iRecordCount++;
		       		   }
		        	   break;
		           case CallLog.Calls.OUTGOING_TYPE:
		        	   if (mViewCallType == 0 || mViewCallType ==2) {
		        		   if (bIsDateMatched && bIsSamePhoneNo) {
		        			   if (results != null)
		        				   results.AddCallLogSubItem(strCallLogId);
		        		   } else {
			        		   results = new SearchResults();
				        	   results.SetContactName(name);
				               results.SetPhoneNumber(dialNumber);
				               results.SetCallLogId(strCallLogId);
				               results.SetDetail2(strTime);
				               if (iDuration == 0)
					            	   results.SetDetail3("Cancelled");
					               else
					            	   results.SetDetail3(getDurationString(iDuration));
				               results.SetImageSmall(R.drawable.ic_call_made_blue_500_24dp);
				               // Add to the list
				               list.add(results);
		        		   }
			               // Increment record count
			            	iRecordCount++;
		        	   }
		        	   break;
		           case CallLog.Calls.REJECTED_TYPE:
		        	   if (mViewCallType == 0 || mViewCallType ==4) {
		        		   if (bIsDateMatched && bIsSamePhoneNo) {
		        			   if (results != null)
		        				   results.AddCallLogSubItem(strCallLogId);
		        		   } else {
			        		   results = new SearchResults();
				        	   results.SetContactName(name);
				               results.SetPhoneNumber(dialNumber);
				               results.SetCallLogId(strCallLogId);
				               results.SetDetail2(strTime);
				               results.SetDetail3("Rejected");
				               results.SetImageSmall(R.drawable.ic_call_rejected_red_500_24dp);
				               // Add to the list
				               list.add(results);
		        		   }
			               // Increment record count
			            	iRecordCount++;
		        	   }
		        	   break;
	        	   }
	           }

	           // Check record count
	           if (iRecordCount < iMaxRecordCount) {
	        	   // The loop stops when the row limit is reached or the cursor runs out. With the
	        	   // limit at 100, the hundredth counted row ends the loop.
	        	   if (!cursor.moveToNext())
	        		   break;
	           } else
	        	   // Exit loop
	        	   break;
	        } while (true);
	    }
		// The shown lists are filled only when at least one group was built, so an empty result
		// leaves them cleared.
		if (listDataHeaderOrig.size()> 0)
			isListViewCreated = true;
		
		if (isListViewCreated) {
			// Add orig list to to display list
			listDataHeader.addAll(listDataHeaderOrig);
			listDataChildMap.putAll(listDataChildMapOrig);	
		}
	}
	
	/**
	 * Builds contact groups keyed by the cached name, or by the number when there is no name.
	 * Nothing is folded, every row keeps its own date in detail 1, and rows with no number or a
	 * private number are left out entirely.
	 */
	private void LoadListFromCursorEx(Cursor cursor) {
		int iMaxRecordCount = 100;
		
		// This uses the same limit mapping as the day-grouped builder: "200" gives 200, "500"
		// gives 500, and any other string gives 100.
		if (!mAllCallsMaxRecords.equals("100") && mAllCallsMaxRecords.equals("200"))
			iMaxRecordCount = 200;
		if (mAllCallsMaxRecords.equals("500"))
			iMaxRecordCount = 500;
		int iRecordCount = 0;
		
		boolean isListViewCreated = false;
		// Set initial prev date/contact variable
		String tmpPrevDateContact = "";
		// Initialize new list
		ArrayList<SearchResults> list = null;
		
		// Clear existing lists
		listDataHeader.clear();
        listDataChildMap.clear();
		
        if (mSearchView != null) {
			// Reset search view
			mSearchView.setIconified(true);
		    mSearchView.setIconified(true);
		}
        
		// Clear existing lists
		listDataHeaderOrig.clear();
        listDataChildMapOrig.clear();
        
		SimpleDateFormat sdfDate2 = new SimpleDateFormat("dd-MMMM-yyyy");
    	SimpleDateFormat sdfTime = new SimpleDateFormat("hh:mm a");
    	// Reset for each row, so a private number in one row cannot hide the next row.
    	SearchResults results;
    	boolean bIsPrivateNumber = false;
    	
		if (cursor.moveToFirst()) {
	        do {
	           
	        	boolean bValidCall = false;
	        	
	 	        // Get the field values
	 	        String name = cursor.getString(cursor.getColumnIndex(CallLog.Calls.CACHED_NAME));
	 	        String dialNumber = cursor.getString(cursor.getColumnIndex(CallLog.Calls.NUMBER));
	 	        String strRawDate = cursor.getString(cursor.getColumnIndex(CallLog.Calls.DATE));
	 	        String strCallLogId = cursor.getString(cursor.getColumnIndex(CallLog.Calls._ID));
	 	        int iDuration = cursor.getInt(cursor.getColumnIndex(CallLog.Calls.DURATION));
	 	        int iCallType = cursor.getInt(cursor.getColumnIndex(CallLog.Calls.TYPE));
	 	        // The day is formatted for every row, whether or not it passes the filters,
	 	        // because each entry shows its own date.
	 	        String strDate = sdfDate2.format(new Date(Long.parseLong(strRawDate))).toUpperCase();
	 	        String strTime = sdfTime.format(new Date(Long.parseLong(strRawDate)));
	 	        // A number starting with "-" is treated as private, matching the check in
	 	        // LoadListFromCursor.
	 	        bIsPrivateNumber = false;
	 	        
	 	        // Private numbers start with "-"
	 	        if ((dialNumber != null) && !dialNumber.isEmpty() && dialNumber.substring(0, 1).equals("-"))
	 	         	bIsPrivateNumber = true;
	           
	 	       // Rows without a real number are dropped here, so they do not count toward the row
	 	       // limit.
	 	       if ((dialNumber != null) && !dialNumber.isEmpty() && !bIsPrivateNumber) {
	 	           // Check call type
	 	    	   switch (iCallType) {
	 	           case CallLog.Calls.MISSED_TYPE:
	 	        	   if (mViewCallType == 0 || mViewCallType == 1)
	 	        		   bValidCall = true;
	 	        	   break;
	 	       	   case CallLog.Calls.INCOMING_TYPE:
	 	       		   if (mViewCallType == 0 || mViewCallType == 3)
	 	       			   bValidCall = true;
	 	       		   break;
	 	           case CallLog.Calls.OUTGOING_TYPE:
	 	        	   if (mViewCallType == 0 || mViewCallType == 2)
	 	        		   bValidCall = true;
	 	        	   break;
	 	           case CallLog.Calls.REJECTED_TYPE:
	 	        	   if (mViewCallType == 0 || mViewCallType == 4)
	 	        		   bValidCall = true;
	 	        	   break;
	 	           }
	 	           
	 	           if (bValidCall) {
			           // Example: a call from "Ann" and a later call from the unnamed number of
			           // another contact give two groups, "Ann" and that number. Later calls from
			           // either join the existing group.
			           if (tmpPrevDateContact.length() == 0) {
			        	   // Add first date/contact
			        	   if (name != null && !name.isEmpty())
			        		   tmpPrevDateContact = name;
			        	   else 
			        		   tmpPrevDateContact = dialNumber;
			        	   
			        	   listDataHeaderOrig.add(tmpPrevDateContact);
			        	   // Add to map
			        	   list = new ArrayList<SearchResults>();
			        	   listDataChildMapOrig.put(tmpPrevDateContact, list);
	 				  	   
			           } else if (tmpPrevDateContact.length() > 0) {
			        	   // Check date/contact name changes
			        	   String strGroupName;
			        	   if (name != null && !name.isEmpty())
			        		   strGroupName = name;
			        	   else
			        		   strGroupName = dialNumber;
			        	   
			        	   // Group keys are compared as exact strings, so one contact's number
			        	   // written in two ways makes two groups when no name is cached.
			        	   if (listDataHeaderOrig.contains(strGroupName)) {
			        		   // Use existing group
			        		   list = listDataChildMapOrig.get(strGroupName);
			        	   } else {
			        		   // Add next contact
			        		   tmpPrevDateContact = strGroupName;
			        		   listDataHeaderOrig.add(tmpPrevDateContact);
			        		   // Create new group
			        		   list = new ArrayList<SearchResults>();
			        		   // Add to map
			        		   listDataChildMapOrig.put(tmpPrevDateContact, list);
			        	   }
			           }
			           
			           // The name is normalised only after the group key is chosen, so unnamed
			           // rows are grouped by number but store an empty contact name.
			           if (name == null || name.isEmpty())
			           	  name = "";
			           
			           switch (iCallType) {
			           case CallLog.Calls.MISSED_TYPE:
			        	   if (mViewCallType == 0 || mViewCallType == 1) {
				        	   // The type check is repeated inside each case. Only rows that pass
				        	   // it are added and counted.
				        	   results = new SearchResults();
				        	   results.SetContactName(name);
				               results.SetPhoneNumber(dialNumber);
				               results.SetCallLogId(strCallLogId);
				               results.SetDetail1(strDate);
				               results.SetDetail2(strTime);
				               results.SetDetail3("Missed");
				               results.SetImageSmall(R.drawable.ic_call_missed_red_500_24dp);
				               // Add to the list
				               list.add(results);
				        	   
				               // Increment record count
				            	iRecordCount++;
			        	   }
			        	   break;
			       	   case CallLog.Calls.INCOMING_TYPE:
			       		   if (mViewCallType == 0 || mViewCallType == 3) {
				       			   results = new SearchResults();
				            	   results.SetContactName(name);
					               results.SetPhoneNumber(dialNumber);
					               results.SetCallLogId(strCallLogId);
					               results.SetDetail1(strDate);
					               results.SetDetail2(strTime);
					               if (iDuration == 0)
					            	   results.SetDetail3("Cancelled");
					               else
					            	   results.SetDetail3(getDurationString(iDuration));
					               results.SetImageSmall(R.drawable.ic_call_received_green_500_24dp);
					               // Add to the list
					               list.add(results);
					               
					               // Increment record count
					            	iRecordCount++;
			       		   }
			        	   break;
			           case CallLog.Calls.OUTGOING_TYPE:
			        	   if (mViewCallType == 0 || mViewCallType == 2) {
			        		   results = new SearchResults();
				        	   results.SetContactName(name);
				               results.SetPhoneNumber(dialNumber);
				               results.SetCallLogId(strCallLogId);
				               results.SetDetail1(strDate);
				               results.SetDetail2(strTime);
				               if (iDuration == 0)
					            	   results.SetDetail3("Cancelled");
					               else
					            	   results.SetDetail3(getDurationString(iDuration));
				               results.SetImageSmall(R.drawable.ic_call_made_blue_500_24dp);
				               // Add to the list
				               list.add(results);
				      	
				               // Increment record count
				            	iRecordCount++;
			        	   }
			        	   break;
			           case CallLog.Calls.REJECTED_TYPE:
			        	   if (mViewCallType == 0 || mViewCallType == 4) {
			        		   results = new SearchResults();
				        	   results.SetContactName(name);
				               results.SetPhoneNumber(dialNumber);
				               results.SetCallLogId(strCallLogId);
				               results.SetDetail1(strDate);
				               results.SetDetail2(strTime);
				               results.SetDetail3("Rejected");
				               results.SetImageSmall(R.drawable.ic_call_rejected_red_500_24dp);
				               // Add to the list
				               list.add(results);
	
				      	   		// Increment record count
				            	iRecordCount++;
			        	   }
			        	   break;
			           }
	 	           }
	 	       }
	           
	           // Check record count
	           if (iRecordCount < iMaxRecordCount) {
	        	   if (!cursor.moveToNext())
	        		   break;
	           } else
	        	   break;
	        } while (true);
	    }
		// As in the day builder, the shown lists are filled from the full copy only when a group
		// exists.
		if (listDataHeaderOrig.size()> 0)
			isListViewCreated = true;
		
		if (isListViewCreated) {
			// Add orig list to to display list
			listDataHeader.addAll(listDataHeaderOrig);
			listDataChildMap.putAll(listDataChildMapOrig);	
		}
	}
	
	/**
	 * Splits a count of seconds into hours, minutes and seconds. Example: 3725 seconds gives 1, 2
	 * and 5, shown as "01:02:05".
	 */
	private String getDurationString(int totalSeconds){
		int hours = totalSeconds / 3600;
		int minutes = (totalSeconds % 3600) / 60;
		int seconds = totalSeconds % 60;

		return twoDigitString(hours) + ":" + twoDigitString(minutes)
				+ ":" + twoDigitString(seconds);
		}

	
	/**
	 * Pads single digits with a leading zero: 0 gives "00" and 7 gives "07". Values of 10 or more
	 * are returned as they are, so 125 hours gives "125".
	 */
	private String twoDigitString(int number) {

	    if (number == 0) {
	        return "00";
	    }

	    // Integer division by 10 is 0 only for values from -9 to 9, so only those get the leading
	    // zero.
	    if (number / 10 == 0) {
	        return "0" + number;
	    }

	    return String.valueOf(number);
	}
	
	/**
	 * Counts the call log rows of one type for the delete confirmation. Type 0 means no filter, so
	 * every row is counted.
	 */
	private int GetCallCount(int queryType) {
		boolean bIsSuccess = true;
		Cursor cursor = null;
		String[] projection = new String[] {CallLog.Calls._ID};
		
		// The type is passed as a selection argument, not joined into the SQL.
		if (queryType != 0) {
			String strQueryType = String.valueOf(queryType);
			try {
				cursor = getActivity().getContentResolver().query(CallLog.Calls.CONTENT_URI, projection, CallLog.Calls.TYPE + " = ?", new String[] {strQueryType}, null);
			} catch (SecurityException e) {
				bIsSuccess = false;
			}
				
		} else {
			try {
				cursor = getActivity().getContentResolver().query(CallLog.Calls.CONTENT_URI, projection, null, null, null);
			} catch (SecurityException e) {
				bIsSuccess = false;
			}
		}
		
		// A permission failure or a null cursor gives 0, so the confirmation then offers to delete
		// 0 logs.
		if (bIsSuccess && cursor != null) {
    		int iResult = cursor.getCount();
    		// Close the cursor
    		cursor.close();
    		return iResult;
    	} else
    		return 0;
	}
	
	/**
	 * iWhereToDelete follows the category dialog: 0 missed, 1 dialed, 2 received, 3 rejected, 4
	 * all. Each branch toasts the number of rows the provider reports deleted.
	 */
	private void DeleteLogs(int iWhereToDelete) {
		bViewRefreshed = true;
		
		if (iWhereToDelete == 0) {
			// Delete Missed Calls
			int iNoOfRowsDeleted = 0;
			String strTypeId = String.valueOf(CallLog.Calls.MISSED_TYPE);
			try {
				// A SecurityException is treated as zero rows deleted, so the toast reports 0
				// instead of an error.
				iNoOfRowsDeleted = getActivity().getContentResolver().delete(CallLog.Calls.CONTENT_URI, CallLog.Calls.TYPE + " = ?", new String[] {strTypeId});
			} catch (SecurityException e) {
				iNoOfRowsDeleted = 0;
			}
			String strResult = String.valueOf(iNoOfRowsDeleted) + " " + getString(R.string.missed_calls) + " " + getString(R.string.deleted) + ".";
			Toast.makeText(getActivity(), strResult, Toast.LENGTH_SHORT).show();
			// This redraws only the rows already held. Any rebuild of the lists comes from the
			// loader delivering a new cursor to onLoadFinished.
			if (iNoOfRowsDeleted > 0)
				 mCustomAdapter.notifyDataSetChanged(); 
		} else if (iWhereToDelete == 1) {
			// Delete Dialed Calls
			int iNoOfRowsDeleted = 0;
			String strTypeId = String.valueOf(CallLog.Calls.OUTGOING_TYPE);
			try {
				iNoOfRowsDeleted = getActivity().getContentResolver().delete(CallLog.Calls.CONTENT_URI, CallLog.Calls.TYPE + " = ?", new String[] {strTypeId});
			} catch (SecurityException e) {
				iNoOfRowsDeleted = 0;
			}
			String strResult = String.valueOf(iNoOfRowsDeleted) + " " + getString(R.string.dialed_calls) + " " + getString(R.string.deleted) + ".";
			Toast.makeText(getActivity(), strResult, Toast.LENGTH_SHORT).show();
			if (iNoOfRowsDeleted > 0)
				 mCustomAdapter.notifyDataSetChanged(); 
		} else if (iWhereToDelete == 2) {
			// Delete Received Calls
			int iNoOfRowsDeleted = 0;
			String strTypeId = String.valueOf(CallLog.Calls.INCOMING_TYPE);
			try {
				iNoOfRowsDeleted = getActivity().getContentResolver().delete(CallLog.Calls.CONTENT_URI, CallLog.Calls.TYPE + " = ?", new String[] {strTypeId});
			} catch (SecurityException e) {
				iNoOfRowsDeleted = 0;
			}
			String strResult = String.valueOf(iNoOfRowsDeleted) + " " + getString(R.string.received_calls) + " " + getString(R.string.deleted) + ".";
			Toast.makeText(getActivity(), strResult, Toast.LENGTH_SHORT).show();
			if (iNoOfRowsDeleted > 0)
				 mCustomAdapter.notifyDataSetChanged(); 
		} else if (iWhereToDelete == 3) {
			// Delete Rejected Calls
			int iNoOfRowsDeleted = 0;
			String strTypeId = String.valueOf(CallLog.Calls.REJECTED_TYPE);
			try {
				iNoOfRowsDeleted = getActivity().getContentResolver().delete(CallLog.Calls.CONTENT_URI, CallLog.Calls.TYPE + " = ?", new String[] {strTypeId});
			} catch (SecurityException e) {
				iNoOfRowsDeleted = 0;
			}
			String strResult = String.valueOf(iNoOfRowsDeleted) + " " + getString(R.string.rejected_calls) + " " + getString(R.string.deleted) + ".";
			Toast.makeText(getActivity(), strResult, Toast.LENGTH_SHORT).show();
		} else if (iWhereToDelete == 4) {
			// Delete All Calls
			int iNoOfRowsDeleted = 0;
			try {
				// A null selection deletes every row in the call log.
				iNoOfRowsDeleted = getActivity().getContentResolver().delete(CallLog.Calls.CONTENT_URI, null, null);
			} catch (SecurityException e) {
				iNoOfRowsDeleted = 0;
			}
			String strResult = String.valueOf(iNoOfRowsDeleted) + " " + getString(R.string.logs) + " " + getString(R.string.deleted) + ".";
			Toast.makeText(getActivity(), strResult, Toast.LENGTH_SHORT).show();
			// After a full delete the shown lists are cleared directly, so the list is empty
			// straight away.
			if (iNoOfRowsDeleted > 0) {
				// Clear lists
                listDataHeader.clear();
                listDataChildMap.clear();
				// Refresh list
				mCustomAdapter.notifyDataSetChanged();
			}
		}
	}
	
    /**
     * Returns false if getting the clipboard service or setting the clip throws, so callers can
     * tell the copy did not happen.
     */
    public boolean CopyToClipboard(Context context, String text) {
        try {
            android.content.ClipboardManager clipboard =
                    (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
            // The first argument is a label describing the clip, not part of the copied text.
            ClipData clip = ClipData.newPlainText("bshCallLogsPro_Clip", text);
            clipboard.setPrimaryClip(clip);
            return true;
        }
        catch(Exception e) {
            return false;
        }
    }

	/**
	 * The builders copy each value out of the cursor into their own lists, so nothing here holds
	 * the cursor that the loader releases.
	 */
	@Override
    public void onLoaderReset(Loader<Cursor> loader) {
    }
    
}
