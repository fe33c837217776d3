/*
 * Feeds an adapter-backed list widget with rows built from a list of SearchResults. Each row shows
 * a small icon, a heading and two detail lines. The list passed in is kept by reference, so
 * removals through this adapter also change the caller's list. The app theme is read from shared
 * preferences once, and together with the second detail text it picks that line's color.
 */
package com.hcl.balajishankar.bshcalllogspro;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

public class CallLogHistoryBaseAdapter extends BaseAdapter {

    /**
     * Each adapter instance reads its own list.
     */
    private ArrayList<SearchResults>        searchArrayList;
    private Context                             mContext;
    private LayoutInflater  mInflater;
    /**
     * This default is kept if the preference is absent. Only whether the value contains "Light" or
     * "Dark" affects row colors.
     */
    private String  mAppTheme = "Light";

    public CallLogHistoryBaseAdapter(Context appContext, ArrayList<SearchResults> results)
    {
        this.mContext = appContext;
        searchArrayList = results;
        mInflater = LayoutInflater.from(appContext);

        // Read only here, so a theme change applies to a newly built adapter, not to this one.
        SharedPreferences prefs = mContext.getSharedPreferences("com.hcl.bshcalllogspro.theme", Context.MODE_PRIVATE);
        mAppTheme = prefs.getString("AppTheme", "Light");
    }


    /**
     * Throws IndexOutOfBoundsException for a bad position. The caller must call
     * notifyDataSetChanged afterwards for the shown rows to update.
     */
    public void RemoveItem(int position) {
        searchArrayList.remove(position);
    }

    public void RemoveAllItems() {
        searchArrayList.clear();
    }


    @Override
    public int getCount() {
        return searchArrayList.size();
    }

    @Override
    public Object getItem(int position) {
        return searchArrayList.get(position);
    }

    /**
     * The id is just the position, so after a removal every later item's id shifts down by one.
     */
    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        CLDViewHolder holder;
        // A new row is inflated and its child views are cached in a holder stored on the tag. A
        // recycled row reuses that holder and skips the lookups.
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.calllogs_row_detail_view, null);
            holder = new CLDViewHolder();
            holder.imgIcon = (ImageView)convertView.findViewById(R.id.icon);
            holder.txtViewHeading = (TextView) convertView.findViewById(R.id.heading);
            holder.txtViewDetail1 = (TextView)convertView.findViewById(R.id.detail1);
            holder.txtViewDetail2 = (TextView)convertView.findViewById(R.id.detail2);
            convertView.setTag(holder);
        } else {
            holder = (CLDViewHolder) convertView.getTag();
        }
        holder.imgIcon.setImageDrawable(ContextCompat.getDrawable(mContext, searchArrayList.get(position).GetImageSmall()));
        holder.txtViewHeading.setText(searchArrayList.get(position).GetHeading());
        holder.txtViewDetail1.setText( searchArrayList.get(position).GetDetail1());
        holder.txtViewDetail2.setText( searchArrayList.get(position).GetDetail2() );

        // Order matters: the missed and rejected colors win over the theme. For example, a missed
        // call in the Dark theme is red #FF0000, while a plain call there is #C0C0C0. If the theme
        // names neither Light nor Dark, the view keeps the color it already had.
        if( searchArrayList.get(position).GetDetail2().equals(mContext.getString(R.string.missed_text)) ) {
            holder.txtViewDetail2.setTextColor(Color.parseColor("#FF0000"));    // Missed Call
        }
        else if( searchArrayList.get(position).GetDetail2().equals(mContext.getString(R.string.rejected_text)) ) {
            holder.txtViewDetail2.setTextColor(Color.parseColor("#FF8040"));    // Rejected Call
        }
        else if( mAppTheme.contains("Light") ) {
            holder.txtViewDetail2.setTextColor(Color.parseColor("#737373"));    // Other calls
        }
        else if( mAppTheme.contains("Dark") ) {
            holder.txtViewDetail2.setTextColor(Color.parseColor("#C0C0C0"));    // Other calls
        }

        return convertView;
    }


    /**
     * Caches a row's child views so getView does not search the layout on each call.
     */
    static class CLDViewHolder {
        ImageView imgIcon;
        TextView txtViewHeading;
        TextView txtViewDetail1;
        TextView txtViewDetail2;
    }
}
