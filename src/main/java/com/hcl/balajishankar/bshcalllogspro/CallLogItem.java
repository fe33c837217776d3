/*
 * Plain holder for one call log entry: name, number, date, duration and type. Each is set and read
 * through its own pair of accessors, with no checks or conversion.
 */
package com.hcl.balajishankar.bshcalllogspro;

public class CallLogItem
{

    /**
     * Defaults are empty strings and zero, so an unset item reads as blank rather than null.
     */
    private String  mName = "";
    private String  mNumber = "";
    private long    mDate = 0;
    private int     mDuration = 0;
    private int     mType = 0;


    public void SetName(String Name)
    {
        this.mName = Name;
    }

    public String GetName()
    {
        return mName;
    }

    public void SetNumber(String NumStr)
    {
        this.mNumber = NumStr;
    }

    public String GetNumber()
    {
        return mNumber;
    }

    public void SetDate(long Date)
    {
        this.mDate = Date;
    }

    public long GetDate()
    {
        return mDate;
    }

    public void SetDuration(int Duration)
    {
        this.mDuration = Duration;
    }

    public int GetDuration()
    {
        return mDuration;
    }

    public void SetType(int CallType)
    {
        this.mType = CallType;
    }

    public int GetType()
    {
        return mType;
    }
}
