/*
 * Immutable pair of a group position and a child position, set once by the constructor and only
 * read afterwards.
 */
package com.hcl.balajishankar.bshcalllogspro;

public class ListPosition
{
    private int mGroupPosition;
    private int mChildPosition;

    public ListPosition(int groupPos, int childPos)
    {
        mGroupPosition = groupPos;
        mChildPosition = childPos;
    }

    public int GetGroupPosition()
    {
        return mGroupPosition;
    }

    public int GetChildPosition()
    {
        return mChildPosition;
    }

}
