/*
 * Shows the call log entries for one phone number, taken from the fragment arguments, in a list,
 * and lets the user delete one entry or all entries for that number from a long-press context
 * menu. onCreateView reads the number, fills callDetailsList by querying the system call log and
 * keeping rows whose number matches through PhoneNumberUtils.compare, and binds that list to a
 * CallLogHistoryBaseAdapter. Deleting one entry runs on the UI thread and then drops the row from
 * the adapter by position. Deleting all entries empties the adapter first, then deletes the
 * matching provider rows on a worker thread behind a progress dialog, and reloads the list if that
 * fails. The number, list and adapter fields are shared by all these paths, so onCreateView must
 * run before any of them.
 */
package com.hcl.balajishankar.bshcalllogspro;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.CallLog;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.telephony.PhoneNumberUtils;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

public class CallLogsHistoryFragment extends Fragment {
    /**
     * Ids given to menu.add and matched in onContextItemSelected to tell which of the two context
     * menu entries was chosen.
     */
    final int MENU_DELETE_LOG = 500;
    final int MENU_DELETE_ALL_LOG = 501;
    private ListView listView1;
    /**
     * Rows shown by the adapter; RefreshHistory clears and refills this same instance rather than
     * replacing it, then notifies the adapter that was built with it.
     */
    private ArrayList<SearchResults> callDetailsList;
    private CallLogHistoryBaseAdapter customAdapter;
    /**
     * Number the fragment is about; it filters both the list load and the bulk deletion on the
     * worker thread.
     */
    private String sContactPhone;

    public CallLogsHistoryFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View fragmentView = inflater.inflate(R.layout.call_log_history_fragment, container, false);

        // The arguments must be set before the fragment is shown; getArguments() returns null
        // otherwise and this call throws.
        sContactPhone = getArguments().getString("Phone_Number");
        listView1 = (ListView) fragmentView.findViewById(R.id.lvCallData);

        // Registering the list makes a long press on a row open the menu built in
        // onCreateContextMenu, with an AdapterContextMenuInfo carrying that row's position.
        registerForContextMenu(listView1);

        callDetailsList = new ArrayList<SearchResults>();
        // The list is filled before the adapter is built, so the first layout shows the matching
        // entries without a notify call.
        LoadCallsListDetail(sContactPhone);
        customAdapter = new CallLogHistoryBaseAdapter(getActivity(), callDetailsList);
        listView1.setAdapter(customAdapter);

        return fragmentView;
    }

    /**
     * Reloads from the provider because LoadCallsListDetail only appends; runs on the UI thread,
     * and is posted there after a failed bulk deletion.
     */
    public void RefreshHistory() {
        callDetailsList.clear();
        LoadCallsListDetail(sContactPhone);
        customAdapter.notifyDataSetChanged();
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        menu.add(0, MENU_DELETE_LOG, 0, R.string.delete_log);
        menu.add(0, MENU_DELETE_ALL_LOG, 0, R.string.delete_logs_selected_number);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
        SearchResults results = (SearchResults) customAdapter.getItem(info.position);
        // The provider _ID and position are copied into finals because the dialog callbacks run
        // later, after the user confirms.
        final String tmpCallLogId = results.GetCallLogId();
        final int tmpPosition = info.position;

        switch (item.getItemId()) {
            case MENU_DELETE_LOG:
                AlertDialog.Builder alertDialog = new AlertDialog.Builder(getActivity());
                alertDialog.setTitle(R.string.delete);
                alertDialog.setMessage(R.string.delete_log_message);
                alertDialog.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                    }
                });
                alertDialog.setPositiveButton(R.string.delete, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // An empty id skips the deletion and the dialog just closes.
                        if (tmpCallLogId.length() > 0) {
                            try {
                                // Deletes the one provider row with this _ID; the row leaves the
                                // adapter only after this returns, so a denied permission keeps
                                // the list as it was and shows a toast instead.
                                getActivity().getContentResolver().delete(CallLog.Calls.CONTENT_URI, CallLog.Calls._ID + " = ?", new String[]{tmpCallLogId});
                                // Uses the position captured when the menu opened, which still
                                // points at the same row because nothing else changes the list
                                // while the dialog is up.
                                customAdapter.RemoveItem(tmpPosition);
                                customAdapter.notifyDataSetChanged();
                            } catch (SecurityException secEx) {
                                Toast.makeText(getActivity(), "Could not delete log item. Permission denied.", Toast.LENGTH_SHORT).show();
                            }
                        }
                    }
                });
                alertDialog.create().show();

                return true;
            case MENU_DELETE_ALL_LOG:
                AlertDialog.Builder alertDialogAll = new AlertDialog.Builder(getActivity());
                alertDialogAll.setTitle(R.string.delete);
                alertDialogAll.setMessage(R.string.delete_all_logs_message);
                alertDialogAll.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                    }
                });
                alertDialogAll.setPositiveButton(R.string.delete, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The list is emptied at once, before the provider deletion runs on a
                        // background thread. If that deletion fails, the list is loaded again.
                        customAdapter.RemoveAllItems();
                        customAdapter.notifyDataSetChanged();
                        DeleteCallLogsAsync();
                    }
                });
                alertDialogAll.create().show();

                return true;
        }
        return super.onContextItemSelected(item);
    }

    /**
     * Appends, never clears: callers clear callDetailsList first. Walks every call log row in the
     * provider's default order and adds one SearchResults per row whose number matches
     * currentNumber. Missed, outgoing, incoming and rejected calls become rows, each with its own
     * icon and detail text; rows of any other type are skipped.
     */
    private void LoadCallsListDetail(String currentNumber) {
        String date;
        String number;
        int callType;
        int totalDuration;
        String callDuration;

        String[] strFields = {
                CallLog.Calls._ID,
                CallLog.Calls.NUMBER,
                CallLog.Calls.DURATION,
                CallLog.Calls.DATE,
                CallLog.Calls.TYPE
        };

        Cursor managedCursor = null;

        // Without call log permission the query throws SecurityException, managedCursor stays null
        // and the list stays empty.
        try {
            managedCursor = getActivity().getContentResolver().query(CallLog.Calls.CONTENT_URI, null, null, null, CallLog.Calls.DEFAULT_SORT_ORDER);
            managedCursor.getCount();
        } catch (SecurityException e) {
        }

        if (managedCursor != null && managedCursor.moveToFirst()) {
            do {
                callType = managedCursor.getInt(managedCursor.getColumnIndex(CallLog.Calls.TYPE));
                totalDuration = managedCursor.getInt(managedCursor.getColumnIndex(CallLog.Calls.DURATION));
                number = managedCursor.getString(managedCursor.getColumnIndex(CallLog.Calls.NUMBER));
                final String tmpCallLogId = managedCursor.getString(managedCursor.getColumnIndex(CallLog.Calls._ID));
                // PhoneNumberUtils.compare judges whether two numbers are the same despite
                // formatting differences, so stored numbers written differently from currentNumber
                // can still match.
                if (PhoneNumberUtils.compare(number, currentNumber) == true) {
                    SearchResults results = new SearchResults();
                    date = managedCursor.getString(managedCursor.getColumnIndex(CallLog.Calls.DATE));
                    // DATE holds milliseconds since the epoch; it is shown as day, full month
                    // name, year and 24-hour time, then upper-cased.
                    SimpleDateFormat sdf = new SimpleDateFormat("dd-MMMM-yyyy HH:mm");
                    String currentDateTimeString = sdf.format(new Date(Long.parseLong(date)));
                    currentDateTimeString = currentDateTimeString.toUpperCase();
                    results.SetHeading(currentDateTimeString);
                    // Every row shows the number passed in, not the number as stored in the log.
                    results.SetDetail1(currentNumber);
                    results.SetCallLogId(tmpCallLogId);
                    String callTypeDescription;
                    int callIconResId;
                    if (callType == CallLog.Calls.MISSED_TYPE) {
                        callTypeDescription = getString(R.string.missed_text);
                        callIconResId = R.drawable.ic_call_missed_red_500_24dp;
                        results.SetImageSmall(callIconResId);
                        results.SetDetail2(callTypeDescription);
                        callDetailsList.add(results);
                    } else if (callType == CallLog.Calls.OUTGOING_TYPE || callType == CallLog.Calls.INCOMING_TYPE) {
                        // An answered or placed call with zero seconds is shown with the cancelled
                        // text instead of "00:00:00".
                        if (totalDuration == 0)
                            callDuration = getString(R.string.cancelled);
                        else {
                            callDuration = getDurationString(totalDuration);
                        }
                        if (callType == CallLog.Calls.OUTGOING_TYPE) {
                            callIconResId = R.drawable.ic_call_made_blue_500_24dp;
                        } else {
                            callIconResId = R.drawable.ic_call_received_green_500_24dp;
                        }
                        results.SetImageSmall(callIconResId);
                        results.SetDetail2(callDuration);
                        callDetailsList.add(results);
                    } else if (callType == CallLog.Calls.REJECTED_TYPE) {
                        callTypeDescription = getString(R.string.rejected_text);
                        callIconResId = R.drawable.ic_call_rejected_red_500_24dp;
                        results.SetImageSmall(callIconResId);
                        results.SetDetail2(callTypeDescription);
                        callDetailsList.add(results);
                    }
                }
            } while (managedCursor.moveToNext());
        }
        if (managedCursor != null) {
            managedCursor.close();
        }
    }

    /**
     * Splits seconds into h:mm:ss. For 3725: hours 3725/3600 = 1, minutes (3725 % 3600)/60 =
     * 125/60 = 2, seconds 3725 % 60 = 5, giving "01:02:05". Hours are not capped, so 360000
     * seconds gives "100:00:00".
     */
    private String getDurationString(int seconds) {

        int hours = seconds / 3600;
        int minutes = (seconds % 3600) / 60;
        seconds = seconds % 60;

        return twoDigitString(hours) + ":" + twoDigitString(minutes) + ":" + twoDigitString(seconds);
    }

    /**
     * Pads one-digit values with a leading zero: 0 gives "00", 7 gives "07", 42 stays "42" and 123
     * stays "123".
     */
    private String twoDigitString(int number) {

        if (number == 0) {
            return "00";
        }

        if (number / 10 == 0) {
            return "0" + number;
        }

        return String.valueOf(number);
    }

    /**
     * Shows an indeterminate progress dialog that the user cannot dismiss, then on a new thread
     * collects the _IDs of rows matching sContactPhone, deletes them one at a time and dismisses
     * the dialog. The caller has already emptied the adapter; only a failure touches the list
     * again.
     */
    private void DeleteCallLogsAsync() {
        final ProgressDialog ringProgressDialog = ProgressDialog.show(getActivity(), getString(R.string.please_wait), getString(R.string.updating_call_logs), true);
        ringProgressDialog.setCancelable(false);

        Thread t = new Thread(new Runnable() {
            // Stays true unless the query, a deletion or any other exception fails; it decides
            // whether the list is reloaded.
            boolean bResult = true;

            @Override
            public void run() {
                try {
                    ArrayList<String> callLogIds = new ArrayList<String>();
                    String[] strFields = {
                            CallLog.Calls._ID,
                            CallLog.Calls.NUMBER
                    };
                    Cursor managedCursor = null;

                    try {
                        // Asks only for the id and number columns, the two the matching needs, in
                        // no set order.
                        managedCursor = getActivity().getContentResolver().query(CallLog.Calls.CONTENT_URI, strFields, null, null, null);
                        bResult = true;
                    } catch (SecurityException secEx) {
                        bResult = false;
                    }

                    // Testing bResult first keeps a query that threw, and left managedCursor null,
                    // from being read.
                    if (bResult == true && managedCursor.moveToFirst()) {
                        do {
                            String tmpCallLogId = managedCursor.getString(managedCursor.getColumnIndex(CallLog.Calls._ID));
                            String number = managedCursor.getString(managedCursor.getColumnIndex(CallLog.Calls.NUMBER));

                            if (PhoneNumberUtils.compare(number, sContactPhone) == true) {
                                callLogIds.add(tmpCallLogId);
                            }
                        } while (managedCursor.moveToNext());
                    }
                    if (managedCursor != null) {
                        managedCursor.close();
                    }

                    // All ids are gathered and the cursor closed before any row is deleted, so the
                    // deletions never run while the cursor is still being read.
                    if (callLogIds.size() > 0) {
                        for (int i = 0; i < callLogIds.size(); i++) {
                            String tmpCallLogId = callLogIds.get(i);

                            //Delete items from CallLog
                            try {
                                getActivity().getContentResolver().delete(CallLog.Calls.CONTENT_URI, CallLog.Calls._ID + " = ?", new String[]{tmpCallLogId});
                            } catch (SecurityException secEx2) {
                                bResult = false;
                                // Stops at the first denied deletion; rows already deleted stay
                                // deleted, and the reload below shows what remains.
                                break;
                            }
                        }
                    }
                } catch (Exception ex) {
                    // Any other failure in the query or deletions is treated like a denied
                    // permission.
                    bResult = false;
                }
                ringProgressDialog.dismiss();
                // The list was emptied before the deletion, so a failure says so and reloads it.
                if (!bResult) {
                    // The toast and RefreshHistory touch views, so they are posted to the list
                    // view's UI thread instead of running on this worker thread.
                    listView1.post(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(getActivity(), "Could not delete log item. Permission denied.", Toast.LENGTH_SHORT).show();
                            RefreshHistory();
                        }
                    });
                }
            }
        });
        t.start();
    }
}
