package com.hcl.balajishankar.bshcalllogspro;

import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.CallLog;
import android.provider.ContactsContract;
import android.support.v4.app.Fragment;
import android.telephony.PhoneNumberUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

/**
 * Shows two lists built from the call log: counts and total durations per call type, and the
 * longest outgoing and incoming calls. When a phone number is passed in the arguments, every
 * figure is limited to calls with that number.
 */
public class CallLogsStatisticsFragment extends Fragment {
    private SimpleAdapter simpleAdapter1 = null;
    private ListView listView1 = null;
    private ArrayList<HashMap<String, String>> mylist1 = null;

    private SimpleAdapter simpleAdapter2 = null;
    private ListView listView2 = null;
    private ArrayList<HashMap<String, String>> mylist2 = null;

    /**
     * Filled by GetLongestCallDetail and GetLongestCallDetailByPhoneNumber instead of being
     * returned; each of them assigns it before returning.
     */
    private String sLongestCallDetail = "";

    /**
     * Empty means statistics over all numbers.
     */
    private String sContactPhone = "";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        //inflate view
        View rootView = inflater.inflate(R.layout.call_log_statistics_fragment, container, false);

        //get the phone number for which the call statistics should be calculated (empty for all phone numbers)
        sContactPhone = getArguments().getString("Phone_Number");

        /********* CALL STATISTICS LISTVIEW *********/
        listView1 = (ListView) rootView.findViewById(R.id.listView1);
        mylist1 = new ArrayList<HashMap<String, String>>();

        //adding missed call details
        HashMap<String, String> missed_call = new HashMap<String, String>();
        missed_call.put("CallType", getString(R.string.missed));
        int iMissedCallCount = 0;
        // An empty phone string selects queries over the whole call log. Any other value counts
        // only rows whose number matches it. The string must be non-null, since isEmpty is called
        // on it.
        if(sContactPhone.isEmpty())
            iMissedCallCount = GetCallCount(CallLog.Calls.MISSED_TYPE);
        else
            iMissedCallCount = GetCallCountByPhoneNumber(CallLog.Calls.MISSED_TYPE);

        missed_call.put("NumCalls", String.valueOf(iMissedCallCount));
        // Missed calls get no duration lookup and always show zero.
        missed_call.put("TotalDuration", "00 : 00 : 00");
        mylist1.add(missed_call);

        //adding dialed call details
        HashMap<String, String> dialed_call = new HashMap<String, String>();
        dialed_call.put("CallType", getString(R.string.dialed));
        int iDialedCallCount = 0;
        if(sContactPhone.isEmpty())
            iDialedCallCount = GetCallCount(CallLog.Calls.OUTGOING_TYPE);
        else
            iDialedCallCount = GetCallCountByPhoneNumber(CallLog.Calls.OUTGOING_TYPE);

        dialed_call.put("NumCalls", String.valueOf(iDialedCallCount));
        int iDialedCallDuration = 0;
        if(sContactPhone.isEmpty())
            iDialedCallDuration = LoadCallDuration(CallLog.Calls.OUTGOING_TYPE);
        else
            iDialedCallDuration = LoadCallDurationByPhoneNumber(CallLog.Calls.OUTGOING_TYPE);
        dialed_call.put("TotalDuration", getDurationString(iDialedCallDuration));
        mylist1.add(dialed_call);

        //adding received call details
        HashMap<String, String> received_call = new HashMap<String, String>();
        received_call.put("CallType", getString(R.string.received));
        int iReceivedCallCount = 0;
        if(sContactPhone.isEmpty())
            iReceivedCallCount = GetCallCount(CallLog.Calls.INCOMING_TYPE);
        else
            iReceivedCallCount = GetCallCountByPhoneNumber(CallLog.Calls.INCOMING_TYPE);

        received_call.put("NumCalls", String.valueOf(iReceivedCallCount));
        int iReceivedCallDuration = 0;
        if(sContactPhone.isEmpty())
            iReceivedCallDuration = LoadCallDuration(CallLog.Calls.INCOMING_TYPE);
        else
            iReceivedCallDuration = LoadCallDurationByPhoneNumber(CallLog.Calls.INCOMING_TYPE);
        received_call.put("TotalDuration", getDurationString(iReceivedCallDuration));
        mylist1.add(received_call);

        //adding rejected call details
        HashMap<String, String> rejected_call = new HashMap<String, String>();
        rejected_call.put("CallType", getString(R.string.rejected));
        int iRejectedCallCount = 0;
        if(sContactPhone.isEmpty())
            iRejectedCallCount = GetCallCount(CallLog.Calls.REJECTED_TYPE);
        else
            iRejectedCallCount = GetCallCountByPhoneNumber(CallLog.Calls.REJECTED_TYPE);
        rejected_call.put("NumCalls", String.valueOf(iRejectedCallCount));
        rejected_call.put("TotalDuration", "00 : 00 : 00");
        mylist1.add(rejected_call);

        //adding total call details
        HashMap<String, String> total_call = new HashMap<String, String>();
        total_call.put("CallType", getString(R.string.total_calls));
        total_call.put("NumCalls", String.valueOf(iMissedCallCount + iDialedCallCount + iReceivedCallCount + iRejectedCallCount));
        // Only dialed and received calls carry a duration here, because missed and rejected rows
        // are fixed at zero. So the total duration sums those two, while the total count adds all
        // four types.
        total_call.put("TotalDuration", getDurationString(iDialedCallDuration + iReceivedCallDuration));
        mylist1.add(total_call);

        // The key array must match the map keys put above, in the same order as the view ids they
        // fill.
        simpleAdapter1 = new SimpleAdapter(getActivity(), mylist1, R.layout.call_log_statistics_row1,
                new String[]{"CallType", "NumCalls", "TotalDuration"},
                new int[]{R.id.txtcallType, R.id.txtNumCalls, R.id.txtTotalDuration});

        listView1.setAdapter(simpleAdapter1);

        /*********LONGEST CALL STATISTICS LISTVIEW ********/
        listView2 = (ListView) rootView.findViewById(R.id.listView2);
        mylist2 = new ArrayList<HashMap<String, String>>();

        //adding longest outgoing call details
        HashMap<String, String> longest_outgoing_call = new HashMap<String, String>();
        if(sContactPhone.isEmpty())
            GetLongestCallDetail(CallLog.Calls.OUTGOING_TYPE);
        else
            GetLongestCallDetailByPhoneNumber(CallLog.Calls.OUTGOING_TYPE);

        longest_outgoing_call.put("LongestCallType", getString(R.string.outgoing));
        // sLongestCallDetail is the output of the lookup just above. It has to be read after that
        // call and before the next lookup assigns it again.
        longest_outgoing_call.put("LongestCallDetail", sLongestCallDetail);
        mylist2.add(longest_outgoing_call);

        //adding longest incoming call details
        HashMap<String, String> longest_incoming_call = new HashMap<String, String>();
        sLongestCallDetail = "";
        if(sContactPhone.isEmpty())
            GetLongestCallDetail(CallLog.Calls.INCOMING_TYPE);
        else
            GetLongestCallDetailByPhoneNumber(CallLog.Calls.INCOMING_TYPE);

        longest_incoming_call.put("LongestCallType", getString(R.string.incoming));
        longest_incoming_call.put("LongestCallDetail", sLongestCallDetail);
        mylist2.add(longest_incoming_call);

        simpleAdapter2 = new SimpleAdapter(getActivity(), mylist2, R.layout.call_log_statistics_row2,
                new String[]{"LongestCallType", "LongestCallDetail"},
                new int[]{R.id.txtLongestCallType, R.id.txtLongestCallDetail});

        listView2.setAdapter(simpleAdapter2);

        return rootView;
    }

    /**
     * Rebuilds both lists in place, so the adapters created in onCreateView keep pointing at the
     * same lists and only need notifyDataSetChanged. Before onCreateView has run, the lists and
     * adapters are still null.
     */
    public void RefreshStatistics(){
        //clear existing call statistics
        mylist1.clear();

        //adding missed call details
        HashMap<String, String> missed_call = new HashMap<String, String>();
        missed_call.put("CallType", getString(R.string.missed));
        int iMissedCallCount = 0;
        if(sContactPhone.isEmpty())
            iMissedCallCount = GetCallCount(CallLog.Calls.MISSED_TYPE);
        else
            iMissedCallCount = GetCallCountByPhoneNumber(CallLog.Calls.MISSED_TYPE);

        missed_call.put("NumCalls", String.valueOf(iMissedCallCount));
        missed_call.put("TotalDuration", "00 : 00 : 00");
        mylist1.add(missed_call);

        //adding dialed call details
        HashMap<String, String> dialed_call = new HashMap<String, String>();
        dialed_call.put("CallType", getString(R.string.dialed));
        int iDialedCallCount = 0;
        if(sContactPhone.isEmpty())
            iDialedCallCount = GetCallCount(CallLog.Calls.OUTGOING_TYPE);
        else
            iDialedCallCount = GetCallCountByPhoneNumber(CallLog.Calls.OUTGOING_TYPE);

        dialed_call.put("NumCalls", String.valueOf(iDialedCallCount));
        int iDialedCallDuration = 0;
        if(sContactPhone.isEmpty())
            iDialedCallDuration = LoadCallDuration(CallLog.Calls.OUTGOING_TYPE);
        else
            iDialedCallDuration = LoadCallDurationByPhoneNumber(CallLog.Calls.OUTGOING_TYPE);
        dialed_call.put("TotalDuration", getDurationString(iDialedCallDuration));
        mylist1.add(dialed_call);

        //adding received call details
        HashMap<String, String> received_call = new HashMap<String, String>();
        received_call.put("CallType", getString(R.string.received));
        int iReceivedCallCount = 0;
        if(sContactPhone.isEmpty())
            iReceivedCallCount = GetCallCount(CallLog.Calls.INCOMING_TYPE);
        else
            iReceivedCallCount = GetCallCountByPhoneNumber(CallLog.Calls.INCOMING_TYPE);

        received_call.put("NumCalls", String.valueOf(iReceivedCallCount));
        int iReceivedCallDuration = 0;
        if(sContactPhone.isEmpty())
            iReceivedCallDuration = LoadCallDuration(CallLog.Calls.INCOMING_TYPE);
        else
            iReceivedCallDuration = LoadCallDurationByPhoneNumber(CallLog.Calls.INCOMING_TYPE);
        received_call.put("TotalDuration", getDurationString(iReceivedCallDuration));
        mylist1.add(received_call);

        //adding rejected call details
        HashMap<String, String> rejected_call = new HashMap<String, String>();
        rejected_call.put("CallType", getString(R.string.rejected));
        int iRejectedCallCount = 0;
        if(sContactPhone.isEmpty())
            iRejectedCallCount = GetCallCount(CallLog.Calls.REJECTED_TYPE);
        else
            iRejectedCallCount = GetCallCountByPhoneNumber(CallLog.Calls.REJECTED_TYPE);
        rejected_call.put("NumCalls", String.valueOf(iRejectedCallCount));
        rejected_call.put("TotalDuration", "00 : 00 : 00");
        mylist1.add(rejected_call);

        //adding total call details
        HashMap<String, String> total_call = new HashMap<String, String>();
        total_call.put("CallType", getString(R.string.total_calls));
        total_call.put("NumCalls", String.valueOf(iMissedCallCount + iDialedCallCount + iReceivedCallCount + iRejectedCallCount));
        total_call.put("TotalDuration", getDurationString(iDialedCallDuration + iReceivedCallDuration));
        mylist1.add(total_call);

        // The adapter still holds mylist1, so notifying it is enough to redraw the rebuilt rows.
        simpleAdapter1.notifyDataSetChanged();

        //clear existing longest call statistics
        mylist2.clear();

        //adding longest outgoing call details
        HashMap<String, String> longest_outgoing_call = new HashMap<String, String>();
        if(sContactPhone.isEmpty())
            GetLongestCallDetail(CallLog.Calls.OUTGOING_TYPE);
        else
            GetLongestCallDetailByPhoneNumber(CallLog.Calls.OUTGOING_TYPE);
        longest_outgoing_call.put("LongestCallType", getString(R.string.outgoing));
        longest_outgoing_call.put("LongestCallDetail", sLongestCallDetail);
        mylist2.add(longest_outgoing_call);

        //adding longest incoming call details
        HashMap<String, String> longest_incoming_call = new HashMap<String, String>();
        sLongestCallDetail = "";
        if(sContactPhone.isEmpty())
            GetLongestCallDetail(CallLog.Calls.INCOMING_TYPE);
        else
            GetLongestCallDetailByPhoneNumber(CallLog.Calls.INCOMING_TYPE);
        longest_incoming_call.put("LongestCallType", getString(R.string.incoming));
        longest_incoming_call.put("LongestCallDetail", sLongestCallDetail);
        mylist2.add(longest_incoming_call);

        simpleAdapter2.notifyDataSetChanged();
    }

    /**************************************************************************************************
     * Gets total number of calls of a specific call type [outgoing/received/missed/rejected]
     * (or) total number of calls [for all types of calls]
     * @param iCallType - call type [outgoing/received/missed/rejected] or 0
     * @return int
     **************************************************************************************************/
    private int GetCallCount(int iCallType)
    {
        // An iCallType of 0 drops the type filter and counts every row. The callers here always
        // pass one specific type. A missing permission or a null cursor gives 0.
        int iCallCount = 0;
        // Only the row count is needed, so the projection holds just the id.
        String[] tmpProjection = new String[] { CallLog.Calls._ID };
        Cursor callCursor = null;

        try {
            // Query CallLog table for Call Log information
            if (iCallType != 0)
                callCursor = getActivity().getContentResolver().query(CallLog.Calls.CONTENT_URI, tmpProjection, CallLog.Calls.TYPE + " = ?", new String[] {String.valueOf(iCallType)}, null);
            else
                callCursor = getActivity().getContentResolver().query(CallLog.Calls.CONTENT_URI, tmpProjection, null, null, null);
        }
        catch (SecurityException se)
        {
            //no permission to read the call log, count stays 0
        }

        // The cursor stays null when the permission is missing, leaving the count at 0.
        if(callCursor != null) {
            iCallCount = callCursor.getCount();

            callCursor.close();
        }

        return iCallCount;
    }

    /**************************************************************************************************
     * Gets total number of calls of a specific call type for a specific phone number
     * @param iCallType - call type [outgoing/received/missed/rejected]
     * @return int
     **************************************************************************************************/
    private int GetCallCountByPhoneNumber(int iCallType)
    {
        int iCallCount = 0;
        String[] tmpProjection = new String[] { CallLog.Calls._ID, CallLog.Calls.NUMBER };
        Cursor callCursor = null;

        String tmpCallNumber = "";

        try {
            // Query CallLog table for Call Log information
            callCursor = getActivity().getContentResolver().query(CallLog.Calls.CONTENT_URI, tmpProjection, CallLog.Calls.TYPE + " = ?", new String[] {String.valueOf(iCallType)}, null);
        }
        catch (SecurityException se)
        {
            //no permission to read the call log, count stays 0
        }

        if(callCursor != null) {
            if (callCursor.moveToFirst()) {
                do {
                    tmpCallNumber = callCursor.getString(callCursor.getColumnIndex(CallLog.Calls.NUMBER));

                    // Matching is done here rather than in the query, because
                    // PhoneNumberUtils.compare treats numbers as equal despite formatting
                    // differences that an SQL equality test would not allow.
                    if(PhoneNumberUtils.compare(tmpCallNumber, sContactPhone)) {
                        iCallCount++;
                    }

                } while (callCursor.moveToNext());
            }

            callCursor.close();
        }

        return iCallCount;
    }

    /**************************************************************************************************
     * Gets total call duration (in seconds) for a specific call type [incoming/outgoing]
     * @param iCallType - call type [outgoing/received]
     * @return int
     **************************************************************************************************/
    private int LoadCallDuration(int iCallType)
    {
        String[] tmpProjection = new String[] { CallLog.Calls.DURATION, CallLog.Calls.TYPE };
        Cursor callCursor = null;
        int iCallDuration = 0;

        try {
            // Query CallLog table for Call Log information
            callCursor = getActivity().getContentResolver().query(CallLog.Calls.CONTENT_URI, tmpProjection, CallLog.Calls.TYPE + " = ?", new String[] {String.valueOf(iCallType)}, null);
        }
        catch (SecurityException se)
        {
            //no permission to read the call log, duration stays 0
        }

        if(callCursor != null) {
            // If there are no Call Logs exit.
            if (callCursor.moveToFirst()) {
                do {

                    // DURATION is in seconds, so the sum is a total in seconds for
                    // getDurationString.
                    iCallDuration += callCursor.getInt(callCursor.getColumnIndex(CallLog.Calls.DURATION));

                } while (callCursor.moveToNext());
            }

            callCursor.close();
        }

        return iCallDuration;
    }

    /**************************************************************************************************
     * Gets total call duration (in seconds) of a specific call type for a specific phone number
     * @param iCallType - call type [outgoing/received]
     * @return int
     **************************************************************************************************/
    private int LoadCallDurationByPhoneNumber(int iCallType)
    {
        String[] tmpProjection = new String[] { CallLog.Calls.NUMBER, CallLog.Calls.DURATION, CallLog.Calls.TYPE };
        Cursor callCursor = null;
        int iCallDuration = 0;

        String tmpCallNumber = "";

        try {
            // Query CallLog table for Call Log information
            callCursor = getActivity().getContentResolver().query(CallLog.Calls.CONTENT_URI, tmpProjection, CallLog.Calls.TYPE + " = ?", new String[] {String.valueOf(iCallType)}, null);
        }
        catch (SecurityException se)
        {
            //no permission to read the call log, duration stays 0
        }

        if(callCursor != null) {
            // If there are no Call Logs exit.
            if (callCursor.moveToFirst()) {
                do {
                    int iTempCallDuration = callCursor.getInt(callCursor.getColumnIndex(CallLog.Calls.DURATION));

                    tmpCallNumber = callCursor.getString(callCursor.getColumnIndex(CallLog.Calls.NUMBER));

                    //compare call number
                    if(PhoneNumberUtils.compare(tmpCallNumber, sContactPhone)) {
                        // Durations are read for every row of the type but added only for rows
                        // matching the selected number.
                        iCallDuration += iTempCallDuration;
                    } //endif


                } while (callCursor.moveToNext());
            }

            callCursor.close();
        }

        return iCallDuration;
    }

    /**************************************************************************************************
     * Gets Longest Call Detail for a specific call type [incoming/outgoing]
     * @param iCallType - call type [outgoing/received]
     **************************************************************************************************/
    private void GetLongestCallDetail(int iCallType)
    {
        String[] tmpProjection = new String[] { CallLog.Calls.DURATION, CallLog.Calls.TYPE, CallLog.Calls.NUMBER, CallLog.Calls.CACHED_NAME, CallLog.Calls.DATE};
        Cursor callCursor = null;

        int iCallDuration = 0;
        String tmpCallNumber = "", tmpCallDate = "";
        String sFormattedDate = "";

        // The sort on DURATION DESC is what makes the first row the longest call.
        try {
            // Query CallLog table for Call Log information
            callCursor = getActivity().getContentResolver().query(CallLog.Calls.CONTENT_URI, tmpProjection, CallLog.Calls.TYPE + " = ?", new String[] {String.valueOf(iCallType)}, CallLog.Calls.DURATION + " DESC");
        }
        catch (SecurityException se)
        {
            //no permission to read the call log, an empty detail is built
        }

        if(callCursor != null) {
            // first row is the longest call
            if (callCursor.moveToFirst()) {

                // Only the first row is read because the query sorts by duration descending. With
                // no rows the number and the date stay empty, so the detail reads "(no number)", a
                // blank line and "00 : 00 : 00".
                iCallDuration = callCursor.getInt(callCursor.getColumnIndex(CallLog.Calls.DURATION));
                tmpCallNumber = callCursor.getString(callCursor.getColumnIndex(CallLog.Calls.NUMBER));
                tmpCallDate = callCursor.getString(callCursor.getColumnIndex(CallLog.Calls.DATE));

                //format calldate
                SimpleDateFormat format = new SimpleDateFormat("dd-MMM-yyyy hh:mm a");
                // DATE holds milliseconds since the epoch. The pattern gives a 12-hour time with
                // an AM/PM marker in the default locale.
                Date callDate = new Date(Long.parseLong(tmpCallDate));
                sFormattedDate = format.format(callDate);
            }

            callCursor.close();
        }

        String sLongestCallContact = "";

        boolean bValidNumber = false;

        //check number
        if(tmpCallNumber == null || tmpCallNumber.isEmpty()) //no number
            tmpCallNumber = "(no number)";
        else
            bValidNumber = true;

        // After the check above the number is never null, and "(no number)" does not start with
        // "-", so only stored numbers reach the private test.
        if(tmpCallNumber != null && tmpCallNumber.isEmpty() == false)
        {
            //check for private number
            if(tmpCallNumber.substring(0,1).equals("-")) //private number
            {
                // A number starting with "-" is shown as private, and bValidNumber is cleared so
                // no contact lookup is made for it.
                tmpCallNumber = "(private number)";
                bValidNumber = false;
            }
        }

        //initialize call contact with the number
        sLongestCallContact = tmpCallNumber;
        //try getting the name of the contact
        if(bValidNumber) { //valid contact
            // GetContactNameFromNumber returns an empty string when no contact matches, and the
            // number is then kept as the label.
            String sTempCallContact = GetContactNameFromNumber(tmpCallNumber);
            if(sTempCallContact.isEmpty() == false)
                sLongestCallContact = sTempCallContact;
        }

        //construct call detail (name, date, and duration)
        sLongestCallDetail = sLongestCallContact + "\n" + sFormattedDate + "\n" + getDurationString(iCallDuration);
    }

    /**************************************************************************************************
     * Gets Longest Call Detail for a specific phone number
     * @param iCallType - call type [outgoing/received]
     **************************************************************************************************/
    private void GetLongestCallDetailByPhoneNumber(int iCallType)
    {
        String[] tmpProjection = new String[] { CallLog.Calls.DURATION, CallLog.Calls.TYPE, CallLog.Calls.NUMBER, CallLog.Calls.CACHED_NAME, CallLog.Calls.DATE};
        Cursor callCursor = null;

        int iCallDuration = 0;
        boolean bHasDetail = false;
        String tmpCallNumber = "", tmpCallDate = "";

        try {
            // Query CallLog table for Call Log information
            callCursor = getActivity().getContentResolver().query(CallLog.Calls.CONTENT_URI, tmpProjection, CallLog.Calls.TYPE + " = ?", new String[] {String.valueOf(iCallType)}, CallLog.Calls.DURATION + " DESC");
        }
        catch (SecurityException se)
        {
            //no permission to read the call log, no detail is found
        }

        if(callCursor != null) {
            // rows are sorted by duration, so the first match is the longest call
            if (callCursor.moveToFirst()) {
                do {
                    iCallDuration = callCursor.getInt(callCursor.getColumnIndex(CallLog.Calls.DURATION));
                    tmpCallNumber = callCursor.getString(callCursor.getColumnIndex(CallLog.Calls.NUMBER));
                    tmpCallDate = callCursor.getString(callCursor.getColumnIndex(CallLog.Calls.DATE));

                    if(PhoneNumberUtils.compare(tmpCallNumber, sContactPhone)) {
                        bHasDetail = true;
                        // The cursor is sorted by duration descending, so the first row whose
                        // number matches is the longest call for this contact. Breaking here keeps
                        // the duration, number and date from that same row.
                        break;
                    }

                } while (callCursor.moveToNext());
            }

            callCursor.close();
        }

        if(bHasDetail) //phone number has call details
        {
            //format calldate
            SimpleDateFormat format = new SimpleDateFormat("dd-MMM-yyyy hh:mm a");
            Date callDate = new Date(Long.parseLong(tmpCallDate));
            String sFormattedDate = format.format(callDate);

            //construct call detail (name, date, and duration)
            //initialize call contact with the number
            String sLongestCallContact = tmpCallNumber;
            //get name of the contact
            String sTempCallContact = GetContactNameFromNumber(tmpCallNumber);
            // The name is used only when non-empty; otherwise the matched number itself is shown.
            if(sTempCallContact != null && sTempCallContact.isEmpty() == false)
                sLongestCallContact = sTempCallContact;

            sLongestCallDetail = sLongestCallContact + "\n" + sFormattedDate + "\n" + getDurationString(iCallDuration);
        }
        else //phone number has no call details
        {
            // With no matching call the detail is only a duration line, unlike the three-line
            // detail built when a call exists.
            sLongestCallDetail = "00 : 00 : 00";
        }
    }

    /****************************************************************************
     * Gets contact name from contact number
     * @param sMobileNumber - contact number
     * @return String
     */
    private String GetContactNameFromNumber(String sMobileNumber)
    {
        // Returns "" rather than null when nothing matches. The number must be non-null because
        // isEmpty is called on it.
        String sContactName = "";

        if (sMobileNumber.isEmpty() == false) {
            String[] projection = new String[] {
                    ContactsContract.PhoneLookup.DISPLAY_NAME,
                    ContactsContract.PhoneLookup._ID
            };

            // The number is URI-encoded so characters such as '+' or '#' stay part of the path
            // segment.
            Uri contactUri = android.net.Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(sMobileNumber));

            if (contactUri != null) {
                Cursor cursor = null;
                try {
                    cursor = getActivity().getContentResolver().query(contactUri, projection, null, null, null);
                }
                catch (SecurityException se)
                {
                    //no permission to read the contacts, the number is shown
                }

                if(cursor != null) {

                    // When several contacts share the number, only the first row's display name is
                    // used.
                    if (cursor.moveToFirst()) {
                        sContactName = cursor.getString(cursor.getColumnIndex(ContactsContract.PhoneLookup.DISPLAY_NAME));
                    }

                    cursor.close();
                }
            }
        } //end if


        return sContactName;
    }

    /**************************************************************************************************
     * Converts an integer number into a duration string in the format HH : MM : SS
     * @param iTimeInSecs
     * @return String
     */
    private String getDurationString(int iTimeInSecs)
    {
        int hours = 0, minutes = 0, seconds = 0;

        // Hours are not wrapped at 24. For 3725 seconds: 3725 / 3600 = 1 hour, 125 / 60 = 2
        // minutes, 3725 % 60 = 5 seconds, giving "01 : 02 : 05".
        hours = iTimeInSecs / 3600; //divide by 3600 (60 x 60) to get hours
        minutes = (iTimeInSecs % 3600) / 60; //divide by 60 to get minutes
        seconds = iTimeInSecs % 60; //get remaining secs

        return (twoDigitString(hours) + " : " + twoDigitString(minutes) + " : " + twoDigitString(seconds));
    }

    /**************************************************************************************************
     * Pads 0 before hours/minutes/seconds if needed
     * @param iNumber
     * @return String
     */
    private String twoDigitString(int iNumber)
    {
        String sTwoDigitString = "";
        if (iNumber == 0) { //e.g. 00
            sTwoDigitString = "00";
        } else if (iNumber / 10 == 0) { //e.g. 01
            sTwoDigitString = ("0" + iNumber);
        } else { //e.g. 12
            sTwoDigitString = String.valueOf(iNumber);
        }

        return sTwoDigitString;
    }


}//end class
