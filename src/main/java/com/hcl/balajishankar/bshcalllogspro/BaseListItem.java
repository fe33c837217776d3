/*
 * Marks list entries, letting a list tell section items from ordinary ones.
 */
package com.hcl.balajishankar.bshcalllogspro;

public interface BaseListItem
{

boolean isSection();

}
