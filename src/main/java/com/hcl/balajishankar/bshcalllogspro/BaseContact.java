/*
 * Holds one contact as a list entry. It keeps a name fixed at construction, plus an optional id,
 * primary phone, phone type and starred flag, five lists of extra details, and match and filter
 * state. Through BaseListItem it always reports itself as a non-section item.
 */
package com.hcl.balajishankar.bshcalllogspro;

import java.util.ArrayList;

// Base Contact Class

public class BaseContact implements BaseListItem
{

    /**
     * String fields start as empty strings rather than null, so their getters return "" until a
     * setter runs.
     */
    private String              sName = "";
    private String              sPhoneType = "";
    private String              sPrimaryPhone = "";
    private String              sId = "";

    private boolean             bStarred = false;

    /**
     * The start and end match positions are only stored here. Nothing in this class computes or
     * checks them, so nothing keeps start at or before end.
     */
    private int                 nStartMatchPos = 0;
    private int                 nEndMatchPos = 0;

    /**
     * Package-visible, unlike the fields above. It defaults to true, while filter mode defaults to
     * false.
     */
    boolean                     bMatchContactName = true;
    boolean                     mInFilterMode = false;

    /**
     * Each detail list is created empty in the constructor, so none of them is null after
     * construction.
     */
    private ArrayList< String > mContactPhones = null;
    private ArrayList< String > mContactEmails = null;
    private ArrayList< String > mContactNotes = null;
    private ArrayList< String > mContactAddresses = null;
    private ArrayList< String > mContactWebsites = null;


    public BaseContact(String Name)
    {
        this.sName = Name;

        this.mContactPhones = new ArrayList< String>();
        this.mContactEmails = new ArrayList< String>();
        this.mContactNotes = new ArrayList< String>();
        this.mContactAddresses = new ArrayList< String>();
        this.mContactWebsites = new ArrayList< String>();
    }


    /**
     * Returns the live list, not a copy, as do the other list getters; changes the caller makes
     * show up in this contact.
     */
    public ArrayList< String > GetWebsites()
    {
        return mContactWebsites;
    }

    public ArrayList< String > GetAddresses()
    {
        return mContactAddresses;
    }


    public ArrayList< String > GetNotes()
    {
        return mContactNotes;
    }

    public ArrayList< String > GetEmails()
    {
        return mContactEmails;
    }

    public ArrayList< String > GetPhones()
    {
        return mContactPhones;
    }

    /**
     * Adds without any check, as do the other Add methods, so duplicates and nulls are kept in
     * insertion order.
     */
    public void AddEmail(String Email)
    {
        this.mContactEmails.add(Email);
    }

    public void AddPhone(String Phone)
    {
        this.mContactPhones.add(Phone);
    }

    public void AddNote(String Note)
    {
        this.mContactNotes.add(Note);
    }

    public void AddAddress(String Address)
    {
        this.mContactAddresses.add(Address);
    }

    public void AddWebsite(String Website)
    {
        this.mContactWebsites.add(Website);
    }


    /**
     * Always false: a contact is never a section entry.
     */
    @Override
    public boolean isSection()
    {
        return false;
    }

    public String GetName()
    {
        return sName;
    }

    public void SetId(String Id)
    {
        this.sId = Id;
    }

    public String GetId()
    {
        return sId;
    }

    public void SetPrimaryPhone(String PrimaryPhone)
    {
        this.sPrimaryPhone = PrimaryPhone;
    }

    public String GetPrimaryPhone()
    {
        return sPrimaryPhone;
    }

    public void SetPhoneType(String PhoneType)
    {
        this.sPhoneType = PhoneType;
    }

    public String GetPhoneType()
    {
        return sPhoneType;
    }

    public void SetStarred(boolean Starred)
    {
        this.bStarred = Starred;
    }

    public boolean IsStarred()
    {
        return bStarred;
    }

    public void SetMatchStartPosition(int Pos)
    {
        this.nStartMatchPos = Pos;
    }

    public int GetMatchStartPosition()
    {
        return nStartMatchPos;
    }

    public void SetMatchEndPosition(int Pos)
    {
        this.nEndMatchPos = Pos;
    }

    public int GetMatchEndPosition()
    {
        return nEndMatchPos;
    }

    public void SetMatchContactName(boolean Match)
    {
        this.bMatchContactName = Match;
    }

    public boolean GetMatchContactName()
    {
        return bMatchContactName;
    }

    public void SetFilterMode(boolean Mode)
    {
        this.mInFilterMode = Mode;
    }

    public boolean GetFilterMode()
    {
        return mInFilterMode;
    }

}
