/*
 * Holds one entry of a results list: display texts, ids, phone number, contact name, date, a small
 * icon, a checked flag, match start and end positions, two mode flags and a list of sub-item
 * strings. Every member is a plain getter or setter except GetCallType. GetCallType does not read
 * a stored type but works it out from the icon resource id, so the icon set through SetImageSmall
 * also decides the call type.
 */
package com.hcl.balajishankar.bshcalllogspro;

import android.provider.CallLog;

import java.util.ArrayList;

public class SearchResults {
    private String sHeading = "";
    private String sDetail1 = "";
    private String sDetail2 = "";
    private String sDetail3 = "";
    private String sContactId = "";
    private String sCallLogId = "";
    private String sPhoneNumber = "";
    private String sContactName = "";
    private long lDate = 0;
    /**
     * The default is the missed-call icon, so a new item reports MISSED_TYPE from GetCallType
     * until SetImageSmall changes it.
     */
    private int nImageSmall = R.drawable.ic_call_missed_red_500_24dp;
    /**
     * GetCallType returns this code for the rejected-call icon; it is not one of the CallLog.Calls
     * constants that method returns.
     */
    private final int nCallRejected = 400;
    private boolean bChecked = false;
    private int nStartMatchPos = 0;
    private int nEndMatchPos = 0;
    boolean bMatchContactName = true;
    boolean mInFilterMode = false;
    /**
     * Built up one string at a time by AddCallLogSubItem, or replaced as a whole by
     * CopyCallLogSubItemList.
     */
    ArrayList<String> callLogSubItemList=new ArrayList<String>();

    public void AddCallLogSubItem(String sSubItem)
    {
        callLogSubItemList.add(sSubItem);
    }

    public ArrayList<String> GetCallLogSubItemList()
    {
        // Returns the list this item holds, so changes the caller makes to it also change this
        // item.
        return callLogSubItemList;
    }

    public void CopyCallLogSubItemList(ArrayList<String> sSubItemList)
    {
        // Clearing first makes this a replacement rather than an append, so afterwards the item
        // holds exactly the given strings in their order.
        callLogSubItemList.clear();
        callLogSubItemList.addAll(sSubItemList);
    }

    public boolean GetChecked(){ return (bChecked); }
    public void SetChecked(boolean bSelected){ bChecked = bSelected; }

    public void SetContactName(String sName) { sContactName = sName; }
    public String GetContactName() { return sContactName; }

    public void SetPhoneNumber(String sNumber) { sPhoneNumber = sNumber; }
    public String GetPhoneNumber() { return sPhoneNumber; }

    public void SetContactId(String sId) { sContactId = sId; }
    public String GetContactId() { return sContactId; }

    public void SetCallLogId(String sId) { sCallLogId = sId; }
    public String GetCallLogId() { return sCallLogId; }

    public long GetDate() { return lDate; }
    public void SetDate(long d) { lDate = d; }

    public void SetHeading(String sText) { sHeading = sText; }
    public String GetHeading() { return sHeading; }

    public void SetDetail1(String sText) { sDetail1 = sText; }
    public String GetDetail1() { return sDetail1; }

    public void SetDetail2(String sText) { sDetail2 = sText; }
    public String GetDetail2() { return sDetail2; }

    public void SetDetail3(String sText) { sDetail3 = sText; }
    public String GetDetail3() { return sDetail3; }

    public void SetImageSmall(int nImageId) { nImageSmall = nImageId; }
    public int GetImageSmall() { return nImageSmall; }

    public int GetCallType()
    {
        // Maps the icon back to a call type; for example ic_call_made_blue_500_24dp gives
        // OUTGOING_TYPE, and any icon not listed gives 0.
        if(nImageSmall == R.drawable.ic_call_missed_red_500_24dp)
            return CallLog.Calls.MISSED_TYPE;
        else if(nImageSmall == R.drawable.ic_call_made_blue_500_24dp)
            return CallLog.Calls.OUTGOING_TYPE;
        else if(nImageSmall == R.drawable.ic_call_received_green_500_24dp)
            return CallLog.Calls.INCOMING_TYPE;
        else if(nImageSmall == R.drawable.ic_call_rejected_red_500_24dp)
            return nCallRejected;
        else
            return 0;
    }

    public void SetMatchStartPosition(int nPos) { nStartMatchPos = nPos; }
    public int GetMatchStartPosition() { return nStartMatchPos; }

    public void SetMatchEndPosition(int nPos) { nEndMatchPos = nPos; }
    public int GetMatchEndPosition() { return nEndMatchPos; }

    public void SetMatchContactName(boolean bValue) { bMatchContactName = bValue; }
    public boolean GetMatchContactName() { return bMatchContactName; }

    public void SetFilterMode(boolean bFilterMode) { mInFilterMode = bFilterMode; }
    public boolean GetFilterMode() { return mInFilterMode; }

}
